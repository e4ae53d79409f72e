package com.tortavik.bsp_server_utilities.afk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Watches a player's inputs over a moving window for a repeated, focused
 * pattern: a few keys making up nearly all input, repeated at an even rhythm,
 * at the same head angles, or at one spot.
 */
public final class MacroWatch {

    /** How long inputs are kept; also the wait before the first verdict. */
    public static final long WINDOW_MS = 10 * 60_000L;
    /** Floors: fewest inputs to judge, fewest dominant actions for a non-turn pattern. */
    public static final int MIN_INPUTS = 2;
    public static final int MIN_ACTIONS = 6;
    /**
     * Past this cap the oldest inputs are dropped, so dense input can leave less than a full
     * window.
     */
    public static final int MAX_INPUTS = 6_000;
    /** Most keys a dominant set may hold. */
    public static final int MAX_KEYS = 3;
    /**
     * Fewest gaps, and so six timestamps, before a key's rhythm is tested.
     */
    public static final int MIN_GAPS = 5;
    /**
     * Share of all inputs the dominant keys must cover. It is also the share of dominant inputs
     * the top three angles must cover.
     */
    public static final double SHARE = 0.90;
    /**
     * Largest allowed ratio of gap standard deviation to mean gap.
     */
    public static final double EVEN = 0.20;
    /** Radius in blocks within which all inputs count as one spot. */
    public static final double SPOT = 8.0;

    /** The same key this close together counts once. */
    private static final long SAME_MS = 50;
    /** Scale for comparing yaw and pitch to a thousandth. */
    private static final float ANGLE = 1000f;

    /** One recorded input: its key, when it happened, the head angle and the position. */
    public record Input(String key, long atMs, float yaw, float pitch,
                        double x, double y, double z) {}

    /**
     * A verdict: {@code keys} is the dominant set, {@code everyS} the rhythm
     * when {@code even}, and {@code sinceMs} when the pattern began holding.
     */
    public record Pattern(Set<String> keys, boolean even,
                          double everyS, boolean sameAngles, boolean oneSpot, long sinceMs) {

        /**
         * One observation line, e.g. {@code the same click on a zombie every
         * 3.0 s at one spot, for 5 min}. Turn-only patterns are phrased as
         * exact angles and then leave out the same-angle remark.
         */
        public String seen(long now) {
            boolean turns = keys.stream().allMatch(k -> k.startsWith("turn:"));
            var b = new StringBuilder();
            if (turns) {
                b.append(keys.size() == 1 ? "the same head turn to one exact angle"
                        : "the same head turns between " + keys.size() + " exact angles");
            } else if (keys.size() == 1) {
                b.append("the same ").append(describe(keys.iterator().next()));
            } else {
                var parts = new ArrayList<String>();
                for (String k : keys) parts.add(describe(k));
                b.append("the same ").append(keys.size()).append(" inputs (")
                        .append(String.join(", ", parts)).append(')');
            }
            if (even && everyS > 0) b.append(" every ").append(String.format(Locale.ROOT, "%.1f", everyS)).append(" s");
            if (sameAngles && !turns) b.append(" at the same head angle");
            if (oneSpot) b.append(" at one spot");
            // Duration in whole minutes, at least one.
            b.append(", for ").append(Math.max(1, Math.round((now - sinceMs) / 60_000.0)))
                    .append(" min");
            return b.toString();
        }
    }

    /**
     * Kept in arrival order. prune stops at the first unexpired input, so atMs must not decrease.
     */
    private final ArrayDeque<Input> inputs = new ArrayDeque<>();
    private final long watchedSince;
    /** When the current pattern began holding (0 = none). */
    private long heldSince;

    /**
     * @param now starts the clock: the window fills before the first verdict.
     */
    public MacroWatch(long now) {
        this.watchedSince = now;
    }

