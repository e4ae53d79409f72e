package com.tortavik.bsp_server_utilities.players;

import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.web.WebActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Records where each player was last seen and writes it to the storage
 * backend off the server thread.
 */
public final class LastSeen {

    /**
     * Holds only static members and is never instantiated.
     */
    private LastSeen() {
    }

    /** How often every online player's place is refreshed. */
    public static final long REFRESH_MS = 5 * 60_000L;

    /** A fresh join is recorded this long after arriving. */
    public static final long ARRIVAL_MS = 10_000L;

    /** How often a failed write is retried. */
    public static final long RETRY_EVERY_MS = 60_000L;

    public static final int MAX_NAME = 32;
    public static final int MAX_SERVER = 64;
    public static final int MAX_DIMENSION = 160;

    /** Failed writes after which a player's row is dropped. */
    public static final int MAX_ROW_FAILS = 5;

    /** Latest place per player, waiting for the off-thread write: newest wins. */
    private static final Map<UUID, StorageBackend.Seen> WAITING = new ConcurrentHashMap<>();
    /** Join times, holding the fresh-join record back by {@link #ARRIVAL_MS}. */
    private static final Map<UUID, Long> ARRIVED = new ConcurrentHashMap<>();
    /** Failed writes of each player's own row. */
    private static final Map<UUID, Integer> ROW_FAILS = new ConcurrentHashMap<>();
    /**
     * Lets only one flush at a time hand a write to the storage.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    /** Set while a write runs and after one failed. */
    private static volatile boolean writeFailing;
    /**
     * Only tick reads and writes this. At 0, the first tick refreshes everyone.
     */
    private static long lastRefresh;
    /**
     * Volatile because the storage's writer sets it from flush.
     */
    private static volatile long lastRetry;

    /**
     * Replaced by useClockForTests. Every time here is in milliseconds from this clock.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static Function<MinecraftServer, Collection<ServerPlayer>> players =
	server -> server.m_6846_().m_11314_();
	// Looked up by UUID.
	private static BiFunction<MinecraftServer, UUID, ServerPlayer> find =
		(server, id) -> server.m_6846_().m_11259_(id);

    /**
     * Drops a previous server's pending writes and arrivals, and resets the
     * clocks.
     */
    public static void onServerStarted() {
        WAITING.clear();
        ARRIVED.clear();
        ROW_FAILS.clear();
        // A QUEUED flag left true from the previous server would make every later flush return at
        // once.
        QUEUED.set(false);
        writeFailing = false;
        // With both clocks at 0, the first tick refreshes all players.
        lastRefresh = 0;
        lastRetry = 0;
    }

    public static void onLogin(ServerPlayer player) {
        // Fake players are never recorded.
        if (player instanceof FakePlayer) return;
        // With no storage there is nothing to record into.
        if (Storage.active() != null) ARRIVED.put(player.m_20148_(), clock.getAsLong());
    }

    public static void onLogout(ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        // The pending arrival record is replaced by the logout record.
        ARRIVED.remove(player.m_20148_());
        record(player, "logout");
    }

    public static void onServerStopping(Collection<ServerPlayer> here) {
        // Every player still online gets a logout record before the final flush.
        here.forEach(player -> {
            ARRIVED.remove(player.m_20148_());
            record(player, "logout");
        });
        // One last attempt to write what is still waiting.
        var s = Storage.active();
        if (s != null && !WAITING.isEmpty()) {
            // Cleared so this last flush is not turned away by a write still marked as queued.
            QUEUED.set(false);
            flush(s);
            BSPServerUtilities.LOGGER.info(
                "BSP-Server Utilities: {} players' last places waited for the database at the stop; " +
                    "tried once more as the storage closes",
                WAITING.size()
            );
        }
    }

