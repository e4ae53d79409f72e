package com.tortavik.bsp_server_utilities.setup;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The shared part of the guided setup: what the whole community has done with
 * each step, plus per-operator "ignore" verdicts. Pure and immutable;
 * revision orders writes, so a stale snapshot can never overwrite a newer one.
 */
public record SetupState(Map<Feature, SetupState.Status> status, Set<Feature> off, Set<UUID> ignored, long revision) {

    public enum Status { NOT_YET, DONE, LATER, OFF }

    /**
     * Revision 0 loses to any saved snapshot, since save() always writes at least 1.
     */
    public static final SetupState EMPTY = new SetupState(Map.of(), Set.of(), Set.of(), 0);

    /**
     * Control characters that never occur in enum names, UUID text or digits.
     */
    private static final String SEP = "\u001f";
    private static final String ITEM = "\u001e";

    public SetupState {
        // The welcome note is per-server, never shared state: a persisted
        // WELCOME verdict is stripped here.
        Map<Feature, Status> kept = new EnumMap<>(Feature.class);
        // Null verdicts are dropped too, so of() returns NOT_YET for them.
        status.forEach((f, v) -> {
            if (!f.perServer() && v != null) {
                kept.put(f, v);
            }
        });
        status = Map.copyOf(kept);
        // Only features whose switch the guide holds belong in here.
        Set<Feature> offSet = EnumSet.noneOf(Feature.class);
        // AFK and CHUNKS never survive here, so withOff on them changes nothing.
        off.stream().filter(Feature::ownSwitch).forEach(offSet::add);
        off = Set.copyOf(offSet);
        // Every field ends up as an immutable copy, so later changes to the caller's collections
        // cannot reach the record.
        ignored = Set.copyOf(ignored);
    }

    public Status of(Feature f) {
        return status.getOrDefault(f, Status.NOT_YET);
    }

    public SetupState with(Feature f, Status s) {
        Map<Feature, Status> next = new EnumMap<>(Feature.class);
        next.putAll(status);
        next.put(f, s);
        // The revision is carried unchanged; save() assigns the new one.
        return new SetupState(next, off, ignored, revision);
    }

    /** The switches, but only where the feature owns its switch there. */
    public SetupState withOff(Feature f, boolean isOff) {
        Set<Feature> next = EnumSet.noneOf(Feature.class);
        next.addAll(off);
        if (isOff) {
            next.add(f);
        } else {
            next.remove(f);
        }
        return new SetupState(status, next, ignored, revision);
    }

    public SetupState withIgnored(UUID admin) {
        Set<UUID> next = new HashSet<>(ignored);
        next.add(admin);
        return new SetupState(status, off, next, revision);
    }

    public SetupState withRevision(long r) {
        return new SetupState(status, off, ignored, r);
    }

    /** Delimiter characters that cannot appear in an enum name keep the format unambiguous. */
    public String encode() {
        List<String> entries = new ArrayList<>();
        status.forEach((f, v) -> entries.add(f.name() + "=" + v.name()));
        // Copied maps and sets iterate in no fixed order; sorting makes the same state always
        // encode to the same string.
        entries.sort(null);
        Set<String> offNames = new TreeSet<>();
        off.forEach(f -> offNames.add(f.name()));
        Set<String> ig = new TreeSet<>();
        ignored.forEach(u -> ig.add(u.toString()));
        // {RULES=DONE}, off {LOG}, nobody ignored, revision 7 gives RULES=DONE, SEP, LOG, SEP,
        // SEP, 7. EMPTY is three separators then 0.
        return String.join(SEP, String.join(ITEM, entries),
                String.join(ITEM, offNames),
                String.join(ITEM, ig),
                Long.toString(revision));
    }

    /** @return null for malformed or foreign input. */
    @Nullable
    public static SetupState decode(String s) {
        // The -1 limit keeps trailing empty sections, so an empty ignored list still yields four
        // parts.
        String[] parts = s.split(SEP, -1);
        if (parts.length != 4) {
            return null;
        }
        try {
            Map<Feature, Status> st = new EnumMap<>(Feature.class);
            for (String item : parts[0].isEmpty() ? new String[0] : parts[0].split(ITEM)) {
                int eq = item.indexOf('=');
                // Items with no '=' or a leading '=' are skipped rather than rejecting the whole
                // snapshot.
                if (eq > 0) {
                    st.put(Feature.valueOf(item.substring(0, eq)), Status.valueOf(item.substring(eq + 1)));
                }
            }
            Set<Feature> off = EnumSet.noneOf(Feature.class);
            for (String item : parts[1].isEmpty() ? new String[0] : parts[1].split(ITEM)) {
                off.add(Feature.valueOf(item));
            }
            Set<UUID> ig = new HashSet<>();
            for (String item : parts[2].isEmpty() ? new String[0] : parts[2].split(ITEM)) {
                ig.add(UUID.fromString(item));
            }
            return new SetupState(st, off, ig, Long.parseLong(parts[3]));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }
}
