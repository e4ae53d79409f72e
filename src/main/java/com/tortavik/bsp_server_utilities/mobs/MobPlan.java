package com.tortavik.bsp_server_utilities.mobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Which mobs to remove to bring a chunk down to its limit — pure, so the
 * plan needs no world. Only the EXCESS is touched: mobs below the limit
 * are never removed.
 */
public final class MobPlan {

    /** One mob type's count, with how many of it are exempt. */
    public record TypeCount(String type, int count, int kept) {
    }

    /** Order by count desc, then type id asc — deterministic. */
    public static final Comparator<TypeCount> ORDER =
            Comparator.comparingInt(TypeCount::count).reversed()
                    .thenComparing(TypeCount::type);

    /**
     * Plan the kills: {@code extra = max(0, count - limit)} removed in {@link
     * #ORDER order}, taking a type's whole surplus before touching the next.
     * A type with {@code kept > 0} keeps that many exempt.
     */
    public static List<TypeCount> plan(List<TypeCount> types, int count, int limit) {
        // Sort a copy, so the caller's list keeps its order and an unmodifiable list such as
        // List.of can still be passed.
        List<TypeCount> sorted = new ArrayList<>(types);
        sorted.sort(ORDER);
        // Zero or negative means the chunk is at or under its limit, so the plan comes back empty.
        // The extra comes from count, not from the sum of the types.
        int extra = Math.max(0, count - limit);
        List<TypeCount> out = new ArrayList<>();
        for (TypeCount t : sorted) {
            if (extra <= 0) break;
            // Only count minus kept can go, and never below zero. For example, with zombie 10
            // (kept 8) and creeper 6, count 16 and limit 10, extra is 6: 2 zombies go, then 4
            // creepers. If exempt mobs use up the surplus, the plan removes fewer than extra.
            int take = Math.min(extra, Math.max(0, t.count() - t.kept()));
            if (take > 0) {
                // In a plan entry, count is the number to remove, so kept is always 0.
                out.add(new TypeCount(t.type(), take, 0));
                extra -= take;
            }
        }
        return out;
    }

    /** Total mobs a plan removes. */
    public static int total(List<TypeCount> plan) {
        return plan.stream().mapToInt(TypeCount::count).sum();
    }

    /** "zombie", "zombie villager", "creeper" — underscores as spaces. */
    public static String words(String type) {
        // Drops any namespace, so "minecraft:zombie_villager" becomes "zombie villager". Without a
        // colon, indexOf gives -1 and the whole id is used.
        return type.substring(type.indexOf(':') + 1).replace('_', ' ')
                .toLowerCase(Locale.ROOT);
    }

    /** A plan as chat words, with the caller supplying each type's display
     *  label. */
    public static String describeWords(List<TypeCount> plan,
            Function<String, String> name) {
        List<String> parts = new ArrayList<>();
        for (TypeCount t : plan) {
            parts.add(t.count() + " " + name.apply(t.type()).toLowerCase(Locale.ROOT));
        }
        return String.join(", ", parts);
    }

    /** "15 zombie, 1 creeper" — the id form, for digest text. */
    public static String describe(List<TypeCount> plan) {
        List<String> parts = new ArrayList<>();
        for (TypeCount t : plan) parts.add(t.count() + " " + words(t.type()));
        return String.join(", ", parts);
    }

    private MobPlan() {
    }
}
