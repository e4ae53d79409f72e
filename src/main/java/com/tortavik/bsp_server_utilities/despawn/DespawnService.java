package com.tortavik.bsp_server_utilities.despawn;

import com.tortavik.bsp_server_utilities.storage.Storage;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Dropped-item retention: every dropped item and orb is stamped with the time
 * it was first seen and removed once its own limit has passed. Vanilla's item
 * lifespan is raised past that limit so the removal here comes first.
 */
public final class DespawnService {
    public static final String KIND_SETTINGS = "despawn_settings";
    /** Persistent-data key holding the time an item or orb was first seen. */
    public static final String STAMP = "bsp_su_dropped";
    /** Marks a death drop so a different limit can apply. */
    public static final String DEATH = "bsp_su_death";

    /** How often check() runs, in ticks. */
    public static final int CHECK_TICKS = 100;

    /** Vanilla's own item lifetime, ticks. */
    public static final int VANILLA_TICKS = 6000;

    /**
     * 20 ticks per second times 60 seconds.
     */
    private static final long TICKS_PER_MINUTE = 1200L;

    /** Every tracked entity, by reference. */
    private static final java.util.Set<net.minecraft.world.entity.Entity> DROPPED =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    // Callbacks run whenever the settings change.
    private static final java.util.List<Runnable> LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void onChange(Runnable r) {
        LISTENERS.add(r);
    }

    private static void changed() {
        LISTENERS.forEach(Runnable::run);
    }
    /**
     * Each entry is {minute, items, orbs}, appended in time order with the oldest first.
     */
    private static final java.util.Deque<long[]> REMOVED = new java.util.ArrayDeque<>();
    private static long ticks;

    @Nullable
    private static java.util.function.LongSupplier clockOverride;

    private DespawnService() {}

    /** Overworld game time, or the test clock when one is set. */
    public static long now(MinecraftServer server) {
        return clockOverride != null ? clockOverride.getAsLong() : server.m_129783_().m_46467_();
    }

    public static DespawnSettings settings(MinecraftServer server) {
        return DespawnData.get(server).settings();
    }

    /** Apply a change and offer it to the network. */
    public static DespawnSettings setSettings(MinecraftServer server, DespawnSettings s) {
        com.tortavik.bsp_server_utilities.setup.SetupService.touched(
                server, com.tortavik.bsp_server_utilities.setup.Feature.DESPAWN);
        // The revision is the wall clock unless that is not above the current value. With current
        // 5000 and clock 4000 the result is 5001. Other servers adopt only strictly higher
        // revisions.
        DespawnData data = DespawnData.get(server);
        // The new revision is always above the current one.
        DespawnSettings next = s.withRevision(Math.max(System.currentTimeMillis(),
                data.settings().revision() + 1)).sanitised();
        data.setSettings(next);
        Storage st = Storage.active();
        if (st != null) {
            st.submit(() -> st.backend().saveDespawnSettings(next));
            st.publish(KIND_SETTINGS, next.encode());
        }
        // Tracked items take on the new lifespans before listeners hear of the change.
        relife(server);
        changed();
        return next;
    }

    // ----- shared settings -----------------------------------------------------

    /** Adopt the network's settings if they are newer than ours. */
    public static void apply(MinecraftServer server, DespawnSettings shared) {
        DespawnData data = DespawnData.get(server);
        // Strictly greater, so an equal revision, such as this server's own published settings
        // coming back, changes nothing.
        if (shared.revision() > data.settings().revision()) {
            data.setSettings(shared);
            relife(server);
            changed();
        }
    }

    // ----- the lifetime model --------------------------------------------------

    /**
     * Whether the item's own mod decides its lifetime: a {@code bsp_core} item,
     * or one whose entity lifespan differs from vanilla's 6000.
     */
    public static boolean modTimed(net.minecraft.world.entity.item.ItemEntity item) {
        net.minecraft.world.item.ItemStack stack = item.m_32055_();
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return "bsp_core".equals(id.m_135827_())
                || stack.getEntityLifespan(item.m_9236_()) != VANILLA_TICKS;
    }

