package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.TalkPopupPacket;
import com.tortavik.bsp_server_utilities.network.TalkStatePacket;
import com.tortavik.bsp_server_utilities.network.TalkViewPacket;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.talk.TalkBook;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkStore;
import com.tortavik.bsp_server_utilities.talk.TalkTable;

import io.netty.buffer.Unpooled;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Edge cases of private conversations: a store that is down, a conversation ended while a line
 * is in flight, lines arriving during a login's read, the login popup waiting for a fresh read,
 * names longer than allowed, pruning and its log, and writers whose clocks disagree.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class TalkAuditGameTests {

    private static final String EMPTY = "empty";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private record Sent(ServerPlayer to, Object what) {}

    /** A test world: an in-memory store, a clock, the staff, the players here, and everything sent. */
    private static final class World {
        final MinecraftServer server;
        final MemoryBackend db = new MemoryBackend();
        Storage s;

        final AtomicLong now = new AtomicLong(System.currentTimeMillis());
        final Set<UUID> staff = new HashSet<>();
        final List<ServerPlayer> here = new CopyOnWriteArrayList<>();

        final List<Sent> sent = new CopyOnWriteArrayList<>();

        World(GameTestHelper h) {
            this.server = h.m_177100_().m_7654_();
        }

        <T> T done(CompletableFuture<T> f) {
            // Drain runs the store's queued work. A future still open after that was never
            // answered, so this fails at once instead of blocking in join.
            s.drain();
            if (!f.isDone()) throw new IllegalStateException("not answered");
            return f.join();
        }

        <T> List<T> to(ServerPlayer p, Class<T> kind) {
            // Players are matched by identity, since each mock is a distinct instance.
            return sent.stream()
                    .filter(x -> x.to() == p && kind.isInstance(x.what()))
                    .map(x -> kind.cast(x.what())).toList();
        }

        long chat(ServerPlayer p) {
            // Chat lines are the Components. Packets sent to the same player are not counted.
            return sent.stream().filter(x -> x.to() == p && x.what() instanceof Component).count();
        }
    }

    private interface Body {
        void run(World w) throws Exception;
    }

    /** Runs with the store up or already broken, unwinding the wiring whatever happens. */
    private static void with(GameTestHelper h, boolean downAtStart, Body body) {
        World w = new World(h);
        // Set before the store starts, so the tables are down from the very first read.
        w.db.setFailing(downAtStart);
        w.s = Storage.startWith(w.server, w.db, "alpha");
        // Lets the store finish its start-up before any hook or request relies on it.
        w.s.drain();
        // Staff status, by player or by id, comes only from the staff set. The clock is the test
        // clock.
        TalkService.useForTests(w.now::get,
                p -> w.staff.contains(p.m_20148_()),
                (srv, id) -> w.staff.contains(id));
        // The online list is copied on each call, so players added later never change an earlier
        // snapshot. Packets and chat lines both land in sent.
        TalkDelivery.useForTests(w.now::get,
                srv -> List.copyOf(w.here),
                p -> w.staff.contains(p.m_20148_()),
                id -> false,
                (p, o) -> w.sent.add(new Sent(p, o)),
                (p, c) -> w.sent.add(new Sent(p, c)));
        // The store that was active is kept and put back in finally, before the test store is
        // closed.
        Storage before = Storage.active();
        Storage.useForTests(w.s);
        try {
            body.run(w);
        } catch (Exception e) {
            // Wraps checked exceptions so a body may throw anything.
            throw new IllegalStateException(e);
        } finally {
            Storage.useForTests(before);
            w.s.close();
            TalkService.useReal();
            TalkDelivery.useReal();
        }
        h.m_177412_();
    }

    // ---- 1. The store is down -----------------------------------------------------

    /** With the tables down since the start, every request is answered, and the key is fetched once it is back. */
    @GameTest(m_177046_ = EMPTY)
    public void with_the_database_down_since_the_start_every_request_is_answered_and_the_login_read_is_tried_again(
            GameTestHelper h) {
        with(h, true, w -> {
            // A dead store answers, it does not go quiet: no promise may hang on it.
            UUID wren = UUID.randomUUID();
            // With the store down the send still completes, as FAILED. No future may hang on a
            // dead store.
            TalkService.Result r = w.done(TalkService.staffSend(w.server,
                    TalkService.By.console("Console"), wren, "Wren", "hello"));
            h.m_246336_(r.outcome() == TalkService.Outcome.FAILED,
                    "answered, as not saved: " + r);

            // A name nobody can look up while the store is down must not be taken for "nobody exists".
            CompletableFuture<?> found = TalkService.find(w.server,
                    "Nobody_" + UUID.randomUUID().toString().substring(0, 6));
            // Drain so the failed lookup has been answered before it is checked.
            w.s.drain();
            h.m_246336_(found.isCompletedExceptionally(),
                    "a name looked up is answered too (as a failure, never as nobody)");

            // A line is saved, then the store fails again as the player joins: their login read
            // fails, nothing is shown, and it is tried again later.
            w.db.setFailing(false);
            ServerPlayer kat = TestPlayers.mockServerPlayer(h);
            w.done(TalkService.staffSend(w.server, TalkService.By.console("Console"),
                    kat.m_20148_(), "Kat", "are you there?"));
            // Fails again after the line is stored and before login, so only the login read fails.
            w.db.setFailing(true);
            w.here.add(kat);
            TalkDelivery.onLogin(kat);
            w.s.drain();
            h.m_246336_(TalkDelivery.retryDue(kat.m_20148_())
                    && w.to(kat, TalkStatePacket.class).isEmpty(),
                    "the login read failed: nothing yet, a retry waits");

            long at = w.now.get();
            // A live event handed straight to delivery; it does not pass through the store.
            TalkDelivery.deliver(w.server, new TalkDelivery.Event(77L, kat.m_20148_(), "Kat",
                    "staff", "Ava", "live", at, at, 0L, 0L, "staff"));
            h.m_246336_(w.to(kat, TalkPopupPacket.class).size() == 1,
                    "a live line meanwhile still reaches them (no read is holding it)");
            // Cleared so the checks below see only what the retry sends.
            w.sent.clear();

            // A half-minute later the read is tried once more; this time the key is shown.
            w.db.setFailing(false);
            // 31 s, just past the 30 s the retry waits.
            w.now.addAndGet(31_000L);
            TalkDelivery.tick(w.server);
            w.s.drain();
            h.m_246336_(w.to(kat, TalkStatePacket.class).equals(List.of(new TalkStatePacket(true, true))),
                    "tried again 30 s later: the key's state: " + w.to(kat, TalkStatePacket.class));
            // The popup comes on the tick after the one that sent the key's state, not together
            // with it.
            TalkDelivery.tick(w.server); // and then the popup for the line sent while away
            w.s.drain();
            h.m_246336_(w.to(kat, TalkPopupPacket.class).size() == 1,
                    "and the popup for the line sent while away");
        });
    }

    // ---- 2. A conversation ends while the line is in flight ---------------------

    /** A store whose first openTalk answers the conversation as it was seen before it ended. */
    private static TalkStore stale(TalkTable real, TalkStore.Talk was) {
        // Only the first openTalk is answered with the old view. Every later call, and every other
        // method, goes to the real table.
        AtomicBoolean once = new AtomicBoolean(true);
        return (TalkStore) Proxy.newProxyInstance(TalkStore.class.getClassLoader(),
                new Class<?>[]{TalkStore.class}, (proxy, m, args) -> {
                    if (m.getName().equals("openTalk") && once.getAndSet(false)) return was;
                    try {
                        return m.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the table's own exception.
                        throw e.getCause();
                    }
                });
    }

    /** A line landing in a conversation that ended a moment before must not resurrect it. */
    @GameTest(m_177046_ = EMPTY)
    public void a_line_never_lands_in_a_conversation_ended_a_moment_before(GameTestHelper h)
            throws Exception {
        TalkTable t = new TalkTable();
        UUID wren = UUID.randomUUID();
        long now = System.currentTimeMillis();
        TalkStore.Talk first = TalkBook.staffWrites(t, wren, "Wren", "Ava", "hi", now,
                "alpha", x -> "").talk();
        // Read while still open, before the end below, to stand for another server's view.
        TalkStore.Talk seenOpen = t.talk(first.id());
        // Ended 1 ms after the first line. The late line is stamped 1 ms after the end.
        long endAt = now + 1;
        TalkBook.end(t, wren, "Milo", endAt, "beta", x -> "");

        // A second server still held the conversation open when it read it, and lands its line now.
        TalkBook.Written w = TalkBook.staffWrites(stale(t, seenOpen), wren, "Wren", "Ava",
                "a late line", now + 2, "alpha", x -> "");
        h.m_246336_(w.talk().id() != first.id() && w.opened(),
                "the late staff line opens a new conversation: " + w.talk());
        List<TalkStore.Line> old = t.talkLines(List.of(first.id()));
        // Exactly the first line and the end, in that order; the late line went elsewhere.
        h.m_246336_(old.size() == 2 && old.get(1).kind().equals("end"),
                "the ended one keeps its end last: " + old);

        // And a player's answer never lands in a conversation that has ended.
        TalkBook.end(t, wren, "Milo", now + 3, "beta", x -> "");
        TalkBook.Written answer = TalkBook.playerWrites(stale(t, t.talk(w.talk().id())), wren,
                "Wren", "too late", now + 4, "alpha", x -> "");
        // Null means nothing was written: the answer is dropped, with no new conversation and no
        // stored line.
        h.m_246336_(answer == null
                        && t.talkLines(List.of(w.talk().id())).stream()
                        .noneMatch(l -> l.text().equals("too late")),
                "never an answer into a closed conversation");
        h.m_177412_();
    }

    /** A line delivered after its conversation's end brings back neither the key nor a popup. */
    @GameTest(m_177046_ = EMPTY)
    public void a_late_line_of_an_ended_conversation_never_brings_the_key_back(GameTestHelper h) {
        with(h, false, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.here.add(wren);
            UUID id = wren.m_20148_();

            long at = w.now.get();
            // The end was delivered on the server where it was written; the line lost the race here.
            TalkDelivery.deliver(w.server, new TalkDelivery.Event(9L, id, "Wren", "end",
                    "Milo", "", at, at - 5, 0L, at, "staff"));
            // Cleared so only what the late line causes is checked.
            w.sent.clear();
            TalkDelivery.deliver(w.server, new TalkDelivery.Event(9L, id, "Wren", "staff",
                    "Ava", "hi", at - 5, at - 5, 0L, 0L, "staff"));
            h.m_246336_(w.to(wren, TalkStatePacket.class).isEmpty()
                            && w.to(wren, TalkPopupPacket.class).isEmpty(),
                    "no key, no popup: " + w.sent);
            h.m_246336_(TalkDelivery.openOf(id) == null, "nothing open here");
        });
    }

    // ---- 3. Lines arrive during the login's own read ----------------------------

    /** A line arriving during the login read reaches staff once, and a quick relog's buffer is replayed after its read. */
    @GameTest(m_177046_ = EMPTY)
    public void lines_during_the_login_read_reach_staff_once_and_a_quick_relog_keeps_its_own(
            GameTestHelper h) {
        with(h, false, w -> {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.staff.add(ava.m_20148_());
            w.here.addAll(List.of(ava, wren));
            UUID id = wren.m_20148_();

            w.done(TalkService.staffSend(w.server, TalkService.By.of(ava), id,
                    wren.m_36316_().getName(), "hello"));
            w.sent.clear();

            // Two logins at once, as on a quick relog.
            TalkDelivery.onLogin(wren);
            TalkDelivery.onLogin(wren);

            // The answer lands while the read is in flight: staff hear it at once.
            long at = w.now.get() + 1_000;
            TalkDelivery.deliver(w.server, new TalkDelivery.Event(1L, id,
                    wren.m_36316_().getName(), "player", "", "my answer",
                    at, at - 1_000, at, 0L, "player"));
            // Checked before the drain: staff get the answer without waiting for any read.
            h.m_246336_(w.chat(ava) == 1, "staff hear the answer at once");
            // Completes both reads. Replaying the buffered answer must not tell staff a second
            // time.
            w.s.drain();

            h.m_246336_(w.chat(ava) == 1,
                    "and only once after the read: " + w.chat(ava));
            List<TalkStatePacket> st = w.to(wren, TalkStatePacket.class);
            h.m_246336_(!st.isEmpty()
                            && st.get(st.size() - 1).equals(new TalkStatePacket(true, false)),
                    "the second login's buffer replayed after its read: the answer stops the flash: " + st);
        });
    }

    /** The login popup waits for a fresh read and is not shown if the line was told meanwhile. */
    @GameTest(m_177046_ = EMPTY)
    public void the_login_popup_waits_for_a_fresh_read_and_is_not_shown_when_told_meanwhile(
            GameTestHelper h) {
        with(h, false, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            UUID id = wren.m_20148_();
            // A staff line written while the player is away.
            TalkStore.Talk t = w.done(TalkService.staffSend(w.server,
                    TalkService.By.panel("Ava"), id, "Wren", "while you were away")).written().talk();

            w.here.add(wren);
            TalkDelivery.onLogin(wren);
            // Completes the login read, which marks the popup due without showing it yet.
            w.s.drain();
            h.m_246336_(TalkDelivery.popupDue(id), "due");

            // Marked as told in the store before the popup is shown.
            w.db.talkTable().talkTold(t.id(), t.lastStaffAt());
            // Moves the clock 6,001 ms before the tick that would show the popup.
            w.now.addAndGet(6001L);
            TalkDelivery.tick(w.server);
            w.s.drain();

            h.m_246336_(w.to(wren, TalkPopupPacket.class).isEmpty(),
                    "told already: never twice (D636)");
        });
    }

    // ---- 4. Names are cut, never refused, never thrown --------------------------

    /** A display name longer than the packet holds must be cut and sent, not refused or allowed to throw. */
    @GameTest(m_177046_ = EMPTY)
    public void long_names_are_cut_never_refused_or_thrown(GameTestHelper h) {
        with(h, false, w -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.here.add(wren);
            // A command block with a custom name: 42 characters where a name may be 32.
            String longName = "Command_block_with_a_very_long_custom_name";
            TalkService.Result r = w.done(TalkService.staffSend(w.server,
                    TalkService.By.console(longName), wren.m_20148_(),
                    wren.m_36316_().getName(), "hi"));
            h.m_246336_(r.ok() && r.written().line().staff().length() == 32
                            && r.written().opened(),
                    "sent, the name cut to 32, and it opened the conversation: " + r);

            // The start of the conversation is in the action log.
            h.m_246336_(w.db.loadLog(0, 100).stream().map(LogEntry::text).anyMatch(x ->
                            x.equals("started a private conversation with "
                                    + wren.m_36316_().getName())),
                    "the start is in the Action Log");

            // The packets cut overlong fields and never throw on them.
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            // Fields of 40, 80, 40 and 2000 characters, each past its limit. They must come back
            // cut to 32, 64 and 32.
            new TalkViewPacket(true, wren.m_20148_(), "x".repeat(40), "y".repeat(80), 1L,
                    "z".repeat(40), true,
                    List.of(new TalkViewPacket.Entry(1L, 1L, (byte) 0,
                            "s".repeat(40), "t".repeat(2000)))).encode(buf);
            TalkViewPacket back = TalkViewPacket.decode(buf);
            // Encoded only to show it does not throw on a 40-character name; the buffer is thrown
            // away.
            new TalkPopupPacket("w".repeat(40), 1, false)
                    .encode(new FriendlyByteBuf(Unpooled.buffer()));
            h.m_246336_(back.name().length() == 32 && back.where().length() == 64
                            && back.lines().get(0).staff().length() == 32,
                    "the packets cut to their limits: " + back.name());
        });
    }

    // ---- 5. Pruning, and the log of a conversation it ends ----------------------

    /** Prune keeps a just-ended conversation for its end line, and a conversation ended by prune is logged. */
    @GameTest(m_177046_ = EMPTY)
    public void two_prunes_never_lose_an_end_line_and_a_self_ended_conversation_is_logged(
            GameTestHelper h) throws Exception {
        TalkTable t = new TalkTable();
        long now = System.currentTimeMillis();
        // A conversation opened 91 days ago, with no line, ended just now.
        TalkStore.Talk a = t.openOrCreateTalk(UUID.randomUUID(), "Ann", now - 91 * DAY, "Ava");
        t.endTalk(a.id(), now, "");

        // A talk only just ended is never pruned out from under its own end line.
        TalkBook.Pruned p = TalkBook.prune(t, now, "beta", x -> "");
        h.m_246336_(p.dropped() == 0 && t.talk(a.id()) != null,
                "ended a moment ago: left for its end line");

        // Two minutes on, it is dropped.
        p = TalkBook.prune(t, now + 2 * 60 * 1000L, "beta", x -> "");
        h.m_246336_(p.dropped() == 1 && t.talk(a.id()) == null,
                "ended over a minute ago with no line: dropped");

        // Through the service, a conversation ended by prune stands in the action log.
        with(h, false, w2 -> {
            UUID quiet = UUID.randomUUID();
            w2.done(TalkService.staffSend(w2.server, TalkService.By.panel("Ava"), quiet,
                    "QuietOne", "hello?")); // no answer ever comes back
            // 91 days with no answer, past the 90 days named in the log line.
            w2.now.addAndGet(91 * DAY);
            w2.done(TalkService.prune(w2.server));
            h.m_246336_(w2.db.loadLog(0, 100).stream().map(LogEntry::text).anyMatch(x ->
                            x.equals("ended the private conversation with QuietOne (no line for 90 days)")),
                    "the end is in the Action Log (D644)");
        });
    }

    // ---- 6. The flash follows who wrote last, not two servers' clocks -----------

    /** The player's answer stops the flash even when its clock is behind the staff line's. */
    @GameTest(m_177046_ = EMPTY)
    public void who_wrote_last_decides_the_flash_not_two_servers_clocks(GameTestHelper h)
            throws Exception {
        TalkTable t = new TalkTable();
        UUID wren = UUID.randomUUID();

        // The staff line is stamped 10,000 ms. The answer, from a clock 1 s behind, is stamped
        // 9,000 ms.
        TalkBook.staffWrites(t, wren, "Wren", "Ava", "hi", 10_000L, "alpha", x -> "");
        // The answer is stamped by a slower clock.
        TalkBook.Written w = TalkBook.playerWrites(t, wren, "Wren", "answered", 9_000L,
                "beta", x -> "");

        // The waiting flags follow who wrote last, not which stamp is larger.
        h.m_246336_(!w.talk().waitingOnPlayer() && w.talk().waitingOnStaff(),
                "the answer stops the flash though its time is earlier: " + w.talk());
        // And the timeline is still the order the lines were written in.
        List<TalkStore.Line> lines = t.talkLines(List.of(w.talk().id()));
        // Index 1 is the answer despite its earlier stamp, so the order is the order of writing.
        h.m_246336_(lines.get(1).text().equals("answered"), "lines in the order written");
        h.m_177412_();
    }

    /** An offline operator counts as staff, so is never written to. */
    @GameTest(m_177046_ = EMPTY)
    public void an_offline_operator_is_never_written_to(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        GameProfile op = new GameProfile(UUID.randomUUID(), "su_test_op");
        // Operators count as staff for this test, with no named staff.
        Staff.useForTests(List.of(), true); // operators count as staff
        // An operator who is not online, so only the operator list makes them staff.
        server.m_6846_().m_11307_()
                .m_11381_(new ServerOpListEntry(op, 4, false));
        try {
            TalkService.useForTests(null, p -> true, null);
            CompletableFuture<TalkService.Result> r = TalkService.staffSend(server,
                    TalkService.By.console("Console"), op.getId(), "su_test_op", "hi");
            // Denied, not delivered: an operator counts as staff when operators do.
            h.m_246336_(r.isDone() && r.join().outcome() == TalkService.Outcome.TO_STAFF,
                    "an offline operator counts as staff when operators do (D641): "
                            + r.join());
        } finally {
            // Undoes the operator entry, the staff config and the service hooks, even when a check
            // fails.
            server.m_6846_().m_11307_().m_11393_(op);
            Staff.useConfig();
            TalkService.useReal();
        }
        h.m_177412_();
    }
}
