package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_server_utilities.network.TalkViewPacket;
import com.tortavik.bsp_server_utilities.players.Joined;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.talk.SeenWords;
import com.tortavik.bsp_server_utilities.talk.TalkCommands;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkWindows;

import io.netty.buffer.Unpooled;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Last seen in the talk window: the record read, the words for the date and the packet carrying them. Offline rows are written straight into an in-memory backend, and the clock is pinned. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class TalkLastSeenGameTests {

    private static final String EMPTY = "empty";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * A command source whose every method ignores its input or returns false.
     */
    private static final class Quiet implements CommandSource {
        public void m_213846_(Component c) {}
        public boolean m_6999_() { return false; }
        public boolean m_7028_() { return false; }
        public boolean m_6102_() { return false; }
    }

    /** One send: to whom, and what was sent. */
    private record Sent(ServerPlayer to, Object what) {}

    private static final class World {
        final MinecraftServer server;
        final MemoryBackend db = new MemoryBackend();
        final Storage s;
        /**
         * The clock is pinned: every service under test reads this value, so ages come out exact,
         * for example now minus 10_800_000 gives an age of exactly 3 h.
         */
        final AtomicLong now = new AtomicLong(System.currentTimeMillis());
        final Set<UUID> staff = new HashSet<>();
        final List<ServerPlayer> here = new CopyOnWriteArrayList<>();
        final List<Sent> sent = new CopyOnWriteArrayList<>();

        World(GameTestHelper h) {
            server = h.m_177100_().m_7654_();
            s = Storage.startWith(server, db, "alpha");
            // Drains the work queued at start so the tests begin with an idle worker.
            s.drain();
        }

        void run(ServerPlayer p, String command) throws CommandSyntaxException {
            CommandSourceStack src = p.m_20203_().m_165484_(new Quiet()).m_81325_(0);
            server.m_129892_().m_82094_().execute(command, src);
            // Drains so the storage work the command queued has finished before the checks.
            s.drain();
        }

        /** Every window view one player was sent, in order. */
        List<TalkViewPacket> views(ServerPlayer p) {
            // Compares by identity: only sends to this exact player object count.
            return sent.stream().filter(x -> x.to() == p && x.what() instanceof TalkViewPacket)
                    .map(x -> (TalkViewPacket) x.what()).toList();
        }

        /** Drains the storage worker, then waits for the result. */
        <T> T done(CompletableFuture<T> f) {
            // Drain first so the storage work behind the future has run before join waits on it.
            s.drain();
            return f.join();
        }

        /** An offline player: a joined row, and a last-seen record unless kind is null. */
        UUID offline(String name, long atMs, String server, String dim, int x, int y, int z, String kind) throws Exception {
            // A fresh random id per player keeps rows from different tests on the shared backend
            // apart.
            UUID id = UUID.randomUUID();
            db.insertPlayer(new Joined(id, name, atMs, server));
            // A null kind writes only the joined row, which the window reports as not recorded
            // (state 1).
            if (kind != null) db.saveSeen(List.of(new StorageBackend.Seen(
                    id, name, atMs, server, dim, x, y, z, kind, "")));
            return id;
        }
    }

    /**
     * Test bodies may throw. with() wraps the exception and fails the test.
     */
    private interface Body {
        void run(World w, ServerPlayer ava) throws Exception;
    }

    // ── The window's read ────────────────────────────────────────────────────────────

    /** Opening the window for an offline player with the command: it says where and how long ago they logged off. */
    @GameTest(m_177046_ = EMPTY)
    public void su_talk_for_an_offline_player_says_where_and_how_long_ago_they_logged_off(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            // 10_800_000 ms is 3 h before now.
            w.offline("PebbleLs", w.now.get() - 10_800_000L, "beta", "minecraft:the_nether", 120, 64, -30, "logout");

            w.run(ava, "su talk PebbleLs"); // the window, for an offline player

            List<TalkViewPacket> v = w.views(ava);
            // An empty where means the player is not online here.
            h.m_246336_(v.size() == 1 && v.get(0).staff() && v.get(0).where().isEmpty(),
                    "the staff window, offline: " + v);
            TalkViewPacket.Place p = v.get(0).last();
            h.m_246336_(p.found() && p.ageMs() == 10_800_000L,
                    "found, 3 h ago by the server's clock (D677): " + p);
            h.m_246336_(p.server().equals("beta") && p.dimension().equals("minecraft:the_nether")
                    && p.x() == 120 && p.y() == 64 && p.z() == -30,
                    "the server, the world and the block: " + p);
            h.m_246336_(p.logout(), "a logout");
        });
    }

    /** A record written while the player was online says no logout was recorded. */
    @GameTest(m_177046_ = EMPTY)
    public void a_record_written_while_online_says_no_logout_was_recorded(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            // 93_600_000 ms is 26 h. The kind "seen" marks a row written while online, not a
            // logout.
            UUID id = w.offline("KestrelLs", w.now.get() - 93_600_000L, "gamma", "minecraft:overworld", -812, 70, 2204, "seen");

            TalkViewPacket v = w.done(TalkWindows.openFor(ava, id, "KestrelLs"));

            h.m_246336_(v.last().found() && !v.last().logout() && v.last().ageMs() == 93_600_000L,
                    "found, without a logout (D674): " + v.last());
        });
    }

    /** No row: shown as not recorded, never guessed. */
    @GameTest(m_177046_ = EMPTY)
    public void a_player_without_a_row_is_not_recorded(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            // The row is about 16.7 days old, but kind is null, so there is no last-seen record.
            UUID id = w.offline("OldtimerLs", w.now.get() - 1_440_000_000L, "beta", "", 0, 0, 0, null);

            TalkViewPacket v = w.done(TalkWindows.openFor(ava, id, "OldtimerLs"));

            h.m_246336_(v.last().state() == 1, "not recorded (D675): " + v.last());
            // Exactly one read: the missing record is reported as not recorded, with no second
            // attempt.
            h.m_246336_(w.db.seenReads.get() == 1, "one read of the row: " + w.db.seenReads.get());
        });
    }

    /** Online here: the window says they are here and reads no record. */
    @GameTest(m_177046_ = EMPTY)
    public void an_online_player_is_never_looked_up(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            // In the online list before the window opens, so the read is skipped entirely.
            w.here.add(wren);
            // A stale record under that uuid: it must not be read, and not shown either.
            w.db.saveSeen(List.of(new StorageBackend.Seen(
                    wren.m_20148_(), wren.m_36316_().getName(), w.now.get() - HOUR,
                    "beta", "minecraft:overworld", 1, 2, 3, "logout", "")));

            TalkViewPacket v = w.done(TalkWindows.openFor(ava, wren.m_20148_(), wren.m_36316_().getName()));

            h.m_246336_(v.where().equals("alpha") && v.last().state() == 0,
                    "online here, no place (R3): " + v.where() + " " + v.last());
            h.m_246336_(w.db.seenReads.get() == 0, "no read made for a player online");
        });
    }

    /** The read of the row fails: the window still opens, just without the place. */
    @GameTest(m_177046_ = EMPTY)
    public void a_failed_read_still_opens_the_conversation_as_plain_offline(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            // A conversation exists, then the read of the record fails.
            UUID id = w.offline("FailLs", w.now.get() - HOUR, "beta", "minecraft:overworld", 1, 2, 3, "logout");
            w.done(TalkService.staffSend(w.server, TalkService.By.panel("Moderator"), id, "FailLs", "Your claim is back."));
            // Reads fail only after the send, so the conversation itself is stored.
            w.db.failSeenReads = true;

            TalkViewPacket v = w.done(TalkWindows.openFor(ava, id, "FailLs"));

            // A failed read gives state 0, the same as no storage, rather than not recorded.
            h.m_246336_(v.last().state() == 0,
                    "not known: plain offline (D675): " + v.last());
            h.m_246336_(v.lines().size() == 1 && v.lines().get(0).text().equals("Your claim is back."),
                    "the conversation is still there: " + v.lines());
            h.m_246336_(w.views(ava).size() == 1, "the window opened");
        });
    }

    /** No shared storage: the read is never attempted, and the window says plain offline. */
    @GameTest(m_177046_ = EMPTY)
    public void without_shared_storage_the_window_says_plain_offline(GameTestHelper h) {
        with(h, false, (w, ava) -> {
            UUID id = UUID.randomUUID();
            TalkViewPacket v = w.done(TalkWindows.openFor(ava, id, "LocalLs"));
            h.m_246336_(v.where().isEmpty() && v.last().state() == 0,
                    "plain offline without shared storage (D676): " + v.last());
            h.m_246336_(w.db.seenReads.get() == 0, "the shared table not touched");
        });
    }

    /** The player logs on while the record is being read: the window says online, not the old place. */
    @GameTest(m_177046_ = EMPTY)
    public void a_player_who_logs_on_during_the_read_shows_as_online(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.db.saveSeen(List.of(new StorageBackend.Seen(
                    wren.m_20148_(), wren.m_36316_().getName(), w.now.get() - HOUR,
                    "beta", "minecraft:overworld", 1, 2, 3, "logout", "")));
            CompletableFuture<TalkViewPacket> f =
                    TalkWindows.openFor(ava, wren.m_20148_(), wren.m_36316_().getName());
            // The player is added after the read is queued but before the drain runs it. The row
            // is still read (one read), yet the finished window must say online here, so presence
            // is checked again after the read.
            w.here.add(wren); // they log on while the record is being read
            TalkViewPacket v = w.done(f);

            h.m_246336_(v.where().equals("alpha") && v.last().state() == 0,
                    "online, no place: " + v.where() + " " + v.last());
            h.m_246336_(w.db.seenReads.get() == 1, "it was read while they were offline");
        });
    }

    // ── A row ahead of this clock, and the words for the date ────────────────────────

    /** A row stamped by a clock ahead of the server's is never dated into the future. */
    @GameTest(m_177046_ = EMPTY)
    public void a_row_from_a_clock_ahead_is_never_in_the_future_and_the_own_window_has_no_place(GameTestHelper h) {
        with(h, true, (w, ava) -> {
            // Logged out a minute and a half after the server's present, by its own stamp.
            UUID id = w.offline("AheadLs", w.now.get() + 90_000L, "beta", "minecraft:overworld", 1, 2, 3, "logout");
            TalkViewPacket v = w.done(TalkWindows.openFor(ava, id, "AheadLs"));
            h.m_246336_(v.last().found() && v.last().ageMs() == 0L,
                    "a row ahead of this clock is 0 ago: " + v.last());

            // The player's own window shows no place.
            ServerPlayer wren = TestPlayers.mockServerPlayer(h);
            w.here.add(wren);
            w.done(TalkService.staffSend(w.server, TalkService.By.panel("Moderator"), wren.m_20148_(), wren.m_36316_().getName(), "Hello"));
            // The send also reaches the player, so the list is cleared to count only the window
            // opened below.
            w.sent.clear(); // the send reaches the player too; only for the window below
            h.m_246336_(w.done(TalkWindows.openOwn(wren)), "their own window opened");
            List<TalkViewPacket> own = w.views(wren);
            h.m_246336_(own.size() == 1 && !own.get(0).staff() && own.get(0).last().state() == 0,
                    "no place in the player's own window: " + own);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_window_says_minutes_hours_yesterday_days_then_the_date(GameTestHelper h) {
        ZoneId z = ZoneOffset.UTC;
        long now = utc(2026, 11, 22, 23, 30); // a Sunday

        // Under a minute, and the clocks' slack: a minute.
        step(h, now - 30_000L, now, z, SeenWords.Step.MINUTES, 1, "under a minute is 1 min");
        // A time 90 s ahead of now gets the same answer as a time just past: 1 min, never a
        // negative age.
        step(h, now + 90_000L, now, z, SeenWords.Step.MINUTES, 1, "ahead of now is 1 min");
        // Minutes, with the clock time; the minute is the window's smallest answer.
        SeenWords.When m = SeenWords.when(now - 12 * 60_000L, now, z);
        // 12 minutes before 23:30 gives the clock time 23:18.
        h.m_246336_(m.step() == SeenWords.Step.MINUTES && m.n() == 12L && m.clock().equals("23:18"),
                "12 min ago (23:18): " + m);
        // Hours, with the clock time and the full date.
        SeenWords.When hr = SeenWords.when(utc(2026, 11, 22, 21, 4), now, z);
        h.m_246336_(hr.step() == SeenWords.Step.HOURS && hr.n() == 2L && hr.clock().equals("21:04")
                && hr.full().equals("22 Nov 21:04"), "2 h ago (21:04): " + hr);
        // 23:40 on the 21st to 23:30 on the 22nd is 23 h 50 min. Hours are whole and rounded down,
        // so n is 23. It is under a day, so it is still hours rather than yesterday.
        step(h, utc(2026, 11, 21, 23, 40), now, z, SeenWords.Step.HOURS, 23, // 23:40, the day before: hours
                "the day before but under a day is hours");
        // The day before, a day or more ago: yesterday.
        SeenWords.When y = SeenWords.when(utc(2026, 11, 21, 22, 41), now, z);
        h.m_246336_(y.step() == SeenWords.Step.YESTERDAY && y.clock().equals("22:41")
                        && y.full().equals("21 Nov 22:41"),
                "yesterday (22:41): " + y);
        // Days before that, for less than two weeks: the elapsed days.
        step(h, utc(2026, 11, 18, 22, 10), now, z, SeenWords.Step.DAYS, 4, "4 d ago");
        // The 9th at 01:00 is 13 calendar days before the 22nd, the last count shown as days. The
        // 8th, 14 days back, turns into the date.
        step(h, utc(2026, 11, 9, 1, 0), now, z, SeenWords.Step.DAYS, 13, "13 d ago");
        // Two weeks or more: the date; the year appears for an earlier year.
        SeenWords.When d = SeenWords.when(utc(2026, 11, 8, 12, 0), now, z);
        h.m_246336_(d.step() == SeenWords.Step.DATE && d.date().equals("8 Nov"), "the date after 13 days: " + d);
        SeenWords.When old = SeenWords.when(utc(2025, 10, 18, 22, 10), now, z);
        h.m_246336_(old.step() == SeenWords.Step.DATE && old.date().equals("18 Oct 2025")
                        && old.full().equals("18 Oct 2025 22:10"),
                "with the year: " + old);
        // Calendar days count in the given zone: in UTC these are two days apart.
        long now2 = utc(2026, 11, 22, 0, 30);
        long at2 = utc(2026, 11, 20, 23, 0);
        // 23:00 on the 20th to 00:30 on the 22nd is only 25.5 h, but it spans two calendar dates
        // in UTC.
        step(h, at2, now2, z, SeenWords.Step.DAYS, 2, "UTC: two calendar days");
        // UTC-2 puts now at 22:30 on the 21st and the event at 21:00 on the
        // 20th — one day apart, so it is yesterday.
        step(h, at2, now2, ZoneOffset.ofHours(-2), SeenWords.Step.YESTERDAY, 1, "UTC-2: yesterday");
        // On the day the clocks go back, the same date 24 hours apart is still hours.
        ZoneId london = ZoneId.of("Europe/London");
        long at3 = ZonedDateTime.of(2026, 10, 25, 0, 10, 0, 0, london).toInstant().toEpochMilli();
        long now3 = ZonedDateTime.of(2026, 10, 25, 23, 30, 0, 0, london).toInstant().toEpochMilli();
        // On the day the clocks go back, 00:10 BST to 23:30 GMT is 23 h 20 min by the wall clock
        // but 24 h 20 min elapsed, so n is 24. It stays hours because both times fall on the same
        // date.
        step(h, at3, now3, london, SeenWords.Step.HOURS, 24, "the same day, 24 h ago");
        // The boundaries: 59 minutes is minutes, 60 is an hour.
        step(h, now - 59 * 60_000L - 59_000L, now, z, SeenWords.Step.MINUTES, 59, "59 min");
        step(h, now - 60 * 60_000L, now, z, SeenWords.Step.HOURS, 1, "60 min is 1 h");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_window_names_the_world(GameTestHelper h) {
        // An empty dimension is named as the Overworld.
        h.m_246336_(SeenWords.world("minecraft:overworld") == SeenWords.World.OVERWORLD
                        && SeenWords.world("") == SeenWords.World.OVERWORLD,
                "the Overworld");
        h.m_246336_(SeenWords.world("minecraft:the_nether") == SeenWords.World.NETHER
                        && SeenWords.world("minecraft:the_end") == SeenWords.World.END,
                "nether and end");
        // A modded world is named by its own name, not a fixed vocabulary.
        h.m_246336_(SeenWords.world("twilightforest:twilight_forest") == SeenWords.World.OTHER
                        && SeenWords.otherName("twilightforest:twilight_forest").equals("twilight forest"),
                "a modded world by its name");
        // Without a namespace the name is kept as it is. Underscores become spaces either way.
        h.m_246336_(SeenWords.otherName("compactmachines:compact_world").equals("compact world")
                        && SeenWords.otherName("odd").equals("odd"),
                "with or without a namespace");
        h.m_177412_();
    }

    // ── The packet ────────────────────────────────────────────────────────────────────

    /** The place survives the round trip, cut to its limits, and a negative age arrives as 0. */
    @GameTest(m_177046_ = EMPTY)
    public void the_packet_keeps_the_place_and_cuts_it_to_its_limits(GameTestHelper h) {
        UUID id = UUID.randomUUID();
        List<TalkViewPacket.Entry> none = List.of();

        // A place on both sides of the wire.
        TalkViewPacket.Place found = TalkViewPacket.Place.found(
                10_800_000L, "s".repeat(80), "d".repeat(200), 120, -64, -30_000_000, false);
        TalkViewPacket back = roundTrip(new TalkViewPacket(true, id, "Pebble", "", 0L, "", true, none, found));
        TalkViewPacket.Place p = back.last();
        h.m_246336_(p.found() && p.ageMs() == 10_800_000L
                        && p.server().length() == 64 && p.dimension().length() == 160
                        && p.x() == 120 && p.y() == -64 && p.z() == -30_000_000 && !p.logout(),
                "kept, the strings cut to 64 and 160: " + p);

        // A negative age, as from a clock ahead, arrives as 0.
        TalkViewPacket.Place negative = new TalkViewPacket.Place((byte) 2, -5_000L, "beta", "minecraft:overworld", 0, 0, 0, true);
        h.m_246336_(roundTrip(new TalkViewPacket(true, id, "Pebble", "", 0L, "", true, none, negative)).last().ageMs() == 0L,
                "a negative age arrives as 0");

        // Not recorded and no place survive the round trip too.
        h.m_246336_(roundTrip(new TalkViewPacket(true, id, "Pebble", "", 0L, "", true, none, TalkViewPacket.Place.NO_RECORD))
                        .last().state() == 1, "not recorded kept");
        // Built without a place, the packet carries state 0 and keeps where.
        TalkViewPacket plain = roundTrip(new TalkViewPacket(true, id, "Pebble", "alpha", 0L, "", true, none));
        h.m_246336_(plain.last().state() == 0 && plain.where().equals("alpha"), "no place kept as none");
        h.m_177412_();
    }

    // ── harness ───────────────────────────────────────────────────────────────────────

    private static long utc(int y, int mo, int d, int h, int mi) {
        return ZonedDateTime.of(y, mo, d, h, mi, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static void step(GameTestHelper h, long at, long now, ZoneId zone, SeenWords.Step step, long n, String what) {
        SeenWords.When w = SeenWords.when(at, now, zone);
        h.m_246336_(w.step() == step && w.n() == n, what + ": " + w);
    }

    private static void with(GameTestHelper h, boolean shared, Body body) {
        World w = new World(h);
        TalkService.useForTests(w.now::get, p -> w.staff.contains(p.m_20148_()), (srv, id) -> w.staff.contains(id));
        // Each call copies the current list, so a player added later, as in the log-on-during-read
        // test, is seen on the next look.
        TalkDelivery.useForTests(w.now::get, srv -> List.copyOf(w.here),
                p -> w.staff.contains(p.m_20148_()), id -> false,
                (p, o) -> w.sent.add(new Sent(p, o)), (p, c) -> w.sent.add(new Sent(p, c)));
        TalkCommands.useClockForTests(w.now::get);
        // Window state is reset both before and after, so no test inherits another's open windows.
        TalkWindows.resetForTests();

        // Keep the active storage so the finally block can put it back for other tests.
        Storage before = Storage.active();
        // Passing null for shared=false runs the test with no shared storage at all.
        Storage.useForTests(shared ? w.s : null);
        try {
            ServerPlayer ava = TestPlayers.mockServerPlayer(h);
            // The viewer is staff and online here in every test.
            w.staff.add(ava.m_20148_());
            w.here.add(ava);
            body.run(w, ava);
        } catch (Exception e) {
            // Checked exceptions from the body are rethrown unchecked so the test fails with them.
            throw new IllegalStateException(e);
        } finally {
            Storage.useForTests(before);
            w.s.close();
            TalkService.useReal();
            TalkDelivery.useReal();
            TalkCommands.useClockForTests(null);
            TalkWindows.resetForTests();
        }
        h.m_177412_();
    }

    /** Through the wire and back, the way the client reads it. */
    private static TalkViewPacket roundTrip(TalkViewPacket v) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        v.encode(buf);
        TalkViewPacket back = TalkViewPacket.decode(buf);
        // Leftover bytes would mean encode writes more than decode reads.
        if (buf.readableBytes() != 0) throw new IllegalStateException("bytes left after the packet: " + buf.readableBytes());
        return back;
    }
}
