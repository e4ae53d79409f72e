/*
 * Runs three game tests of the panel's ban path. Signed JSON actions built by action() go through
 * WebActions.handle, which writes to an in-memory storage backend, kicks players through
 * ProxyKick, and updates the ban list that WebBans checks at login. The test doubles are installed
 * through static useForTests hooks, which are global state shared by every test here, so each test
 * resets them in a finally block or catch path even when a check throws. Queued storage work is
 * pushed through with store.drain() before db is read.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.ProxyKick;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebBanActions;
import com.tortavik.bsp_server_utilities.web.WebBans;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The ban through the panel: the rule (Moderator refused, Admin bans non-staff, only the Owner lifts
 * and bans staff), the log line, the other servers told, the screen at the door for whoever is banned,
 * edits and lifts, and a ban read arriving sending its player off.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebBanGameTests {

    /**
     * Template name given to every test in this class.
     */
    private static final String EMPTY = "empty";
    /**
     * Fixed 32-byte key that signs each action and is also handed to WebActions.useForTests, so
     * the handler's signature check accepts the actions; if the two differ, handle refuses every
     * action.
     */
    private static final byte[] KEY;
    static {
        KEY = new byte[32];
        for (int i = 0; i < 32; i++) KEY[i] = (byte) (i * 7);
    }

    /**
     * Builds a version-1 action and signs it with KEY. The sender name is fixed, and later checks
     * compare by() and liftedBy() against it. extra is appended raw after the action field, so it
     * must start with a comma, e.g. ",\"ban\":7". The server field is read from
     * Storage.currentServerId() at call time, so it follows whichever Storage is installed.
     */
    private static String action(String id, long at, String rank, String action, String extra) {
        return WebActions.sign(KEY,
                "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                        + ",\"by\":\"Ana_Admin\",\"rank\":\"" + rank + "\",\"server\":\""
                        + Storage.currentServerId() + "\",\"action\":\"" + action + "\"" + extra + "}");
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_banned_player_is_refused_at_login_with_the_reason_and_the_end(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Held in an AtomicLong so that now::get always returns the current value, and addAndGet
        // below moves WebBans' clock forward.
        AtomicLong now = new AtomicLong(1_800_000_000_000L);
        // The second supplier is the appeal line, which the first check expects to find on the
        // refusal screen.
        WebBans.useForTests(now::get, () -> "Appeal on our Discord");
        java.util.UUID vexa = java.util.UUID.randomUUID();
        java.util.UUID steve = java.util.UUID.randomUUID();
        try {
            // replace swaps out the whole cached list. The first ban ends 7 × 24 × 3600 × 1000 =
            // 604,800,000 ms after now; the second has an end of 0, which the check below expects
            // to read as permanent.
            WebBans.replace(List.of(
                    new StorageBackend.Ban(1L, vexa, "Vexa", "X-ray on Moongrove", "", "Ana",
                            now.get(), now.get() + 7L * 24 * 3600 * 1000, 0L, "", 0L),
                    new StorageBackend.Ban(2L, steve, "Steve", "Griefing", "", "Ana", now.get(), 0L, 0L, "", 0L)));

            InetSocketAddress addr = new InetSocketAddress("127.0.0.1", 25565);
            // The checks below treat a null result as the player being let in and a non-null
            // component as the refusal screen.
            Component v = server.m_6846_().m_6418_(addr, new GameProfile(vexa, "Vexa"));
            // The clock has not moved yet, so the full 7 days are left and the screen shows "(in 7
            // days)".
            h.m_246336_(v != null && v.getString().contains("You are banned from the Build Secure Protect network.")
                            && v.getString().contains("X-ray on Moongrove") && v.getString().contains("(in 7 days)")
                            && v.getString().contains("UTC") && v.getString().contains("Appeal on our Discord"),
                    "the screen: " + (v == null ? null : v.getString()));
            // A permanent ban says so.
            Component s = server.m_6846_().m_6418_(addr, new GameProfile(steve, "Steve"));
            h.m_246336_(s != null && s.getString().contains("This ban is permanent."),
                    "permanent: " + (s == null ? null : s.getString()));
            // Not on the list: in.
            h.m_246336_(server.m_6846_().m_6418_(addr, new GameProfile(java.util.UUID.randomUUID(), "Someone")) == null,
                    "anyone else joins");
            // Past its end, in: a ban runs its length.
            now.addAndGet(7L * 24 * 3600 * 1000 + 1);
            // The clock is now one millisecond past the end of the first ban, so that ban no
            // longer holds.
            h.m_246336_(server.m_6846_().m_6418_(addr, new GameProfile(vexa, "Vexa")) == null,
                    "after its end: joins");
            // The ban gone from the bans read: the door is open at once.
            WebBans.replace(List.of());
            // The list is now empty, so the permanent ban no longer holds, with no clock change
            // needed.
            h.m_246336_(server.m_6846_().m_6418_(addr, new GameProfile(steve, "Steve")) == null,
                    "lifted (gone from the bans read): joins");
            // 2 × 86,400,000 + 3 × 3,600,000 = 183,600,000 ms should read "2 days 3 hours", and
            // 1,800,000 ms should read "30 minutes".
            h.m_246336_(WebBans.left(2 * 24 * 3600 * 1000L + 3 * 3_600_000L).equals("2 days 3 hours")
                            && WebBans.left(30 * 60_000L).equals("30 minutes"),
                    "the time left in words");
        } finally {
            // Runs even when a check fails, so later tests do not see this test's list or clock.
            WebBans.clearForTests();
            WebBans.useForTests(null, null);
        }
        // Reached only after the finally block has restored WebBans.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 100)
    public void the_panel_bans_edits_and_lifts_through_the_bans_table(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer vexa = TestPlayers.mockServerPlayer(h);
        // Captured once and returned by every clock supplier, so the expected end of the ban is
        // exactly now + 604800000.
        long now = System.currentTimeMillis();
        // A random hex marker that keeps the action ids (m0- through m6-) and reason strings
        // distinct between runs.
        String m = "b" + Integer.toHexString(new java.util.Random().nextInt());
        MemoryBackend db = new MemoryBackend();
        // Starts storage on the in-memory backend under the server id "alpha"; the drain clears
        // any startup work before the actions run.
        Storage store = Storage.startWith(server, db, "alpha");
        store.drain();
        List<Component> kicked = new ArrayList<>();
        // Installs every double. The player lookup returns the mock player only for its own UUID,
        // so the ban finds them online here. Each kick is captured by decoding its payload bytes
        // as UTF-8 into a text component.
        Runnable hooks = () -> {
            Storage.useForTests(store);
            WebActions.useForTests(KEY, () -> now, null);
            WebAgent.useForTests(true, null, null);
            WebBanActions.useForTests((s, id) -> id.equals(vexa.m_20148_()) ? vexa : null, () -> now);
            WebBans.useForTests(() -> now, () -> "");
            ProxyKick.useForTests((p, b) -> kicked.add(Component.m_237113_(
                            new String(b, java.nio.charset.StandardCharsets.UTF_8))),
                    (p, why) -> {}, (s, id) -> null);
        };
        // Installed before the handle calls below, because those calls read the hooks
        // synchronously.
        hooks.run();
        // Uses the first six characters of the marker as a name suffix.
        String who = ",\"player\":\"" + vexa.m_20148_() + "\",\"name\":\"Vexa_" + m.substring(0, 6) + "\"";

        // Four attempts: a Moderator (refused by rank), a reason made only of spaces (treated as
        // missing), a length of 5 ms (under a minute), and one valid 7-day ban with a note.
        WebActions.Answer mod = WebActions.handle(server,
                action("m0-" + m, now, "MODERATOR", "ban", who + ",\"lengthMs\":604800000,\"reason\":\"x\""));
        WebActions.Answer noReason = WebActions.handle(server,
                action("m1-" + m, now, "ADMIN", "ban", who + ",\"lengthMs\":604800000,\"reason\":\"  \""));
        WebActions.Answer tooShort = WebActions.handle(server,
                action("m2-" + m, now, "ADMIN", "ban", who + ",\"lengthMs\":5,\"reason\":\"x\""));
        WebActions.Answer ban = WebActions.handle(server,
                action("m3-" + m, now, "ADMIN", "ban", who + ",\"lengthMs\":604800000,\"reason\":\"X-ray " + m
                        + "\",\"note\":\"three reports\""));
        // Pushes the accepted ban's write through to db before the callback reads it.
        store.drain();

        h.m_177306_(3, () -> {
            // The callback re-installs the hooks before any reads, because the hooks are shared
            // statics that cleanUp and other tests reset.
            hooks.run();
            try {
                h.m_246336_(!mod.ok() && mod.message().contains("Admins and Owners"), "a Moderator: refused (D370)");
                h.m_246336_(!noReason.ok() && noReason.message().contains("reason"), "no reason: refused");
                h.m_246336_(!tooShort.ok(), "under a minute: refused");
                // Exactly one row is expected, which confirms the three refused actions wrote
                // nothing.
                h.m_246336_(db.bans.size() == 1 && db.bans.get(0).reason().equals("X-ray " + m)
                                && db.bans.get(0).note().equals("three reports")
                                && db.bans.get(0).untilMs() == now + 604800000L
                                && db.bans.get(0).by().equals("Ana_Admin"),
                        "written to the bans table: " + db.bans);
                // getNow(null) yields null if the deferred answer has not completed yet, and a
                // null answer fails the check.
                WebActions.Answer done = ban.later().getNow(null);
                h.m_246336_(done != null && done.ok() && done.message().contains("has left it"),
                        "answered: " + (done == null ? null : done.message()));
                h.m_246336_(WebBans.banOf(vexa.m_20148_()) != null, "known here at once");
                // The player is online here, so exactly one kick is expected, and its screen
                // carries the reason.
                h.m_246336_(kicked.size() == 1 && kicked.get(0).getString().contains("X-ray " + m),
                        "a banned player here leaves the network with the screen");
                // Drains first so the change notice is written before told() looks for it.
                store.drain();
                h.m_246336_(told(db), "the other servers are told");
                h.m_246336_(ActionLog.recent(server, 5000, true, List.of()).stream()
                                .anyMatch(e -> e.text().contains("ban Vexa_") && e.text().contains("X-ray " + m)),
                        "in the Action Log");

                // The edit: a new reason, permanent.
                WebActions.Answer edit = WebActions.handle(server,
                        action("m4-" + m, now, "OWNER", "ban_edit",
                                ",\"ban\":1,\"player\":\"" + vexa.m_20148_()
                                        + "\",\"lengthMs\":0,\"reason\":\"X-ray, twice\",\"note\":\"\""));
                // Length 0 makes the edit permanent; the check expects an untilMs of 0 on the
                // first row.
                store.drain();
                h.m_177306_(3, () -> {
                    hooks.run();
                    try {
                        h.m_246336_(edit.later().getNow(null) != null && edit.later().getNow(null).ok()
                                        && db.bans.get(0).untilMs() == 0
                                        && db.bans.get(0).reason().equals("X-ray, twice"),
                                "edited: permanent, a new reason: " + db.bans.get(0));

                        // Lifts the same ban with the Admin rank; the player here is not marked as
                        // staff in this test.
                        WebActions.Answer lift = WebActions.handle(server,
                                action("m5-" + m, now, "ADMIN", "unban",
                                        ",\"ban\":1,\"player\":\"" + vexa.m_20148_() + "\""));
                        store.drain();
                        h.m_177306_(3, () -> {
                            hooks.run();
                            try {
                                // Drains again so the lift's write is in db before liftedBy() is
                                // read.
                                store.drain();
                                WebActions.Answer l = lift.later().getNow(null);
                                h.m_246336_(l != null && l.ok() && db.bans.get(0).liftedBy().equals("Ana_Admin"),
                                        "lifted, by whom: " + db.bans.get(0));
                                h.m_246336_(WebBans.banOf(vexa.m_20148_()) == null, "and may join again");

                                // Twice is nothing happening, and the panel says so.
                                WebActions.Answer again = WebActions.handle(server,
                                        action("m6-" + m, now, "ADMIN", "unban",
                                                ",\"ban\":1,\"player\":\"" + vexa.m_20148_() + "\""));
                                store.drain();
                                h.m_177306_(3, () -> {
                                    hooks.run();
                                    WebActions.Answer a2 = again.later().getNow(null);
                                    // Resets the hooks before the last check, so they are restored
                                    // even if that check fails.
                                    cleanUp();
                                    h.m_246336_(a2 != null && !a2.ok() && a2.message().contains("already"),
                                            "lifted twice: said so");
                                    h.m_177412_();
                                });
                            } catch (RuntimeException e) {
                                cleanUp();
                                throw e;
                            }
                        });
                    } catch (RuntimeException e) {
                        cleanUp();
                        throw e;
                    }
                });
            } catch (RuntimeException e) {
                cleanUp();
                throw e;
            }
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void staff_elsewhere_are_banned_by_the_owner_alone_and_a_ban_read_later_sends_them_off(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer vexa = TestPlayers.mockServerPlayer(h);
        java.util.UUID helper = java.util.UUID.randomUUID();
        long now = System.currentTimeMillis();
        String m = "s" + Integer.toHexString(new java.util.Random().nextInt());
        MemoryBackend db = new MemoryBackend();
        Storage store = Storage.startWith(server, db, "alpha");
        store.drain();
        List<Component> kicked = new ArrayList<>();
        try {
            Storage.useForTests(store);
            WebActions.useForTests(KEY, () -> now, null);
            WebAgent.useForTests(true, null, null);
            // The lookup finds nobody online, and the staff predicate marks only the helper UUID
            // as staff.
            WebBanActions.useForTests((s, id) -> null, () -> now);   // nobody is here
            WebBanActions.useStaffForTests((s, id) -> id.equals(helper));
            WebBans.useForTests(() -> now, () -> "");
            ProxyKick.useForTests((p, b) -> kicked.add(Component.m_237113_(
                            new String(b, java.nio.charset.StandardCharsets.UTF_8))),
                    (p, why) -> {}, (s, id) -> null);
            // A one-hour ban of 3,600,000 ms, reused by the Admin attempt and the Owner attempt.
            String staff = ",\"player\":\"" + helper + "\",\"name\":\"Helper_" + m.substring(0, 6)
                    + "\",\"lengthMs\":3600000,\"reason\":\"x\"";

            // An Admin cannot ban staff who are not here.
            WebActions.Answer admin = WebActions.handle(server,
                    action("s0-" + m, now, "ADMIN", "ban", staff));
            h.m_246336_(!admin.ok() && admin.message().contains("only the Owner"),
                    "an Admin cannot ban staff who are not here (D355): " + admin.message());
            WebActions.Answer edit = WebActions.handle(server,
                    action("s1-" + m, now, "ADMIN", "ban_edit",
                            ",\"ban\":7,\"player\":\"" + helper + "\",\"lengthMs\":0,\"reason\":\"x\""));
            h.m_246336_(!edit.ok() && edit.message().contains("only the Owner"),
                    "nor make a staff member's ban longer: " + edit.message());
            // An Admin cannot lift either.
            WebActions.Answer lift = WebActions.handle(server,
                    action("s1b-" + m, now, "ADMIN", "unban", ",\"ban\":7,\"player\":\"" + helper + "\""));
            // A null later() shows the lift was refused before any deferred work began.
            h.m_246336_(!lift.ok() && lift.later() == null && lift.message().contains("only the Owner lifts"),
                    "nor lift it: only the Owner, who gives it (D427): " + lift.message());
            // Even the Owner is refused when the lift omits the player.
            WebActions.Answer liftNoPlayer = WebActions.handle(server,
                    action("s1c-" + m, now, "OWNER", "unban", ",\"ban\":7"));
            h.m_246336_(!liftNoPlayer.ok() && liftNoPlayer.later() == null,
                    "a lift names the ban's player");
            // An edit must name the ban's player.
            WebActions.Answer noPlayer = WebActions.handle(server,
                    action("s2-" + m, now, "OWNER", "ban_edit", ",\"ban\":7,\"lengthMs\":0,\"reason\":\"x\""));
            h.m_246336_(!noPlayer.ok(), "an edit names the ban's player");

            // The Owner may: the command goes out.
            WebActions.Answer owner = WebActions.handle(server, action("s3-" + m, now, "OWNER", "ban", staff));
            // The Owner's ban is accepted and gets a deferred answer.
            h.m_246336_(owner.ok() && owner.later() != null, "the Owner may: " + owner.message());

            // The ban read arriving: the copy HERE is sent off with its screen; un-banning another
            // ban of theirs must not un-ban them.
            WebBans.usePlayersForTests(s -> List.of(vexa));
            // Two bans for one UUID: ban 41 lasts a day and ban 42 lasts an hour. The check
            // expects one kick showing ban 41's reason.
            WebBans.replace(List.of(
                    new StorageBackend.Ban(41L, vexa.m_20148_(), "Vexa", "Dupe " + m, "", "Ana", now,
                            now + 86_400_000L, 0L, "", 0L),
                    new StorageBackend.Ban(42L, vexa.m_20148_(), "Vexa", "Older", "", "Ana", now,
                            now + 3_600_000L, 0L, "", 0L)));
            h.m_246336_(WebBans.sendOff(server) == 1 && kicked.size() == 1
                            && kicked.get(0).getString().contains("Dupe " + m),
                    "sent off the network with the screen: " + kicked);
            // forget removes only the ban with the given id, so ban 41 still applies.
            WebBans.forget(vexa.m_20148_(), 42L);   // ban 42 lifted: ban 41 still holds
            h.m_246336_(WebBans.banOf(vexa.m_20148_()) != null && WebBans.banOf(vexa.m_20148_()).id() == 41L,
                    "lifting another ban of theirs keeps this one in force");
            WebBans.forget(vexa.m_20148_(), 41L);
            // With both bans forgotten, there is nothing to find and sendOff kicks nobody.
            h.m_246336_(WebBans.banOf(vexa.m_20148_()) == null && WebBans.sendOff(server) == 0, "lifted: stays");
        } finally {
            // Runs whether or not a check failed.
            cleanUp();
        }
        h.m_177412_();
    }

    /**
     * Looks for a "bans_changed" notice among the first 100 notices after 0. A failed fetch counts
     * as not told, so the check fails rather than throwing.
     */
    private static boolean told(MemoryBackend db) {
        try {
            return db.fetchNoticesAfter(0L, 100).stream().anyMatch(
                    n -> n.kind().equals("bans_changed"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores the real hooks and empties WebBans; every test path calls this once it is finished.
     */
    private static void cleanUp() {
        Storage.useForTests(null);
        WebBans.clearForTests();
        WebBans.useForTests(null, null);
        WebBanActions.useForTests(null, null);
        ProxyKick.useReal();
        WebActions.useReal();
        WebAgent.useReal();
    }
}
