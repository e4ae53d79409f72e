/*
 * Game tests for the player counter. Each test takes a snapshot of the counter's settings, its
 * counts and the server's setup state, then changes them through the counter's public calls and
 * checks the results, and puts the snapshot back in a finally block. The tests swap in hooks so
 * that logins, welcomes and Action Log entries can be seen without real clients: a Storage
 * instance or none, a clock and a line sink through PlayerCounter.useForTests, and counts through
 * setCountsForTests. The shared-database cases run two Storage instances on one MemoryBackend and
 * call drain after each step, so queued writes have landed before anything is checked.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.log.LogText;
import com.tortavik.bsp_server_utilities.network.PlayersViewPacket;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.network.SetupViewPacket;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.panel.PanelEditing;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.panel.PanelShape;
import com.tortavik.bsp_server_utilities.players.Joined;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.players.PlayerCounts;
import com.tortavik.bsp_server_utilities.players.PlayersData;
import com.tortavik.bsp_server_utilities.players.PlayersSettings;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupAdmin;
import com.tortavik.bsp_server_utilities.setup.SetupData;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template name EMPTY is looked up as written instead of under this
 * class's name.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class PlayerCounterGameTests {
	/**
	 * The structure template that every test below runs in.
	 */
	private static final String EMPTY = "empty";

	/** Saves the counter's settings, data and the server's setup state. */
	private record Saved(PlayersSettings settings, PlayerCounts counts, SetupState setup, SetupState.Status welcome) {
		/**
		 * Taken before a test changes anything, so restore can put back the settings, counts and
		 * setup state even when a check throws partway through.
		 */
		static Saved of(MinecraftServer server) {
			return new Saved(PlayerCounter.settings(server), PlayerCounter.counts(),
					SetupService.state(server), SetupData.get(server).welcome());
		}

		/** Puts everything back as it was and forgets the players the test made. */
		void restore(MinecraftServer server, List<ServerPlayer> players) {
			// The hooks are cleared before the writes below, so those writes are not made through
			// a test Storage that the test has already closed.
			Storage.useForTests(null);
			PlayerCounter.useReal();
			// Only the UUIDs the test created are removed, so players already in PlayersData stay
			// counted.
			players.forEach(p -> PlayersData.get(server).remove(p.m_20148_()));
			PlayersData.get(server).setSettings(settings);
			PlayerCounter.setCountsForTests(counts);
			// Restoring the saved setup state also undoes the PLAYERS switch that fresh turned on.
			SetupService.restoreForTests(server, setup, welcome);
		}
	}

	/** Resets the settings to the defaults with a revision newer than the
	 * current one, and turns the feature on. */
	private static void fresh(MinecraftServer server) {
		// The revision is one above the loaded one (7 becomes 8), so the defaults rank as newer
		// under the same ordering that apply uses to drop older copies.
		PlayersData.get(server).setSettings(
				PlayersSettings.DEFAULTS.withRevision(PlayerCounter.settings(server).revision() + 1L));
		// Only the PLAYERS off flag changes here; the welcome status is passed back unchanged.
		SetupService.restoreForTests(server, SetupService.state(server).withOff(Feature.PLAYERS, false),
				SetupData.get(server).welcome());
	}

	/**
	 * Turns the components into plain strings so welcome lines compare with equals, ignoring
	 * style; the colour is checked on its own.
	 */
	private static List<String> texts(List<Component> lines) {
		return lines.stream().map(Component::getString).toList();
	}

	@GameTest(m_177046_ = EMPTY)
	public void a_player_is_counted_once_across_two_servers_and_welcomed_on_both(GameTestHelper h) throws Exception {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		List<ServerPlayer> made = new ArrayList<>();

		// "alpha" and "beta" stand for two servers sharing one database.
		MemoryBackend db = new MemoryBackend();
		// Both instances write to db, so a row written through one is seen by the other; the names
		// come back as the bracketed prefix in relayed welcomes and in Joined.server().
		Storage alpha = Storage.startWith(server, db, "alpha");
		Storage beta = Storage.startWith(server, db, "beta");
		// Drained first so nothing queued at startup mixes with the writes checked below.
		alpha.drain();
		beta.drain();

		List<Component> lines = new ArrayList<>();
		try {
			fresh(server);
			// Real time is the clock, and every welcome line the counter produces goes into lines,
			// which is how the checks see the broadcast.
			PlayerCounter.useForTests(System::currentTimeMillis, (srv, line) -> lines.add(line));

			ServerPlayer kat = TestPlayers.mockServerPlayer(h);
			made.add(kat);
			String name = kat.m_36316_().getName();

			// She joins "alpha": the first player on the whole network.
			Storage.useForTests(alpha);
			// alpha is the active storage for this login, so the join row is written through it.
			PlayerCounter.onLogin(kat);
			alpha.drain();
			// The MemoryBackend starts empty, so this login is number 1 for the whole network.
			h.m_246336_(PlayerCounter.real() == 1 && PlayerCounter.shown(server) == 1,
					"the first join on the network is counted (D166, from 0, D167): " + PlayerCounter.real());
			h.m_246336_(texts(lines).equals(List.of("Welcome " + name + ", player number 1 on BSP!")),
					"and welcomed in the default words (D179): " + texts(lines));
			// The colour is tested for null before its value, so a line with no colour fails the
			// check instead of throwing.
			h.m_246336_(lines.get(0).m_7360_().get(0).m_7383_().m_131135_() != null
							&& lines.get(0).m_7360_().get(0).m_7383_().m_131135_().m_131265_() == 0xFFAA00,
					"in gold (D171)");

			// She joins "beta" too: the same UUID is counted once.
			Storage.useForTests(beta);
			// The same UUID through beta finds the shared row already there: the backend count
			// stays 1 and no second local welcome is added.
			PlayerCounter.onLogin(kat);
			beta.drain();
			h.m_246336_(db.playerCounts(0L, 10).real() == 1 && lines.size() == 1,
					"the same UUID on another server is not counted again");

			// Beta learns of the first join through the notices and repeats the
			// welcome, naming the server she joined first.
			beta.pollNotices();
			// drain is called after pollNotices so that any work the notices queued has run before
			// the relayed line is checked.
			beta.drain();
			// The relayed form starts with the first server's name in brackets, then repeats the
			// original wording.
			h.m_246336_(texts(lines).get(lines.size() - 1)
							.equals("[alpha] Welcome " + name + ", player number 1 on BSP!"),
					"elsewhere the server joined comes first (D176, D180): " + texts(lines));
			h.m_246336_(PlayerCounter.real() == 1, "and the other server reads the count again");

			// A second player, on a different server: counted network-wide.
			ServerPlayer sam = TestPlayers.mockServerPlayer(h);
			made.add(sam);
			// beta is still the active storage, so sam's row records "beta" as the server he
			// joined.
			PlayerCounter.onLogin(sam);
			beta.drain();
			// The count went from 1 to 2, so the default welcome names him number 2.
			h.m_246336_(PlayerCounter.real() == 2
							&& texts(lines).get(lines.size() - 1)
							.equals("Welcome " + sam.m_36316_().getName() + ", player number 2 on BSP!"),
					"a new player on any server counts for the network (D174): " + texts(lines));

			// The table keeps the newest and where from.
			Joined newest = db.playerCounts(0L, 10).newest();
			// newest is the latest join, sam, with the server that was active when he logged in.
			h.m_246336_(newest != null && newest.id().equals(sam.m_20148_()) && newest.server().equals("beta"),
					"the table keeps who joined first, and where");
		} finally {
			// Both are closed before restore, which then clears the Storage hook.
			alpha.close();
			beta.close();
			saved.restore(server, made);
		}
		// Reached only when nothing in the try block threw.
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void a_returning_player_is_not_counted_on_a_server_of_its_own(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		List<ServerPlayer> made = new ArrayList<>();
		List<Component> lines = new ArrayList<>();
		try {
			fresh(server);
			// With no Storage, the counter keeps this server's own PlayersData list.
			Storage.useForTests(null);
			PlayerCounter.useForTests(System::currentTimeMillis, (srv, line) -> lines.add(line));
			// Earlier runs may have left players on this server, so the count is refreshed and
			// each later check is made relative to before.
			PlayerCounter.refresh(server);
			int before = PlayerCounter.real();

			ServerPlayer p = TestPlayers.mockServerPlayer(h);
			made.add(p);
			PlayerCounter.onLogin(p);
			h.m_246336_(PlayerCounter.real() == before + 1
							&& PlayersData.get(server).has(p.m_20148_()) && lines.size() == 1,
					"without shared storage this server keeps its own list (D174)");

			// Joining again counts nothing.
			PlayerCounter.onLogin(p);
			// The repeat login finds the UUID already in PlayersData, so both the count and the
			// line list stay the same.
			h.m_246336_(PlayerCounter.real() == before + 1 && lines.size() == 1,
					"joining again is not a new player");

			// The welcome wording is the admins'.
			PlayersSettings s = PlayerCounter.settings(server);
			// The admin template uses the {name} and {number} placeholders that welcomeText fills
			// in.
			PlayerCounter.setSettings(server, s.withWelcome("{name} is our player {number}!"));
			ServerPlayer q = TestPlayers.mockServerPlayer(h);
			made.add(q);
			PlayerCounter.onLogin(q);
			h.m_246336_(texts(lines).get(1).equals(q.m_36316_().getName()
							+ " is our player " + PlayerCounter.format(PlayerCounter.shown(server)) + "!"),
					"the welcome is in the words admins type (D177): " + texts(lines));
		} finally {
			saved.restore(server, made);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void set_add_reset_and_back_to_the_real_count_are_logged(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		try {
			fresh(server);
			Storage.useForTests(null);
			// A real count of 10 with no recent joins and no newest.
			PlayerCounter.setCountsForTests(new PlayerCounts(10, List.of(), null));

			// SET: the real number stays 10, the shown number is what was typed.
			h.m_246336_(PlayerCounter.set(server, null, "Console", 1500) == 1500
							&& PlayerCounter.real() == 10 && PlayerCounter.settings(server).offset() == 1490,
					"set: the number shown, the real list untouched (D170)");
			// Reads the single most recent entry of the "cmd" kind.
			LogEntry e = ActionLog.recent(server, 1, false, List.of("cmd")).get(0);
			h.m_246336_(e.actor().equals("Console")
							&& e.text().equals("set the player count to 1,500 (real count 10)"),
					"and written to the Action Log: " + e);

			// ADD adjusts the shown number, and clamps at 0.
			h.m_246336_(PlayerCounter.add(server, null, "Console", 5) == 1505, "add");
			// 1505 - 2000 would be -495, so it is clamped to 0. The log text keeps the amount
			// asked for (2,000), not the 1505 actually taken.
			h.m_246336_(PlayerCounter.add(server, null, "RCON", -2000) == 0,
					"a negative add takes away, never below 0");
			e = ActionLog.recent(server, 1, false, List.of("cmd")).get(0);
			h.m_246336_(e.actor().equals("RCON") && e.text().equals("took 2,000 from the player count (now 0)"),
					"logged: " + e);

			// RESET: 0 from now; new players count up from there.
			PlayerCounter.add(server, null, "Console", 7);
			// Reset sets the offset to minus the real count (-10), so 10 + -10 = 0.
			h.m_246336_(PlayerCounter.reset(server, null, "Console") == 0
							&& PlayerCounter.settings(server).offset() == -10, "reset: 0 from now");
			// Two new real players: 12 + -10 gives a shown count of 2.
			PlayerCounter.setCountsForTests(new PlayerCounts(12, List.of(), null));
			h.m_246336_(PlayerCounter.shown(server) == 2, "and new players count up from there");

			// TRUE: the real count, untouched, becomes the shown one again.
			h.m_246336_(PlayerCounter.backToReal(server, null, "Console") == 12
							&& PlayerCounter.settings(server).offset() == 0, "true: back to the real count");
			e = ActionLog.recent(server, 1, false, List.of("cmd")).get(0);
			h.m_246336_(e.text().equals("set the player count back to the real count (12)"), "logged: " + e);

			// Commands reach the log on their own line; the command that
			// changed the counter is not logged twice.
			h.m_246336_(LogText.selfLogged("su players set 5")
							&& LogText.selfLogged("/serverutils players reset")
							&& LogText.selfLogged("su players true")
							&& !LogText.selfLogged("su players")
							&& !LogText.selfLogged("su status"),
					"the commands are not logged twice (their own entry instead)");
		} finally {
			// No players were made, so none are removed.
			saved.restore(server, List.of());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void players_get_the_title_number_new_counts_and_newest(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		try {
			fresh(server);
			Storage.useForTests(null);

			// Noon today in the local zone keeps now minus one hour inside today for the today
			// count.
			long now = LocalDate.now().atTime(12, 0)
					.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			// A fixed clock makes newestAgoMs exact; the welcome lines are thrown away.
			PlayerCounter.useForTests(() -> now, (srv, line) -> { });

			// a joined 60 * 60,000 = 3,600,000 ms (one hour) before now.
			Joined a = new Joined(UUID.randomUUID(), "Kat_Miner", now - 60 * 60_000L, "spawn");
			// b joined 3 * 60 * 60,000 * 24 = 259,200,000 ms (three days) before now, so b falls
			// outside today.
			Joined b = new Joined(UUID.randomUUID(), "Sam", now - 3 * 60 * 60_000L * 24, "spawn");
			// Real count 1234, recent joins a and b, newest a.
			PlayerCounter.setCountsForTests(new PlayerCounts(1234, List.of(a, b), a));
			PlayerCounter.setSettings(server, PlayerCounter.settings(server).withTitle("Welcome to the network"));

			// setSettings just above is what raised the dirty flag.
			h.m_246336_(PlayerCounter.dirty(), "a change is sent to every player");
			PlayersViewPacket v = PlayerCounter.view(server);
			// today counts only a; week counts both. Because the clock is fixed, the age is
			// exactly one hour.
			h.m_246336_(!v.off() && v.title().equals("Welcome to the network") && v.shown() == 1234
							&& v.today() == 1 && v.week() == 2 && v.newest().equals("Kat_Miner")
							&& v.newestAgoMs() == 60 * 60_000L,
					"title, number, today, this week, newest and how long ago (D168, D169): " + v);

			// ...and the copy round trips over the wire, age included.
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
			// Encoded and decoded from the same buffer; equality covers every field, the age
			// included.
			v.encode(buf);
			h.m_246336_(PlayersViewPacket.decode(buf).equals(v), "the copy round trips");

			// The settings the admins share are sanitised.
			PlayersSettings odd = new PlayersSettings(3, "  \u00a7c" + "x".repeat(40), "", 9L).sanitised();
			// Starts with leading spaces, a section-sign code and 40 x's; after sanitising, the
			// title is exactly 32 characters with no section sign, and the empty welcome becomes
			// the default.
			h.m_246336_(odd.title().length() == 32 && !odd.title().contains("\u00a7")
							&& odd.welcome().equals("Welcome {name}, player number {number} on BSP!"),
					"titles are cut to 32 characters without formatting codes; an empty welcome is the default: " + odd);
			// The sanitised settings survive encode and decode unchanged.
			h.m_246336_(PlayersSettings.decode(odd.encode()).equals(odd), "the settings round trip");

			// The welcome's placeholders are filled in.
			h.m_246336_(PlayerCounter.welcomeText("Welcome {name}, player number {number} on BSP!", "Kat_Miner", 1235)
							.equals("Welcome Kat_Miner, player number 1,235 on BSP!"),
					"{name} and {number} filled in (D179)");
		} finally {
			saved.restore(server, List.of());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void the_newest_settings_win_between_servers(GameTestHelper h) throws Exception {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		MemoryBackend db = new MemoryBackend();
		// A single storage, enough to see what setSettings writes and announces.
		Storage alpha = Storage.startWith(server, db, "alpha");
		alpha.drain();
		try {
			fresh(server);
			Storage.useForTests(alpha);

			// Publishing stores the settings and announces them.
			PlayersSettings mine = PlayerCounter.setSettings(server,
					PlayerCounter.settings(server).withTitle("Our players"));
			// Drained so both the settings row and the notice have reached db before they are
			// read.
			alpha.drain();
			// The announcement is the notice of kind "players_settings".
			h.m_246336_(db.loadPlayersSettings().equals(mine)
							&& db.fetchNoticesAfter(0L, 20).stream().anyMatch(n -> n.kind().equals("players_settings")),
					"saved and announced for the network");

			// An older copy does not overwrite the newer one.
			PlayerCounter.apply(server, mine.withTitle("Older").withRevision(mine.revision() - 1L));
			h.m_246336_(PlayerCounter.settings(server).title().equals("Our players"),
					"an older copy changes nothing");

			// A newer one is taken.
			PlayerCounter.apply(server, mine.withOffset(50).withRevision(mine.revision() + 1L));
			h.m_246336_(PlayerCounter.settings(server).offset() == 50, "a newer one is taken");
		} finally {
			alpha.close();
			saved.restore(server, List.of());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void turned_off_nobody_is_counted_and_players_see_nothing(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		List<ServerPlayer> made = new ArrayList<>();
		List<Component> lines = new ArrayList<>();
		try {
			fresh(server);
			Storage.useForTests(null);
			PlayerCounter.useForTests(System::currentTimeMillis, (srv, line) -> lines.add(line));

			// PLAYERS must be the last Feature constant, directly after PANELS, and must have its
			// own switch.
			h.m_246336_(Feature.values()[Feature.values().length - 1] == Feature.PLAYERS
							&& Feature.PLAYERS.ordinal() == Feature.PANELS.ordinal() + 1
							&& Feature.PLAYERS.ownSwitch(),
					"the guide's page comes after Display panels, with its own off switch (D173)");

			// Turned off through the setup service; both the switch and the counter must report
			// off.
			SetupService.turnOff(server, Feature.PLAYERS);
			h.m_246336_(Switches.off(Feature.PLAYERS) && PlayerCounter.off(),
					"TURN OFF FEATURE");

			ServerPlayer p = TestPlayers.mockServerPlayer(h);
			made.add(p);
			// The login while off records nothing in PlayersData and emits no line.
			PlayerCounter.onLogin(p);
			h.m_246336_(!PlayersData.get(server).has(p.m_20148_()) && lines.isEmpty(),
					"off: nobody is counted or welcomed");
			// When off, the view is the NONE constant.
			h.m_246336_(PlayerCounter.view(server).equals(PlayersViewPacket.NONE),
					"and the board and panels show nothing");

			// On again: the count starts from the next player.
			SetupService.turnOn(server, Feature.PLAYERS);
			// The same p is counted now, because the login while off left no record of it.
			PlayerCounter.onLogin(p);
			h.m_246336_(PlayersData.get(server).has(p.m_20148_()) && lines.size() == 1
							&& !PlayerCounter.view(server).off(),
					"on again: counted from then");
		} finally {
			saved.restore(server, made);
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void the_guide_page_changes_the_counter_for_admins_only(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		Saved saved = Saved.of(server);
		// Two fake players; only the first is given an op entry below.
		ServerPlayer admin = TestPlayers.mockServerPlayer(h);
		ServerPlayer player = TestPlayers.mockServerPlayer(h);
		// Op level 4 makes admin allowed to edit from the guide page.
		server.m_6846_().m_11307_()
				.m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
		try {
			fresh(server);
			Storage.useForTests(null);
			// A real count of 40, so each edit's result is easy to predict.
			PlayerCounter.setCountsForTests(new PlayerCounts(40, List.of(), null));

			// A non-admin changes nothing.
			h.m_246336_(!SetupAdmin.apply(player,
							new SetupEditPacket(SetupEditPacket.Action.PLAYERS_SET, Feature.PLAYERS, "999"))
							&& PlayerCounter.shown(server) == 40,
					"players who may not edit change nothing");

			// SET, with the number typed as grouped digits.
			SetupAdmin.apply(admin,
					new SetupEditPacket(SetupEditPacket.Action.PLAYERS_SET, Feature.PLAYERS, "1,500"));
			// The typed "1,500" is read as 1500, grouping commas included.
			h.m_246336_(PlayerCounter.shown(server) == 1500, "SET with the number typed");

			// ...and logged under the admin's name, in the same entry kind.
			LogEntry e = ActionLog.recent(server, 1, false, List.of("cmd")).get(0);
			// The actor is the admin's profile name, with the same entry text the console command
			// writes.
			h.m_246336_(e.actor().equals(admin.m_36316_().getName())
							&& e.text().startsWith("set the player count to 1,500"),
					"under the admin's name in the Action Log: " + e);

			// 1500 - 500 = 1000.
			SetupAdmin.apply(admin,
					new SetupEditPacket(SetupEditPacket.Action.PLAYERS_ADD, Feature.PLAYERS, "-500"));
			// "lots" is not a number, so shown stays at 1000.
			SetupAdmin.apply(admin,
					new SetupEditPacket(SetupEditPacket.Action.PLAYERS_ADD, Feature.PLAYERS, "lots"));
			h.m_246336_(PlayerCounter.shown(server) == 1000, "ADD; not a number changes nothing");

			// RESET makes shown 0 while the real count stays 40.
			SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.PLAYERS_RESET, Feature.PLAYERS, ""));
			h.m_246336_(PlayerCounter.shown(server) == 0, "RESET TO 0");
			// REAL clears the offset, so shown is back to the real 40.
			SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.PLAYERS_REAL, Feature.PLAYERS, ""));
			h.m_246336_(PlayerCounter.shown(server) == 40, "REAL COUNT");

			// The page's own admin fields.
			SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.PLAYERS_TITLE,
					Feature.PLAYERS, "Network players"));
			// The fixed part is 39 characters plus 200 y's, 239 in all, well past the 160 kept.
			String words = "Hello {name}, you are number {number}! " + "y".repeat(200);
			SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.PLAYERS_WELCOME,
					Feature.PLAYERS, words));
			PlayersSettings s = PlayerCounter.settings(server);
			h.m_246336_(s.title().equals("Network players") && s.welcome().length() == 160
							&& s.welcome().startsWith("Hello {name}"),
					"the title, and the words cut to 160 characters: " + s);

			// The guide page's own data travels to its screen.
			SetupViewPacket view = SetupService.view(server, false, Feature.PLAYERS);
			// After REAL both numbers are 40; the welcome is the already cut copy.
			h.m_246336_(view.players().equals(new SetupViewPacket.Players(
							40, 40, "Network players", s.welcome())),
					"the guide page's data: " + view.players());
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
			view.encode(buf);
			h.m_246336_(SetupViewPacket.decode(buf).players().equals(view.players()), "and it round trips");

			// The words travel whole over the wire.
			FriendlyByteBuf edit = new FriendlyByteBuf(Unpooled.buffer());
			// The edit packet carries all 239 characters, so the 160 cut happens when the edit is
			// applied, not on the wire.
			new SetupEditPacket(SetupEditPacket.Action.PLAYERS_WELCOME, Feature.PLAYERS, words).encode(edit);
			h.m_246336_(SetupEditPacket.decode(edit).arg().equals(words), "the words travel whole to the server");

			// A change on the page counts as set up.
			h.m_246336_(SetupService.status(server, Feature.PLAYERS) == SetupState.Status.DONE,
					"a change on the page counts as set up (D152)");
		} finally {
			// Takes away the op entry given at the start, even when a check threw.
			server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
			saved.restore(server, List.of());
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void a_player_count_panel_keeps_its_own_title_and_tick(GameTestHelper h) {
		// The title has outer spaces and a section sign, and the tick is false.
		PanelSettings.CountView odd = new PanelSettings.CountView("  Welcome\u00a7 to the network, everyone who comes  ",
				false);
		PanelSettings s = new PanelSettings(PanelSettings.Mode.PLAYERS, -15987182, List.of(),
				PanelSettings.Image.NONE, "admin", 1L).withCount(odd).sanitised();
		// After trimming and dropping the section sign, cutting to 32 gives "Welcome to the
		// network, everyone".
		h.m_246336_(s.mode() == PanelSettings.Mode.PLAYERS && s.count().title().length() <= 32
						&& !s.count().title().contains("\u00a7")
						&& s.count().title().equals("Welcome to the network, everyone")
						&& !s.count().newCounts(),
				"the panel's own title, cut to 32 characters, and the tick (D178): " + s.count());

		// Saved and loaded unchanged.
		h.m_246336_(PanelSettings.load(s.save()).equals(s), "saved and loaded unchanged");

		// A panel saved without a count gets the default title and the tick.
		PanelSettings older = PanelSettings.load(new PanelSettings(PanelSettings.Mode.STAFF,
				-15987182, List.of(), PanelSettings.Image.NONE, "admin", 1L).save());
		// A panel saved without a count loads the DEFAULT view: an empty title, which means the
		// counter's own title is used, and the tick on.
		h.m_246336_(older.count().equals(PanelSettings.CountView.DEFAULT)
						&& older.count().title().isEmpty() && older.count().newCounts(),
				"a panel saved before has the counter's title and the new counts");

		// A real Player count panel saves and keeps its settings.
		ServerLevel level = h.m_177100_();
		ServerPlayer admin = TestPlayers.mockServerPlayer(h);
		level.m_7654_().m_6846_().m_11307_()
				.m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
		// Turns the position relative to the test structure into an absolute one.
		BlockPos o = h.m_177449_(new BlockPos(16, 1, 20));
		try {
			BlockState state = ModBlocks.DISPLAY_PANEL.get().m_49966_()
					.m_61124_(DisplayPanelBlock.FACING, Direction.NORTH);
			// connected adjusts the state to any neighbouring panels before it is placed; flags 3
			// both notify neighbours and send the change to clients.
			level.m_7731_(o, DisplayPanelBlock.connected(state, level, o), 3);

			// Three blocks north of the panel's centre (north is -z), in front of the face
			// pointing north.
			Vec3 near = Vec3.m_82512_(o).m_82520_(0.0, 0.0, -3.0);
			admin.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
			// Stores the default settings on the panel first, so the edit below replaces an
			// existing panel's settings.
			PanelShape.save(level, o, Direction.NORTH, PanelSettings.defaults());

			h.m_246336_(PanelEditing.save(admin, o, s.save()) == PanelEditing.Outcome.SAVED,
					"an admin saves a Player count panel (D172)");
			// null if the block entity is missing or not a panel, which fails the next check.
			PanelSettings kept = level.m_7702_(o) instanceof DisplayPanelBlockEntity be
					? be.settings() : null;
			h.m_246336_(kept != null && kept.mode() == PanelSettings.Mode.PLAYERS
							&& kept.count().equals(s.count()),
					"and the panel keeps its mode, title and tick: " + kept);
		} finally {
			level.m_7654_().m_6846_().m_11307_().m_11393_(admin.m_36316_());
			// The block is replaced in finally so the panel is gone even when a check threw.
			level.m_7731_(o, Blocks.f_50016_.m_49966_(), 3);
		}
		h.m_177412_();
	}
}
