package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.admin.AdminPanel;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.CreativeTracker;
import com.tortavik.bsp_server_utilities.log.LogData;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.log.LogSync;
import com.tortavik.bsp_server_utilities.log.LogText;
import com.tortavik.bsp_server_utilities.network.AdminLogEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminLogPacket;
import com.tortavik.bsp_server_utilities.network.LogOpenPacket;
import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the action log.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class LogGameTests {

    private static final String EMPTY = "empty";

    /**
     * This helper only parses the command and posts a CommandEvent; it never executes it. The
     * tests see what the log records from the event alone, and the command's effects never happen.
     */
    private static void run(MinecraftServer server, CommandSourceStack source, String command) {
        CommandDispatcher<CommandSourceStack> d = server.m_129892_().m_82094_();
        MinecraftForge.EVENT_BUS.post(new CommandEvent(d.parse(command, source)));
    }

    /**
     * The entry list is read newest first, so index 0 is the latest. An empty log gives null, and
     * callers that dereference the result assume some earlier entry exists.
     */
    private static LogEntry newest(MinecraftServer server) {
        List<LogEntry> all = LogData.get(server).entries();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Commands by staff and the console are
     *  logged - with who, what and the role; private messages never
     *  are; other players are not logged. */
    @GameTest(m_177046_ = EMPTY)
    public void commands_by_staff_and_the_console_are_logged_and_private_messages_never(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // The op entry is removed in the finally block. The server is shared, so the player must
        // not stay an operator for other tests.
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        Staff.useForTests(List.of(), true);
        try {
            run(server, admin.m_20203_(), "seed");
            LogEntry e = newest(server);
            h.m_246336_(e != null && e.actor().equals(admin.m_36316_().getName())
                    && e.text().equals("/seed") && e.kind().equals("cmd") && e.roleLabel().equals("Operator"),
                "an operator's command: " + e);

            // A private message is never written - not even as "there was one".
            run(server, admin.m_20203_(), "msg someone hello there");
            // The newest entry is still the /seed one, so the private message produced no entry at
            // all.
            h.m_246336_(newest(server).text().equals("/seed"), "a private message is never logged");

            // A game-mode change is written with its kind.
            run(server, admin.m_20203_(), "gamemode creative");
            h.m_246336_(newest(server).kind().equals("mode"), "a game-mode change has its kind: " + newest(server));

            // A give is written with its kind.
            run(server, admin.m_20203_(), "give " + admin.m_36316_().getName() + " minecraft:diamond 64");
            h.m_246336_(newest(server).kind().equals("give"), "a give has its kind");

            // Other players are not logged.
            LogEntry before = newest(server);
            run(server, player.m_20203_(), "seed");
            // The newest uid did not change, which shows nothing was written for this player.
            h.m_246336_(newest(server).uid().equals(before.uid()), "a player who is not staff is not logged");

            // The console counts as staff.
            run(server, server.m_129893_(), "list");
            h.m_246336_(newest(server).actor().equals("Console") && newest(server).text().equals("/list"),
                "the console is logged as Console: " + newest(server));

            // A switch turns logging of a command off and on.
            ActionLog.setSwitch(server, admin, "seed", false);
            LogEntry sw = newest(server);
            h.m_246336_(sw.kind().equals("switch") && sw.text().equals("stopped logging /seed")
                    && sw.actor().equals(admin.m_36316_().getName()),
                "turning a switch off is itself an entry (D29): " + sw);
            run(server, admin.m_20203_(), "seed");
            h.m_246336_(newest(server).uid().equals(sw.uid()), "a switched-off command is not logged");
            ActionLog.setSwitch(server, admin, "msg", false); // a switch with no effect
            // The switch call for msg left the newest entry unchanged, so not even a "switch"
            // entry was written.
            h.m_246336_(newest(server).uid().equals(sw.uid()), "private messages have no switch");
            ActionLog.setSwitch(server, admin, "seed", true);
            h.m_246336_(newest(server).text().equals("started logging /seed"), "and on again");
        } finally {
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            // This undoes Staff.useForTests, so later tests read staff from the config again.
            Staff.useConfig();
        }
        h.m_177412_();
    }

    /** The masked version that players see: coordinates hidden,
     *  counts kept. */
    @GameTest(m_177046_ = EMPTY)
    public void players_see_coordinates_hidden_and_counts_kept(GameTestHelper h) {
        // Each number of an x y z triple becomes one dot.
        h.m_246336_(LogText.masked("/tp 120 64 -300").equals("/tp · · ·"),
            "x y z hidden: " + LogText.masked("/tp 120 64 -300"));
        h.m_246336_(LogText.masked("/tp Steve ~ ~1 ~-2.5").equals("/tp Steve · · ·"),
            "relative ones too: " + LogText.masked("/tp Steve ~ ~1 ~-2.5"));
        // A single number is not a coordinate triple, so it is kept.
        h.m_246336_(LogText.masked("/give Steve minecraft:diamond 64").equals("/give Steve minecraft:diamond 64"),
            "a lone count stays");
        h.m_246336_(LogText.masked("took 64 × diamond from creative").equals("took 64 × diamond from creative"),
            "item entries read the same");
        // The root loses the slash and the namespace and is lower-cased, so "/minecraft:TP"
        // becomes "tp".
        h.m_246336_(LogText.root("/minecraft:TP a b").equals("tp") && LogText.root("gamemode creative").equals("gamemode"),
            "the root without slash or namespace");
        h.m_177412_();
    }

    /** The shared table and the memory: entries go to the table and
     *  are announced; an entry arrives once; a
     *  purged one is gone from memory and db. */
    @GameTest(m_177046_ = EMPTY)
    public void entries_are_shared_once_and_old_ones_go(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        // The global storage is swapped for this test and set back to null in the finally block
        // before alpha is closed.
        Storage.useForTests(alpha);
        try {
            LogEntry e = ActionLog.entryForServer("Console", "cmd", "/say test " + UUID.randomUUID());
            ActionLog.record(server, e);
            // Without the drain, the count and notice checks could run before the table write
            // lands.
            alpha.drain(); // the feed write runs on its own
            h.m_246336_(db.logCount() == 1
                    && db.fetchNoticesAfter(0, 20).stream().anyMatch(n -> n.kind().equals("log")),
                "written to the table and announced");

            // An entry from another server lands in memory once.
            LogEntry fromBeta = LogEntry.decode(new LogEntry(0, UUID.randomUUID().toString(),
                    System.currentTimeMillis(), "beta", "", "RCON", "console", "RCON",
                    0x9AA3B5, "cmd", "/stop").encode());
            // add reports whether the entry was new. The first add of the decoded entry must
            // succeed and the second must be refused.
            h.m_246336_(fromBeta != null && LogData.get(server).add(fromBeta)
                    && !LogData.get(server).add(fromBeta), "an entry from another server is kept once");

            h.m_246336_(ActionLog.recent(server, 50, false, List.of()).stream().noneMatch(x -> x.server().equals("beta"))
                    && ActionLog.recent(server, 50, true, List.of("cmd")).contains(fromBeta),
                "this server only, or all; filtered by kind");

            // Older than 7 days: gone from memory and from the table.
            LogEntry old = new LogEntry(0, UUID.randomUUID().toString(),
                    System.currentTimeMillis() - ActionLog.keepMs() - 60_000L,
                    "alpha", "", "Console", "console", "Console", 0, "cmd", "/old");
            LogData.get(server).add(old);
            db.insertLog(old);
            // The entry sits 60 seconds past the cutoff, so the clock moving during the test
            // cannot bring it back inside. The check is ">= 1" because the log is shared with
            // other tests and may hold other old entries.
            h.m_246336_(LogData.get(server).prune(System.currentTimeMillis() - ActionLog.keepMs()) >= 1
                    && !LogData.get(server).entries().contains(old), "older than 7 days goes");
            // The table held the recorded entry and the old one. The prune removes exactly the old
            // one, which leaves a count of 1.
            h.m_246336_(db.pruneLog(System.currentTimeMillis() - ActionLog.keepMs()) == 1 && db.logCount() == 1,
                "from the table too");
        } finally {
            Storage.useForTests(null);
            alpha.close();
        }
        h.m_177412_();
    }

    /** Items taken from the creative menu show up in the action log;
     *  moving them does not count. Driven through
     *  the packet itself, since that is what the menu sends. */
    @GameTest(m_177046_ = EMPTY)
    public void items_taken_from_the_creative_menu_are_logged_and_moving_them_is_not(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        Staff.useForTests(List.of(), true);
        try {
            // Creative-slot packets are honoured only in creative mode, so the mode is set before
            // any packet is sent.
            admin.m_143403_(GameType.CREATIVE);
            LogEntry before = newest(server);

            // Slot 36 is the first hotbar slot. One pick = 64 diamonds.
            admin.f_8906_.m_5964_(
                new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(Items.f_42415_, 64)));
            h.m_246336_(admin.m_150109_().m_18947_(Items.f_42415_) == 64, "the packet put the diamonds in the hotbar");

            // Take them back and put them in another slot: moving changes nothing.
            admin.f_8906_.m_5964_(new ServerboundSetCreativeModeSlotPacket(36, ItemStack.f_41583_));
            admin.f_8906_.m_5964_(
                new ServerboundSetCreativeModeSlotPacket(37, new ItemStack(Items.f_42415_, 64)));
            // A fresh log may have no entry yet, so a null on either side also counts as "nothing
            // written".
            h.m_246336_(newest(server) == null || before == null || newest(server).uid().equals(before.uid()),
                "nothing is written until the window ends");

            // flushNow ends the window at once, so the test does not wait on a timer.
            CreativeTracker.flushNow(server, admin); // end the window now
            LogEntry e = newest(server);
            // Taking 64 from slot 36 and putting 64 into slot 37 cancels out. Only the first pick
            // remains, as one entry.
            h.m_246336_(e != null && e.kind().equals("item") && e.text().equals("took 64 × diamond from creative"),
                "one entry for the diamonds; the move did not count: " + e);

            // Only moving them: nothing.
            admin.f_8906_.m_5964_(new ServerboundSetCreativeModeSlotPacket(37, ItemStack.f_41583_));
            admin.f_8906_.m_5964_(
                new ServerboundSetCreativeModeSlotPacket(38, new ItemStack(Items.f_42415_, 64)));
            CreativeTracker.flushNow(server, admin);
            // Emptying slot 37 and filling slot 38 nets to zero, so the flush writes nothing.
            h.m_246336_(newest(server).uid().equals(e.uid()), "only moving them writes nothing");
        } finally {
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            Staff.useConfig();
            // The inventory is cleared so the diamonds do not carry into other tests that reuse
            // the player.
            admin.m_150109_().m_6211_();
        }
        h.m_177412_();
    }

    /**
     * Every entry made here shares one actor and one colour; atMs is an absolute time in
     * milliseconds.
     */
    private static LogEntry at(String server, String kind, String text, long atMs) {
        return new LogEntry(0, UUID.randomUUID().toString(), atMs,
            server, "", "Ferrous", "admin", "Admin", 0xB58CFF, kind, text);
    }

    /** The action-log panel: players get the newest entries in their
     *  colours, masked; each panel picks what it shows. */
    @GameTest(m_177046_ = EMPTY)
    public void players_get_the_newest_entries_with_coordinates_hidden_and_panels_filter_them(GameTestHelper h) {
        long now = System.currentTimeMillis();
        List<LogEntry> newestFirst = new ArrayList<>();
        newestFirst.add(at("alpha", "cmd", "/tp 120 64 -300", now - 120_000L));
        newestFirst.add(at("beta", "item", "took 64 × diamond from creative", now - 360_000L));
        newestFirst.add(at("alpha", "mode", "/gamemode creative", now - 660_000L));
        for (int i = 0; i < 250; i++) {
            // Subtracting i keeps every filler entry strictly older than the one before, so the
            // newest-first order is stable.
            newestFirst.add(at(i % 2 == 0 ? "alpha" : "beta", "cmd", "/time set day", now - 3_600_000L - i));
        }

        LogViewPacket view = LogViewPacket.of(newestFirst, "alpha", 7, now);
        // The list holds 3 + 250 = 253 entries; players get only the first 200.
        h.m_246336_(view.rows().size() == 200, "only the newest 200 go to players: " + view.rows().size());
        LogViewPacket.Row first = view.rows().get(0);
        // agoMs is measured against the same "now" passed to of, so it comes out as exactly
        // 120_000.
        h.m_246336_(first.text().equals("/tp · · ·") && first.agoMs() == 120_000L
                && first.actor().equals("Ferrous") && first.colour() == 0xB58CFF,
            "coordinates hidden, how long ago, who in their colour: " + first);
        h.m_246336_(view.rows().get(1).text().equals("took 64 × diamond from creative"), "counts stay");

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        view.encode(buf);
        h.m_246336_(LogViewPacket.decode(buf).equals(view), "the view round trips");

        // The panel's own view: the same rows, filtered and cut.
        List<LogViewPacket.Row> all6 = LogViewPacket.visible(view.rows(), "alpha",
            new PanelSettings.LogView(true, List.of(), 6));
        // With every server included, the second row is the beta item entry.
        h.m_246336_(all6.size() == 6 && all6.get(1).server().equals("beta"), "every server, six lines");

        List<LogViewPacket.Row> here = LogViewPacket.visible(view.rows(), "alpha",
            new PanelSettings.LogView(false, List.of(), 12));
        h.m_246336_(here.size() == 12 && here.stream().allMatch(r -> r.server().equals("alpha")),
            "this server only, twelve lines");

        List<LogViewPacket.Row> items = LogViewPacket.visible(view.rows(), "alpha",
            new PanelSettings.LogView(true, List.of("item", "mode"), 8));
        // Only two entries have the kind item or mode. They stay newest first: item (6 minutes
        // ago) before mode (11 minutes ago).
        h.m_246336_(items.size() == 2 && items.get(0).kind().equals("item") && items.get(1).kind().equals("mode"),
            "only the chosen kinds: " + items);

        // Save and load: a log panel keeps known kinds only.
        PanelSettings s = new PanelSettings(PanelSettings.Mode.LOG, 0xFF0C0E12, List.of(), PanelSettings.Image.NONE, "a", 1L)
            .withViews(PanelSettings.StaffView.ALL, new PanelSettings.LogView(false, List.of("ITEM", "item", "teleports"), 12))
            .sanitised();
        // "ITEM" is dropped although "item" is kept, so kinds match case-sensitively. "teleports"
        // is not a known kind and goes too.
        h.m_246336_(s.log().kinds().equals(List.of("item"))
                && s.log().lines() == 12 && !s.log().allServers(), "a log panel keeps known kinds only: " + s.log());
        h.m_246336_(PanelSettings.load(s.save()).equals(s), "and its view round trips");

        // The live path: a recorded entry shows up in the sent view, coordinates hidden.
        MinecraftServer server = h.m_177100_().m_7654_();
        LogEntry fresh = ActionLog.entryForServer("Console", "cmd", "/setworldspawn 10 70 -20 " + UUID.randomUUID());
        ActionLog.record(server, fresh);
        // Row 0 is the entry just recorded. Its text ends in a random UUID, so only the prefix is
        // compared.
        LogViewPacket.Row sent = LogSync.view(server).rows().get(0);
        h.m_246336_(sent.text().startsWith("/setworldspawn · · · ") && sent.actor().equals("Console"),
            "what the server sends after an entry: " + sent);
        h.m_177412_();
    }

    /** The action-log tab: full lines, coordinates and all - staff
     *  read them; every command the server knows is listed,
     *  private messages marked as never logged; only admins
     *  may turn one of them and the change is itself an entry. */
    @GameTest(m_177046_ = EMPTY)
    public void the_log_tab_lists_switches_and_full_entries_and_only_admins_turn_them(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        Staff.useForTests(List.of(), true);
        try {
            // The marker makes this test's entry identifiable in a log shared with other tests.
            String marker = "m" + UUID.randomUUID().toString().substring(0, 8);
            ActionLog.record(server, ActionLog.entryForServer("Console", "cmd",
                "/tp Steve 120 64 -300 " + marker));
            LogData.get(server).add(at("tabtest-beta", "item",
                "took 1 × stone from creative " + marker, System.currentTimeMillis()));

            // Empty strings for the server and the kind mean no filter.
            AdminLogPacket tab = AdminPanel.logPacket(server, "", "");

            // Every known command has a switch.
            h.m_246336_(tab.switches().stream().anyMatch(sw -> sw.root().equals("tp") && !sw.privateMessage()),
                "every command the server knows has a switch");
            h.m_246336_(tab.switches().stream().anyMatch(sw -> sw.root().equals("msg") && sw.privateMessage()),
                "private messages are listed as never logged");
            // Private messages are never logged, so they always stand apart.
            int firstPrivate = 0;
            while (firstPrivate < tab.switches().size() && !tab.switches().get(firstPrivate).privateMessage()) firstPrivate++;
            h.m_246336_(tab.switches().subList(firstPrivate, tab.switches().size()).stream()
                    .allMatch(AdminLogPacket.Switch::privateMessage), "private messages come last");

            // The full line: staff see the coordinates.
            h.m_246336_(tab.entries().stream().anyMatch(r -> r.text().equals("/tp Steve 120 64 -300 " + marker)),
                "staff read the full text, coordinates and all");
            h.m_246336_(tab.servers().contains("tabtest-beta"), "the servers in the log are offered as filters");

            // A filter is a question about the same table, not a different table.
            AdminLogPacket beta = AdminPanel.logPacket(server, "tabtest-beta", "");
            h.m_246336_(!beta.entries().isEmpty() && beta.entries().stream().allMatch(r -> r.server().equals("tabtest-beta")),
                "one server's entries only");
            AdminLogPacket modes = AdminPanel.logPacket(server, "", "item");
            h.m_246336_(modes.entries().stream().allMatch(r -> r.kind().equals("item")), "one kind's entries only");

            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            tab.encode(buf);
            h.m_246336_(AdminLogPacket.decode(buf).equals(tab), "the tab's data round trips");

            // A packet without staff rights turns nothing off.
            AdminLogEditPacket turn = new AdminLogEditPacket("", "", "weather", false);
            buf = new FriendlyByteBuf(Unpooled.buffer());
            turn.encode(buf);
            h.m_246336_(AdminLogEditPacket.decode(buf).equals(turn), "a switch change round trips");
            // applyLog reports whether anything changed. For a player who is not staff it must
            // report no change and leave the switch on.
            h.m_277053_(AdminPanel.applyLog(player, turn), "a player who may not edit turns nothing");
            h.m_246336_(ActionLog.logged(server, "weather"), "the switch is unchanged");

            // The admin turns /weather off; that is itself an entry.
            h.m_246336_(AdminPanel.applyLog(admin, turn) && !ActionLog.logged(server, "weather"),
                "an admin turns /weather off from the tab");
            LogEntry e = newest(server);
            h.m_246336_(e.kind().equals("switch") && e.text().equals("stopped logging /weather")
                    && e.actor().equals(admin.m_36316_().getName()),
                "and the change is an entry (D29): " + e);
            h.m_246336_(AdminPanel.logPacket(server, "", "").switches().stream()
                    .anyMatch(sw -> sw.root().equals("weather") && !sw.on()), "the tab shows it off");

            // And on again.
            AdminPanel.applyLog(admin, new AdminLogEditPacket("", "", "weather", true));
            h.m_246336_(ActionLog.logged(server, "weather"), "and on again");
        } finally {
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            Staff.useConfig();
        }
        h.m_177412_();
    }

    /** The action screen: the bare `/actionlog` opens it for
     *  every player - the command is registered for players who are
     *  not staff too - and the lines it gets are masked. */
    @GameTest(m_177046_ = EMPTY)
    public void every_player_can_open_the_action_log_and_reads_coordinates_hidden(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        CommandDispatcher<CommandSourceStack> d = server.m_129892_().m_82094_();

        // Registered, and usable by a player who is not staff.
        CommandNode<CommandSourceStack> node = d.getRoot().getChild("actionlog");
        h.m_246336_(node != null && node.canUse(player.m_20203_()),
            "/actionlog is there for a player who is not staff (D58)");

        // What the screen shows: the bare command runs without staff
        // rights, and the lines it sends are masked.
        String marker = "m" + UUID.randomUUID().toString().substring(0, 8);
        ActionLog.record(server, ActionLog.entryForServer("Console", "cmd",
            "/tp Steve 120 64 -300 " + marker));
        // The command returns 1 when it runs.
        h.m_246336_(d.execute("actionlog", player.m_20203_()) == 1, "the command runs for them");
        // The packet is built from the same view LogSync gives, so its masking and round trip can
        // be checked.
        LogOpenPacket open = new LogOpenPacket(LogSync.view(server));
        LogViewPacket.Row first = open.view().rows().get(0);
        // The three numbers are masked, but the marker is not a number, so it stays.
        h.m_246336_(first.text().equals("/tp Steve · · · " + marker),
            "what the screen shows has coordinates hidden: " + first.text());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        open.encode(buf);
        h.m_246336_(LogOpenPacket.decode(buf).equals(open), "the screen's data round trips");
        h.m_177412_();
    }
}
