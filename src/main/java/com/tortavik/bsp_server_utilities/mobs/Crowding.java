package com.tortavik.bsp_server_utilities.mobs;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * The drop checker: which chunks are so full of loose items or stuck arrows that the lag lives
 * there. It keeps a ranked list of the fullest chunks, shared with the other servers, and when a
 * chunk stays over a limit for the configured minutes, the oldest surplus goes, nearby players
 * are told, and the clear is logged with coordinates and room owner.
 */
public final class Crowding {
    /** The sweep is cheap but not free; once every half minute is plenty. */
    public static final int CHECK_TICKS = 600;
    /** Nearby radius in blocks. */
    public static final int NEAR = 32;
    /** How many chunks a ranked list holds, at most. */
    public static final int SHOWN = 8;

    /**
     * The same kind is used to publish and to subscribe, so every server must agree on it.
     */
    public static final String KIND_FULLEST = "drop_fullest";
    /**
     * The actor name used when an automatic clear is logged.
     */
    public static final String CHECKER = "Drops check";
    private static final long HOUR_MS = 3_600_000L;
    /**
     * applyFullest refuses any report whose header contains SEP.
     */
    private static final String SEP = "\u001f";

    /** One chunk's loose items and stuck arrows — also how a remote server's chunks arrive. */
    public record Row(String server, String dim, int x, int z, int items, int arrows,
                      int kept, long itemsOverMs, long arrowsOverMs, String owner) {}

    /** A chunk plus how fresh we consider it: 0 local, the remote publish's age otherwise. */
    public record Seen(Row row, long ageMs) {}

    /**
     * atMs is our clock at arrival, not the sender's, so staleness never depends on the other
     * server's clock.
     */
    private record Remote(long atMs, List<Row> rows) {}

    /**
     * Built fresh by every scan and never kept between sweeps.
     */
    private static final class Pile {
        final List<ItemEntity> items = new ArrayList<>();
        final List<AbstractArrow> arrows = new ArrayList<>();
    }

    /** When each chunk started being over its item / arrow limit (keys are dim@chunkLong). */
    private static final Map<String, Long> ITEMS_OVER = new HashMap<>();
    /**
     * An entry lives only while its chunk stays over the limit; check() drops the rest.
     */
    private static final Map<String, Long> ARROWS_OVER = new HashMap<>();
    /** What this server cleared lately. */
    private static final Deque<long[]> CLEARS = new ArrayDeque<>(); // {whenMs, items, arrows}
    /** Other servers' reports, by server. */
    private static final Map<String, Remote> REMOTE = new HashMap<>();

    /**
     * Counts tick() calls. It resets on server start, so the first sweep comes CHECK_TICKS ticks
     * later.
     */
    private static long ticks;
    private static LongSupplier clock = System::currentTimeMillis;

    private Crowding() {}

    // ---- scan ------------------------------------------------------------------------------

    /** Arrows the checker counts: any live arrow, tridents excepted. */
    public static boolean isArrow(Entity e) {
        // Tridents are never counted, so they are never cleared.
        return e instanceof AbstractArrow && !(e instanceof ThrownTrident) && e.m_6084_();
    }

    /** Loose items that deliberately stay: death piles and whatever the despawn settings keep. */
    public static boolean kept(ItemEntity item, DespawnSettings s) {
        // Kept items still count toward a chunk's total, but clearItems never removes them.
        return item.getPersistentData().m_128471_("bsp_su_death")
                || DespawnService.clearKeeps(item, s);
    }

    private static String key(ServerLevel level, long chunk) {
        // This key is shared by ITEMS_OVER, ARROWS_OVER and clearNow, so all three must build it
        // the same way.
        return MobLimits.dimId(level) + "@" + chunk;
    }

