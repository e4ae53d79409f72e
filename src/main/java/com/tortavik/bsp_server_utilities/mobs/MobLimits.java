package com.tortavik.bsp_server_utilities.mobs;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Per-chunk mob limits: refuses spawns, breeding and spawn eggs in chunks
 * that are at their limit, reports the fullest chunks across the network,
 * and removes the surplus of an over-limit chunk on request.
 */
public final class MobLimits {
    public static final String KIND_SETTINGS = "mob_settings";
    public static final String KIND_ASK = "mob_ask";
    public static final String KIND_FULLEST = "mob_fullest";
    /** How many of the fullest chunks are listed. */
    public static final int SHOWN = 8;
    /** Chunks with fewer countable mobs than this are not listed. */
    public static final int MIN_SHOWN = 10;
    /** Most mob types a row's breakdown carries. */
    public static final int MAX_TYPES = 16;
    /** Age after which a remote row counts as stale. */
    public static final long DIM_MS = 30_000;
    /** Age after which a remote report is ignored. */
    public static final long DROP_MS = 120_000;
    /** Minimum gap between two asks, and between two answers. */
    public static final long ANSWER_MS = 4_000;

    /** Separates the server id from the dimension list in a payload's first line. */
    private static final String SEP = "\u001F";

    /** One chunk's finding, local or remote. */
    public record Row(String server, String dim, int x, int z, int count,
                      int limit, MobSettings.From from, String owner,
                      List<MobPlan.TypeCount> types) {
        /**
         * Copies the breakdown so a row never changes after it is built; a null list or null
         * element throws here.
         */
        public Row { types = List.copyOf(types); }
    }

    /** A row with how long ago its server reported it; local rows have age zero. */
    public record Seen(Row row, long ageMs) {
        /**
         * Exactly DIM_MS old is not yet stale.
         */
        public boolean stale() { return ageMs > DIM_MS; }
    }

    /**
     * atMs is this server's clock when the report arrived, so ages never depend on the clocks of
     * different servers agreeing.
     */
    private record Remote(long atMs, List<Row> rows, List<String> dims) {}

    /** Last report per remote server, kept in memory. */
    private static final Map<String, Remote> REMOTE = new HashMap<>();
    /** Separate throttles for asking and for answering. */
    private static long lastAsk;
    private static long lastAnswer;
    private static long refused;
    /** Swappable for tests. */
    private static LongSupplier clock = System::currentTimeMillis;

    private MobLimits() {}

    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    public static MobSettings settings(MinecraftServer server) {
        return MobData.get(server).settings();
    }

    /** Stamps a revision newer than the stored one, saves locally and to
     *  storage, and publishes the result. */
    public static MobSettings setSettings(MinecraftServer server, MobSettings s) {
        MobData data = MobData.get(server);
        long now = System.currentTimeMillis();
        // The revision must be strictly above the stored one, because apply ignores equal
        // revisions. With stored 1000 and a clock reading 900, the stamp is 1001.
        MobSettings stamped = s.withRevision(Math.max(now, data.settings().revision() + 1))
                .sanitised();
        data.setSettings(stamped);
        Storage st = Storage.active();
        if (st != null) {
            st.submit(() -> st.backend().saveMobSettings(stamped));
            st.publish(KIND_SETTINGS, stamped.encode());
        }
        return stamped;
    }

    /** Takes incoming settings only when their revision is newer; equal is a no-op. */
    public static void apply(MinecraftServer server, MobSettings incoming) {
        MobData data = MobData.get(server);
        // Our own published settings come back with an equal revision and are dropped here. An
        // older revision never overwrites a newer one.
        if (incoming.revision() > data.settings().revision()) data.setSettings(incoming);
    }

    // ---------------------------------------------------------------------
    // Predicates
    // ---------------------------------------------------------------------

    public static String dimId(Level level) {
        return level.m_46472_().m_135782_().toString();
    }

    public static String typeId(Entity e) {
        return BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString();
    }

    /** "Counts against the limit": Mob, alive, and the type isn't a `never` entry. */
    public static boolean counts(Entity e, MobSettings s) {
        // The Mob check lets callers cast every counted entity to Mob.
        return e instanceof Mob && e.m_6084_() && !s.never().contains(typeId(e));
    }

    /** Named or owned mobs; removal never touches them. */
    public static boolean kept(Mob m) {
        return m.m_8077_() || m instanceof OwnableEntity o && o.m_21805_() != null;
    }

