/*
 * Carries one drop-control request from client to server as an action, a string argument and
 * DespawnSettings. The server passes it to DropsAdmin.apply together with the sending player.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.despawn.DropsAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C to S. Refresh, settings save, manual clear. */
public record AdminDropsEditPacket(Action action, String arg, DespawnSettings settings) {

	public enum Action { REFRESH, SETTINGS, CLEAR }

	/**
	 * For actions that need only arg; settings is filled with DEFAULTS.
	 */
	public static AdminDropsEditPacket of(Action action, String arg) {
		return new AdminDropsEditPacket(action, arg, DespawnSettings.DEFAULTS);
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130068_(action);
		buf.m_130072_(arg, 64);
		// encode and decode use the same 32_767 figure for the settings text, so a change must be
		// made on both sides.
		buf.m_130072_(settings.encode(), 32_767);
	}

	public static AdminDropsEditPacket decode(FriendlyByteBuf buf) {
		Action a = buf.m_130066_(Action.class);
		String arg = buf.m_130136_(64);
		DespawnSettings s = DespawnSettings.decode(buf.m_130136_(32_767));
		// A SETTINGS request whose settings fail to decode becomes REFRESH, so DropsAdmin never
		// receives the fallback DEFAULTS as a save. Other actions keep their action unchanged.
		return new AdminDropsEditPacket(s == null && a == Action.SETTINGS ? Action.REFRESH : a,
				arg, s == null ? DespawnSettings.DEFAULTS : s);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// A null sender is skipped, but the packet is still marked handled.
		ServerPlayer player = ctx.get().getSender();
		if (player != null) DropsAdmin.apply(player, this);
		ctx.get().setPacketHandled(true);
	}
}