    /** The removal limit in ticks, or -1 when none applies. */
    public static long limitTicks(net.minecraft.world.entity.Entity entity, DespawnSettings s) {
        if (entity instanceof net.minecraft.world.entity.ExperienceOrb) {
            // Orbs take the item limit only when orbsFollow is set. For example, 10 minutes gives
            // 12000 ticks.
            return s.orbsFollow() ? s.itemMinutes() * TICKS_PER_MINUTE : -1L;
        }
        if (entity instanceof net.minecraft.world.entity.item.ItemEntity item && !modTimed(item)) {
            DespawnSettings.ItemTime ex = s.exception(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(item.m_32055_().m_41720_()).toString());
            // An exception overrides the death limit too. Zero minutes means the item is never
            // removed.
            if (ex != null) return ex.minutes() == 0 ? -1L : ex.minutes() * TICKS_PER_MINUTE;
            boolean death = item.getPersistentData().m_128471_(DEATH);
            return (death ? s.deathMinutes() : s.itemMinutes()) * TICKS_PER_MINUTE;
        }
        return -1L; // modded timers, throwables — not ours to shorten
    }

    /** True for anything the server's Clear Items leaves alone. */
    public static boolean clearKeeps(net.minecraft.world.entity.Entity entity, DespawnSettings s) {
        if (entity instanceof net.minecraft.world.entity.item.ItemEntity item) {
            if (modTimed(item)) return true;
            DespawnSettings.ItemTime ex = s.exception(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(item.m_32055_().m_41720_()).toString());
            // Only mod-timed items and zero-minute exceptions survive a clear. Orbs never do, and
            // any other entity type is always kept.
            return ex != null && ex.minutes() == 0;
        }
        return !(entity instanceof net.minecraft.world.entity.ExperienceOrb);
    }

    private static void lifespan(net.minecraft.world.entity.Entity entity, DespawnSettings s) {
        // Mod-timed items keep the lifespan their own mod set.
        if (!(entity instanceof net.minecraft.world.entity.item.ItemEntity item) || modTimed(item)) return;
        long limit = limitTicks(entity, s);
        if (com.tortavik.bsp_server_utilities.setup.Switches.off(
                com.tortavik.bsp_server_utilities.setup.Feature.DESPAWN)) {
            item.lifespan = VANILLA_TICKS; // vanilla's lifetime
        } else if (!s.enabled()) {
            // Vanilla removes the item at the configured limit, capped at
            // Integer.MAX_VALUE.
            item.lifespan = limit < 0 ? Integer.MAX_VALUE : (int) limit;
        } else {
            // A minute of slack past the limit, so check() removes it first.
            item.lifespan = limit < 0 ? Integer.MAX_VALUE
                    : (int) Math.min(Integer.MAX_VALUE, limit + TICKS_PER_MINUTE);
        }
    }

    /** A switch changed: re-derive every tracked item's lifespan at once. */
    public static void switched(MinecraftServer server) {
        relife(server);
    }

    /** Item entities and experience orbs are the ones tracked. */
    private static boolean ours(net.minecraft.world.entity.Entity e) {
        return e instanceof net.minecraft.world.entity.item.ItemEntity
                || e instanceof net.minecraft.world.entity.ExperienceOrb;
    }

    private static void relife(MinecraftServer server) {
        DespawnSettings s = settings(server);
        for (net.minecraft.world.entity.Entity e : java.util.List.copyOf(DROPPED)) lifespan(e, s);
    }

    // ----- arrival and departure -------------------------------------------------

