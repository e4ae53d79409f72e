package com.tortavik.bsp_server_utilities.talk;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Words for when a player was last seen, and in which world.
 *
 * <p>Pure: no clock, no config, no server. {@link #when} takes the instants and
 * returns a structured answer the caller words itself.
 */
public final class SeenWords {
    private SeenWords() {
    }

    /** The five rungs the ladder climbs. */
    public enum Step {MINUTES, HOURS, YESTERDAY, DAYS, DATE}

    /** The known worlds; any other dimension is OTHER. */
    public enum World {OVERWORLD, NETHER, END, OTHER}

    /**
     * {@code clock} is zero-padded ({@code 14:03}) and {@code date} is short
     * ({@code 9 May}, with the year added once it is not this one).
     *
     * <p>{@code full} is them joined, {@code 9 May 14:03}: the whole moment.
     * Every rung carries it.
     */
    public record When(Step step, long n, String clock, String date, String full) {
    }

    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ROOT);
    private static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ROOT);

    /**
     * The word for a moment {@code atMs}, seen at {@code nowMs}, in
     * {@code zone}. A moment ahead of {@code nowMs} is treated as
     * {@code nowMs} rather than read as a negative time ago.
     */
    public static When when(long atMs, long nowMs, ZoneId zone) {
        // A moment ahead of now reads as now, so the minutes are never negative.
        long at = Math.min(atMs, nowMs);
        ZonedDateTime t = Instant.ofEpochMilli(at).atZone(zone);
        ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(zone);

        String clock = HM.format(t);
        // The year is appended only when it differs from the current one: "9 May" this year, "9
        // May 2020" otherwise.
        String date = (t.getYear() == now.getYear() ? DAY : DAY_YEAR).format(t);
        String full = date + " " + clock;

        // Integer division floors. At 59_999 ms the minutes are 0, which the next line shows as 1.
        long min = (nowMs - at) / 60_000;
        // Under a minute still reads as 1 minute, never 0.
        if (min < 60) return new When(Step.MINUTES, Math.max(1, min), clock, date, full);
        if (min < 1440) return new When(Step.HOURS, min / 60, clock, date, full);

        // Past 24 hours, days are counted between calendar dates in the given zone, not in 24-hour
        // blocks.
        long days = ChronoUnit.DAYS.between(LocalDate.from(t), LocalDate.from(now));
        // Over 24 hours can still fall on the same date, for example across a 25-hour day at a
        // clock change; that stays in hours.
        if (days <= 0) return new When(Step.HOURS, min / 60, clock, date, full);
        if (days == 1) return new When(Step.YESTERDAY, 1, clock, date, full);
        // Days 2 to 13 are counted; 14 and beyond show the date.
        return new When(days <= 13 ? Step.DAYS : Step.DATE, days, clock, date, full);
    }

    /** The world a dimension id names; empty or null counts as the overworld. */
    public static World world(String dimension) {
        return switch (dimension == null ? "" : dimension) {
            case "", "minecraft:overworld", "overworld" -> World.OVERWORLD;
            case "minecraft:the_nether", "the_nether" -> World.NETHER;
            case "minecraft:the_end", "the_end" -> World.END;
            default -> World.OTHER;
        };
    }

    /** A readable name for another dimension: the path after the namespace, underscores as spaces. */
    public static String otherName(String dimension) {
        String d = dimension == null ? "" : dimension;
        // With no colon, indexOf gives -1 and the whole string is kept. "mymod:deep_caves" becomes
        // "deep caves".
        return d.substring(d.indexOf(':') + 1).replace('_', ' ');
    }
}
