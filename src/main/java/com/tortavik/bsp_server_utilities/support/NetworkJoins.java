package com.tortavik.bsp_server_utilities.support;

import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * Whether a join is a move from another server of the cluster, or the first time here.
 *
 * Departures are recorded locally and shared with the other servers through
 * storage notices.
 */
public final class NetworkJoins {

    /**
     * The payload is the uuid, followed by "\n1" when the page is still owed.
     */
    public static final String KIND_LEFT = "support_left";
    /** Tells the other servers the page has been sent. */
    public static final String KIND_SENT = "support_sent";

    /**
     * A join counts as a move when the player left this close beforehand.
     */
    public static final long MOVE_MS = 60_000L;

    /** How long an owed page is remembered before it can be pruned. */
    private static final long OWED_KEEP_MS = 30L * 60_000L;

    /**
     * Both maps hold a clock time in ms per player: the last departure, and when the page became
     * owed.
     */
    private static final Map<UUID, Long> LEFT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> OWED = new ConcurrentHashMap<>();

    /**
     * Both are swapped by the test hooks below.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static Predicate<UUID> elsewhere = ClientCheckService::listedElsewhere;

    private NetworkJoins() {}

    public static long now() {
        return clock.getAsLong();
    }

    /**
     * What is known about a login when it happens.
     *
     * @param atMs              when the player arrived
     * @param listedElsewhere   whether the player is listed on another server
     */
    public record Arrival(long atMs, boolean listedElsewhere) {}

    /**
     * Stamps an arrival.
     */
    public static Arrival arrived(ServerPlayer player) {
        return new Arrival(clock.getAsLong(), elsewhere.test(player.m_20148_()));
    }

    /**
     * A player listed on another server is a move, whatever was recorded here. Leaving at 100_000
     * and arriving at 150_000 is a move (150_000 - 60_000 = 90_000 is not after 100_000); arriving
     * at 170_000 is not.
     */
    public static boolean isMove(UUID player, Arrival arrival) {
        if (arrival.listedElsewhere()) {
            return true;
        }
        Long left = LEFT.get(player);
        // A departure no earlier than MOVE_MS before the arrival makes this a move.
        return left != null && left >= arrival.atMs() - MOVE_MS;
    }

    /** Whether this cluster still owes the player a page. */
    public static boolean owed(UUID player, Arrival arrival) {
        Long at = OWED.get(player);
        // Uses the same MOVE_MS window as moves. OWED_KEEP_MS only decides when an entry is
        // pruned.
        return at != null && at >= arrival.atMs() - MOVE_MS;
    }

    /**
     * Called when the player is gone: records the departure and tells the
     * other servers about it.
     *
     * @param owed true when the page has not been sent yet
     */
    public static void onLogout(ServerPlayer player, boolean owed) {
        // Recorded locally first; with no active storage nothing is shared.
        left(player.m_20148_(), owed, NetworkJoins.now());
        Storage storage = Storage.active();
        if (storage != null) {
            // payload: uuid, then a marker for whether the page is still owed
            storage.publish(KIND_LEFT, player.m_20148_() + (owed ? "\n1" : ""));
        }
    }

    public static void left(UUID player, boolean owedPage, long atMs) {
        // Keeping the max means a late notice with an older time never replaces a newer departure.
        LEFT.merge(player, atMs, Math::max);
        if (owedPage) {
            // A false owedPage leaves an existing owed entry in place.
            OWED.merge(player, atMs, Math::max);
        }
        prune();
    }

    /**
     * Called once the page has gone out, so no other server sends it again.
     */
    public static void sent(UUID player) {
        // Publishes only when this server held the entry.
        if (OWED.remove(player) != null) {
            Storage storage = Storage.active();
            if (storage != null) {
                storage.publish(KIND_SENT, player.toString());
            }
        }
    }

    private static void prune() {
        // Nothing expires until a map passes 256 entries; until then the time windows are applied
        // on read.
        if (LEFT.size() <= 256 && OWED.size() <= 256) {
            return;
        }
        long cut = clock.getAsLong();
        // Departures go after 2 * MOVE_MS (two minutes), owed pages after 30 minutes.
        LEFT.values().removeIf(t -> t < cut - MOVE_MS * 2);
        OWED.values().removeIf(t -> t < cut - OWED_KEEP_MS);
    }

    /**
     * Takes departures and sent pages in from other servers. Departures are
     * recorded under the time they happened.
     */
    public static void registerNotices() {
        Storage.on(KIND_LEFT, (server, notice) -> {
            // The -1 keeps trailing empty fields. The first field is the uuid, and a second field
            // of "1" marks the page as owed.
            String[] fields = notice.payload().strip().split("\n", -1);
            try {
                // The moment left, not the moment delivered - so a delayed notice
                // cannot make an old departure look current.
                long lag = Math.max(0L, System.currentTimeMillis() - notice.createdAt());
                left(UUID.fromString(fields[0].strip()),
                        fields.length > 1 && fields[1].strip().equals("1"),
                        NetworkJoins.now() - lag);
            } catch (IllegalArgumentException impossible) {
                // Malformed notices are ignored.
            }
        });
        Storage.on(KIND_SENT, (server, notice) -> {
            try {
                // Removed without publishing again, so a sent notice does not bounce between
                // servers.
                OWED.remove(UUID.fromString(notice.payload().strip()));
            } catch (IllegalArgumentException impossible) {
                // Malformed notices are ignored.
            }
        });
    }

    /** Test hook: a fake clock and a fake client-side list. */
    public static void useForTests(LongSupplier testClock, Predicate<UUID> listedElsewhere) {
        clock = testClock;
        // null goes back to the real list.
        elsewhere = listedElsewhere != null ? listedElsewhere : ClientCheckService::listedElsewhere;
    }

    /** Test hook: back to the real clock and list. */
    public static void useReal() {
        clock = System::currentTimeMillis;
        elsewhere = ClientCheckService::listedElsewhere;
    }

    /** Forgets everything recorded for a player. */
    public static void forget(UUID player) {
        LEFT.remove(player);
        OWED.remove(player);
    }
}
