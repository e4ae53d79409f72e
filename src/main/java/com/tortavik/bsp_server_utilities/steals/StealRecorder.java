package com.tortavik.bsp_server_utilities.steals;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebTotems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;

/**
 * The recorder: writes what {@link BspCore} reports into the database, off the server thread.
 */
public final class StealRecorder {

    /** How long steals are kept: 90 days. */
    public static final long KEEP_MS = 90L * 24 * 60 * 60 * 1000;
    /** A start whose end never arrived is forgotten after this long. */
    static final long START_FORGET_MS = 6L * 60 * 60 * 1000;
    /** Old steals are pruned at most hourly. */
    static final long PRUNE_EVERY_MS = 60L * 60 * 1000;
    /** A failed write is retried at this pause, not on every tick. */
    static final long RETRY_EVERY_MS = 60L * 1000;

    public static final String SOURCE_TOTEM = "totem";
    public static final String SOURCE_FORGE = "forge";

    /**
     * The starts whose end has not come yet. Keyed by place because only one break can be in
     * progress at a place at a time; a newer start at a place replaces a stranded one.
     */
    private static final Map<GlobalPos, Start> STARTS = new HashMap<>();

    /** A start: the thief, when it began (ms and tick) and the announced length in seconds. */
    record Start(UUID thief, long atMs, long tick, int seconds) {
    }

    /** Most steals that may wait for the writer. */
    public static final int MAX_WAITING = 2000;

    /** Steals not yet written. */
    private static final ConcurrentLinkedQueue<StorageBackend.Steal> WAITING
            = new ConcurrentLinkedQueue<>();
    /**
     * This is kept beside the queue because the count also covers rows already polled for a write
     * that has not succeeded yet.
     */
    private static final AtomicInteger WAITING_COUNT = new AtomicInteger();
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    private static final AtomicLong DROPPED = new AtomicLong();

    private static LongSupplier clock = System::currentTimeMillis;

    /**
     * Records the steals BSP core reports and announces them. A failure here is logged and never
     * reaches the core.
     */
    private static final BspCore.StealListener LISTENER = new BspCore.StealListener() {
        @Override
        public void started(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
                            UUID thief, String thiefName, int seconds) {
            try {
                StealRecorder.started(server, where, thief, seconds);
                // If noting the start throws, the start is not announced.
                WebTotems.announceStart(server, where, owner, thief, thiefName, seconds, clock.getAsLong());
            } catch (RuntimeException | LinkageError t) {
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities: a steal start by {} was not noted: {}",
                        thiefName, t.toString());
            }
        }

