package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.players.LastSeen;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebActions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The "last seen" rows LastSeen keeps in shared storage:
 *  - each player's place is written the moment they log out, and everyone
 *    on the server every 5 minutes
 *  - a failed write is kept and tried again, and only the newest row for
 *    a player waits
 *  - rows carry a copy signed with the action key */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class LastSeenGameTests {

    private static final String EMPTY = "empty";

    /**
     * A fixed key lets the test rebuild the signed copy with signText and compare it to the row.
     */
    private static final byte[] KEY =
        "last-seen-test-key-0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @FunctionalInterface
    private interface Body {
        /**
         * Bodies may throw checked exceptions; withStorage wraps them in IllegalStateException.
         */
        void run(MinecraftServer server, MemoryBackend db, Storage s,
                 AtomicLong now, List<ServerPlayer> online) throws Exception;
    }

    /** A Storage in front of a memory database under the name 'alpha',
     *  a controllable clock, the action key, and an online list the
     *  table reads on its every-5-minutes write. */
    private static void withStorage(GameTestHelper h, Body body) {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage s = Storage.startWith(server, db, "alpha");
        s.drain();
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        List<ServerPlayer> online = new ArrayList<>();
        LastSeen.useClockForTests(now::get);
        LastSeen.usePlayersForTests(srv -> online);
        LastSeen.resetForTests();
        WebActions.useForTests(KEY, null, null);
        // The storage active before the test is put back in the finally block, so other tests see
        // it unchanged.
        Storage before = Storage.active();
        Storage.useForTests(s);
        try { body.run(server, db, s, now, online); }
        catch (Exception e) { throw new IllegalStateException(e); }
        finally {
            // Storage is restored before s is closed, so the active storage is never one that has
            // already been closed.
            Storage.useForTests(before);
            s.close();
            WebActions.useReal();
            LastSeen.useClockForTests(null);
            LastSeen.usePlayersForTests(null);
            LastSeen.resetForTests();
        }
        // This is reached only when the body returns normally. A failure throws after the cleanup
        // above and skips it.
        h.m_177412_();
    }

    /** A test player standing on the given block. */
    private static ServerPlayer playerAt(GameTestHelper h, int x, int y, int z) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        // The 0.5 offsets put the player in the middle of the block, so the block read back from
        // their position is the one asked for.
        p.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return p;
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_logout_writes_where_and_when_signed_with_the_action_key(GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer p = playerAt(h, 3, 2, 4);
            BlockPos at = p.m_20183_();

            LastSeen.onLogout(p);
            s.drain();

            StorageBackend.Seen r = db.loadSeen(p.m_20148_());
            h.m_246336_(r != null, "a row for them");
            // The clock does not move between logout and check, so the row's time equals the clock
            // exactly.
            h.m_246336_(r.kind().equals("logout") && r.atMs() == now.get(),
                "a logout, at the moment: " + r);
            h.m_246336_(r.server().equals("alpha")
                    && r.dimension().equals("minecraft:overworld")
                    && r.x() == at.m_123341_() && r.y() == at.m_123342_() && r.z() == at.m_123343_(),
                "this server, their world and block: " + r);
            h.m_246336_(r.name().equals(p.m_36316_().getName()),
                "their name: " + r.name());
            h.m_246336_(r.line().equals(WebActions.signText(KEY, LastSeen.text(r))),
                "the fields signed with the action key: " + r.line());

            // the signed copy carries the same place
            JsonObject o = JsonParser.parseString(r.line().substring(65)).getAsJsonObject();
            // The JSON of the signed line starts at index 65. If the text signText puts in front
            // of it changes length, this offset has to change with it.
            h.m_246336_(o.get("type").getAsString().equals("seen")
                    && o.get("player").getAsString().equals(p.m_20148_().toString())
                    && o.get("x").getAsInt() == at.m_123341_()
                    && o.get("kind").getAsString().equals("logout")
                    && o.get("at").getAsLong() == now.get(),
                "the signed copy holds the same: " + o);

            h.m_246336_(LastSeen.waiting() == 0, "nothing left waiting");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void everyone_online_is_written_every_five_minutes_and_an_arrival_after_ten_seconds
            (GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer a = playerAt(h, 1, 2, 1);
            ServerPlayer b = playerAt(h, 5, 2, 5);
            online.add(a);

            // not a moment before 5 minutes
            now.addAndGet(299_000);
            LastSeen.tick(server);
            s.drain();
            h.m_246336_(db.loadSeen(a.m_20148_()) == null, "not before 5 minutes");

            // 5 minutes: everyone online, with the time they were recorded
            now.addAndGet(1_000);
            // The write comes at exactly 300,000 ms from setup, so the 5-minute mark is inclusive.
            // 299,000 ms was not enough.
            LastSeen.tick(server);
            s.drain();
            StorageBackend.Seen ra = db.loadSeen(a.m_20148_());
            h.m_246336_(ra != null && ra.kind().equals("seen") && ra.atMs() == now.get(),
                "the 5-minute row: " + ra);

            // one just joined: a place written 10 s later, not after 5 minutes
            online.add(b);
            LastSeen.onLogin(b);
            now.addAndGet(9_000);
            LastSeen.tick(server);
            s.drain();
            h.m_246336_(db.loadSeen(b.m_20148_()) == null, "not before 10 s");
            // Login was at the same instant as the 9,000 ms step's start, so 9,000 ms is too soon
            // and exactly 10,000 ms writes the arrival.
            now.addAndGet(1_000);
            LastSeen.tick(server);
            s.drain();
            StorageBackend.Seen rb = db.loadSeen(b.m_20148_());
            h.m_246336_(rb != null && rb.kind().equals("seen")
                    && rb.server().equals("alpha"), "their arrival written: " + rb);

            // a is not written again until another 5 minutes, whatever b did
            h.m_246336_(db.loadSeen(a.m_20148_()).atMs() == ra.atMs(),
                "a is not written again until the next 5 minutes");

            // the next 5 minutes keep up with where they are
            a.m_6034_(a.m_20185_() + 40, a.m_20186_(), a.m_20189_());
            // This is 310,000 ms after a's last row. It is past the next 5-minute write, and a has
            // moved 40 blocks in x, so the new row must show the move.
            now.addAndGet(300_000);
            LastSeen.tick(server);
            s.drain();
            StorageBackend.Seen ra2 = db.loadSeen(a.m_20148_());
            h.m_246336_(ra2.x() == ra.x() + 40 && ra2.atMs() == now.get(),
                "the new place: " + ra2);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_newer_row_always_wins_whichever_is_written_last(GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer p = playerAt(h, 2, 2, 2);
            UUID id = p.m_20148_();
            long t = now.get();

            // a row 5 seconds newer than now is already stored
            db.saveSeen(List.of(new StorageBackend.Seen(id, "Wren", t + 5_000,
                "beta", "minecraft:the_nether", 10, 64, 10, "seen", "")));

            // an older logout never replaces it
            LastSeen.onLogout(p);
            // The stored row is at t + 5,000 ms and this logout is at t, so the stored row must
            // stay.
            s.drain();
            StorageBackend.Seen r = db.loadSeen(id);
            h.m_246336_(r.server().equals("beta") && r.atMs() == t + 5_000,
                "the older logout never replaces the newer row: " + r);

            // a newer one always does
            now.addAndGet(6_000);
            // At t + 6,000 the logout is 1,000 ms newer than the stored row and replaces it.
            LastSeen.onLogout(p);
            s.drain();
            r = db.loadSeen(id);
            h.m_246336_(r.server().equals("alpha") && r.kind().equals("logout")
                    && r.atMs() == t + 6_000,
                "a newer one does: " + r);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_server_stop_writes_everyone_there_as_logged_out(GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer a = playerAt(h, 1, 2, 3);
            ServerPlayer b = playerAt(h, 4, 2, 1);

            // a joined moments ago: their 10-second arrival is still waiting
            // when the server stops
            LastSeen.onLogin(a);
            LastSeen.onServerStopping(List.of(a, b));
            s.drain();

            StorageBackend.Seen ra = db.loadSeen(a.m_20148_());
            StorageBackend.Seen rb = db.loadSeen(b.m_20148_());
            h.m_246336_(ra != null && rb != null
                    && ra.kind().equals("logout") && rb.kind().equals("logout"),
                "both logged out: " + ra + " " + rb);

            // the arrival that was waiting is forgotten: nothing comes of it
            now.addAndGet(10_000);
            online.add(a);
            LastSeen.tick(server);
            s.drain();
            h.m_246336_(db.loadSeen(a.m_20148_()).kind().equals("logout"),
                "the arrival they had is forgotten: no row after the stop's");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_failed_write_waits_with_the_newest_row_and_is_tried_again_within_a_minute
            (GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer p = playerAt(h, 2, 2, 6);
            db.setFailing(true);

            LastSeen.onLogout(p);
            s.drain();
            // After the failed drain the row is held by LastSeen, not lost, so one row waits.
            h.m_246336_(LastSeen.waiting() == 1, "it waits: " + LastSeen.waiting());

            // they move and are recorded again before it is tried: the
            // waiting row becomes the newer one
            now.addAndGet(2_000);
            p.m_6034_(p.m_20185_() + 7, p.m_20186_(), p.m_20189_());
            LastSeen.record(p, "seen");
            s.drain();
            // The second record for the same player replaces the waiting row instead of adding
            // another.
            h.m_246336_(LastSeen.waiting() == 1, "one row per player waits");

            // recovered: the next try within a minute writes the newest place
            db.setFailing(false);
            now.addAndGet(57_000);
            LastSeen.tick(server);
            s.drain();
            h.m_246336_(db.loadSeen(p.m_20148_()) == null, "not tried before the minute");
            // The retry clock counts from the failed write: 2,000 + 57,000 = 59,000 ms is too
            // soon, and 60,000 ms is the first retry.
            now.addAndGet(1_000);
            LastSeen.tick(server);
            s.drain();

            StorageBackend.Seen r = db.loadSeen(p.m_20148_());
            h.m_246336_(r != null && r.kind().equals("seen")
                    && r.x() == p.m_20183_().m_123341_(), "the newest row written: " + r);
            h.m_246336_(LastSeen.waiting() == 0, "nothing left waiting");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void without_shared_storage_nothing_is_kept_and_without_a_key_the_row_is_unsigned
            (GameTestHelper h) {
        ServerPlayer p = playerAt(h, 1, 2, 1);

        // no shared storage: nothing is written, nothing waits
        Storage before = Storage.active();
        Storage.useForTests(null);
        try {
            LastSeen.resetForTests();
            // record returns false when nothing is kept. With no shared storage the row is neither
            // written nor queued.
            h.m_246336_(!LastSeen.record(p, "logout"), "no shared storage: not kept");
            LastSeen.onLogout(p);
            h.m_246336_(LastSeen.waiting() == 0, "nothing waits");
        } finally {
            Storage.useForTests(before);
        }

        // no action key configured: written without a signed copy
        withStorage(h, (server, db, s, now, online) -> {
            // This key is set after withStorage's own setup, and useReal in its finally block
            // undoes it.
            WebActions.useForTests(null, null, null);
            ServerPlayer q = playerAt(h, 3, 2, 3);
            LastSeen.onLogout(q);
            s.drain();
            StorageBackend.Seen r = db.loadSeen(q.m_20148_());
            h.m_246336_(r != null && r.line().isEmpty(),
                "written without a signed copy (the panel shows the place as not known): " + r);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void an_arrival_keeps_its_own_row_after_a_five_minute_write_in_its_first_seconds
            (GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer p = playerAt(h, 2, 2, 2);
            online.add(p);

            // someone joins a second before the 5-minute write
            now.addAndGet(299_000);
            LastSeen.onLogin(p);
            // Login at 299,000 ms and the 5-minute write at 300,000 ms put a "seen" row inside the
            // player's first second. The arrival is still due 10 s after login.
            now.addAndGet(1_000);
            LastSeen.tick(server);
            s.drain();
            long first = db.loadSeen(p.m_20148_()).atMs();

            // a logout from another server, newer than that row, is stored
            db.saveSeen(List.of(new StorageBackend.Seen(p.m_20148_(), "x", first + 300,
                "beta", "minecraft:overworld", 0, 0, 0, "logout", "")));

            // the 10 seconds are up: their arrival row is written over it
            now.addAndGet(10_000);
            // The clock is now at 310,000 ms, past the 309,000 ms arrival time and newer than the
            // logout stored at first + 300 ms, so the arrival row wins.
            LastSeen.tick(server);
            s.drain();
            StorageBackend.Seen r = db.loadSeen(p.m_20148_());
            h.m_246336_(r.server().equals("alpha") && r.kind().equals("seen")
                    && r.atMs() == now.get(),
                "their arrival row still comes 10 s after arriving, over the late logout: " + r);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_stop_while_writes_fail_writes_everyone_once_the_database_answers
            (GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer gone = playerAt(h, 1, 2, 1);
            ServerPlayer here = playerAt(h, 3, 2, 3);

            // a write fails and the row falls back to waiting
            db.setFailing(true);
            LastSeen.onLogout(gone);
            s.drain();
            h.m_246336_(LastSeen.waiting() == 1, "the failed row waits");

            // the database answers again at the stop: the waiting row and
            // everyone still there are written
            db.setFailing(false);
            LastSeen.onServerStopping(List.of(here));
            s.drain();
            h.m_246336_(db.loadSeen(gone.m_20148_()) != null
                    && db.loadSeen(here.m_20148_()) != null, "both written at the stop");
            h.m_246336_(LastSeen.waiting() == 0, "nothing left");

            // after the storage has closed a logout is not kept
            Storage.useForTests(null);
            LastSeen.onLogout(here);
            h.m_246336_(LastSeen.waiting() == 0,
                "a logout after the storage closed is not kept");
            Storage.useForTests(s);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void one_row_the_database_refuses_never_holds_up_the_others_and_is_dropped_after_five_tries
            (GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer good = playerAt(h, 1, 2, 1);
            ServerPlayer bad = playerAt(h, 3, 2, 3);
            db.setFailing(true);
            LastSeen.onLogout(good);
            LastSeen.onLogout(bad);
            s.drain();

            // the database comes back but refuses this one player's rows
            db.setFailing(false);
            // Only this player's rows are refused, so one bad row cannot block the rest of the
            // batch.
            db.refuseSeen.add(bad.m_20148_());
            // This is one retry minute after the failed batch. The good row goes through while the
            // refused one keeps waiting.
            now.addAndGet(60_000);
            LastSeen.tick(server);
            s.drain();
            h.m_246336_(db.loadSeen(good.m_20148_()) != null,
                "the good row written though the batch was refused");
            h.m_246336_(LastSeen.waiting() == 1,
                "the refused one waits: " + LastSeen.waiting());

            // after 5 more tries the row is dropped
            for (int i = 0; i < 5; i++) {
                // Each turn moves forward one retry minute, so the refused row is tried five more
                // times.
                now.addAndGet(60_000);
                LastSeen.tick(server);
                s.drain();
            }
            h.m_246336_(LastSeen.waiting() == 0
                    && db.loadSeen(bad.m_20148_()) == null,
                "dropped after 5 refusals");

            // the next write goes through immediately
            db.refuseSeen.clear();
            // The extra 1,000 ms gives this logout a time that differs from good's earlier row, so
            // the check proves a new write happened.
            now.addAndGet(1_000);
            LastSeen.onLogout(good);
            s.drain();
            h.m_246336_(db.loadSeen(good.m_20148_()).atMs() == now.get(),
                "writes go straight through again");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_machines_fake_player_never_writes_over_its_owners_place(GameTestHelper h) {
        withStorage(h, (server, db, s, now, online) -> {
            ServerPlayer owner = playerAt(h, 2, 2, 2);
            LastSeen.onLogout(owner);
            s.drain();
            StorageBackend.Seen before = db.loadSeen(owner.m_20148_());

            // a machine acts under the owner's id somewhere else: that must
            // not become the owner's last place
            FakePlayer machine =
                FakePlayerFactory.get(
                    h.m_177100_(),
                    new GameProfile(owner.m_20148_(), "[Deployer]"));
            // The machine is 500 blocks away in x, so any row it wrote would show a different
            // place.
            machine.m_6034_(machine.m_20185_() + 500, machine.m_20186_(), machine.m_20189_());

            // A row from the machine would be 5,000 ms newer and win under newer-wins. Only the
            // fake-player rule keeps the owner's row.
            now.addAndGet(5_000);
            LastSeen.onLogin(machine);
            LastSeen.onLogout(machine);
            h.m_246336_(!LastSeen.record(machine, "seen"), "never recorded");
            s.drain();
            h.m_246336_(db.loadSeen(owner.m_20148_()).equals(before),
                "the owner's place stays: " + db.loadSeen(owner.m_20148_()));
        });
    }
}
