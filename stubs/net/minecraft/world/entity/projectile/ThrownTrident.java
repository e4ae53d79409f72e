// Stand-in for Minecraft's ThrownTrident: only the members this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    private ItemStack item = ItemStack.f_41583_;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.f_20462_, owner, level);
        // Minecraft also sets loyalty and glint data from the stack; this stub only copies it.
        item = stack.m_41777_();
    }
}
