/*
 * Carries one chunk-admin request from client to server as an action, a string argument and a full
 * ChunkSettings. The server passes it to ChunkAdmin.apply together with the sending player.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.chunks.ChunkAdmin;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C to S. Settings, the per-player release buttons and unloading or restoring one machine by hand. */
public record AdminChunksEditPacket(Action action, String arg, ChunkSettings settings) {

	public enum Action { REFRESH, SETTINGS, RESTORE_PLAYER, UNLOAD_PLAYER, UNLOAD_MACHINE, RESTORE_MACHINE, ADD_ALWAYS }

	/**
	 * For actions that need only arg; settings is filled with DEFAULTS.
	 */
	public static AdminChunksEditPacket of(Action action, String arg) {
		return new AdminChunksEditPacket(action, arg, ChunkSettings.DEFAULTS);
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130068_(action);
		buf.m_130072_(arg, 256);
		buf.m_130072_(settings.encode(), 8192);
	}

	public static AdminChunksEditPacket decode(FriendlyByteBuf buf) {
		Action a = buf.m_130066_(Action.class);
		String arg = buf.m_130136_(256);
		ChunkSettings s = ChunkSettings.decode(buf.m_130136_(8192));
		// A SETTINGS request whose settings fail to decode is turned into REFRESH, so the fallback
		// DEFAULTS never reach ChunkAdmin as a settings save. Every other action keeps its action
		// and simply carries DEFAULTS.
		return new AdminChunksEditPacket(s == null && a == Action.SETTINGS ? Action.REFRESH : a, arg,
				s == null ? ChunkSettings.DEFAULTS : s);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// A null sender is skipped, but the packet is still marked handled.
		ServerPlayer player = ctx.get().getSender();
		if (player != null) ChunkAdmin.apply(player, this);
		ctx.get().setPacketHandled(true);
	}
}
