package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.support.NetworkJoins;
import com.tortavik.bsp_server_utilities.support.SupportChat;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The support line sent on joining the network. This suite puts everything between the player and the chat under test: whether they are at the rules, which servers still list them, and the clock. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class SupportJoinGameTests {

    private static final String EMPTY = "empty";
    private static final String SHOP = "https://store.example.net/bsp";
    /**
     * Fixed start for the test clock. Every at(ms) below is an offset from it, so the times in the
     * checks read as time after the start.
     */
    private static final long T0 = 1_800_000_000_000L;

    /** The test setup: the lines sent, who is at the rules, who another server still lists, and a clock moved by hand. */
    private static final class Rig {
        final MinecraftServer server;
        /**
         * The settings in force before the test, kept so close() can put them back.
         */
        final SupportSettings was;
        final AtomicLong clock = new AtomicLong(T0);
        final List<Component> lines = new ArrayList<>();
        final Set<UUID> elsewhere = new HashSet<>();
        final Set<UUID> atRules = new HashSet<>();
        final List<ServerPlayer> players = new ArrayList<>();

        /**
         * Rig takes the sentence before the link, but SupportSettings takes the link first and the
         * sentence second.
         */
        Rig(GameTestHelper h, String sentence, String link, String chatLink) {
            server = h.m_177100_().m_7654_();
            was = SupportService.settings(server);
            Storage.useForTests(null);
            // From here on, joins, chat and the service read the clock moved by hand. "Another
            // server still lists them" and "at the rules" come from the two sets the test fills.
            NetworkJoins.useForTests(clock::get, elsewhere::contains);
            SupportChat.useForTests((p, line) -> lines.add(line), atRules::contains);
            SupportService.useForTests(clock::get, p -> {});
            SupportService.restoreForTests(server,
                    new SupportSettings(link, sentence, chatLink, "Console", T0, 1).sanitised());
        }

        ServerPlayer player(GameTestHelper h) {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            players.add(p);
            // Forgetting the id first keeps a record left under it by an earlier run from turning
            // this login into a move or a reconnect.
            NetworkJoins.forget(p.m_20148_());
            return p;
        }

        /** Move the clock and run the tick */
        void at(long ms) {
            // The clock moves before the tick, so the tick judges every waiting player at the new
            // time.
            clock.set(T0 + ms);
            SupportChat.tick(server);
        }

        /**
         * Text only, with styles dropped. Colours and the click action are checked on the
         * components themselves.
         */
        List<String> texts() {
            return lines.stream().map(Component::getString).toList();
        }

        void close() {
            // Players are logged out while the test hooks are still installed, so these logouts
            // use the test clock rather than the real one.
            for (ServerPlayer p : players) {
                SupportChat.onLogout(p);
                NetworkJoins.forget(p.m_20148_());
            }
            // Tests point Storage at alpha or beta part way through, so it is set back before the
            // real hooks return.
            Storage.useForTests(null);
            NetworkJoins.useReal();
            SupportChat.useReal();
            SupportService.useReal();
            SupportService.restoreForTests(server, was);
        }
    }

    // --- joins ---

    /** A join to the network gets the line five seconds in, once. */
    @GameTest(m_177046_ = EMPTY)
    public void a_join_to_the_network_gets_the_support_line_after_five_seconds(GameTestHelper h) {
        Rig rig = new Rig(h, "Enjoying BSP? Help keep it running: {link} Thank you!", SHOP, "");
        try {
            ServerPlayer kat = rig.player(h);
            rig.at(0);
            SupportChat.onLogin(kat);
            // One millisecond short of the delay. The player must still be waiting, not dropped.
            rig.at(4_999);
            h.m_246336_(rig.lines.isEmpty() && SupportChat.waiting(kat.m_20148_()),
                    "nothing before 5 seconds (D598)");
            rig.at(5_000);
            h.m_246336_(rig.texts()
                            .equals(List.of("Enjoying BSP? Help keep it running: " + SHOP + " Thank you!")),
                    "the line at 5 seconds, the address where {link} is (D597): " + rig.texts());
            // One message: the words in gold, the address in aqua and underlined, opened through the
            // client's own prompt (OPEN_URL)
            List<Component> parts = rig.lines.get(0).m_7360_();
            // With {link} in the middle, the line splits into three parts: the words before, the
            // address, and the words after.
            h.m_246336_(parts.size() == 3, "sentence, address, sentence: " + parts);
            Style words = parts.get(0).m_7383_();
            Style address = parts.get(1).m_7383_();
            h.m_246336_(words.m_131135_() != null && words.m_131135_().m_131265_() == 0xFFAA00
                            && words.m_131182_() == null, "the words in gold, not clickable");
            h.m_246336_(address.m_131171_()
                            && address.m_131135_() != null
                            && address.m_131135_().m_131265_() == ChatFormatting.AQUA.m_126665_()
                            && address.m_131182_() != null
                            && address.m_131182_().m_130622_() == ClickEvent.Action.OPEN_URL
                            && address.m_131182_().m_130623_().equals(SHOP),
                    "the address underlined and opening the link through Minecraft's own prompt (D597)");
            // Long after the send there is still exactly one line, and the player is no longer
            // waiting.
            rig.at(60_000);
            h.m_246336_(rig.lines.size() == 1 && !SupportChat.waiting(kat.m_20148_()), "once per join");
        } finally {
            rig.close();
        }
        h.m_177412_();
    }

    /** A move between servers gets no support line: another server still lists them at the login, another server's leaving notice arrives after the login, or they left less than a minute before. A leaving more than a minute before is a join. */
    @GameTest(m_177046_ = EMPTY)
    public void a_move_between_servers_gets_no_support_line(GameTestHelper h) throws Exception {
        Rig rig = new Rig(h, "Help keep BSP running:", SHOP, "");
        MemoryBackend db = new MemoryBackend();
        // Both servers share one MemoryBackend, so what alpha writes is what beta reads when it
        // polls.
        Storage alpha = Storage.startWith(rig.server, db, "alpha");
        Storage beta = Storage.startWith(rig.server, db, "beta");
        alpha.drain();
        beta.drain();
        try {
            // Another server still lists them at our login moment: the cross-server move
            ServerPlayer kat = rig.player(h);
            rig.elsewhere.add(kat.m_20148_());
            rig.at(0);
            SupportChat.onLogin(kat);
            // The decision is taken at the login. Clearing the set afterwards must not bring the
            // line back.
            rig.elsewhere.remove(kat.m_20148_());
            rig.at(5_000);
            h.m_246336_(rig.lines.isEmpty() && !SupportChat.waiting(kat.m_20148_()),
                    "a player another server still lists at the login moved: no line (D601)");
            // The leaving notice lands after the login instead
            ServerPlayer sam = rig.player(h);
            rig.at(10_000);
            SupportChat.onLogin(sam);
            rig.at(10_800);
            Storage.useForTests(alpha);
            // Alpha announces Sam's leaving 800 ms after the login. The false marks a leaving that
            // owes no line.
            NetworkJoins.onLogout(sam, false);
            alpha.drain();
            // The local record is dropped so beta only knows of the leaving through alpha's
            // notice.
            NetworkJoins.forget(sam.m_20148_());
            // beta polls and hears alpha's notice
            Storage.useForTests(beta);
            beta.pollNotices();
            beta.drain();
            Storage.useForTests(null);
            rig.at(15_000);
            h.m_246336_(rig.lines.isEmpty(),
                    "a leaving told by another server's notice after the login: a move, no line: " + rig.texts());
            // Left 30 s before the login: a move
            ServerPlayer ann = rig.player(h);
            rig.at(20_000);
            // Left at 20 s and back at 50 s: a 30 s gap, inside the one-minute window.
            NetworkJoins.left(ann.m_20148_(), false, rig.clock.get());
            rig.at(50_000);
            SupportChat.onLogin(ann);
            rig.at(55_000);
            h.m_246336_(rig.lines.isEmpty(), "left 30 s before: a move");
            // Left 61 s before the login: a join, the line
            ServerPlayer bo = rig.player(h);
            rig.at(60_000);
            // Left at 60 s and back at 121 s: a 61 s gap, just past the window.
            NetworkJoins.left(bo.m_20148_(), false, rig.clock.get());
            rig.at(121_000);
            SupportChat.onLogin(bo);
            rig.at(126_000);
            h.m_246336_(rig.texts().equals(List.of("Help keep BSP running: " + SHOP)),
                    "left 61 s before: a join, the line; without {link} the address follows the sentence: " + rig.texts());
        } finally {
            alpha.close();
            beta.close();
            rig.close();
        }
        h.m_177412_();
    }

    /** Back on the same server within a minute: a quick reconnect, no second line; back after longer: a join. */
    @GameTest(m_177046_ = EMPTY)
    public void a_quick_reconnect_gets_no_second_support_line(GameTestHelper h) {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        try {
            ServerPlayer kat = rig.player(h);
            rig.at(0);
            SupportChat.onLogin(kat);
            rig.at(5_000);
            h.m_246336_(rig.lines.size() == 1, "the join's line");
            rig.at(20_000);
            SupportChat.onLogout(kat);
            // Logout at 20 s and login at 40 s: a 20 s gap.
            rig.at(40_000);
            SupportChat.onLogin(kat);
            rig.at(45_000);
            // Same server 20 seconds later: a quick reconnect gets no second line
            h.m_246336_(rig.lines.size() == 1,
                    "back on the same server 20 s later: a quick reconnect, no second line (D601)");
            // Past the window: a join, the line
            SupportChat.onLogout(kat);
            rig.at(200_000);
            SupportChat.onLogin(kat);
            rig.at(205_000);
            h.m_246336_(rig.lines.size() == 2, "back after more than a minute: a join, the line");
        } finally {
            rig.close();
        }
        h.m_177412_();
    }

    /** A player who leaves before their line is sent is still owed it: it follows them to the next server, and a player who left while at the rules gets it 5 s after arriving. Once sent, a move owes nothing. */
    @GameTest(m_177046_ = EMPTY)
    public void a_player_who_leaves_before_the_line_gets_it_on_the_next_server(GameTestHelper h) throws Exception {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(rig.server, db, "alpha");
        Storage beta = Storage.startWith(rig.server, db, "beta");
        alpha.drain();
        beta.drain();
        try {
            // A join followed at once by a move
            ServerPlayer kat = rig.player(h);
            // Kat's login and leaving go through alpha, so the leaving at 3 s, before the line,
            // reaches beta as a notice.
            rig.at(0);
            Storage.useForTests(alpha);
            SupportChat.onLogin(kat);
            rig.at(3_000);
            SupportChat.onLogout(kat); // gone before the 5 seconds
            alpha.drain();
            NetworkJoins.forget(kat.m_20148_());
            Storage.useForTests(beta);
            beta.pollNotices(); // beta hears the leaving
            beta.drain();
            // Arriving on beta while alpha still lists them
            rig.elsewhere.add(kat.m_20148_());
            rig.at(3_200);
            SupportChat.onLogin(kat);
            rig.elsewhere.remove(kat.m_20148_());
            // The login was at 3.2 s, so the line is due at 8.2 s; 8.199 s is one millisecond
            // short.
            rig.at(8_199);
            h.m_246336_(rig.lines.isEmpty(), "not before 5 s on the new server");
            rig.at(8_200);
            h.m_246336_(rig.lines.size() == 1,
                    "a join followed at once by a move: the line on the server they reached (D599)");
            // Still at the rules when they leave
            ServerPlayer sam = rig.player(h);
            rig.atRules.add(sam.m_20148_());
            // Sam's case runs with no storage, on this one server only.
            Storage.useForTests(null);
            rig.at(10_000);
            SupportChat.onLogin(sam);
            rig.at(30_000);
            // Back 1 s after leaving. Without the owed line this would be a quick reconnect that
            // sends nothing.
            SupportChat.onLogout(sam); // they left 20 s in
            rig.atRules.remove(sam.m_20148_());
            rig.at(31_000);
            SupportChat.onLogin(sam);
            rig.at(36_000);
            h.m_246336_(rig.lines.size() == 2, "moved while still at the rules: the line 5 s after arriving");
            rig.at(40_000);
            SupportChat.onLogout(sam);
            rig.at(41_000);
            SupportChat.onLogin(sam);
            rig.at(46_000);
            h.m_246336_(rig.lines.size() == 2, "after the line came, a move owes nothing");
        } finally {
            alpha.close();
            beta.close();
            rig.close();
        }
        h.m_177412_();
    }

    /** Without Redis notices may arrive late, so the line waits the lag on top of its 5 s, and a move heard within that time gets none. */
    @GameTest(m_177046_ = EMPTY)
    public void without_redis_the_support_line_waits_for_late_notices(GameTestHelper h) {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        try {
            // Notices may now arrive up to 7 s late, so a line is held until 5 s + 7 s = 12 s
            // after login.
            SupportChat.useLagForTests(7_000);
            // A move and a real join beside it
            ServerPlayer moved = rig.player(h);
            ServerPlayer joined = rig.player(h);
            rig.at(0);
            SupportChat.onLogin(moved);
            SupportChat.onLogin(joined);
            rig.at(5_000);
            h.m_246336_(rig.lines.isEmpty(), "with notices up to 7 s late, nothing at 5 s");
            rig.at(9_000);
            // Heard at 9 s, inside the 12 s hold, so the move is known before its line would go
            // out.
            NetworkJoins.left(moved.m_20148_(), false, rig.clock.get()); // heard at +9
            rig.at(11_999);
            h.m_246336_(rig.lines.isEmpty(), "still waiting");
            rig.at(12_000); // 5 s + the lag
            h.m_246336_(rig.lines.size() == 1,
                    "at 5 + 7 s: the join gets its line, the move (known by then) none: " + rig.texts());
        } finally {
            rig.close();
        }
        h.m_177412_();
    }

    /** A stopping server tells the network who leaves: of the players moved off it, one whose line was already sent gets none on the next server, one still inside their 5 s gets it there. */
    @GameTest(m_177046_ = EMPTY)
    public void a_stopping_server_tells_the_network_who_leaves(GameTestHelper h) throws Exception {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(rig.server, db, "alpha");
        Storage beta = Storage.startWith(rig.server, db, "beta");
        alpha.drain();
        beta.drain();
        try {
            // Kat has had the line; Ann arrives 2 s before the shutdown and is still owed it
            ServerPlayer kat = rig.player(h);
            ServerPlayer ann = rig.player(h);
            rig.at(0);
            SupportChat.onLogin(kat);
            // Kat's line goes out on this tick, 6 s after the login.
            rig.at(6_000);
            rig.at(58_000);
            // Ann logs in 2 s before the stop, so her 5 s are not up when the server stops.
            SupportChat.onLogin(ann);
            Storage.useForTests(alpha);
            rig.at(60_000);
            // Runs through alpha so both leavings reach beta as notices.
            SupportChat.onServerStopping(List.of(kat, ann));
            alpha.drain();
            NetworkJoins.forget(kat.m_20148_());
            NetworkJoins.forget(ann.m_20148_());
            Storage.useForTests(beta);
            beta.pollNotices();
            beta.drain();
            Storage.useForTests(null);
            // Only lines sent on beta after the move are counted.
            rig.lines.clear();
            rig.at(61_000);
            SupportChat.onLogin(kat);
            SupportChat.onLogin(ann);
            rig.at(66_000); // 5 s on for both
            h.m_246336_(rig.lines.size() == 1,
                    "of the two moved off a stopping server, only the one still owed a line gets it (audit of 0.15.0): "
                            + rig.texts());
            h.m_246336_(!SupportChat.waiting(kat.m_20148_()) && !SupportChat.waiting(ann.m_20148_()),
                    "both decided");
        } finally {
            alpha.close();
            beta.close();
            rig.close();
        }
        h.m_177412_();
    }

    /** A leaving notice that arrives late is dated by the notice's stamp, not by the instant it is read. */
    @GameTest(m_177046_ = EMPTY)
    public void a_late_leaving_notice_is_dated_when_it_happened(GameTestHelper h) {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        MemoryBackend db = new MemoryBackend();
        // Only beta is started. The notice names alpha as its sender without alpha running.
        Storage beta = Storage.startWith(rig.server, db, "beta");
        beta.drain();
        try {
            ServerPlayer kat = rig.player(h);
            rig.at(100_000);
            // A leaving heard now, dated five minutes ago
            beta.deliverForTests(new StorageBackend.Notice(1, "late-" + kat.m_20148_(),
                    System.currentTimeMillis() - 5 * 60_000, "alpha", "support_left", kat.m_20148_().toString()));
            SupportChat.onLogin(kat);
            rig.at(105_000);
            // A five-minute-old leaving is not a reconnect: the join gets its line
            h.m_246336_(rig.lines.size() == 1,
                    "a leaving 5 minutes old is not a quick reconnect: the join gets its line (audit of 0.15.0)");
        } finally {
            beta.close();
            rig.close();
        }
        h.m_177412_();
    }

    /** An owed line stays owed until it is sent: a later leaving owing nothing does not cancel it. Once sent, a move owes nothing, and a line another server sent is owed nowhere. */
    @GameTest(m_177046_ = EMPTY)
    public void an_owed_support_line_stays_owed_until_it_is_sent(GameTestHelper h) {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        MemoryBackend db = new MemoryBackend();
        Storage beta = Storage.startWith(rig.server, db, "beta");
        beta.drain();
        try {
            ServerPlayer kat = rig.player(h);
            ServerPlayer sam = rig.player(h);
            // A leaving that owes the line, then a later one that owes nothing
            rig.at(1_000);
            // The true marks a leaving that owes the line. The later leaving at 2 s, owing
            // nothing, must not clear it.
            NetworkJoins.left(kat.m_20148_(), true, rig.clock.get());
            rig.at(2_000);
            NetworkJoins.left(kat.m_20148_(), false, rig.clock.get());
            rig.at(2_500);
            SupportChat.onLogin(kat);
            // 5 s after the login at 2.5 s.
            rig.at(7_500);
            h.m_246336_(rig.lines.size() == 1,
                    "a later leaving with nothing owed does not cancel the owed line (audit of 0.15.0)");
            // Sent: a move now owes nothing
            SupportChat.onLogout(kat);
            rig.at(8_000);
            SupportChat.onLogin(kat);
            rig.at(13_000);
            h.m_246336_(rig.lines.size() == 1, "once sent, nothing is owed: the next move gets none");
            // Owed, but another server sent it
            NetworkJoins.left(sam.m_20148_(), true, rig.clock.get());
            beta.deliverForTests(new StorageBackend.Notice(2, "sent-" + sam.m_20148_(),
                    System.currentTimeMillis(), "alpha", "support_sent", sam.m_20148_().toString()));
            rig.at(14_000);
            SupportChat.onLogin(sam);
            rig.at(19_000);
            h.m_246336_(rig.lines.size() == 1, "a line another server sent is owed nowhere");
        } finally {
            beta.close();
            rig.close();
        }
        h.m_177412_();
    }

    // --- at the rules ---

    /** A player at the rules gets nothing while held there, and the line 5 seconds after agreeing. */
    @GameTest(m_177046_ = EMPTY)
    public void a_player_at_the_rules_gets_the_support_line_after_agreeing(GameTestHelper h) {
        Rig rig = new Rig(h, "Support us: {link}", SHOP, "");
        try {
            ServerPlayer kat = rig.player(h);
            rig.atRules.add(kat.m_20148_());
            rig.at(0);
            SupportChat.onLogin(kat);
            // The ticks at 5 s and 19 s pass the usual delay while Kat is held. The 5 s only start
            // counting once Kat agrees.
            rig.at(5_000);
            rig.at(19_000);
            h.m_246336_(rig.lines.isEmpty() && SupportChat.waiting(kat.m_20148_()), "nothing while held by the rules");
            rig.atRules.remove(kat.m_20148_()); // AGREE
            rig.at(23_999);
            h.m_246336_(rig.lines.isEmpty(), "not yet 5 seconds after AGREE");
            // Kat agreed at 19 s, so the line is due at 24 s; 23.999 s above is one millisecond
            // short.
            rig.at(24_000);
            h.m_246336_(rig.lines.size() == 1, "5 seconds after AGREE (D598)");
        } finally {
            rig.close();
        }
        h.m_177412_();
    }

    // --- configuration ---

    /** With no sentence or no address there is no line, and a join sends nothing. The chat line's own link stands in for a missing support link, and every {link} is filled. */
    @GameTest(m_177046_ = EMPTY)
    public void the_support_line_needs_a_sentence_and_an_address(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // No sentence: no line
        h.m_246336_(SupportChat.line(new SupportSettings(SHOP, "", "", "", 0, 1)) == null,
                "no sentence: no line (D612)");
        // No address: no line either
        h.m_246336_(SupportChat.line(new SupportSettings("", "Help us", "", "", 0, 1)) == null,
                "no address at all: no line");
        // The chat line's own link without a support link, every occurrence of {link} filled
        Component own = SupportChat.line(new SupportSettings("", "Help us {link} and {link}", "https://other.example.net", "", 0, 1));
        h.m_246336_(own != null
                        && own.getString().equals("Help us https://other.example.net and https://other.example.net"),
                "the chat line's own link, without a support link; every {link} filled: "
                        + (own == null ? null : own.getString()));
        // A placeholder alone leaves only the address part
        Component start = SupportChat.line(new SupportSettings(SHOP, "{link}", "", "", 0, 1));
        // A sentence that is only the placeholder yields a single part, with no empty text parts
        // around it.
        h.m_246336_(start != null && start.getString().equals(SHOP) && start.m_7360_().size() == 1,
                "only the address");
        // A join with no sentence set sends nothing, not even after the delay
        Rig rig = new Rig(h, "", SHOP, "");
        try {
            ServerPlayer kat = rig.player(h);
            rig.at(0);
            SupportChat.onLogin(kat);
            rig.at(5_000);
            // Not waiting either: with no line to send, the join is settled at login rather than
            // held.
            h.m_246336_(rig.lines.isEmpty() && !SupportChat.waiting(kat.m_20148_()),
                    "a join with no sentence set sends nothing");
        } finally {
            rig.close();
        }
        h.m_246336_(server != null, "server");
        h.m_177412_();
    }
}