    /** Countable mobs whose block position lies in the chunk, over the full build height. */
    public static List<Mob> mobsIn(ServerLevel level, ChunkPos pos, MobSettings s) {
        // The box spans the chunk's full block width, with +1 covering the last block. The query
        // can also return entities from neighbouring chunks whose boxes reach in, so the predicate
        // keeps only those whose block position is in this chunk.
        AABB bounds = new AABB(pos.m_45604_(), level.m_141937_(), pos.m_45605_(),
                pos.m_45608_() + 1, level.m_151558_(), pos.m_45609_() + 1);
        List<Mob> out = new ArrayList<>();
        for (Entity e : level.m_6249_((Entity) null, bounds, other ->
                counts(other, s) && new ChunkPos(other.m_20183_()).equals(pos))) {
            out.add((Mob) e);
        }
        return out;
    }

    public static int count(ServerLevel level, ChunkPos pos) {
        return mobsIn(level, pos, settings(level.m_7654_())).size();
    }

    /** The resolved limit for a chunk on this server. */
    public static MobSettings.Limit limitAt(ServerLevel level, ChunkPos pos) {
        return settings(level.m_7654_()).limitFor(
                Storage.currentServerId(), dimId(level), pos.f_45578_, pos.f_45579_);
    }

    // ---------------------------------------------------------------------
    // Enforcement
    // ---------------------------------------------------------------------

    /** The chunk's limit if it is on and already reached, otherwise null. */
    @Nullable
    public static MobSettings.Limit full(ServerLevel level, BlockPos pos) {
        MobSettings s = settings(level.m_7654_());
        // Skips the entity scan when no limit is on anywhere.
        if (!s.anyOn()) return null;
        ChunkPos cp = new ChunkPos(pos);
        MobSettings.Limit l = s.limitFor(
                Storage.currentServerId(), dimId(level), cp.f_45578_, cp.f_45579_);
        // Uses >=, so a chunk exactly at its limit is full. With limit 20 and 20 mobs, the 21st is
        // refused. removeExtras uses > instead, so the same chunk has nothing to remove.
        return l.on() && mobsIn(level, cp, s).size() >= l.limit() ? l : null;
    }

    private static void tell(ServerPlayer p, MobSettings.Limit l) {
        p.m_5661_(Component.m_237110_("message.bsp_server_utilities.mobs.full", l.limit()), true);
    }

    /** Spawns refused since startup. */
    public static long refused() {
        return refused;
    }

    // ---------------------------------------------------------------------
    // Spawn gating
    // ---------------------------------------------------------------------

    /** Spawn reasons the per-chunk limit applies to. */
    public static final Set<MobSpawnType> REFUSED = Set.copyOf(EnumSet.of(
            MobSpawnType.NATURAL,
            MobSpawnType.CHUNK_GENERATION,
            MobSpawnType.SPAWNER,
            MobSpawnType.STRUCTURE,
            MobSpawnType.BREEDING,
            MobSpawnType.MOB_SUMMONED,
            MobSpawnType.REINFORCEMENT,
            MobSpawnType.SPAWN_EGG,
            MobSpawnType.COMMAND,
            MobSpawnType.DISPENSER,
            MobSpawnType.PATROL));

    private static boolean countsType(MinecraftServer server, @Nullable EntityType<?> type) {
        // An unknown type is treated as counting.
        return type == null || !settings(server)
                .never().contains(BuiltInRegistries.f_256780_.m_7981_(type).toString());
    }