    /** Record an input, dropping a repeat of the same key within 50 ms. */
    public void add(Input in) {
        Input last = inputs.peekLast();
        // Only the previous input is compared, so alternating keys are never merged. The same key
        // at 1000 and 1040 ms keeps one input; at 1050 ms it keeps both.
        if (last != null && last.key().equals(in.key()) && in.atMs() - last.atMs() < SAME_MS) return;
        inputs.addLast(in);
        while (inputs.size() > MAX_INPUTS) inputs.pollFirst();
    }

    /** Drops expired inputs and resets the pattern clock. */
    public void idle(long now) {
        prune(now);
        heldSince = 0;
    }

    /** A short tag for an observation line: the hex of its hash. */
    public static String same(String seen) {
        // The same text always gives the same tag, but different texts can collide.
        return Integer.toHexString(seen.hashCode());
    }

    /** Drops inputs older than one window before {@code now}. */
    public void prune(long now) {
        // An input exactly one window old is kept.
        while (!inputs.isEmpty() && inputs.peekFirst().atMs() < now - WINDOW_MS) {
            inputs.pollFirst();
        }
    }

    /**
     * The dominant pattern, once a full window has been watched and its inputs
     * show one. While the pattern keeps holding, {@code sinceMs} stays at one
     * window before it was first found; {@code null} resets that clock.
     */
    @Nullable
    public Pattern find(long now) {
        prune(now);
        Pattern seen = now - watchedSince >= WINDOW_MS && inputs.size() >= MIN_INPUTS ? evaluate() : null;
        if (seen == null) {
            heldSince = 0;
            return null;
        }
        // The inputs already showed the pattern across the window, so the first report is
        // backdated and reads 10 min.
        if (heldSince == 0) heldSince = now - WINDOW_MS;
        return new Pattern(seen.keys(), seen.even(), seen.everyS(),
                seen.sameAngles(), seen.oneSpot(), heldSince);
    }

    @Nullable
    private Pattern evaluate() {
        int total = inputs.size();
        Map<String, Integer> keyCount = new HashMap<>();
        for (Input in : inputs) keyCount.merge(in.key(), 1, Integer::sum);

        // Take the most frequent keys, at most MAX_KEYS, until they cover SHARE
        // of all inputs.
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(keyCount.entrySet());
        // Ties are broken by key name, so the choice does not depend on HashMap order.
        ranked.sort((a, b) -> a.getValue().equals(b.getValue())
                ? a.getKey().compareTo(b.getKey())
                : b.getValue() - a.getValue());
        Set<String> dominant = new LinkedHashSet<>();
        int share = 0;
        for (var e : ranked) {
            // With 100 inputs and counts 60, 25, 10, 5, the loop stops after three keys at 95.
            // Counts of 50, 20, 15, 15 reach only 85 and give null.
            if (dominant.size() == MAX_KEYS || share >= SHARE * total) break;
            dominant.add(e.getKey());
            share += e.getValue();
        }
        if (share < SHARE * total) return null;
        // Turn-only patterns skip the action floor.
        if (share < MIN_ACTIONS && !dominant.stream().allMatch(k -> k.startsWith("turn:"))) {
            return null;
        }

        Map<String, List<Long>> when = new HashMap<>();
        Map<Long, Integer> angle = new HashMap<>();
        // Position sums cover all inputs, not just dominant ones.
        double sx = 0, sy = 0, sz = 0;
        for (Input in : inputs) {
            sx += in.x();
            sy += in.y();
            sz += in.z();
            if (!dominant.contains(in.key())) continue;
            when.computeIfAbsent(in.key(), k -> new ArrayList<>()).add(in.atMs());
            // Yaw is scaled past any pitch thousandth within ±500 degrees, so each rounded pair
            // gets its own key.
            angle.merge((long) Math.round(in.yaw() * ANGLE) * 1_000_003
                    + Math.round(in.pitch() * ANGLE), 1, Integer::sum);
        }

        // Even only if every dominant key with enough gaps beats at a steady rhythm.
        boolean beats = false;
        boolean ragged = false;
        double everyS = 0;
        for (String key : dominant) {
            List<Long> t = when.get(key);
            // Keys with too few gaps count as neither steady nor ragged.
            if (t.size() - 1 < MIN_GAPS) continue;
            // Mean gap is span over gap count. For example, 6 hits at 0 to 15000 ms give 3000 ms.
            double mean = (double) (t.get(t.size() - 1) - t.get(0)) / (t.size() - 1);
            double sq = 0;
            for (int i = 1; i < t.size(); i++) {
                double d = (t.get(i) - t.get(i - 1)) - mean;
                sq += d * d;
            }
            double sd = Math.sqrt(sq / (t.size() - 1));
            // A zero mean (all hits at one instant) counts as ragged. A 3000 ms mean needs a
            // deviation under 600 ms.
            if (mean > 0 && sd / mean < EVEN) {
                beats = true;
                // The rhythm reported is that of the first steady key in ranked order.
                if (everyS == 0) everyS = mean / 1000.0;
            } else {
                ragged = true;
            }
        }
        boolean even = beats && !ragged;

        List<Integer> angles = new ArrayList<>(angle.values());
        angles.sort((a, b) -> b - a);
        int sameAngle = 0;
        for (int i = 0; i < Math.min(3, angles.size()); i++) sameAngle += angles.get(i);
        boolean sameAngles = sameAngle >= SHARE * share;

        // total is at least 2 here. Any input over 8 blocks from this centroid breaks the spot.
        double mx = sx / total, my = sy / total, mz = sz / total;
        boolean spot = true;
        for (Input in : inputs) {
            double dx = in.x() - mx, dy = in.y() - my, dz = in.z() - mz;
            if (dx * dx + dy * dy + dz * dz > SPOT * SPOT) {
                spot = false;
                break;
            }
        }

        if (!even && !sameAngles && !spot) return null;
        // Steering that moves away from one spot is not flagged.
        if (!spot && dominant.contains("steer")) return null;

        // sinceMs is filled in by find.
        return new Pattern(dominant, even, even ? everyS : 0, sameAngles, spot, 0);
    }

