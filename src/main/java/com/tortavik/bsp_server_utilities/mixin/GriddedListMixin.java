/*
 * Hooks every AbstractSelectionList but acts only on instances that GriddedLists reports as
 * contained. For those lists, row rendering is cancelled at its start and the maximum scroll is
 * forced to zero.
 */
package com.tortavik.bsp_server_utilities.mixin;

import com.tortavik.bsp_server_utilities.client.GriddedLists;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Flattens the lists registered in {@link GriddedLists}: no rows are drawn and there is nothing
 * to scroll.
 */
@Mixin(AbstractSelectionList.class)
public abstract class GriddedListMixin {
    @Inject(method = "renderList", at = @At("HEAD"), cancellable = true)
    private void bspSu$noRows(GuiGraphics g, int mX, int mY, float pt, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole renderList body, while the caller's remaining render
        // steps still run.
        if (GriddedLists.contains(this)) ci.cancel();
    }

    @Inject(method = "getMaxScroll", at = @At("HEAD"), cancellable = true)
    private void bspSu$noScroll(CallbackInfoReturnable<Integer> cir) {
        // A zero maximum leaves the list no scroll range.
        if (GriddedLists.contains(this)) cir.setReturnValue(0);
    }
}
