package com.tortavik.bsp_server_utilities.despawn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Dropped-item despawn settings shared by every server. Caps are in minutes;
 * conversion to game ticks happens where lifespans are applied. The revision
 * decides which edit wins, and exception item ids are namespaced registry ids.
 */
public record DespawnSettings(boolean enabled, int itemMinutes, int deathMinutes,
        boolean orbsFollow, List<DespawnSettings.ItemTime> exceptions, long revision) {

    /** Bounds for the item and death caps. */
    public static final int MIN_MINUTES = 1;
    public static final int MAX_MINUTES = 60;

    /** An override may hold a stack longer than the cap, but not forever. */
    public static final int MAX_EXCEPTION_MINUTES = 120;

    public static final int MAX_EXCEPTIONS = 200;

    /** A per-item deviation. {@code NEVER} (0) means keep it forever. */
    public static final int NEVER = 0;

    /**
     * Revision 0 means any edited or shared settings with a positive revision replace these.
     */
    public static final DespawnSettings DEFAULTS = new DespawnSettings(true, 5, 15, true, List.of(), 0L);

    public record ItemTime(String itemId, int minutes) {}

    public DespawnSettings {
        // Copied into an immutable list, so a record never shares a caller's list.
        exceptions = List.copyOf(exceptions);
    }

    /** Clamp minutes and drop invalid or duplicate exceptions. */
    public DespawnSettings sanitised() {
        List<ItemTime> out = new ArrayList<>();
        for (ItemTime e : exceptions) {
            // Ids are stripped and lowercased before the check, so " Minecraft:Dirt " becomes
            // "minecraft:dirt".
            String id = e == null || e.itemId() == null ? "" : e.itemId().strip().toLowerCase(Locale.ROOT);
            // Skips ids that are not namespace:path, later duplicates (the first one wins), and
            // anything past 200 entries.
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || out.stream().anyMatch(x -> x.itemId().equals(id))
                    || out.size() >= MAX_EXCEPTIONS) {
                continue;
            }
            // Zero or negative minutes become NEVER, and others are capped at 120. For example, -5
            // gives 0, 500 gives 120 and 30 stays 30.
            out.add(new ItemTime(id, e.minutes() <= NEVER ? NEVER : Math.min(MAX_EXCEPTION_MINUTES, e.minutes())));
        }
        return new DespawnSettings(enabled, clamp(itemMinutes), clamp(deathMinutes), orbsFollow, out, revision);
    }

    private static int clamp(int m) {
        // For example, 0 gives 1 and 90 gives 60.
        return Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, m));
    }

    /** A copy with the given revision. */
    public DespawnSettings withRevision(long r) {
        return new DespawnSettings(enabled, itemMinutes, deathMinutes, orbsFollow, exceptions, r);
    }

    /** The override for this item, or null when it follows the normal cap. */
    @Nullable
    public ItemTime exception(String itemId) {
        for (ItemTime e : exceptions) {
            // Exact match, so callers must pass the lowercase namespaced form that sanitised
            // stores.
            if (e.itemId().equals(itemId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * A control character that cannot occur in the numbers, booleans or ids. The id pattern also
     * rules out ',' and '=', which keeps the exception list unambiguous.
     */
    private static final String SEP = "\u001f";

    public String encode() {
        StringBuilder ex = new StringBuilder();
        for (ItemTime e : exceptions) {
            if (ex.length() > 0) {
                ex.append(',');
            }
            ex.append(e.itemId()).append('=').append(e.minutes());
        }
        return String.join(SEP,
                Boolean.toString(enabled),
                Integer.toString(itemMinutes),
                Integer.toString(deathMinutes),
                Boolean.toString(orbsFollow),
                ex,
                Long.toString(revision));
    }

    /** Null on anything unreadable. */
    @Nullable
    public static DespawnSettings decode(String s) {
        // The -1 limit keeps empty fields, so an empty exception list still yields six fields.
        String[] f = s.split(SEP, -1);
        if (f.length != 6) {
            return null;
        }
        try {
            List<ItemTime> ex = new ArrayList<>();
            for (String e : f[4].isEmpty() ? new String[0] : f[4].split(",")) {
                // Splits at the last '='. Entries without an '=', or starting with one, are
                // skipped.
                int eq = e.lastIndexOf('=');
                if (eq > 0) {
                    ex.add(new ItemTime(e.substring(0, eq), Integer.parseInt(e.substring(eq + 1))));
                }
            }
            // parseBoolean treats anything but "true", in any case, as false. Decoded settings are
            // sanitised the same way as local edits.
            return new DespawnSettings(Boolean.parseBoolean(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Boolean.parseBoolean(f[3]), ex, Long.parseLong(f[5])).sanitised();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("encoded", encode());
        return t;
    }

    public static DespawnSettings load(CompoundTag t) {
        DespawnSettings s = t.m_128441_("encoded") ? decode(t.m_128461_("encoded")) : null;
        return s == null ? DEFAULTS : s;
    }
}