    /**
     * An item or orb is joining a level. Returns false when it should not be
     * added: cleared already, or loaded from disk past its limit.
     */
    public static boolean onJoin(net.minecraft.world.entity.Entity entity, boolean fromDisk) {
        // Client levels and untracked types are accepted untouched. With the feature switched off,
        // nothing is stamped or tracked.
        if (!ours(entity) || !(entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return true;
        if (com.tortavik.bsp_server_utilities.setup.Switches.off(
                com.tortavik.bsp_server_utilities.setup.Feature.DESPAWN)) {
            return true;
        }
        MinecraftServer server = level.m_7654_();
        DespawnSettings s = settings(server);
        var data = entity.getPersistentData();
        long now = now(server);

        boolean stamped = data.m_128441_(STAMP);
        if (fromDisk) {
            long cleared = DespawnData.get(server).clearedBefore();
            // A stamp older than a clear is gone, whether or not its entity
            // was loaded when the clear ran.
            boolean beforeClear = cleared > 0 && (!stamped
                    || data.m_128454_(STAMP) < cleared);
            if (beforeClear && !clearKeeps(entity, s)) {
                com.tortavik.bsp_server_utilities.rooms.RoomLosses.itemGone(entity, "cleared");
                // Returning false makes the join listener cancel the join. Cleared items are not
                // added to the hourly count.
                return false;
            }
            // Or it may already be past its limit.
            long limit = limitTicks(entity, s);
            // Unstamped entities have no age yet, so only the clear check applies to them.
            if (s.enabled() && stamped && limit >= 0
                    && now - data.m_128454_(STAMP) >= limit) {
                count(server, entity);
                com.tortavik.bsp_server_utilities.rooms.RoomLosses.itemGone(entity, "despawned");
                return false;
            }
        }

        // An existing stamp is kept so the age carries on.
        if (!stamped) data.m_128356_(STAMP, now);

        lifespan(entity, s); // the raised limit outruns vanilla's own death
        // Tracked even with no limit, so a later settings change can re-derive its lifespan.
        DROPPED.add(entity);
        return true;
    }

    public static void onLeave(net.minecraft.world.entity.Entity entity) {
        DROPPED.remove(entity);
    }

    /** Despawn everything past its limit while its chunk is loaded. */
    public static int check(MinecraftServer server) {
        DespawnSettings s = settings(server);
        if (!s.enabled() || com.tortavik.bsp_server_utilities.setup.Switches.off(
                com.tortavik.bsp_server_utilities.setup.Feature.DESPAWN)) return 0;
        long now = now(server);
        int gone = 0;
        for (net.minecraft.world.entity.Entity e : java.util.List.copyOf(DROPPED)) {
            // Drop entries for entities that are already removed.
            if (e.m_213877_()) {
                DROPPED.remove(e);
                continue;
            }
            long limit = limitTicks(e, s);
            if (limit < 0) continue;
            // Example: now 30000, stamp 18000 and limit 12000 give an age of 12000, so the entity
            // is removed.
            long age = now - e.getPersistentData().m_128454_(STAMP);
            if (age >= limit) {
                count(server, e);
                com.tortavik.bsp_server_utilities.rooms.RoomLosses.itemGone(e, "despawned");
                e.m_146870_();
                DROPPED.remove(e);
                gone++;
            } else if (e instanceof net.minecraft.world.entity.ExperienceOrb orb && limit > VANILLA_TICKS) {
                // Reset the orb's age so vanilla's own orb timer does not
                // remove it before its limit.
                ((com.tortavik.bsp_server_utilities.mixin.ExperienceOrbAccess) orb).bspSu$setAge(0);
            }
        }
        return gone;
    }

    /**
     * Returns a fresh list of live entities only, so callers may remove entities while they
     * iterate.
     */
    public static java.util.List<net.minecraft.world.entity.Entity> dropped() {
        java.util.List<net.minecraft.world.entity.Entity> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : DROPPED) if (!e.m_213877_()) out.add(e);
        return out;
    }

    // ----- the one-hour window: removals only ----------------------------------

    /** Records one removal in the current minute, keeping about an hour of history. */
    static void count(MinecraftServer server, net.minecraft.world.entity.Entity entity) {
        // Buckets are game minutes. Pruning keeps minute-60 through minute, which is 61 buckets:
        // at minute 100 it keeps 40 to 100. The newest bucket is always kept.
        long minute = now(server) / TICKS_PER_MINUTE;
        long[] last = REMOVED.peekLast();
        if (last == null || last[0] != minute) REMOVED.addLast(last = new long[] {minute, 0, 0});
        last[entity instanceof net.minecraft.world.entity.ExperienceOrb ? 2 : 1]++;
        while (REMOVED.size() > 1 && REMOVED.peekFirst()[0] < minute - 60) REMOVED.pollFirst();
    }

    /** {@code {items, orbs}} removed in the last hour. */
    public static long[] removedLastHour(MinecraftServer server) {
        long minute = now(server) / TICKS_PER_MINUTE;
        long[] out = new long[2];
        for (long[] r : REMOVED) {
            // Same bound as the pruning in count(), so stale buckets still queued are not summed.
            if (r[0] >= minute - 60) {
                out[0] += r[1];
                out[1] += r[2];
            }
        }
        return out;
    }

    // ----- events --------------------------------------------------------------

    public static void registerEvents() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.entity.EntityJoinLevelEvent e) -> {
                    // Only server levels are tracked.
                    if (e.getLevel().m_5776_()) return;
                    // A false result from onJoin stops the entity from being added at all.
                    if (!onJoin(e.getEntity(), e.loadedFromDisk())) e.setCanceled(true);
                });
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.entity.EntityLeaveLevelEvent e) -> {
                    if (!e.getLevel().m_5776_()) onLeave(e.getEntity());
                });
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                (net.minecraftforge.event.entity.living.LivingDropsEvent e) -> {
                    // Player death drops are marked so the death limit applies.
                    if (!(e.getEntity() instanceof net.minecraft.world.entity.player.Player)) return;
                    for (net.minecraft.world.entity.item.ItemEntity item : e.getDrops()) {
                        item.getPersistentData().m_128379_(DEATH, true);
                    }
                });
    }

    // ----- network inbound -------------------------------------------------------

    public static void registerNotices() {
        Storage.on(KIND_SETTINGS, (srv, n) -> {
            DespawnSettings s = DespawnSettings.decode(n.payload());
            if (s != null) apply(srv, s);
        });
    }

    /** Fresh session, fresh counts. */
    public static void onServerStarted(MinecraftServer server) {
        // ticks restarts at 0, so the first check() runs on tick 100.
        REMOVED.clear();
        ticks = 0;
        Storage s = Storage.active();
        if (s != null) {
            // Load the network's settings; if there are none, seed them with ours.
            s.submit(() -> {
                DespawnSettings shared = s.backend().loadDespawnSettings();
                if (shared == null) {
                    // With no shared settings yet, this server's own settings are saved as the
                    // network's.
                    s.backend().saveDespawnSettings(settings(server));
                } else {
                    // apply is handed to server.execute so that it runs as a server task.
                    server.execute(() -> apply(server, shared));
                }
            });
        }
    }

    public static void onServerStopped() {
        // Entities from a stopped server are not held across sessions.
        DROPPED.clear();
    }

    /** Runs check() every CHECK_TICKS ticks. */
    public static void tick(MinecraftServer server) {
        // 100 ticks is five seconds.
        if (++ticks % CHECK_TICKS == 0) check(server);
    }

    // ----- test hooks -------------------------------------------------------------

    public static void useForTests(@Nullable java.util.function.LongSupplier clock) {
        clockOverride = clock;
    }

    public static void trackForTests(net.minecraft.world.entity.Entity e) {
        DROPPED.add(e);
    }

    public static void forgetForTests(net.minecraft.world.entity.Entity e) {
        DROPPED.remove(e);
    }
}
