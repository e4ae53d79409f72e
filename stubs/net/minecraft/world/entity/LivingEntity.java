// Stand-in for Minecraft's LivingEntity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;

/** Health, effects and hand items as plain data. */
public abstract class LivingEntity extends Entity {
    private float health;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    /** xxa, zza: the sideways and forward input */
    public float f_20900_, f_20902_;
    /** hurtTime: ticks left of the hurt flash, 10 after a hit */
    public int f_20916_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    public float m_21223_() { return health; }                                  // getHealth
    public void m_21153_(float h) { health = Math.max(0f, Math.min(h, m_21233_())); } // setHealth
    public float m_21233_() { return 20f; }                                     // getMaxHealth
    public int m_21230_() { return 0; }                                         // getArmorValue
    public boolean m_21224_() { return health <= 0f; }                          // isDeadOrDying
    @Override public boolean m_6084_() { return !m_213877_() && health > 0f; }  // isAlive

    /** hurt: asks Forge's attack event, then takes the health. */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_()) return false;
        if (!ForgeHooks.onPlayerAttack(this, source, amount)) return false;
        m_21153_(health - amount);
        f_20916_ = 10;
        return true;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (f_20916_ > 0) f_20916_--;
    }

    /** damageSources */
    public DamageSources m_269291_() { return m_9236_().m_269111_(); }

    public Collection<MobEffectInstance> m_21220_() { return effects.values(); } // getActiveEffects
    /** addEffect */
    public boolean m_7292_(MobEffectInstance e) {
        effects.put(e.m_19544_(), e);
        return true;
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.f_41583_); }
    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); } // getMainHandItem
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }  // getOffhandItem
}
