package com.tortavik.bsp_server_utilities.log;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.network.LogOpenPacket;
import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps clients' log views in step with the action log.
 *
 * <p>{@link ActionLog#onChange} (local writes and notices from other servers) marks the view
 * dirty, and the server tick broadcasts a fresh view to every connected client, at most once
 * per debounce window. The view covers all servers; clients filter it themselves.</p>
 */
public final class LogSync {
	/** Maximum entries in one view. */
	private static final int VIEW_MAX = 200;
	/** Floor between broadcasts — 20 ticks = 1s. */
	private static final int DEBOUNCE_TICKS = 20;

	private static volatile boolean dirty;
	private static int wait;

	private LogSync() {}

	/** Wires the dirty flag. */
	public static void init() { ActionLog.onChange(() -> dirty = true); }

	/** A snapshot of the log for the wire. */
	public static LogViewPacket view(MinecraftServer server) {
		return LogViewPacket.of(ActionLog.recent(server, VIEW_MAX, true, LogEntry.PUBLIC_KINDS),
				Storage.currentServerId(),
				ServerUtilsConfig.getOr(ServerUtilsConfig.LOG_KEEP_DAYS, 7),
				System.currentTimeMillis());
	}

	/** Server tick: broadcast once per debounce window while dirty. */
	public static void tick(MinecraftServer server) {
		if (wait > 0) { wait--; return; }
		if (dirty) {
			dirty = false;
			wait = DEBOUNCE_TICKS;
			ServerUtilsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), view(server));
		}
	}

	/** Pushes a fresh view to one client. */
	public static void sendTo(ServerPlayer player) {
		ServerUtilsNetwork.sendTo(player, view(player.f_8924_));
	}

	/** Opens the log screen for one player with a fresh view. */
	public static void open(ServerPlayer player) {
		ServerUtilsNetwork.sendTo(player, new LogOpenPacket(view(player.f_8924_)));
	}
}
