package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Repeated delivery for room publishes: each one is published, queued, and published again until
 * the shared room table shows its effect, it is given up on, or its row is gone.
 *
 * <p>The queue lives in memory only; a restart drops it.
 */
public final class RoomOutbox {

    /** Time the target server must have been heard from since the last publish before it is re-sent. */
    static final long MISSED_AFTER_MS = 30_000L;

    /** Publishes per item before it is given up on. */
    static final int MAX_TRIES = 10;

    /** Age after which an item is given up on. */
    static final long MAX_AGE_MS = 86_400_000L;

    /** How often, in ticks, the queue is checked against the table. */
    static final int CHECK_TICKS = 20 * 60;

    /**
     * firstAt stays at the first publish. lastAt and tries change on each republish.
     */
    public record Item(String kind, String server, int x, int z, String payload,
                       long firstAt, long lastAt, int tries) {
    }

    private static final List<Item> ITEMS = new ArrayList<>();
    private static int ticks;

    private RoomOutbox() {
    }

    /**
     * Publishes and queues, replacing any queued item of the same kind for the same room. Does
     * nothing without active storage.
     */
    public static void send(String kind, String server, int x, int z, String payload, long now) {
        Storage s = Storage.active();
        if (s == null) return;
        s.publish(kind, payload);
        // Keeps at most one item per kind and room, with the server matched ignoring case. A
        // resend starts over with one try and a new firstAt.
        ITEMS.removeIf(i -> i.kind().equals(kind) && i.server().equalsIgnoreCase(server)
                && i.x() == x && i.z() == z);
        ITEMS.add(new Item(kind, server, x, z, payload, now, now, 1));
    }

    public static void tick(MinecraftServer server) {
        // The counter only advances while items are queued. It checks every 1200 ticks, a minute
        // at 20 ticks per second.
        if (ITEMS.isEmpty() || ++ticks < CHECK_TICKS) return;
        ticks = 0;
        check(RoomList.table(), RoomList.read(), RoomLosses.now());
    }

    /**
     * Drops every finished item and republishes the ones whose publish is presumed lost, with a
     * fresh lastAt and one more try.
     */
    static void check(RoomTable table, boolean read, long now) {
        Storage s = Storage.active();
        Iterator<Item> it = ITEMS.iterator();
        // Republished items are added after the loop because adding during iteration would break
        // the iterator. This moves them to the end of the queue.
        List<Item> again = new ArrayList<>();
        while (it.hasNext()) {
            Item i = it.next();
            Verdict v = verdict(i, row(table, i), heard(table, i.server()), read, now);
            if (v == Verdict.DONE) {
                it.remove();
            } else if (v == Verdict.AGAIN && s != null) {
                it.remove();
                s.publish(i.kind(), i.payload());
                again.add(new Item(i.kind(), i.server(), i.x(), i.z(), i.payload(),
                        i.firstAt(), now, i.tries() + 1));
            }
        }
        ITEMS.addAll(again);
    }

    public enum Verdict {
        /** Shown, given up on, or its row is gone from a readable table. */
        DONE,
        /** Not shown yet; keep waiting. */
        WAIT,
        /** Not shown, and the target server has been heard from long enough since: publish it again. */
        AGAIN
    }

    public static Verdict verdict(Item i, Optional<RoomRow> row, @Nullable Long heardAt,
                                  boolean read, long now) {
        // Given up after 10 publishes or 24 hours since the first, whichever comes first.
        boolean givenUp = i.tries() >= MAX_TRIES || now - i.firstAt() >= MAX_AGE_MS;
        // A missing row means deleted only once the table has been read.
        if (row.isEmpty()) {
            // No row: wait while the table is unread, unless already given up.
            return !read && !givenUp ? Verdict.WAIT : Verdict.DONE;
        }
        // Republish only if the target server was heard from at least 30 s after the last publish.
        // With lastAt 1000, heardAt 31000 gives AGAIN and 30999 gives WAIT. Never heard means
        // WAIT.
        if (!givenUp && !shown(i, row.get())) return heardAt != null && heardAt - i.lastAt() >= MISSED_AFTER_MS
                ? Verdict.AGAIN : Verdict.WAIT;
        return Verdict.DONE;
    }

    /**
     * Whether the row shows the item's effect: for a lost room, that the row is in grace or still
     * has machines; for any other kind, that the row is out of grace or marked told.
     */
    private static boolean shown(Item i, RoomRow r) {
        boolean grace = RoomRow.GRACE.equals(r.state());
        // cm_lost is the one kind whose effect is the row entering grace; every other kind waits
        // for the row to leave grace or be told.
        return "cm_lost".equals(i.kind()) ? grace || r.machines() > 0 : !grace || r.told();
    }

    private static Optional<RoomRow> row(RoomTable t, Item i) {
        for (RoomRow r : t.rows())
            if (r.server().equalsIgnoreCase(i.server()) && r.x() == i.x() && r.z() == i.z())
                return Optional.of(r);
        return Optional.empty();
    }

    /** When the server was last heard from, matching its id case-insensitively. */
    private static @Nullable Long heard(RoomTable t, String server) {
        for (Map.Entry<String, Long> e : t.heard().entrySet())
            if (e.getKey().equalsIgnoreCase(server)) return e.getValue();
        return null;
    }

    public static List<Item> itemsForTests() {
        return List.copyOf(ITEMS);
    }

    public static void resetForTests() {
        ITEMS.clear();
        ticks = 0;
    }
}
