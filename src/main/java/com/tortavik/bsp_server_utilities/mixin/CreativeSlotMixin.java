/*
 * Hooks the server's handling of creative-mode set-slot packets so that CreativeTracker hears
 * about each one twice. It is called first before vanilla runs, then after it returns. Both calls
 * pass the same player and the same two packet values, so the tracker sees the slot change from
 * both sides.
 */
package com.tortavik.bsp_server_utilities.mixin;

import com.tortavik.bsp_server_utilities.log.CreativeTracker;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports creative set-slot packets to the tracker just before and just after
 * vanilla applies them.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CreativeSlotMixin {

	/**
	 * Shadow binds this to the listener's ServerPlayer field of the same name, so both hooks can
	 * pass the player on.
	 */
	@Shadow
	public ServerPlayer f_9743_;

	/**
	 * HEAD places this before any vanilla line of the handler runs.
	 */
	@Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"))
	private void bspSu$before(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
		CreativeTracker.before(f_9743_, packet.m_134561_(), packet.m_134564_());
	}

	/**
	 * RETURN injects at every return of the handler, so after also runs when vanilla exits early.
	 * It does not run if the handler throws.
	 */
	@Inject(method = "handleSetCreativeModeSlot", at = @At("RETURN"))
	private void bspSu$after(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
		CreativeTracker.after(f_9743_, packet.m_134561_(), packet.m_134564_());
	}
}
