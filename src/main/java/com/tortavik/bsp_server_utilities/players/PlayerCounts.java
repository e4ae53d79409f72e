package com.tortavik.bsp_server_utilities.players;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The view of the player counts: the REAL unique-join count, the recent joins
 * (so the today/week windows can be derived at render time), and the newest join.
 */
public record PlayerCounts(int real, List<Joined> recent, @Nullable Joined newest) {
    /** How many days of recent joins are kept: enough for a 7-day window. */
    public static final int RECENT_DAYS = 8;
    /** The cap on recent joins kept. */
    public static final int RECENT_MAX = 5_000;
    /** Milliseconds per day. */
    public static final long DAY_MS = 86_400_000L;
    /** Nobody yet. */
    public static final PlayerCounts NONE = new PlayerCounts(0, List.of(), null);

    /**
     * List.copyOf makes recent unmodifiable and rejects null entries; a subList passed in is
     * copied, not kept.
     */
    public PlayerCounts {
        recent = List.copyOf(recent);
    }

    /** Joins since local midnight. */
    public int today(long now) {
        // Midnight in the server's default zone, so "today" follows the server's zone, not the
        // viewer's.
        var since = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault())
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return since(since);
    }

    /** Joins in the last 7 days, as a plain sliding window. */
    public int week(long now) {
        // A plain sliding window, inclusive at the start: now = 10 days after epoch counts joins
        // from day 3 on.
        return since(now - 7L * DAY_MS);
    }

    private int since(long ms) {
        int n = 0;
        // Only joins held in recent are counted, so with the RECENT_MAX cap neither window exceeds
        // 5,000.
        for (var j : recent) {
            if (j.atMs() >= ms) {
                n++;
            }
        }
        return n;
    }

    /** The recent-join query bound: one query covers both today and the week. */
    public static long recentSince(long now) {
        // Eight days covers the 7-day window with a day to spare: now = 10 × DAY_MS gives 2 ×
        // DAY_MS.
        return now - RECENT_DAYS * DAY_MS;
    }

    /** The most recent unique join, or null before the first. */
    @Nullable
    public Joined newest() {
        return newest;
    }
}