        @Override
        public void ended(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
                          UUID thief, String thiefName, boolean success, String reasonKey) {
            try {
                StealRecorder.ended(server, where, owner, thief, thiefName, success, reasonKey);
            } catch (RuntimeException | LinkageError t) {
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities: a steal by {} was not recorded: {}", thiefName, t.toString());
            }
        }
    };

    private static long lastPrune;
    /** When waiting steals were last retried. */
    private static long lastRetry;
    /**
     * So there is no flush storm after an uncleared failure.
     */
    private static volatile boolean writeFailing;

    /**
     * Only static state, so no instances.
     */
    private StealRecorder() {
    }

    /** Registers the steal listener with BSP core. */
    public static void register() {
        BspCore.onSteals(LISTENER);
    }

    /** A new server: starts and fail counts of the previous world are dropped. */
    public static void onServerStarted() {
        STARTS.clear();
        LAST_FAIL.clear();
        FAILS.clear();
        // 0 makes the first tick of the new server prune at once.
        lastPrune = 0L;
        // The first retry waits a full pause after the start.
        lastRetry = clock.getAsLong();
    }

    // ===== the intake =====

    /** A steal has started. */
    public static void started(MinecraftServer server, GlobalPos where, UUID thief, int seconds) {
        // A negative announced length is stored as 0.
        STARTS.put(where, new Start(thief, clock.getAsLong(), ticks.applyAsLong(server), Math.max(0, seconds)));
    }

    /**
     * A steal has ended, whether it succeeded or not. Failed attempts may be folded and not stored.
     * A start at the place by another thief is not used for this steal.
     */
    public static void ended(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
                              UUID thief, String thiefName, boolean success, String reasonKey) {
        long now = clock.getAsLong();
        Start start = STARTS.remove(where);
        // A start by someone else is still removed, so it cannot match a later end at this place.
        if (start != null && !start.thief().equals(thief)) {
            start = null;
        }
        // Failed attempts are folded: one per minute per (thief, place) and at most FAILS_PER_HOUR per thief and hour.

        if (!success && folded(thief, where, now)) {
            return;
        }

        BspCore.TotemInfo info = BspCore.totemInfo(server, where);
        // took is in ticks. A start at tick 1000 ending at tick 1200 gives 200, and an end in the
        // same tick gives 1. Without a matching start it is 0.
        int took = start == null ? 0
                : (int) Math.max(1, Math.min(Integer.MAX_VALUE, ticks.applyAsLong(server) - start.tick()));
        // There is no owner name without an owner. Otherwise the totem's own name is used, and the
        // player lookup is the fallback.
        String ownerName = owner == null ? "" : info.ownerName().isEmpty() ? nameOf(server, owner) : info.ownerName();

        StorageBackend.Steal base = new StorageBackend.Steal(
                UUID.randomUUID().toString(),
                Storage.currentServerId(),
                clip(where.m_122640_().m_135782_().toString(), 160),
                where.m_122646_().m_123341_(), where.m_122646_().m_123342_(), where.m_122646_().m_123343_(),
                thief, clip(thiefName, 32),
                owner, clip(ownerName, 32),
                info.source(), info.tier(), info.points(),
                start == null ? 0 : start.atMs(),
                now,
                start == null ? 0 : start.seconds(),
                success,
                success ? "" : clip(reasonKey, 128),
                took,
                "");
        // The line is signed while its line field is still "", then set on the row.
        base = base.withLine(WebTotems.signedEnd(base));
        // record queues the row and schedules its write; the end is only announced once the row waits
        // for the writer.
        if (record(base)) {
            // An end that was dropped or had no storage is never announced.
            WebTotems.announceEnd(base);
        }
    }

    /**
     * Whether a failed attempt is folded: a repeat by the same thief at the same place within
     * {@link #FOLD_MS}, or one past {@link #FAILS_PER_HOUR} failures of the thief this hour.
     */
    private static boolean folded(UUID thief, GlobalPos where, long now) {
        String key = thief + "|" + where;
        Long last = LAST_FAIL.get(key);
        // LAST_FAIL is only set when a failure is recorded, so the minute is measured from the
        // last recorded one. With a failure every 30 s, those at 0 s and 60 s are recorded and the
        // one at 30 s is folded.
        if (last != null && now - last < FOLD_MS) {
            folded++;
            return true;
        }
        // The hour is a clock hour since the epoch, not a sliding window. For example, now =
        // 7_200_000 gives hour 2, and the count starts over when the hour changes.
        int hour = (int) (now / 3_600_000L);
        int[] f = FAILS.computeIfAbsent(thief, k -> new int[]{hour, 0});
        if (f[0] != hour) {
            f[0] = hour;
            f[1] = 0;
        }
        // Repeats folded by the minute rule above return earlier, so they never use up this hourly
        // budget.
        if (f[1] >= FAILS_PER_HOUR) {
            // folded is shared by all thieves and both rules. A line is logged when it stood at a
            // multiple of 100, so about once per hundred folds.
            if (folded++ % 100 == 0) {
                BSPServerUtilities.LOGGER.info(
                        "BSP-Server Utilities: {} has failed over {} steals this hour; the rest of this hour's failures are not recorded",
                        thief, FAILS_PER_HOUR);
            }
            return true;
        }
        f[1]++;
        LAST_FAIL.put(key, now);
        return false;
    }

    /** How many failed attempts were folded and not recorded. */
    public static long folded() {
        return folded;
    }

    // ===== writing =====

    /**
     * Whether the steal now waits for the writer. {@code false} means it was not recorded.
     * No active storage is not counted as a drop.
     */
    public static boolean record(StorageBackend.Steal steal) {
        Storage s = Storage.active();
        if (s == null) {
            return false;
        }
        // The count is raised first and lowered again on overflow, so concurrent callers can never
        // push it past MAX_WAITING without a lock.
        if (WAITING_COUNT.incrementAndGet() > MAX_WAITING) {
            WAITING_COUNT.decrementAndGet();
            DROPPED.incrementAndGet();
            BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: a steal by {} was not recorded: {} steals already wait for the database",
                    steal.thiefName(), MAX_WAITING);
            return false;
        }
        WAITING.add(steal);
        if (!writeFailing) {
            flush(s);
        }
        return true;
    }

    /**
     * Schedules one write of everything waiting and returns at once. A second caller costs one
     * failed CAS and no thread.
     */
    private static void flush(Storage s) {
        if (!QUEUED.compareAndSet(false, true)) {
            return;
        }
        // The flag is set before the write runs, so record() does not schedule more writes while
        // one is pending. Rows added meanwhile are picked up by the isEmpty check after a
        // successful insert, or by the paced retry in tick().
        writeFailing = true;
        s.submit(QUEUED, () -> {
            List<StorageBackend.Steal> rows = new ArrayList<>();
            StorageBackend.Steal r;
            while ((r = WAITING.poll()) != null) {
                rows.add(r);
            }
            try {
                s.backend().insertSteals(rows);
                // The count drops only after a successful insert. Rows being written, and rows put
                // back after a failure, still count toward MAX_WAITING.
                WAITING_COUNT.addAndGet(-rows.size());
                writeFailing = false;
                if (!WAITING.isEmpty()) {
                    // rows added while the insert ran
                    flush(s);
                }
            } catch (Exception e) {
                // put the rows back to be retried
                WAITING.addAll(rows);
                // no new flushes until a retry succeeds
                writeFailing = true;
                // The exception is rethrown so that submit also sees the failure.
                throw e;
            }
        });
    }

    // ===== housekeeping =====

    /** Called every server tick: retries waiting writes and prunes old state. */
    public static void tick(MinecraftServer server) {
        Storage s = Storage.active();
        // at RETRY_EVERY_MS pace. Without active storage the waiters hold.
        long now = clock.getAsLong();
        // This paced retry ignores writeFailing, so it is what gets writes going again after a
        // failure.
        if (s != null && !WAITING.isEmpty() && now - lastRetry >= RETRY_EVERY_MS) {
            lastRetry = now;
            flush(s);
        }

        if (now - lastPrune < PRUNE_EVERY_MS) {
            return;
        }
        lastPrune = now;

        // starts whose end never came are forgotten after START_FORGET_MS
        STARTS.values().removeIf(st -> now - st.atMs() > START_FORGET_MS);

        // fold entries that no longer fold and counts of past hours
        LAST_FAIL.values().removeIf(t -> now - t > FOLD_MS);
        int hour = (int) (now / 3_600_000L);
        // Counts of other hours would be reset in folded() anyway. Removing them keeps the map
        // from growing with thieves who stopped.
        FAILS.values().removeIf(f -> f[0] != hour);

        if (s != null) {
            // KEEP_MS is 7_776_000_000 ms, so rows that ended before this moment are deleted.
            long before = now - KEEP_MS;
            s.submit(() -> {
                int n = s.backend().pruneSteals(before);
                if (n > 0) {
                    BSPServerUtilities.LOGGER.debug(
                            "BSP-Server Utilities: {} steals older than 90 days deleted", n);
                }
            });
        }
    }

    /**
     * Tries once more to write what waits.
     */
    public static void onServerStopping() {
        Storage s = Storage.active();
        // This is read before the flush so the log reports how many were waiting at the stop.
        int n = WAITING_COUNT.get();
        if (s == null || n == 0) {
            return;
        }
        // Clear the flag so this flush is not skipped.
        QUEUED.set(false);
        // This runs even while writeFailing is set and a write may already be pending.
        flush(s);
        BSPServerUtilities.LOGGER.info(
                "BSP-Server Utilities: {} steals waited for the database at the stop; tried once more as the storage closes",
                n);
    }

    // ===== helpers =====

    /**
     * A player's name: online or from the game's profile cache. Returns {@code ""} when both fail.
     */
    public static String nameOf(MinecraftServer server, @Nullable UUID player) {
        if (player == null) {
            return "";
        }
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) {
            return online.m_36316_().getName();
        }
        try {
            GameProfileCache cache = server.m_129927_();
            if (cache == null) {
                return "";
            }
            return cache.m_11002_(player).map(GameProfile::getName).orElse("");
        } catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.debug("profile cache: {}", e.toString());
            return "";
        }
    }

    public static String clip(@Nullable String s, int max) {
        if (s == null) {
            return "";
        }
        // Null becomes "". Longer text is cut to its first max chars.
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** How many steals wait for the writer. */
    public static int waiting() {
        return WAITING_COUNT.get();
    }

    public static long dropped() {
        return DROPPED.get();
    }

    // ===== state =====

    private static ToLongFunction<MinecraftServer> ticks = MinecraftServer::m_129921_;

    /** A failed attempt by a thief at a place within this pause after the last one is folded. */
    static final long FOLD_MS = 60_000L;
    public static final int FAILS_PER_HOUR = 60;

    /**
     * Keys are thief + "|" + place, as built in folded().
     */
    private static final Map<String, Long> LAST_FAIL = new HashMap<>();
    /** thief -> [hour, count]. */
    private static final Map<UUID, int[]> FAILS = new HashMap<>();

    private static long folded;

    // ===== tests =====

    public static void useTicksForTests(ToLongFunction<MinecraftServer> t) {
        ticks = t;
    }

    public static void useClockForTests(@Nullable LongSupplier c) {
        clock = c == null ? System::currentTimeMillis : c;
    }

    public static void resetForTests() {
        STARTS.clear();
        WAITING.clear();
        WAITING_COUNT.set(0);
        QUEUED.set(false);
        DROPPED.set(0L);
        writeFailing = false;
        LAST_FAIL.clear();
        FAILS.clear();
        folded = 0;
        ticks = MinecraftServer::m_129921_;
        // Unlike onServerStarted, tests start with the prune pause running, so the first tick does
        // not prune.
        lastPrune = clock.getAsLong();
        lastRetry = clock.getAsLong();
    }

    public static int startsWaiting() {
        return STARTS.size();
    }
}
