/*
 * Checks how StealRecorder turns BSP-Core's steal start and end events into rows in shared
 * storage, run against an in-memory backend. Most tests go through withStorage, which installs a
 * fresh Storage as the active one, puts the recorder's wall clock under the test's control through
 * an AtomicLong, and undoes all of it afterwards. Events reach the recorder either by posting on
 * the Forge event bus (start, end) or by calling StealRecorder.ended directly. Each test moves the
 * clock and calls tick or drain itself, so retries, pruning and folding happen exactly when the
 * test decides.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.steals.StealRecorder;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebActions;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@link com.tortavik.bsp_server_utilities.steals.StealRecorder}'s contract: rows for completed
 * and failed steals, kept only when shared storage holds them, waiting and pruning on their own
 * clocks, and BSP-Core's totem lookup against a real placed block.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class StealGameTests {

    /**
     * Template name used by every test here; with PrefixGameTestTemplate(false) Forge looks it up
     * as written, without the class name in front.
     */
    private static final String EMPTY = "empty";

    /**
     * Test body that may throw checked exceptions; withStorage rethrows anything it throws as an
     * IllegalStateException so the game test fails.
     */
    private interface Body {
        void run(MinecraftServer server, MemoryBackend db, Storage s, AtomicLong now) throws Exception;
    }

    /** A live {@link Storage} on a {@link MemoryBackend}, with the recorder's clock under the test's control. */
    private static void withStorage(GameTestHelper h, Body body) {
        // Each call to Storage.startWith passes the server name "alpha", and the first test
        // expects that name back in the row's server column.
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage s = Storage.startWith(server, db, "alpha");
        // Draining here means the body starts against a storage whose startup work has already run
        // on this thread, so the body's own drain calls only flush the rows it writes.
        s.drain(); // let the storage finish starting on the test thread
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // The clock is installed before resetForTests, so whatever the reset reads or schedules
        // already uses the test's time.
        StealRecorder.useClockForTests(now::get);
        StealRecorder.resetForTests();
        // The previously active storage is saved so the finally block can put it back even when a
        // check in the body throws.
        Storage before = Storage.active();
        Storage.useForTests(s);
        try {
            body.run(server, db, s, now);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            Storage.useForTests(before);
            s.close();
            BspCore.useTotemInfoForTests(null);
            StealRecorder.useClockForTests(null);
            StealRecorder.resetForTests();
        }
        // Reached only if the body returned without throwing, so a failed check never marks the
        // test as passed.
        h.m_177412_();
    }

    /**
     * Each test passes its own x, so tests running side by side never share a totem position; y
     * and z stay fixed at 2 and 1.
     */
    private static GlobalPos place(GameTestHelper h, int x) {
        return GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(x, 2, 1)));
    }

    private static void start(MinecraftServer server, GlobalPos where, java.util.UUID owner,
            java.util.UUID thief, String name, int seconds) {
        // Posting on the Forge bus reaches the recorder through its subscription, the same way
        // BSP-Core's events do, unlike the tests that call StealRecorder.ended directly.
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealStarted(server, where, owner, thief, name, seconds));
    }

    private static void end(MinecraftServer server, GlobalPos where, java.util.UUID owner,
            java.util.UUID thief, String name, boolean success, String reason) {
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(server, where, owner, thief, name, success, reason));
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_completed_steal_is_recorded_once_with_where_who_and_how_long(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            // The totem's lookup: Tier III, four points, the owner named by BSP-Core.
            BspCore.useTotemInfoForTests((srv, where) -> new BspCore.TotemInfo("totem", 3, 4, "Wrenna"));
            // The server tick is its own clock and must never be read against epoch millis.
            AtomicLong tick = new AtomicLong(1_000L);
            // Ticks come from their own counter, which starts at 1,000 while the millisecond clock
            // sits near the current epoch time, so mixing the two would show up in the ticks
            // column.
            StealRecorder.useTicksForTests(srv -> tick.get());
            GlobalPos where = place(h, 1);
            java.util.UUID owner = UUID.randomUUID();
            java.util.UUID thief = UUID.randomUUID();
            long startedAt = now.get();

            start(server, where, owner, thief, "Swiftfoot", 45);
            // The start is held in memory until its end arrives; the end then picks up the start
            // time and expected seconds from it.
            h.m_246336_(StealRecorder.startsWaiting() == 1, "the start is remembered until the end");

            // The clock moves 31,000 ms and the tick counter moves 900 ticks, so the row must read
            // endedMs = startedAt + 31,000 and ticks = 900, each measured on its own clock.
            now.addAndGet(31_000L); // the steal took this long
            tick.addAndGet(900L);
            end(server, where, owner, thief, "Swiftfoot", true, "");
            // Writes go through the storage's queue, so the backend only holds the row once it is
            // drained.
            s.drain();

            List<StorageBackend.Steal> rows = db.loadSteals(0L, 10);
            h.m_246336_(rows.size() == 1, "one row: " + rows);
            StorageBackend.Steal r = rows.get(0);

            // The position is checked coordinate by coordinate against where, and the dimension
            // must come out as the level's registry name.
            h.m_246336_(r.server().equals("alpha") && r.dimension().equals("minecraft:overworld")
                    && r.x() == where.m_122646_().m_123341_() && r.y() == where.m_122646_().m_123342_()
                    && r.z() == where.m_122646_().m_123343_(),
                    "where: " + r);

            // The owner's name comes from the stubbed lookup ("Wrenna"), not from the event, which
            // carries only the owner's UUID.
            h.m_246336_(r.thief().equals(thief) && r.thiefName().equals("Swiftfoot")
                    && owner.equals(r.owner()) && r.ownerName().equals("Wrenna"), "who, the owner named by BSP-Core: " + r);
            h.m_246336_(r.ticks() == 900, "the server ticks it took, which BSP-Core counts in: " + r.ticks());

            h.m_246336_(r.source().equals("totem") && r.tier() == 3 && r.points() == 4, "what: " + r);

            h.m_246336_(r.startedMs() == startedAt && r.endedMs() == startedAt + 31_000L
                    && r.expectedSeconds() == 45, "when, and the seconds given: " + r);

            h.m_246336_(r.success() && r.reason().isEmpty(), "completed, no reason");
            h.m_246336_(StealRecorder.startsWaiting() == 0 && StealRecorder.waiting() == 0, "nothing left waiting");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_failed_steal_keeps_its_reason_and_another_thiefs_start_is_never_used(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            BspCore.useTotemInfoForTests((srv, where) -> new BspCore.TotemInfo("forge", 1, 1));
            GlobalPos where = place(h, 2);
            java.util.UUID owner = UUID.randomUUID();
            java.util.UUID first = UUID.randomUUID();
            java.util.UUID second = UUID.randomUUID();

            // The first thief's start and failed end pair up: 5,000 ms pass, and the row keeps the
            // reason key along with the 60 seconds from the start.
            start(server, where, owner, first, "First", 60);
            now.addAndGet(5_000L);
            end(server, where, owner, first, "First", false, "message.bsp_core.steal.failed_dead");

            // The first thief starts again but a different thief completes at the same totem;
            // that start must not be used for them.
            start(server, where, owner, first, "First", 60);
            // A start and an end pair up only when the thief matches. The second thief's end
            // therefore finds no start of its own: startedMs stays 0 and expectedSeconds stays 0,
            // while the first thief's start stays unused.
            now.addAndGet(2_000L);
            end(server, where, owner, second, "Second", true, "");
            s.drain();

            List<StorageBackend.Steal> rows = db.loadSteals(0L, 10);
            h.m_246336_(rows.size() == 2, "two rows: " + rows);

            // newest first: the completion, then the failure recorded before it.
            StorageBackend.Steal won = rows.get(0);
            StorageBackend.Steal lost = rows.get(1);
            h.m_246336_(!lost.success() && lost.reason().equals("message.bsp_core.steal.failed_dead")
                    && lost.startedMs() > 0L && lost.expectedSeconds() == 60, "the failed one, with its reason and start: " + lost);
            h.m_246336_(won.success() && won.thief().equals(second)
                    && won.startedMs() == 0L && won.expectedSeconds() == 0,
                    "another thief's start is not this end's: " + won);
            h.m_246336_(won.source().equals("forge") && won.tier() == 1, "a Totem Forge's pour: " + won);
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void an_unclaimed_totem_and_long_names_are_kept_within_the_columns(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            // The real lookup finds no totem at an empty block: unknown, not guessed.
            GlobalPos where = place(h, 3);
            java.util.UUID thief = UUID.randomUUID();
            // A 40-character name and a 200-character reason go in; the check expects them cut to
            // 32 and 128 characters, the column widths. A null owner must come out as a null owner
            // with an empty name.
            StealRecorder.ended(server, where, null, thief, "x".repeat(40), false, "k".repeat(200));
            s.drain();
            StorageBackend.Steal r = db.loadSteals(0L, 10).get(0);
            h.m_246336_(r.owner() == null && r.ownerName().isEmpty(), "no owner: " + r);
            h.m_246336_(r.thiefName().length() == 32 && r.reason().length() == 128, "clipped to the columns");
            h.m_246336_(r.source().equals("other") && r.tier() == 0 && r.points() == 0,
                    "an empty block is unknown, never guessed: " + r);
        });
    }

    /**
     * This test skips withStorage because it needs no storage at all: it sets the active storage
     * to null and restores the saved one in finally.
     */
    @GameTest(m_177046_ = EMPTY)
    public void nothing_is_kept_without_shared_storage(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        StealRecorder.resetForTests();
        Storage before = Storage.active();
        Storage.useForTests(null);
        try {
            StealRecorder.ended(server, place(h, 4), UUID.randomUUID(), UUID.randomUUID(), "Nobody", true, "");
            // With no active storage the row is dropped rather than held, so nothing waits for a
            // database that never comes.
            h.m_246336_(StealRecorder.waiting() == 0, "no row waits for a database that is not there");
        } finally {
            Storage.useForTests(before);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_failed_write_waits_and_is_tried_again_each_minute(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            db.setFailing(true);
            StealRecorder.ended(server, place(h, 5), UUID.randomUUID(), UUID.randomUUID(), "Patient", true, "");
            s.drain();
            // While the backend fails, the row stays in the recorder's waiting list instead of
            // being lost.
            h.m_246336_(StealRecorder.waiting() == 1, "the row waits while the database is down");
            // A second steal during the database's absence must not queue a write of its own.
            StealRecorder.ended(server, place(h, 11), UUID.randomUUID(), UUID.randomUUID(), "Second", true, "");
            // queued() == 0 shows the second steal only joins the waiting list and adds no write
            // to the storage queue; the periodic retry writes both rows.
            h.m_246336_(StealRecorder.waiting() == 2 && s.queued() == 0,
                    "a steal during the outage queues no write of its own: only the minute's retry tries (audit)");

            db.setFailing(false);
            // After 30,000 ms the retry is not due yet, so the tick writes nothing even though the
            // backend now answers.
            now.addAndGet(30_000L);
            StealRecorder.tick(server);
            s.drain();
            h.m_246336_(db.stealCount() == 0, "not before a minute");

            // Another 31,000 ms brings the total to 61,000 ms since the failure, past a minute, so
            // this tick's retry writes both waiting rows and empties the list.
            now.addAndGet(31_000L);
            StealRecorder.tick(server);
            s.drain();
            h.m_246336_(db.stealCount() == 2 && StealRecorder.waiting() == 0,
                    "both written on the next minute's try");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void steals_older_than_90_days_go_once_an_hour(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            java.util.UUID thief = UUID.randomUUID();
            // 90 days is 90 × 86,400,000 = 7,776,000,000 ms; taking away one more minute puts the
            // row just past the cutoff, while fresh is only a minute old.
            long old = now.get() - 7_776_000_000L - 60_000L; // 90 days and a minute ago
            long fresh = now.get() - 60_000L;
            // These rows go straight into the backend, bypassing the recorder, so only the
            // recorder's prune can remove them.
            db.insertSteals(List.of(
                    new StorageBackend.Steal(java.util.UUID.randomUUID().toString(), "beta",
                            "minecraft:overworld", 0, 64, 0, thief, "Old", null, "", "totem", 1, 1, 0L,
                            old, 0, true, "", 0, ""),
                    new StorageBackend.Steal(java.util.UUID.randomUUID().toString(), "beta",
                            "minecraft:overworld", 0, 64, 0, thief, "New", null, "", "totem", 1, 1, 0L,
                            fresh, 0, true, "", 0, "")));

            // The test relies on the first tick after onServerStarted running a prune at once,
            // without waiting an hour.
            StealRecorder.onServerStarted();
            StealRecorder.tick(server);
            s.drain();
            List<StorageBackend.Steal> left = db.loadSteals(0L, 10);
            h.m_246336_(left.size() == 1 && left.get(0).thiefName().equals("New"),
                    "only the one within 90 days: " + left);

            // Stays quiet until the hour is up.
            db.insertSteals(List.of(new StorageBackend.Steal(java.util.UUID.randomUUID().toString(),
                    "beta", "minecraft:overworld", 0, 64, 0, thief, "Older", null, "", "totem", 1, 1,
                    0L, old, 0, true, "", 0, "")));
            // Thirty minutes after that prune, a newly added old row must survive, because pruning
            // runs at most once an hour.
            now.addAndGet(30 * 60_000L);
            StealRecorder.tick(server);
            s.drain();
            h.m_246336_(db.stealCount() == 2, "not again within the hour");

            // 30 + 31 = 61 minutes after the first prune, the next tick prunes again and removes
            // the newly added old row.
            now.addAndGet(31 * 60_000L);
            StealRecorder.tick(server);
            s.drain();
            h.m_246336_(db.stealCount() == 1, "an hour later, again");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_real_lookup_reads_a_placed_totems_tier(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // A null override brings back the real lookup, which reads the block entity placed in the
        // world.
        BspCore.useTotemInfoForTests(null); // the production lookup, against the real block entity
        BlockPos rel = new BlockPos(6, 2, 1);
        GlobalPos where = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(rel));

        h.m_246336_(BspCore.totemInfo(server, where).equals(BspCore.TotemInfo.UNKNOWN), "an empty block is unknown");

        h.m_177245_(rel, ModBlocks.SHATTER_TOTEM.get());
        try {
            // The pattern match fails the test early if placing the block produced no
            // ShatterTotemBlockEntity, rather than letting a later cast fail.
            if (!(h.m_177100_().m_7702_(where.m_122646_()) instanceof ShatterTotemBlockEntity be)) {
                throw new IllegalStateException("no totem block entity");
            }
            // Per the lookup's check, the stored tier is zero-based: 2 reads back as tier 3, with
            // 4 points.
            be.setTier(2); // Tier III
            BspCore.TotemInfo info = BspCore.totemInfo(server, where);
            h.m_246336_(info.source().equals("totem") && info.tier() == 3 && info.points() == 4,
                    "Tier III and its points: " + info);
        } finally {
            // The totem is replaced in finally, so it is not left in the world even if a check
            // throws.
            h.m_177245_(rel, net.minecraft.world.level.block.Blocks.f_50016_);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_database_down_at_start_still_gets_the_steals_once_it_answers(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        db.setFailing(true);
        Storage s = Storage.startWith(server, db, "alpha");
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        StealRecorder.useClockForTests(now::get);
        StealRecorder.resetForTests();
        Storage before = Storage.active();
        Storage.useForTests(s);
        try {
            StealRecorder.ended(server, place(h, 7), UUID.randomUUID(), UUID.randomUUID(), "Early", true, "");
            s.drain();
            // isReady() stays false because startup never reached the failing backend; the row
            // still waits in the recorder and is not dropped.
            h.m_246336_(StealRecorder.waiting() == 1 && !s.isReady(),
                    "the row waits; the storage has not reached the database");

            db.setFailing(false);
            // 61,000 ms is past the one-minute retry, so a single tick writes the row once the
            // backend answers.
            now.addAndGet(61_000L);
            StealRecorder.tick(server);
            s.drain();
            h.m_246336_(db.stealCount() == 1 && StealRecorder.waiting() == 0,
                    "written once the database answers (audit: it never was)");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            Storage.useForTests(before);
            s.close();
            StealRecorder.useClockForTests(null);
            StealRecorder.resetForTests();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_failure_in_the_recording_never_reaches_bsp_cores_steal(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            // A lookup that throws stands for any failure inside the recorder; end must still
            // return normally to the event bus, and no row is written.
            BspCore.useTotemInfoForTests((srv, where) -> {
                throw new IllegalStateException("broken lookup (test)");
            });
            GlobalPos where = place(h, 8);
            java.util.UUID thief = UUID.randomUUID();
            start(server, where, null, thief, "Lucky", 30);
            end(server, where, null, thief, "Lucky", true, ""); // must not throw into the poster
            s.drain();
            h.m_246336_(db.stealCount() == 0, "nothing recorded, and nothing thrown back to the poster");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void each_row_carries_its_signed_copy(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            byte[] key = new byte[32];
            java.util.Arrays.fill(key, (byte) 7);
            // Only a signing key is installed; the other two arguments are left null.
            WebActions.useForTests(key, null, null); // a signing key only
            try {
                StealRecorder.ended(server, place(h, 9), UUID.randomUUID(), UUID.randomUUID(), "Signed", true, "");
                s.drain();
                StorageBackend.Steal r = db.loadSteals(0L, 5).get(0);

                // The signed payload is the row's own fields.
                int dot = r.line().indexOf('.');
                String json = r.line().substring(dot + 1);
                // The HMAC-SHA256 is recomputed over the JSON's UTF-8 bytes with the same key, and
                // the result must equal the hex before the dot.
                javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
                m.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
                String want = java.util.HexFormat.of().formatHex(
                        m.doFinal(json.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                h.m_246336_(want.equals(r.line().substring(0, dot))
                        && o.get("uid").getAsString().equals(r.uid())
                        && o.get("event").getAsString().equals("end")
                        && o.get("thiefName").getAsString().equals("Signed")
                        && o.get("ended").getAsLong() == r.endedMs()
                        && o.get("server").getAsString().equals(r.server()),
                        "the row's line is its own fields, signed with the action key: " + r.line());
            } finally {
                // The real WebActions come back in finally, so the test key never leaks into later
                // tests.
                WebActions.useReal();
            }

            // Without a key nothing is signed and the line is empty.
            WebActions.useForTests(null, null, null);
            try {
                StealRecorder.ended(server, place(h, 10), UUID.randomUUID(), UUID.randomUUID(), "Unsigned", true, "");
                s.drain();
                h.m_246336_(db.loadSteals(0L, 5).get(0).line().isEmpty(), "without a key the line is empty");
            } finally {
                WebActions.useReal();
            }
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void failed_attempts_are_folded_and_capped_but_completed_steals_never(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            // hour-aligned, so every test row lands in the same hour and counts against its cap
            now.set(now.get() / 3_600_000L * 3_600_000L + 60_000L);
            java.util.UUID thief = UUID.randomUUID();
            java.util.UUID owner = UUID.randomUUID();
            GlobalPos a = place(h, 12);
            GlobalPos b = place(h, 13);

            // five failures at one totem within a minute: only the first is recorded, the other
            // four are folded into it.
            for (int i = 0; i < 5; i++) {
                // The clock moves 5,000 ms between failures, so all five land within one minute at
                // totem a: the first is written and the next four are only counted in folded().
                StealRecorder.ended(server, a, owner, thief, "Flood",
                        false, "message.bsp_core.steal.failed_thief_gone");
                now.addAndGet(5_000L);
            }
            s.drain();
            h.m_246336_(db.stealCount() == 1 && StealRecorder.folded() == 4L,
                    "five failures at one totem within a minute: one row (" + db.stealCount() + ")");

            // completions are never folded, whatever the window
            StealRecorder.ended(server, a, owner, thief, "Flood", true, "");
            s.drain();
            h.m_246336_(db.stealCount() == 2, "a completed steal is always recorded");

            // a minute on, the next failure there is recorded again
            now.addAndGet(61_000L);
            StealRecorder.ended(server, a, owner, thief, "Flood", false, "message.bsp_core.steal.failed_left");
            s.drain();
            h.m_246336_(db.stealCount() == 3, "a minute later, the next failure there is recorded");

            // the hard ceiling holds against one thief moving from totem to totem
            int before = db.stealCount();
            // Seventy failures at 70 different positions along x from b avoid per-totem folding.
            // Only the per-thief hourly cap of 60 limits them, and 2 failed rows are already used,
            // so 70 attempts give 58 new rows.
            for (int i = 0; i < 70; i++) {
                StealRecorder.ended(server, GlobalPos.m_122643_(b.m_122640_(), b.m_122646_().m_7918_(i, 0, 0)),
                        owner, thief, "Flood", false, "message.bsp_core.steal.failed_thief_gone");
            }
            s.drain();
            h.m_246336_(db.stealCount() - before == 58,
                    "at most 60 failed rows a thief an hour (2 used above): "
                            + (db.stealCount() - before));
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public void rows_waiting_at_the_stop_get_one_last_try(GameTestHelper h) {
        withStorage(h, (server, db, s, now) -> {
            db.setFailing(true);
            StealRecorder.ended(server, place(h, 14), UUID.randomUUID(), UUID.randomUUID(), "Late", true, "");
            s.drain();
            // The backend recovers but the clock does not move, so no minute's retry is due; only
            // onServerStopping can write the row.
            db.setFailing(false); // the outage ends just before the stop

            // Stopping makes one last attempt at every waiting row without waiting for the minute,
            // and the drain that follows flushes it to the backend.
            StealRecorder.onServerStopping();
            s.drain();
            h.m_246336_(db.stealCount() == 1 && StealRecorder.waiting() == 0,
                    "written as the server stops, without waiting for the minute");
        });
    }
}