    public static void tick(MinecraftServer server) {
        var s = Storage.active();
        if (s == null) return;

        var now = clock.getAsLong();
        // With REFRESH_MS at 300000, a refresh runs once at least 300000 ms have passed since the
        // last one.
        if (now - lastRefresh >= REFRESH_MS) {
            lastRefresh = now;
            // The refresh records everyone, so arrivals that are due are dropped.
            ARRIVED.values().removeIf(at -> now - at >= ARRIVAL_MS);
            players.apply(server).forEach(player -> record(player, "seen"));
        } else if (!ARRIVED.isEmpty()) {
            // Arrivals that are due are recorded now, not at the next refresh.
            for (var e : new ArrayList<>(ARRIVED.entrySet())) {
                if (now - e.getValue() < ARRIVAL_MS) continue;
                ARRIVED.remove(e.getKey());
                var player = find.apply(server, e.getKey());
                // A player no longer found is skipped, but the arrival is still dropped.
                if (player != null) record(player, "seen");
            }
        }

        // Failed writes are retried at most once per RETRY_EVERY_MS.
        if (!WAITING.isEmpty() && writeFailing && now - lastRetry >= RETRY_EVERY_MS) {
            // Set before flushing. A failed write sets it again when it ends.
            lastRetry = now;
            flush(s);
        }
    }

    /**
     * Queues {@code player}'s current place. Returns whether it was.
     */
    public static boolean record(ServerPlayer player, String kind) {
        var s = Storage.active();
        // With no storage or a fake player nothing is queued, and false is returned.
        if (s == null || player instanceof FakePlayer) return false;

        // The signature field starts empty; signed fills it when a key exists.
        BlockPos at = player.m_20183_();
        var row = signed(new StorageBackend.Seen(
            player.m_20148_(), clip(player.m_36316_().getName(), MAX_NAME),
            clock.getAsLong(), clip(s.serverId(), MAX_SERVER),
            clip(player.m_9236_().m_46472_().m_135782_().toString(), MAX_DIMENSION),
            at.m_123341_(), at.m_123342_(), at.m_123343_(), kind, ""
        ));

        // Newest wins: a refresh can queue behind a slow write that already
        // carries a fresher place for the player.
        WAITING.merge(row.player(), row, (old, fresh) -> fresh.atMs() >= old.atMs() ? fresh : old);

        // While writes fail, the retry in tick takes over.
        if (!writeFailing) flush(s);
        return true;
    }

    /** When a signing key is present, returns the row signed; else returns it as-is. */
    public static StorageBackend.Seen signed(StorageBackend.Seen r) {
        // Without a key the row keeps its empty signature.
        @Nullable var key = WebActions.currentKey();
        if (key == null) return r;
            return new StorageBackend.Seen(
                    r.player(), r.name(), r.atMs(), r.server(), r.dimension(),
                    r.x(), r.y(), r.z(), r.kind(), WebActions.signText(key, text(r))
            );
    }

    /** The signed statement: every field of the row but the signature. */
    public static String text(StorageBackend.Seen r) {
        // Any change to these property names, their order or their values changes the signed text,
        // so both must stay in step with how signatures are checked.
        var o = new JsonObject();
        o.addProperty("type", "seen");
        o.addProperty("player", r.player().toString());
        o.addProperty("name", r.name());
        o.addProperty("at", r.atMs());
        o.addProperty("server", r.server());
        o.addProperty("dim", r.dimension());
        o.addProperty("x", r.x());
        o.addProperty("y", r.y());
        o.addProperty("z", r.z());
        o.addProperty("kind", r.kind());
        return o.toString();
    }

