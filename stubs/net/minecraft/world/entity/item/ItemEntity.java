// Stand-in for Minecraft's ItemEntity: only the members this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

/** A dropped stack with its age, pickup delay and Forge lifespan. */
public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    /** Forge: the age at which the item expires. */
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_32045_(stack);
        lifespan = stack.m_41619_() ? 6000 : stack.getEntityLifespan(level);
    }

    public ItemStack m_32055_() { return stack; }            // getItem
    public void m_32045_(ItemStack s) { stack = s; }         // setItem
    public int m_32059_() { return age; }                    // getAge
    public void m_32061_() { pickupDelay = 32767; }          // setNeverPickUp

    /** hurt: an item takes damage until it is destroyed. */
    /** Host hook standing in for the mod's injecting mixin on hurt: told when a hurt removed the item. */
    public static volatile java.util.function.BiConsumer<ItemEntity, DamageSource> hurtRemoved;

    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_()) return false;
        health -= (int) amount;
        if (health <= 0) m_146870_();
        if (m_213877_() && !m_9236_().m_5776_() && hurtRemoved != null) hurtRemoved.accept(this, source);
        return true;
    }

    /** tick: ages the item; at its lifespan Forge's expire event may give it more time. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (age != -32768) age++;
        if (age >= lifespan && !m_213877_()) {
            int more = ForgeEventFactory.onItemExpire(this, stack);
            if (more < 0) m_146870_();
            else lifespan += more;
        }
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) health);
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128451_("Health");
        if (tag.m_128441_("Age")) age = tag.m_128451_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
    }
}
