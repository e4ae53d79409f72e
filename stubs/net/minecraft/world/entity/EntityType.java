// Stand-in for Minecraft's EntityType: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

/** An entity kind: its category, size and a factory. Its id is its key in BuiltInRegistries.f_256780_ (D2's bootstrap registers it). */
public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /**
     * Stray, silverfish, skeleton and endermite are built as plain Mob here rather than as the
     * game's own class for each.
     */
    public static final EntityType<Mob> f_20481_ = register("stray", Mob::new, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<Mob> f_20523_ = register("silverfish", Mob::new, MobCategory.MONSTER, 0.4f, 0.3f);
    public static final EntityType<Mob> f_20524_ = register("skeleton", Mob::new, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5f, 1.975f);
    public static final EntityType<Boat> f_20552_ = register("boat", Boat::new, MobCategory.MISC, 1.375f, 0.5625f);
    public static final EntityType<Cow> f_20557_ = register("cow", Cow::new, MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<Mob> f_20567_ = register("endermite", Mob::new, MobCategory.MONSTER, 0.4f, 0.3f);
    public static final EntityType<Zombie> f_20501_ = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<ItemEntity> f_20461_ = register("item", ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<Arrow> f_20548_ = register("arrow", Arrow::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<ThrownTrident> f_20462_ = register("trident", ThrownTrident::new, MobCategory.MISC, 0.5f, 0.5f);
    /** Players are not made by the type's factory. */
    public static final EntityType<ServerPlayer> f_20532_ = register("player", null, MobCategory.MISC, 0.6f, 1.8f);

    private final String path;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;

    public EntityType(String path, EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.path = path;
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, MobCategory category,
                                                             float width, float height) {
        // Unlike the game's register, this only builds the type and does not add it to the
        // registry.
        return new EntityType<>(path, factory, category, width, height);
    }

    /** create(level): a new entity of this type, not yet added; null when the type has no factory. */
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    /** byString */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(rl);
    }

    public MobCategory m_20674_() { return category; }                       // getCategory
    public String m_20675_() { return "entity.minecraft." + path; }          // getDescriptionId
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }  // getDescription
    public float width() { return width; }
    public float height() { return height; }

    @Override public String toString() { return "minecraft:" + path; }
}
