/*
 * Brackets ItemEntity.hurt with two injections. The head hook stores whether m_213877_ was false,
 * and the return hook reports the item to RoomLosses only when that flag became true during the
 * call. The flag is per entity and is rewritten on every hurt call.
 */
package com.tortavik.bsp_server_utilities.mixin;

import com.tortavik.bsp_server_utilities.rooms.RoomLosses;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Catches items destroyed by damage: compare alive-before/removed-after around
 * {@code ItemEntity.hurt}, server side only.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityHurtMixin {
    @Unique private boolean bspSu$aliveBefore;

    @Inject(method = "hurt", at = @At("HEAD"))
    private void bspSu$before(DamageSource src, float amt, CallbackInfoReturnable<Boolean> cir) {
        bspSu$aliveBefore = !((ItemEntity) (Object) this).m_213877_();
    }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void bspSu$after(DamageSource src, float amt, CallbackInfoReturnable<Boolean> cir) {
        ItemEntity e = (ItemEntity) (Object) this;
        // Skips items already flagged before the hit, items the hit left standing, and levels
        // where m_5776_ is true.
        if (!bspSu$aliveBefore || !e.m_213877_() || e.m_9236_().m_5776_()) return;
        RoomLosses.itemGone(e, RoomLosses.reason(src));
    }
}
