/*
 * Sends the chunk admin page from server to client: the ChunkSettings, a list of mod strings, one
 * row per player and one row per machine. encode writes each list as a count followed by its rows,
 * capped at MAX_ROWS. decode reads the fields back in exactly that order, so any field added to a
 * row must go at the same position on both sides. On the client, handle passes the page to
 * ClientAdmin.chunks.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.client.ClientAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S to C. The chunk admin page: settings plus who holds what. */
public record AdminChunksPacket(ChunkSettings settings, List<String> mods,
								List<PlayerRow> players, List<MachineRow> machines) {

	/** The nil UUID. */
	public static final UUID NOBODY = new UUID(0, 0);
	/**
	 * One cap shared by all three lists on both sides. With 1000 players, encode sends 400 rows
	 * and drops the rest, and decode never keeps more than 400 whatever count it reads.
	 */
	public static final int MAX_ROWS = 400;

	public record PlayerRow(UUID id, String name, boolean online, long awayMs,
							int loaded, int unloaded, String mods) {}

	public record MachineRow(String key, UUID player, String modId, String where,
							 int loaded, int unloaded, String how) {}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130072_(settings.encode(), 8192);
		buf.m_130130_(Math.min(mods.size(), MAX_ROWS));
		mods.stream().limit(MAX_ROWS).forEach(m -> buf.m_130072_(m, 64));
		buf.m_130130_(Math.min(players.size(), MAX_ROWS));
		// subList uses the same min as the count written just before it, so the number of rows
		// sent always equals that count.
		for (PlayerRow p : players.subList(0, Math.min(players.size(), MAX_ROWS))) {
			buf.m_130077_(p.id());
			buf.m_130072_(p.name(), 32);
			buf.writeBoolean(p.online());
			buf.m_130103_(p.awayMs());
			buf.m_130130_(p.loaded());
			buf.m_130130_(p.unloaded());
			buf.m_130072_(p.mods(), 256);
		}
		buf.m_130130_(Math.min(machines.size(), MAX_ROWS));
		for (MachineRow m : machines.subList(0, Math.min(machines.size(), MAX_ROWS))) {
			buf.m_130072_(m.key(), 256);
			buf.m_130077_(m.player());
			buf.m_130072_(m.modId(), 64);
			buf.m_130072_(m.where(), 96);
			buf.m_130130_(m.loaded());
			buf.m_130130_(m.unloaded());
			buf.m_130072_(m.how(), 16);
		}
	}

	public static AdminChunksPacket decode(FriendlyByteBuf buf) {
		ChunkSettings s = ChunkSettings.decode(buf.m_130136_(8192));
		int n = Math.min(buf.m_130242_(), MAX_ROWS);
		List<String> mods = new ArrayList<>(n);
		for (int i = 0; i < n; i++) mods.add(buf.m_130136_(64));
		n = Math.min(buf.m_130242_(), MAX_ROWS);
		List<PlayerRow> players = new ArrayList<>(n);
		// Java evaluates constructor arguments left to right, which matches the write order: id,
		// name, online, awayMs, loaded, unloaded, mods.
		for (int i = 0; i < n; i++) players.add(new PlayerRow(buf.m_130259_(), buf.m_130136_(32),
				buf.readBoolean(), buf.m_130258_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(256)));
		n = Math.min(buf.m_130242_(), MAX_ROWS);
		List<MachineRow> machines = new ArrayList<>(n);
		for (int i = 0; i < n; i++) machines.add(new MachineRow(buf.m_130136_(256), buf.m_130259_(),
				buf.m_130136_(64), buf.m_130136_(96), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(16)));
		// Settings that fail to decode fall back to DEFAULTS. The lists have still been read in
		// full beforehand, so the buffer stays in step.
		return new AdminChunksPacket(s == null ? ChunkSettings.DEFAULTS : s, mods, players, machines);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// DistExecutor runs the nested supplier only on the client side, so a server does not
		// reach ClientAdmin through this path.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.chunks(this));
		ctx.get().setPacketHandled(true);
	}
}
