/*
 * Injects at the start of the server packet listener's container-click handler and reports every
 * click to AfkService as input from the listener's player, before the click itself is handled.
 */
package com.tortavik.bsp_server_utilities.mixin;

import com.tortavik.bsp_server_utilities.afk.AfkService;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts inventory clicks as player input. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ContainerClickMixin {
    @Shadow public ServerPlayer f_9743_;

    @Inject(method = "handleContainerClick", at = @At("HEAD"))
    private void bspSu$click(ServerboundContainerClickPacket p, CallbackInfo ci) {
        // The packet's m_133962_ value goes along as a string detail under the "click" tag.
        AfkService.input(f_9743_, "click", Integer.toString(p.m_133962_()));
    }
}