    /** Readable wording for an input key of the form {@code kind:target}. */
    public static String describe(String key) {
        int sep = key.indexOf(':');
        String kind = sep < 0 ? key : key.substring(0, sep);
        String what = sep < 0 ? "" : key.substring(sep + 1);
        String item = words(what);
        return switch (kind) {
            case "attack" -> "click on " + withArticle(item);
            case "entity" -> "right click on " + withArticle(item);
            case "block" -> "right click on the " + item;
            case "hit" -> "click on the " + item;
            case "item" -> item.equals("air") ? "right click with an empty hand" : "use of the " + item;
            case "break" -> "break of " + item;
            case "place" -> "placing of " + item;
            case "toss" -> "drop of the " + item;
            case "chat" -> "chat line";
            // Text after '#' is left out of the command.
            case "cmd" -> "command /" + (what.indexOf('#') < 0 ? what : what.substring(0, what.indexOf('#')));
            case "open" -> "container opening";
            case "click" -> "container click";
            case "steer" -> "steering";
            case "turn" -> "head turn";
            default -> kind;
        };
    }

    /** The last part of a namespaced id, underscores as spaces. */
    private static String words(String id) {
        // With no colon, lastIndexOf gives -1, so the whole id is kept. For example,
        // "minecraft:oak_log" becomes "oak log".
        return id.substring(id.lastIndexOf(':') + 1).replace('_', ' ');
    }

    /** Prefixes "a" or "an" by the noun's first letter. */
    private static String withArticle(String noun) {
        // Only the first letter decides. An empty noun gives "a ".
        return (!noun.isEmpty() && "aeiou".indexOf(noun.charAt(0)) >= 0 ? "an " : "a ") + noun;
    }

    /** Yaw and pitch rounded to a thousandth, for the evidence line. */
    public static String angles(float yaw, float pitch) {
        // For example, yaw 12.34567 rounds to 12346 and divides to 12.346.
        return Math.round(yaw * ANGLE) / ANGLE + "," + Math.round(pitch * ANGLE) / ANGLE;
    }
}
