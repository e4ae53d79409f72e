package com.tortavik.bsp_server_utilities.talk;

import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.network.TalkActionPacket;
import com.tortavik.bsp_server_utilities.network.TalkAnswerPacket;
import com.tortavik.bsp_server_utilities.network.TalkLinePacket;
import com.tortavik.bsp_server_utilities.network.TalkViewPacket;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Which player's talk each open talk window is watching, and the opening of
 * the windows themselves. The registry is what lets a written line reach the
 * windows watching it.
 */
public final class TalkWindows {
	/**
	 * A window's watch: whose talk it is watching, the name shown for it, and
	 * whether it is a staff window. The talk is addressed by its player, not by
	 * id.
	 */
	private record Watch(UUID player, String name, boolean staff) {}

	/**
	 * The key is the viewer. Each viewer has one watch, so opening another window replaces it.
	 */
	private static final Map<UUID, Watch> WATCHING = new ConcurrentHashMap<>();

	private TalkWindows() {}

	/**
	 * Open a player's own window. False when there is no open talk to show, or
	 * the player has disconnected.
	 */
	public static CompletableFuture<Boolean> openOwn(ServerPlayer player) {
		UUID id = player.m_20148_();
		return TalkService.playerView(player.f_8924_, id).thenApply(history -> {
			TalkStore.Talk t = history.open();
			// The disconnect check comes after the async lookup, so a player who left meanwhile is
			// not registered.
			if (t == null || player.m_9232_()) return false;
			WATCHING.put(id, new Watch(id, player.m_36316_().getName(), false));
			TalkDelivery.send(player, new TalkViewPacket(false, id, player.m_36316_().getName(), "",
					t.openedAt(), t.openedBy(), !t.untold(), entries(history.lines())));
			return true;
		});
	}

	/**
	 * Open a staff window on one player's talks. The last-seen record is only
	 * read when the player is not found online first.
	 */
	public static CompletableFuture<TalkViewPacket> openFor(ServerPlayer staff, UUID player, String name) {
		MinecraftServer server = staff.f_8924_;
		// This is looked up first so the last-seen record is read only when the player is nowhere
		// online.
		String before = where(server, player);
		return TalkService.staffWindow(server, player, before.isEmpty()).thenApply(window -> {
			TalkBook.History h = window.history();
			// When the player was not found before the read, it looks again afterwards.
			String where = before.isEmpty() ? where(server, player) : before;
			// Show a last-seen place only when the player is not online anywhere.
			var last = where.isEmpty()
					? place(window, TalkService.now())
					: TalkViewPacket.Place.NONE;
			TalkStore.Talk open = h.open();
			// This uses the first talk's name in the history, or the caller's name when there are
			// no talks.
			String shown = h.talks().isEmpty() ? name : h.talks().get(0).name();
			TalkViewPacket view = new TalkViewPacket(true, player, shown, where,
					open == null ? 0 : open.openedAt(), open == null ? "" : open.openedBy(),
					open == null || !open.untold(), entries(h.lines()), last);
			// A staff member who left meanwhile is not registered or sent to, but the view is
			// still returned.
			if (!staff.m_9232_()) {
				WATCHING.put(staff.m_20148_(), new Watch(player, shown, true));
				TalkDelivery.send(staff, view);
			}
			return view;
		});
	}

	/**
	 * Where the player was last seen: NONE when the record was not read,
	 * NO_RECORD when there is none, else the found place and how long ago.
	 */
	static TalkViewPacket.Place place(TalkService.StaffWindow window, long now) {
		if (!window.seenRead()) return TalkViewPacket.Place.NONE;
		StorageBackend.Seen seen = window.seen();
		return seen == null
				? TalkViewPacket.Place.NO_RECORD
				: TalkViewPacket.Place.found(now - seen.atMs(), seen.server(),
						seen.dimension(), seen.x(), seen.y(), seen.z(),
						"logout".equals(seen.kind()));
	}

