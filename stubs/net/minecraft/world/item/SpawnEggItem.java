// Stand-in for Minecraft's SpawnEggItem: only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/** An egg of one entity type; an EntityTag.id in the stack's tag names another. */
public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<?> defaultType, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
    }

    /** getType */
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", Tag.TAG_COMPOUND)) {
            CompoundTag entity = tag.m_128469_("EntityTag");
            if (entity.m_128425_("id", Tag.TAG_STRING)) {
                ResourceLocation id = ResourceLocation.m_135820_(entity.m_128461_("id"));
                EntityType<?> named = id == null ? null : BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
                if (named != null) return named;
            }
        }
        return defaultType;
    }
}