    /**
     * Hands the waiting places to the storage's writer. On failure the rows
     * are retried one by one; a row that keeps failing is dropped after
     * {@link #MAX_ROW_FAILS} failures.
     */
    private static void flush(Storage s) {
        // A caller that loses returns at once. The running write flushes again on success, and
        // tick retries after a failure.
        if (!QUEUED.compareAndSet(false, true)) return;
        // Latched before the write runs: a record landing mid-write must not
        // start a second writer.
        writeFailing = true;
        // Rows are taken when the task runs, so places queued before then go in the same batch.
        s.submit(QUEUED, () -> {
            var rows = new ArrayList<StorageBackend.Seen>();
            for (var id : new ArrayList<>(WAITING.keySet())) {
                var r = WAITING.remove(id);
                if (r != null) rows.add(r);
            }

            try {
                s.backend().saveSeen(rows);
                // A saved row clears its player's failure count.
                rows.forEach(r -> ROW_FAILS.remove(r.player()));
                writeFailing = false;
                // Places queued while this write ran were held back by the latch.
                if (!WAITING.isEmpty()) flush(s);
            } catch (Exception e) {
                // Each row is retried alone to find the ones the database refuses.
                var failed = new ArrayList<StorageBackend.Seen>();
                // A lone row that failed is not tried a second time here.
                if (rows.size() > 1) {
                    for (var r : rows) {
                        try {
                            s.backend().saveSeen(List.of(r));
                            ROW_FAILS.remove(r.player());
                        } catch (Exception row) {
                            failed.add(r);
                        }
                    }
                } else {
                    failed.addAll(rows);
                }

                // True when nothing in the batch was saved, for example when the database cannot
                // be reached.
                var singly = failed.size() == rows.size();
                var back = false;
                for (var r : failed) {
                    // When every row failed, only rows that failed before are counted.
                    var counts = !singly || ROW_FAILS.containsKey(r.player());
                    // The fifth counted failure drops the row and clears its count.
                    if (counts && ROW_FAILS.merge(r.player(), 1, Integer::sum) >= MAX_ROW_FAILS) {
                        ROW_FAILS.remove(r.player());
                        BSPServerUtilities.LOGGER.warn(
                            "BSP-Server Utilities: {}'s last place was refused by the database {} times " +
                                "and is dropped: {}",
                            r.name(), MAX_ROW_FAILS, e.toString()
                        );
                        continue;
                    }
                    // A newer place for the player may have queued during the
                    // write: it wins over the failed one.
                    WAITING.merge(r.player(), r, (newer, old) -> newer.atMs() >= old.atMs() ? newer : old);
                    back = true;
                }

                // Stays set only if rows went back, so new records wait for the retry in tick.
                writeFailing = back;
                // The next retry waits a full RETRY_EVERY_MS from this failure.
                lastRetry = clock.getAsLong();
                // If every failed row was dropped, places queued meanwhile are written at once.
                if (!back && !WAITING.isEmpty()) flush(s);
                // When nothing succeeded and rows went back, the failure is passed on.
                if (singly && back) throw e;
            }
        });
    }

    /** Null becomes empty; longer strings are cut to {@code max} characters. */
    private static String clip(@Nullable String s, int max) {
        // Same rule as TalkViewPacket.cut.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** Places still waiting for the backend. */
    public static int waiting() {
        return WAITING.size();
    }

    public static void useClockForTests(@Nullable LongSupplier c) {
        // Null restores the wall clock.
        clock = c == null ? System::currentTimeMillis : c;
    }

    public static void usePlayersForTests(
        @Nullable Function<MinecraftServer, Collection<ServerPlayer>> list
    ) {
        // Null restores the server's own player list and lookup.
        players = list == null ? server -> server.m_6846_().m_11314_() : list;
            // Lookups search the same list the periodic refresh sees.
            find = list == null ? (server, id) -> server.m_6846_().m_11259_(id)
                : (server, id) -> list.apply(server).stream()
                .filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** Drops recorded state and sets the clocks to now: tests only. */
    public static void resetForTests() {
        WAITING.clear();
        ARRIVED.clear();
        ROW_FAILS.clear();
        QUEUED.set(false);
        writeFailing = false;
        // Set to now rather than 0, so the first tick after a reset neither refreshes nor retries.
        lastRefresh = clock.getAsLong();
        lastRetry = clock.getAsLong();
    }
}
