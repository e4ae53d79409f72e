/*
 * Appends two HUD draws to the end of ForgeGui's render, so both cards paint over everything the
 * overlay drew that frame.
 */
package com.tortavik.bsp_server_utilities.mixin;

import com.tortavik.bsp_server_utilities.client.ClientAfkCheck;
import com.tortavik.bsp_server_utilities.client.ClientSetupGuide;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the shared HUD cards (setup guide, AFK check) over the game. */
@Mixin(ForgeGui.class)
public abstract class ForgeGuiMixin {
    @Inject(method = "render", at = @At("RETURN"), remap = true)
    private void bspSu$setupCard(GuiGraphics g, float partialTick, CallbackInfo ci) {
        // The setup guide draws first, so the AFK check card lands above it wherever the two
        // overlap.
        ClientSetupGuide.drawHud(g);
        ClientAfkCheck.drawHud(g);
    }
}