	/**
	 * The server a player is on: this server's id when they are here, else the
	 * one the client check reports, or "" when they are nowhere in the network.
	 */
	public static String where(MinecraftServer server, UUID player) {
		for (ServerPlayer p : TalkDelivery.here(server)) {
			// A player found here answers with this server's id without consulting the client
			// check.
			if (p.m_20148_().equals(player)) return Storage.currentServerId();
		}
		return ClientCheckService.players(server).stream()
				.filter(row -> row.held().id().equals(player))
				.map(ClientCheckService.Row::server)
				.findFirst().orElse("");
	}

	/**
	 * An action sent by a client window: 0 sends a line, 1 ends the talk,
	 * 2 closes the window.
	 */
	public static void onAction(ServerPlayer sender, TalkActionPacket packet) {
		UUID me = sender.m_20148_();
		// Closing is handled before the watch lookup, so closing with no watch does nothing
		// harmful.
		if (packet.action() == 2) {
			WATCHING.remove(me);
			return;
		}
		Watch w = WATCHING.get(me);
		CompletableFuture<TalkService.Result> result;
		// This needs no watch. A player's own action 1 matches no branch and is dropped.
		if (packet.action() == 0 && packet.player().equals(me)) {
			// A player sends only into their own talk.
			result = TalkService.playerSend(sender, packet.text());
		} else if (w != null && w.staff() && w.player().equals(packet.player())) {
			// A staff action only reaches the player this staff window was opened for.
			if (packet.action() == 0) {
				// The target and name come from the watch, not from the packet.
				result = TalkService.staffSend(sender.f_8924_, TalkService.By.of(sender), w.player(), w.name(), packet.text());
			} else if (packet.action() == 1) {
				result = TalkService.end(sender.f_8924_, TalkService.By.of(sender), w.player(), w.name());
			} else return;
		} else return;
		result.thenAccept(res -> {
			// Only a refusal is answered to the sender.
			if (!res.ok() && !sender.m_9232_()) {
				TalkDelivery.send(sender, new TalkAnswerPacket(res.outcome().name()));
			}
		});
	}

	/** A logged-out client has lost its window; forget it. */
	public static void onLogout(ServerPlayer player) {
		WATCHING.remove(player.m_20148_());
	}

	// --- Delivery ---

	/** A talk line rendered for the wire: kind staff is 0, player is 1, anything else 2. */
	static TalkViewPacket.Entry entry(long talk, long at, String kind, String staff, String text) {
		byte code = kind.equals("staff") ? (byte) 0
				: kind.equals("player") ? (byte) 1
				: (byte) 2;
		return new TalkViewPacket.Entry(talk, at, code, staff, text);
	}

	private static List<TalkViewPacket.Entry> entries(List<TalkStore.Line> lines) {
		return lines.stream().map(line -> entry(line.talk(), line.at(), line.kind(), line.staff(), line.text())).toList();
	}

	/** Deliver one line to every window here that is watching its player. */
	static void lineFor(Collection<ServerPlayer> here, TalkDelivery.Event e) {
		// With no windows at all, no packet is built.
		if (WATCHING.isEmpty()) return;
		TalkLinePacket line = new TalkLinePacket(e.player(), entry(e.talk(), e.at(), e.kind(), e.staff(), e.text()));
		for (ServerPlayer p : here) {
			Watch w = WATCHING.get(p.m_20148_());
			// Watching a player is watching their talk, whichever talk id the line carries.
			if (w != null && w.player().equals(e.player())) TalkDelivery.send(p, line);
		}
	}

	/** The player whose talk the viewer's window is watching, or null when there is none. */
	public static @Nullable UUID watching(UUID viewer) {
		Watch w = WATCHING.get(viewer);
		return w == null ? null : w.player();
	}

	/** For tests. */
	public static void resetForTests() {
		WATCHING.clear();
	}
}