    public static void registerEvents() {
        // Spawns into a full chunk are cancelled.
        MinecraftForge.EVENT_BUS.addListener((MobSpawnEvent.FinalizeSpawn e) -> {
            // Spawn reasons outside REFUSED are never limited.
            if (!REFUSED.contains(e.getSpawnType())) return;
            if (!(e.getLevel() instanceof ServerLevel level)
                    || !counts(e.getEntity(), settings(level.m_7654_()))) return;
            BlockPos pos = BlockPos.m_274561_(e.getX(), e.getY(), e.getZ());
            if (full(level, pos) != null) {
                e.setSpawnCancelled(true);
                e.setCanceled(true);
                refused += 1;
            }
        });
        // Breeding in a full chunk is cancelled and the player who caused it is told.
        MinecraftForge.EVENT_BUS.addListener((BabyEntitySpawnEvent e) -> {
            if (e.getParentA().m_9236_() instanceof ServerLevel level
                    && countsType(level.m_7654_(), e.getChild() != null
                            ? e.getChild().m_6095_() : e.getParentA().m_6095_())) {
                MobSettings.Limit l = full(level, e.getParentA().m_20183_());
                if (l != null) {
                    e.setCanceled(true);
                    refused += 1;
                    if (e.getCausedByPlayer() instanceof ServerPlayer p) tell(p, l);
                }
            }
        });
        // Spawn egg used on a block: the mob appears in the clicked block when it
        // has no collision shape, otherwise next to the clicked face.
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            Item item = e.getItemStack().m_41720_();
            if (!(item instanceof SpawnEggItem egg)) return;
            ServerLevel level = p.m_284548_();
            BlockPos pos = e.getPos();
            // An egg used on a spawner changes the spawner's mob instead of spawning one.
            if (level.m_7702_(pos) instanceof SpawnerBlockEntity) return;
            // A missing face is treated as UP.
            Direction face = e.getFace() == null ? Direction.UP : e.getFace();
            BlockPos at = level.m_8055_(pos).m_60812_(level, pos).m_83281_() ? pos : pos.m_121945_(face);
            if (eggRefused(p, egg, e.getItemStack(), at)) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
            }
        });
        // Spawn egg used without a block target, checked at the player's position.
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            Item item = e.getItemStack().m_41720_();
            if (!(item instanceof SpawnEggItem egg)) return;
            if (eggRefused(p, egg, e.getItemStack(), p.m_20183_())) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
            }
        });
        // Spawn egg used directly on a mob.
        MinecraftForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            Item item = e.getItemStack().m_41720_();
            if (!(item instanceof SpawnEggItem egg)) return;
            if (e.getTarget() instanceof Mob mob
                    && eggRefused(p, egg, e.getItemStack(), mob.m_20183_())) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    /** Refuses an egg whose mob type counts when the chunk at `at` is full:
     *  counts the refusal, tells the player and returns true. */
    private static boolean eggRefused(ServerPlayer p, SpawnEggItem egg, ItemStack stack, BlockPos at) {
        ServerLevel level = p.m_284548_();
        // The type comes from the stack's tag. A null type counts, as in countsType.
        if (!countsType(level.m_7654_(), egg.m_43228_(stack.m_41783_()))) return false;
        MobSettings.Limit l = full(level, at);
        if (l == null) return false;
        refused += 1;
        tell(p, l);
        return true;
    }

    // ---------------------------------------------------------------------
    // Reporting
    // ---------------------------------------------------------------------

    private static double fullness(Row r) {
        // A limit of zero or less gives fullness 0, so such rows sort after every row with a
        // positive limit. Count 30 with limit 20 gives 1.5.
        return r.limit() > 0 ? (double) r.count() / r.limit() : 0;
    }

    /** Fullest first, then the larger count. */
    public static final Comparator<Row> WORST =
            Comparator.comparingDouble(MobLimits::fullness).reversed()
                    .thenComparing(Comparator.comparingInt(Row::count).reversed());

    private static String ownerName(MinecraftServer server, UUID id) {
        // Without that lookup, owners show as an empty name.
        if (server.m_129927_() == null) return "";
        return server.m_129927_().m_11002_(id).map(GameProfile::getName).orElse("");
    }

    /** Owner name of the Compact Machines room at a chunk, or empty. */
    public static String roomOwner(MinecraftServer server, ServerLevel level, ChunkPos pos) {
        if (!CompactMachines.present() || !level.m_46472_().equals(CompactMachines.ROOMS_LEVEL)) return "";
        return CompactMachines.room(server, pos)
                .map(r -> ownerName(server, r.owner())).orElse("");
    }

    /** This server's chunks holding at least {@link #MIN_SHOWN} countable mobs,
     *  worst first, at most {@link #SHOWN}. */
    public static List<Row> localFullest(MinecraftServer server) {
        MobSettings s = settings(server);
        String here = Storage.currentServerId();
        List<Row> rows = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            // One pass buckets the level's mobs by chunk.
            Map<Long, List<Mob>> byChunk = new HashMap<>();
            for (Entity e : level.m_8583_()) {
                if (counts(e, s)) {
                    // Chunks are keyed by their packed long, so one map covers the whole level.
                    byChunk.computeIfAbsent(new ChunkPos(e.m_20183_()).m_45588_(),
                            k -> new ArrayList<>()).add((Mob) e);
                }
            }
            String dim = dimId(level);
            boolean rooms = CompactMachines.present() && level.m_46472_().equals(CompactMachines.ROOMS_LEVEL);
            for (Map.Entry<Long, List<Mob>> e : byChunk.entrySet()) {
                // Small chunks are skipped before any limit or room lookup.
                if (e.getValue().size() < MIN_SHOWN) continue;
                ChunkPos pos = new ChunkPos(e.getKey());
                MobSettings.Limit l = s.limitFor(here, dim, pos.f_45578_, pos.f_45579_);
                String owner = "";
                if (rooms) owner = CompactMachines.room(server, pos)
                        .map(r -> ownerName(server, r.owner())).orElse("");
                rows.add(new Row(here, dim, pos.f_45578_, pos.f_45579_,
                        e.getValue().size(), l.limit(), l.from(), owner, types(e.getValue())));
            }
        }
        rows.sort(WORST);
        // Copying the head means the result holds no view into the full sorted list.
        return rows.size() > SHOWN ? List.copyOf(rows.subList(0, SHOWN)) : rows;
    }

    /** The per-type breakdown, capped at {@link #MAX_TYPES}. */
    public static List<MobPlan.TypeCount> types(List<Mob> mobs) {
        List<MobPlan.TypeCount> all = allTypes(mobs);
        return all.size() > MAX_TYPES ? List.copyOf(all.subList(0, MAX_TYPES)) : all;
    }

    /** The per-type breakdown, uncapped, in {@link MobPlan#ORDER}. */
    public static List<MobPlan.TypeCount> allTypes(List<Mob> mobs) {
        // Each value holds the total and the number kept. Final order comes from the sort below,
        // not from insertion order.
        Map<String, int[]> by = new LinkedHashMap<>(); // count, kept
        for (Mob m : mobs) {
            int[] n = by.computeIfAbsent(typeId(m), k -> new int[2]);
            n[0]++;
            if (kept(m)) n[1]++;
        }
        List<MobPlan.TypeCount> out = new ArrayList<>();
        by.forEach((t, n) -> out.add(new MobPlan.TypeCount(t, n[0], n[1])));
        out.sort(MobPlan.ORDER);
        return out;
    }

    /** Every dimension this server has. */
    public static List<String> localDims(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) out.add(dimId(level));
        return out;
    }

    /** Asks the other servers for their fullest chunks, throttled. */
    public static void askNetwork() {
        Storage s = Storage.active();
        long now = clock.getAsLong();
        // lastAsk starts at zero, so the first ask goes out unless the clock reads below
        // ANSWER_MS.
        if (s != null && now - lastAsk >= ANSWER_MS) {
            lastAsk = now;
            s.publish(KIND_ASK, s.serverId());
        }
    }

    /** Publishes this server's fullest chunks in reply to an ask, throttled. */
    private static void answer(MinecraftServer server) {
        Storage s = Storage.active();
        long now = clock.getAsLong();
        // Asks arriving within ANSWER_MS of the last answer get no reply. Several servers asking
        // at once cause a single answer.
        if (s == null || now - lastAnswer < ANSWER_MS) return;
        lastAnswer = now;
        s.publish(KIND_FULLEST, encode(s.serverId(), localDims(server), localFullest(server)));
        Crowding.publish(server);
    }

    public static String encode(String serverId, List<String> dims, List<Row> rows) {
        // The first line is the id, SEP, then the comma-joined dims, for example "a" SEP
        // "minecraft:overworld,minecraft:the_nether". Each row follows on its own line.
        StringBuilder b = new StringBuilder(serverId).append(SEP).append(String.join(",", dims));
        for (Row r : rows) {
            StringBuilder t = new StringBuilder();
            for (MobPlan.TypeCount c : r.types()) {
                t.append(t.length() == 0 ? "" : ",")
                        .append(c.type()).append('=').append(c.count()).append('/').append(c.kept());
            }
            // Row layout: dim|x|z|count|limit|from|owner|types. Types look like
            // "minecraft:zombie=20/0,minecraft:cow=5/2", meaning type=count/kept.
            b.append('\n').append(r.dim()).append('|').append(r.x()).append('|').append(r.z())
                    .append('|').append(r.count()).append('|').append(r.limit())
                    .append('|').append(r.from().name()).append('|')
                    .append(r.owner().replace('|', '/').replace('\n', ' ')).append('|') // end always present
                    .append(t);
        }
        return b.toString();
    }

    /** A bad first line drops the whole payload; bad rows are skipped. */
    @Nullable
    private static Remote decode(String payload, String[] serverOut) {
        String[] lines = payload.split("\n");
        // The -1 limit keeps an empty dims part, so "id" SEP still splits into two parts.
        String[] head = lines[0].split(SEP, -1);
        if (head.length != 2 || head[0].isBlank()) return null;
        serverOut[0] = head[0];
        // An empty dims part yields no dimensions rather than one empty name.
        List<String> dims = head[1].isEmpty() ? List.of() : List.of(head[1].split(","));
        List<Row> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            // The -1 limit keeps empty owner and types fields, so a valid row always splits into
            // exactly eight parts.
            String[] f = lines[i].split("\\|", -1);
            if (f.length != 8) continue;
            try {
                List<MobPlan.TypeCount> types = new ArrayList<>();
                for (String t : f[7].isEmpty() ? new String[0] : f[7].split(",")) {
                    // lastIndexOf finds the final = and /, so a type id containing either still
                    // parses. In "a=3/1", eq is 1 and sl is 3. Entries missing either mark are
                    // dropped silently.
                    int eq = t.lastIndexOf('='), sl = t.lastIndexOf('/');
                    if (eq > 0 && sl > eq) {
                        types.add(new MobPlan.TypeCount(t.substring(0, eq),
                                Integer.parseInt(t.substring(eq + 1, sl)),
                                Integer.parseInt(t.substring(sl + 1))));
                    }
                }
                rows.add(new Row(head[0], f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                        MobSettings.From.valueOf(f[5]), f[6], types));
            } catch (IllegalArgumentException ignored) {
                // One bad row never takes its siblings with it.
            }
        }
        return new Remote(clock.getAsLong(), List.copyOf(rows), dims);
    }

    public static void applyFullest(String payload) {
        String[] server = new String[1];
        Remote r = decode(payload, server);
        // The new report replaces the sender's previous one entirely.
        if (r == null || server[0].equals(Storage.currentServerId())) return; // our own echo
        REMOTE.put(server[0], r);
    }

    /** Local and remote rows merged, worst first, at most {@link #SHOWN};
     *  remote reports older than {@link #DROP_MS} are left out. */
    public static List<Seen> networkFullest(MinecraftServer server) {
        long now = clock.getAsLong();
        List<Seen> out = new ArrayList<>();
        for (Row r : localFullest(server)) out.add(new Seen(r, 0));
        REMOTE.forEach((srv, remote) -> {
            long age = now - remote.atMs();
            // Rows between DIM_MS and DROP_MS old are listed but marked stale. Older reports stay
            // in REMOTE and are skipped here.
            if (age <= DROP_MS) for (Row r : remote.rows()) out.add(new Seen(r, age));
        });
        // Age plays no part in ranking; local and remote rows compete on WORST alone.
        out.sort(Comparator.comparing(Seen::row, WORST));
        return out.size() > SHOWN ? List.copyOf(out.subList(0, SHOWN)) : out;
    }

    /** This server's dimensions plus those of every remote that reported recently. */
    public static List<String> networkDims(MinecraftServer server) {
        long now = clock.getAsLong();
        // TreeSet sorts the names and merges dimensions several servers share.
        Set<String> all = new TreeSet<>(localDims(server));
        REMOTE.forEach((srv, r) -> { if (now - r.atMs() <= DROP_MS) all.addAll(r.dims()); });
        return List.copyOf(all);
    }

    // ---------------------------------------------------------------------
    // Acting on a chunk
    // ---------------------------------------------------------------------

    /** Pins a chunk limit unless one already exists: the current limit if on,
     *  otherwise the chunk's count (at least 1). */
    public static MobSettings addChunk(MinecraftServer server, String onServer,
                                       String dim, int x, int z, int count) {
        MobSettings s = settings(server);
        // An existing chunk entry returns the settings unchanged, with no new revision and nothing
        // published.
        if (s.chunks().stream().anyMatch(c -> c.is(onServer, dim, x, z))) return s;
        MobSettings.Limit l = s.limitFor(onServer, dim, x, z);
        return setSettings(server, s.withChunk(
                onServer, dim, x, z, l.on() ? l.limit() : Math.max(1, count)));
    }

    /** A readable place: the owner's room for a Compact Machines room,
     *  otherwise the dimension and chunk coordinates. */
    public static String place(MinecraftServer server, ServerLevel level, ChunkPos c) {
        if (CompactMachines.present() && level.m_46472_().equals(CompactMachines.ROOMS_LEVEL)) {
            String owner = CompactMachines.room(server, c)
                    .map(r -> ownerName(server, r.owner())).orElse("");
            if (!owner.isEmpty()) return owner + "'s room";
        }
        return MobPlan.words(dimId(level)) + " " + c.f_45578_ + " " + c.f_45579_;
    }

    /** Removes the surplus of an over-limit loaded chunk on this server as
     *  planned by {@link MobPlan#plan}, never touching kept mobs, and logs it.
     *  Returns how many mobs were removed. */
    public static int removeExtras(ServerPlayer by, String dim, int x, int z) {
        MinecraftServer server = by.f_8924_;
        ResourceLocation id = ResourceLocation.m_135820_(dim);
        ServerLevel level = id == null ? null : server.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, id));
        // Returns 0 when the id does not parse, no level has that key, or the chunk check on x, z
        // fails.
        if (level == null || !level.m_7726_().m_5563_(x, z)) return 0;
        MobSettings s = settings(server);
        ChunkPos pos = new ChunkPos(x, z);
        MobSettings.Limit l = s.limitFor(Storage.currentServerId(), dim, x, z);
        List<Mob> mobs = mobsIn(level, pos, s);
        // Exactly at the limit is not over it.
        if (!l.on() || mobs.size() <= l.limit()) return 0; // not over the limit
        // The plan is built from the uncapped breakdown, so types beyond MAX_TYPES can still be
        // removed.
        List<MobPlan.TypeCount> plan = MobPlan.plan(allTypes(mobs), mobs.size(), l.limit());
        int removed = 0;
        for (MobPlan.TypeCount t : plan) {
            int left = t.count();
            for (Mob m : mobs) {
                // Kept mobs are never removed, even when the plan names their type, so removed can
                // fall short of the plan.
                if (left > 0 && m.m_6084_() && typeId(m).equals(t.type()) && !kept(m)) {
                    m.m_146870_();
                    left--;
                    removed++;
                }
            }
        }
        // Nothing is logged when no mob was removed.
        if (removed == 0) return 0; // nothing removable
        String name = by.m_36316_().getName();
        String text = name + " removed " + removed + " mobs from "
                + place(server, level, pos) + " on " + Storage.currentServerId()
                + " (" + mobs.size() + ", limit " + l.limit() + "): "
                + MobPlan.describe(plan);
        ActionLog.record(server, ActionLog.entryFor(by,
                ActionLog.tracked(by).orElse(new Staff.Role("", "Admin", 0xFFD23A)),
                "mob", text));
        return removed;
    }

    // ---------------------------------------------------------------------
    // Wiring
    // ---------------------------------------------------------------------

    public static void registerNotices() {
        Storage.on(KIND_SETTINGS, (srv, n) -> {
            MobSettings s = MobSettings.decode(n.payload());
            if (s != null) apply(srv, s);
        });
        Storage.on(KIND_ASK, (srv, n) -> answer(srv));
        Storage.on(KIND_FULLEST, (srv, n) -> applyFullest(n.payload()));
    }

    public static void onServerStarted(MinecraftServer server) {
        // These statics persist across server starts in the same process, so remote reports and
        // the refusal count are reset for each start.
        REMOTE.clear();
        refused = 0;
        Storage s = Storage.active();
        if (s != null) {
            // Storage without settings gets ours; otherwise the stored ones
            // are applied if newer.
            MobSettings ours = settings(server);
            // The storage read runs off the server thread. Applying stored settings is handed back
            // with execute, while ours is read before submitting.
            s.submit(() -> {
                MobSettings shared = s.backend().loadMobSettings();
                if (shared == null) s.backend().saveMobSettings(ours);
                else server.execute(() -> apply(server, shared));
            });
        }
    }

    public static void useForTests(LongSupplier testClock) { clock = testClock; }
    /**
     * Also clears remote reports and both throttles, so one test's state does not carry into the
     * next; refused is not reset.
     */
    public static void useReal() {
        clock = System::currentTimeMillis;
        REMOTE.clear();
        lastAsk = lastAnswer = 0;
    }
}