    /**
     * Only chunks with at least one live item or counted arrow get an entry; each entity lands in
     * one list at most.
     */
    private static Map<Long, Pile> scan(ServerLevel level) {
        Map<Long, Pile> out = new HashMap<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof ItemEntity i && i.m_6084_()) {
                out.computeIfAbsent(new ChunkPos(e.m_20183_()).m_45588_(), k -> new Pile()).items.add(i);
            } else if (isArrow(e)) {
                out.computeIfAbsent(new ChunkPos(e.m_20183_()).m_45588_(), k -> new Pile())
                        .arrows.add((AbstractArrow) e);
            }
        }
        return out;
    }

    /** When an item counts as thrown (falls back to now minus its age). */
    private static long dropped(ItemEntity i, long now) {
        // A stored tag wins. Otherwise, with now 10000 and m_32059_ 200, the item sorts as dropped
        // at 9800.
        return i.getPersistentData().m_128441_("bsp_su_dropped")
                ? i.getPersistentData().m_128454_("bsp_su_dropped")
                : now - i.m_32059_();
    }

    // ---- the sweep -------------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // Pre-increment: the first sweep fires on call 600, then every 600th call.
        if (++ticks % CHECK_TICKS != 0) return;
        check(server);
    }

    /** Track over-limit chunks; clear any that have stayed over the whole wait. */
    public static void check(MinecraftServer server) {
        MobSettings.Drops d = MobLimits.settings(server).drops();
        DespawnSettings ds = DespawnService.settings(server);
        long now = clock.getAsLong();
        // For example, 5 minutes gives 300000 ms. With 0 minutes a chunk clears on the first sweep
        // that finds it over.
        long wait = d.minutes() * 60_000L;
        Set<String> overItems = new HashSet<>(), overArrows = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Map.Entry<Long, Pile> en : scan(level).entrySet()) {
                String k = key(level, en.getKey());
                ChunkPos c = new ChunkPos(en.getKey());
                Pile p = en.getValue();
                // A limit of 0 disables the check. Only strictly more than the limit counts as
                // over.
                if (d.items() > 0 && p.items.size() > d.items()) {
                    // The first sweep that sees the chunk over stamps the time, and later sweeps
                    // keep that stamp.
                    long since = ITEMS_OVER.computeIfAbsent(k, x -> now);
                    // A cleared chunk is left out of overItems, so its timer is dropped and any
                    // later overflow waits the full time again.
                    if (now - since >= wait) clearItems(level, c, p.items, d, ds, null);
                    else overItems.add(k);
                }
                if (d.arrows() > 0 && p.arrows.size() > d.arrows()) {
                    long since = ARROWS_OVER.computeIfAbsent(k, x -> now);
                    if (now - since >= wait) clearArrows(level, c, p.arrows, d, null);
                    else overArrows.add(k);
                }
            }
        }
        // Chunks that are no longer over, or were just cleared, forget their start time.
        ITEMS_OVER.keySet().retainAll(overItems);
        ARROWS_OVER.keySet().retainAll(overArrows);
    }

    /** Remove the oldest droppable items down to the limit; returns how many were removed. */
    private static int clearItems(ServerLevel level, ChunkPos c, List<ItemEntity> items,
                                  MobSettings.Drops d, DespawnSettings ds, @Nullable ServerPlayer by) {
        List<ItemEntity> removable = new ArrayList<>();
        for (ItemEntity i : items) if (!kept(i, ds)) removable.add(i);
        long now = DespawnService.now(level.m_7654_());
        // The earliest dropped go first.
        removable.sort(Comparator.comparingLong(i -> dropped(i, now)));
        // The surplus is capped by what may go. With 50 items, limit 40 and only 6 removable, 6 go
        // and the chunk stays over.
        int extra = Math.min(items.size() - d.items(), removable.size());
        for (int n = 0; n < extra; n++) {
            // The loss is recorded before m_146870_ is called on the item.
            RoomLosses.itemGone(removable.get(n), "cleared");
            removable.get(n).m_146870_();
        }
        if (extra > 0) told(level, c, items.size(), extra, 0, d, by);
        return Math.max(0, extra);
    }

    /** Oldest arrows first (most ticks lived). */
    private static final java.util.Comparator<AbstractArrow> OLD_ARROWS = java.util.Comparator.<AbstractArrow>comparingInt(a -> a.f_19797_).reversed();

    /** Remove the oldest arrows down to the limit; returns how many were removed. */
    private static int clearArrows(ServerLevel level, ChunkPos c, List<AbstractArrow> arrows,
                                   MobSettings.Drops d, @Nullable ServerPlayer by) {
        // Sorts a copy, so the Pile's list keeps its order.
        List<AbstractArrow> sorted = new ArrayList<>(arrows);
        sorted.sort(OLD_ARROWS);
        // Arrows have no kept exemption: with 30 arrows and a limit of 20, the 10 oldest go.
        int extra = arrows.size() - d.arrows();
        for (int n = 0; n < extra; n++) sorted.get(n).m_146870_();
        if (extra > 0) told(level, c, arrows.size(), 0, extra, d, by);
        return Math.max(0, extra);
    }

    /** One clear's consequences: note it, tell the players near the chunk, log it. */
    private static void told(ServerLevel level, ChunkPos c, int had, int items, int arrows,
                             MobSettings.Drops d, @Nullable ServerPlayer by) {
        MinecraftServer server = level.m_7654_();
        long now = clock.getAsLong();
        // Trimming before adding keeps CLEARS bounded to about an hour of clears.
        lastHour(); // trims stale entries first
        CLEARS.addLast(new long[]{now, items, arrows});
        // Each call clears only items or only arrows, never both, so one side is always 0.
        boolean isItems = items > 0;
        int n = isItems ? items : arrows;
        int limit = isItems ? d.items() : d.arrows();
        String which = isItems ? "items" : "arrows";
        // The automatic message names the wait in minutes; the staff message does not.
        Component line = by == null
                ? (isItems
                ? Component.m_237110_("message.bsp_server_utilities.drops.cleared_items", n, d.minutes())
                : Component.m_237110_("message.bsp_server_utilities.drops.cleared_arrows", n, d.minutes()))
                : (isItems
                ? Component.m_237110_("message.bsp_server_utilities.drops.cleared_staff_items", n)
                : Component.m_237110_("message.bsp_server_utilities.drops.cleared_staff_arrows", n));
        for (ServerPlayer p : level.m_6907_()) {
            // The gap from the player to the chunk along x, 0 when inside it. The +1 makes the far
            // bound exclusive.
            double dx = Math.max(0, Math.max(c.m_45604_() - p.m_20185_(), p.m_20185_() - (c.m_45608_() + 1)));
            double dz = Math.max(0, Math.max(c.m_45605_() - p.m_20189_(), p.m_20189_() - (c.m_45609_() + 1)));
            // 32.0 equals NEAR. Distance is measured from the chunk's edge, not its centre.
            if (dx * dx + dz * dz <= 32.0 * 32.0) p.m_213846_(line.m_6881_().m_130940_(ChatFormatting.GOLD));
        }
        String owner = MobLimits.roomOwner(server, level, c);
        // With no owner, the place falls back to dimension words and chunk coordinates.
        String place = !owner.isEmpty() ? owner + "'s room"
                : MobPlan.words(MobLimits.dimId(level)) + " " + c.f_45578_ + " " + c.f_45579_;
        // For example: "12 items cleared on <server>, <owner>'s room (52 for 5 min, limit 40)".
        String text = n + " " + which + " cleared on " + Storage.currentServerId() + ", " + place
                + " (" + had + (by == null ? " for " + d.minutes() + " min" : "")
                + ", limit " + limit + ")" + (by == null ? "" : " with CLEAR NOW");
        // Staff with no tracked role are logged under a fallback Admin role.
        ActionLog.record(server, by == null
                ? ActionLog.entryForServer(CHECKER, "drops", text)
                : ActionLog.entryFor(by, ActionLog.tracked(by).orElse(new Staff.Role("", "Admin", 0xFFD23A)),
                        "drops", text));
    }

    /** "Clear now": clears the chunk's surplus at once, without waiting. */
    public static int clearNow(ServerPlayer by, String dim, int x, int z) {
        MinecraftServer server = by.f_8924_;
        // A malformed dim or an unknown level returns 0 before any scan.
        ResourceLocation id = ResourceLocation.m_135820_(dim);
        ServerLevel level = id == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (level == null || !level.m_7726_().m_5563_(x, z)) return 0;
        MobSettings.Drops d = MobLimits.settings(server).drops();
        // The whole level is scanned just to read this one chunk.
        Pile p = scan(level).get(ChunkPos.m_45589_(x, z));
        if (p == null) return 0;
        ChunkPos c = new ChunkPos(x, z);
        int gone = 0;
        if (d.items() > 0 && p.items.size() > d.items()) {
            gone += clearItems(level, c, p.items, d, DespawnService.settings(server), by);
        }
        if (d.arrows() > 0 && p.arrows.size() > d.arrows()) {
            gone += clearArrows(level, c, p.arrows, d, by);
        }
        // Both timers reset even when nothing was over, so the next automatic clear waits the full
        // time.
        String k = key(level, c.m_45588_());
        ITEMS_OVER.remove(k);
        ARROWS_OVER.remove(k);
        return gone;
    }

    /** This last hour's clears: events, items, arrows. */
    public static long[] lastHour() {
        long now = clock.getAsLong();
        while (!CLEARS.isEmpty() && now - CLEARS.peekFirst()[0] > HOUR_MS) CLEARS.pollFirst();
        long[] out = new long[3];
        // out[0] counts clear events; out[1] and out[2] sum the items and arrows.
        for (long[] c : CLEARS) { out[0]++; out[1] += c[1]; out[2] += c[2]; }
        return out;
    }

    // ---- ranking & the mesh ----------------------------------------------------------------

    /** Fill relative to the respective limit; the fuller of items and arrows counts. */
    private static double fullness(Row r, MobSettings.Drops d) {
        double f = 0;
        // With 60 items at limit 40 and 10 arrows at limit 20, fullness is 1.5. A disabled limit
        // is ignored, and with both disabled the result is 0.
        if (d.items() > 0) f = Math.max(f, (double) r.items() / d.items());
        if (d.arrows() > 0) f = Math.max(f, (double) r.arrows() / d.arrows());
        return f;
    }

    /** A chunk only shows once it has a quarter of the limit — nearly empty chunks are noise. */
    private static int threshold(int limit, int fallback) {
        // Limit 40 gives 10, and limit 2 gives 1, never 0. A disabled limit uses the default's
        // quarter.
        return limit > 0 ? Math.max(1, limit / 4) : fallback / 4;
    }

    /** Our own fullest chunks, most full first. */
    public static List<Row> localFullest(MinecraftServer server) {
        MobSettings.Drops d = MobLimits.settings(server).drops();
        DespawnSettings ds = DespawnService.settings(server);
        int minItems = threshold(d.items(), MobSettings.Drops.DEFAULTS.items());
        int minArrows = threshold(d.arrows(), MobSettings.Drops.DEFAULTS.arrows());
        long now = clock.getAsLong();
        String here = Storage.currentServerId();
        List<Row> rows = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Map.Entry<Long, Pile> en : scan(level).entrySet()) {
                Pile p = en.getValue();
                // A chunk shows if either count reaches its threshold.
                if (p.items.size() < minItems && p.arrows.size() < minArrows) continue;
                ChunkPos c = new ChunkPos(en.getKey());
                String k = key(level, en.getKey());
                int kept = (int) p.items.stream().filter(i -> kept(i, ds)).count();
                Long is = ITEMS_OVER.get(k), as = ARROWS_OVER.get(k);
                // 0 means not over. Math.max(1, …) keeps a chunk stamped this very instant reading
                // as over.
                rows.add(new Row(here, MobLimits.dimId(level), c.f_45578_, c.f_45579_,
                        p.items.size(), p.arrows.size(), kept,
                        is == null ? 0 : Math.max(1, now - is),
                        as == null ? 0 : Math.max(1, now - as),
                        MobLimits.roomOwner(server, level, c)));
            }
        }
        // Ties on fullness go to the larger total count.
        rows.sort(Comparator.comparingDouble((Row r) -> fullness(r, d)).reversed()
                .thenComparing(Comparator.comparingInt((Row r) -> r.items() + r.arrows()).reversed()));
        // The top SHOWN are copied; a list at or under the cap is returned as is.
        return rows.size() > SHOWN ? List.copyOf(rows.subList(0, SHOWN)) : rows;
    }

    /** Our top chunks, published for the other servers. */
    static void publish(MinecraftServer server) {
        Storage s = Storage.active();
        if (s == null) return;
        // With no active storage nothing is published.
        s.publish(KIND_FULLEST, encode(s.serverId(), localFullest(server)));
    }

    /** serverId ( LF dim|x|z|items|arrows|kept|itemsOverMs|arrowsOverMs|owner )* */
    public static String encode(String serverId, List<Row> rows) {
        // For example: "s1\nns:overworld|3|-2|52|0|4|60000|0|" — the last field is the owner, here
        // empty.
        StringBuilder b = new StringBuilder(serverId);
        for (Row r : rows) {
            // owner last: it is the only free-text field
            b.append('\n').append(r.dim()).append('|').append(r.x()).append('|').append(r.z())
                    .append('|').append(r.items()).append('|').append(r.arrows()).append('|')
                    .append(r.kept()).append('|').append(r.itemsOverMs()).append('|')
                    .append(r.arrowsOverMs()).append('|')
                    .append(r.owner().replace('|', '/').replace('\n', ' '));
        }
        return b.toString();
    }

    /** Ingest a remote report. Garbled lines are skipped; the header must be a name. */
    public static void applyFullest(String payload) {
        // An empty payload splits to one blank header and is rejected.
        String[] lines = payload.split("\n");
        if (lines.length == 0 || lines[0].isBlank() || lines[0].contains(SEP)) return;
        // Without this, our own published rows would come back as a remote server's.
        if (lines[0].equals(Storage.currentServerId())) return; // echo of our own post
        List<Row> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            // -1 keeps trailing empty fields, so an empty owner still yields 9 fields.
            String[] f = lines[i].split("\\|", -1);
            if (f.length != 9) continue;
            try {
                rows.add(new Row(lines[0], f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                        Long.parseLong(f[6]), Long.parseLong(f[7]), f[8]));
            } catch (NumberFormatException ignored) {
            }
        }
        // Replaces that server's whole previous report. A fully garbled report leaves it with no
        // rows.
        REMOTE.put(lines[0], new Remote(clock.getAsLong(), List.copyOf(rows)));
    }

    /** Everything the mesh knows (local first), merged, most full first, capped at SHOWN. */
    public static List<Seen> networkFullest(MinecraftServer server) {
        MobSettings.Drops d = MobLimits.settings(server).drops();
        long now = clock.getAsLong();
        List<Seen> out = new ArrayList<>();
        // Local rows have age 0 and are added first.
        for (Row r : localFullest(server)) out.add(new Seen(r, 0));
        REMOTE.forEach((srv, remote) -> {
            if (now - remote.atMs() > 120_000L) return; // reports older than two minutes are stale
            for (Row r : remote.rows()) out.add(new Seen(r, now - remote.atMs()));
        });
        // Remote rows are ranked against our limits, not the sender's.
        out.sort(Comparator.comparingDouble((Seen s) -> fullness(s.row(), d)).reversed()
                .thenComparing(Comparator.comparingInt((Seen s) -> s.row().items()
                        + s.row().arrows()).reversed()));
        return out.size() > SHOWN ? List.copyOf(out.subList(0, SHOWN)) : out;
    }

    public static void registerNotices() {
        // Every incoming fullest report goes to applyFullest.
        Storage.on(KIND_FULLEST, (srv, n) -> applyFullest(n.payload()));
    }

    // ---- lifecycle --------------------------------------------------------------------------

    public static void onServerStarted() {
        // Clears all state left over from a previous run in the same process.
        ITEMS_OVER.clear();
        ARROWS_OVER.clear();
        CLEARS.clear();
        REMOTE.clear();
        ticks = 0;
    }

    /**
     * The test clock stays in place until useReal is called.
     */
    public static void useForTests(LongSupplier testClock) {
        clock = testClock;
    }

    /**
     * CLEARS and ticks are left as they are.
     */
    public static void useReal() {
        clock = System::currentTimeMillis;
        REMOTE.clear();
        ITEMS_OVER.clear();
        ARROWS_OVER.clear();
    }
}
