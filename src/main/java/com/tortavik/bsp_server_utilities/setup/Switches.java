package com.tortavik.bsp_server_utilities.setup;

import java.util.EnumSet;
import java.util.Set;

/**
 * The global manual switches, readable from any thread. Writes swap the whole
 * set in at once.
 */
public final class Switches {

    /**
     * Replaced whole, never mutated, so a reader on another thread sees either the old set or the
     * new one.
     */
    private static volatile Set<Feature> off = Set.of();

    private Switches() {
    }

    public static boolean off(Feature f) {
        return off.contains(f);
    }

    public static Set<Feature> all() {
        return off;
    }

    /** @return true when the set actually changed, so callers stay idempotent. */
    public static boolean set(Set<Feature> next) {
        // EnumSet.copyOf throws on an empty plain collection, hence the separate empty case.
        Set<Feature> copy = next.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(next));
        boolean changed = !copy.equals(off);
        off = copy;
        return changed;
    }
}
