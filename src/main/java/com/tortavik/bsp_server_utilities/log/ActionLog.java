package com.tortavik.bsp_server_utilities.log;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The shared staff action log.
 *
 * <p>Entries are kept in the world's {@link LogData}, written to the active storage backend
 * when there is one, and published on the storage channel
 * ({@link com.tortavik.bsp_server_utilities.storage.Storage#publish}) so other servers
 * pick them up at once. Per-command logging switches travel the same way.</p>
 */
public final class ActionLog {
	/** Storage kind carrying one new entry (encoded form). */
	public static final String KIND_ENTRY = "log";
	/** Storage kind carrying one logging toggle ("root|true"). */
	public static final String KIND_SWITCH = "log_switch";

	/** Identity colour of server-authored entries — a muted grey-blue. */
	public static final int CONSOLE_COLOUR = 0x9AA3B5;

	private static final long PRUNE_EVERY_MS = 60L * 60L * 1000L;

	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private static long lastPrune;

	private ActionLog() {}

	/** Runs {@code r} whenever the log content changes. */
	public static void onChange(Runnable r) { LISTENERS.add(r); }

	private static void changed() { LISTENERS.forEach(Runnable::run); }

	/** Entries older than this are pruned (config value in days). */
	public static long keepMs() {
		return ((Integer) ServerUtilsConfig.getOr(ServerUtilsConfig.LOG_KEEP_DAYS, 7))
				* 24L * 60L * 60L * 1000L;
	}

	/** Who is tracked for staff logging: the player's staff role, or {@link Staff#OPERATOR}
	    for anyone with permission level 2; empty otherwise. */
	public static Optional<Staff.Role> tracked(ServerPlayer player) {
		Optional<Staff.Role> role = Staff.roleOf(player);
		if (role.isPresent()) return role;
		return player.m_20310_(2) ? Optional.of(Staff.OPERATOR) : Optional.empty();
	}

	/** Whether commands of this root are logged at all: never private chat, otherwise the
	    logging switch for the root (on by default). */
	public static boolean logged(MinecraftServer server, String root) {
		return !LogText.PRIVATE.contains(root)
				&& LogData.get(server).switches().getOrDefault(root, true);
	}

	/** Builds an entry attributed to {@code player} with their role's group, label and colour. */
	public static LogEntry entryFor(ServerPlayer player, Staff.Role role,
			String kind, String text) {
		return new LogEntry(0, UUID.randomUUID().toString(), System.currentTimeMillis(),
				Storage.currentServerId(), player.m_20148_().toString(),
				player.m_36316_().getName(), role.group(), role.label(),
				role.colour(), kind, text);
	}

	/** The role an untracked player's entries carry. */
	static final Staff.Role PLAYER = new Staff.Role("player", "Player", 0xFFFFFF);

	/** Builds an entry attributed to any player: their tracked role, else the plain player role. */
	public static LogEntry entryForPlayer(ServerPlayer player, String kind, String text) {
		return entryFor(player, tracked(player).orElse(PLAYER), kind, text);
	}

	/** Builds a server-authored entry with a fixed display name and the console colour:
	    no player id, role group "console". */
	public static LogEntry entryForServer(String who, String kind, String text) {
		return new LogEntry(0, UUID.randomUUID().toString(), System.currentTimeMillis(),
				Storage.currentServerId(), "", who, "console", who, CONSOLE_COLOUR, kind, text);
	}

	/** Records one entry: deduplicates by uid, writes the storage row and the live notice,
	    and notifies listeners. Does nothing while the log feature is switched off. */
	public static void record(MinecraftServer server, LogEntry e) {
		if (Switches.off(Feature.LOG)) return;
		if (!LogData.get(server).add(e)) return; // seen before
		Storage storage = Storage.active();
		if (storage != null) {
			storage.submit(() -> storage.backend().insertLog(e));
			storage.publish(KIND_ENTRY, e.encode());
		}
		changed();
	}

	/** Flips one logging switch and mirrors it to all servers, logging the flip itself as a
	    switch entry. Echoed notices set the state without logging again
	    ({@link #registerNotices()}). */
	public static void setSwitch(MinecraftServer server, @Nullable ServerPlayer by,
			String root, boolean on) {
		SetupService.touched(server, Feature.LOG);
		String r = LogText.root(root);
		if (r.isEmpty() || LogText.PRIVATE.contains(r)) return; // chat is never logged
		if (LogData.get(server).switches().getOrDefault(r, true) == on) return; // no change
		LogData.get(server).setSwitch(r, on);
		Storage storage = Storage.active();
		if (storage != null) {
			storage.submit(() -> storage.backend().saveLogSwitch(r, on));
			storage.publish(KIND_SWITCH, r + "|" + on);
		}
		// Log the flip itself, attributed to the player when tracked, else to the console.
		String text = (on ? "started logging /" : "stopped logging /") + r;
		Optional<Staff.Role> role = by == null ? Optional.empty() : tracked(by);
		record(server, by != null && role.isPresent()
				? entryFor(by, role.get(), LogEntry.SWITCH, text)
				: entryForServer("Console", LogEntry.SWITCH, text));
	}

	/** Newest-first entries, optionally across all servers and filtered by kind
	    (an empty kind list means all kinds). */
	public static List<LogEntry> recent(MinecraftServer server, int limit,
			boolean allServers, List<String> kinds) {
		String here = Storage.currentServerId();
		return LogData.get(server).entries().stream()
				.filter(e -> allServers || e.server().equals(here))
				.filter(e -> kinds.isEmpty() || kinds.contains(e.kind()))
				.limit(limit).toList();
	}

	/** Registers the live-notice listeners (entries and switch flips written on any server). */
	public static void registerNotices() {
		Storage.on(KIND_ENTRY, (srv, n) -> {
			LogEntry e = LogEntry.decode(n.payload());
			if (e != null && LogData.get(srv).add(e)) changed();
		});
		Storage.on(KIND_SWITCH, (srv, n) -> {
			String[] f = n.payload().split("\\|");
			if (f.length != 2) return;
			LogData.get(srv).setSwitch(f[0].toLowerCase(Locale.ROOT),
					Boolean.parseBoolean(f[1]));
			changed();
		});
	}

	/** On server start: reset the prune timer and pull the retained log (inside the keep
	    window) and the switches from the storage backend. */
	public static void onServerStarted(MinecraftServer server) {
		lastPrune = 0;
		Storage storage = Storage.active();
		if (storage == null) return;
		long since = System.currentTimeMillis() - keepMs();
		storage.submit(() -> {
			Map<String, Boolean> switches = storage.backend().loadLogSwitches();
			List<LogEntry> entries = storage.backend().loadLog(since, LogData.MAX);
			// LogData's state is touched on the game thread.
			server.execute(() -> {
				switches.forEach((k, v) -> LogData.get(server).setSwitch(k, v));
				entries.forEach(e -> LogData.get(server).add(e));
				changed();
			});
		});
	}

	/** Every tick: flush expired creative batches. Hourly: prune entries older than the keep
	    window, locally and in the storage backend. */
	public static void tick(MinecraftServer server) {
		CreativeTracker.tick(server);
		long now = System.currentTimeMillis();
		if (now - lastPrune < PRUNE_EVERY_MS) return;
		lastPrune = now;
		long before = now - keepMs();
		if (LogData.get(server).prune(before) > 0) changed();
		Storage storage = Storage.active();
		if (storage != null) storage.submit(() -> storage.backend().pruneLog(before));
	}

}
