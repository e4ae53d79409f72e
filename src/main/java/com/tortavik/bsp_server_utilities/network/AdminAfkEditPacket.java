package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.admin.AdminPanel;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C to S. An edit of the AFK settings. With refresh set, or when the settings
 * cannot be read, it only asks for the current state.
 */
public record AdminAfkEditPacket(boolean refresh, AfkSettings settings) {

	/**
	 * A plain state request. DEFAULTS only fills the field, since refresh is set.
	 */
	public static AdminAfkEditPacket ask() {
		return new AdminAfkEditPacket(true, AfkSettings.DEFAULTS);
	}

	/**
	 * Field order and the 1024 limit must match decode.
	 */
	public void encode(FriendlyByteBuf buf) {
		buf.writeBoolean(refresh);
		buf.m_130072_(settings.encode(), 1024);
	}

	public static AdminAfkEditPacket decode(FriendlyByteBuf buf) {
		boolean refresh = buf.readBoolean();
		AfkSettings s = AfkSettings.decode(buf.m_130136_(1024));
		// Unreadable settings turn into a refresh, so a bad payload never saves DEFAULTS.
		return new AdminAfkEditPacket(refresh || s == null, s == null ? AfkSettings.DEFAULTS : s);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		// With no sender nothing is applied, but the packet is still marked handled.
		if (player != null) AdminPanel.applyAfk(player, this);
		ctx.get().setPacketHandled(true);
	}
}
