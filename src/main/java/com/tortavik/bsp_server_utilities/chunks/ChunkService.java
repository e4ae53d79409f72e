package com.tortavik.bsp_server_utilities.chunks;

import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Chunk unloading engine: the slow sweep that suspends away players'
 * chunk tickets, the rate-limited bring-back, and the player hooks.
 * Settings and suspensions are kept in {@link ChunkData}; discovery is
 * in {@link ChunkTickets} and {@link ChunkOwners}.
 *
 * <p>Tickets of mods that are {@link ChunkSettings#exempt} are never
 * touched. Everything suspended goes through
 * {@link ChunkData#suspended} so restart and bring-back work off the
 * same book.</p>
 */
public final class ChunkService {

    private ChunkService() {}

    /** A live chunk ticket as shown to admins, with its owner resolved. */
    public record Live(ChunkTickets.Ticket ticket, @Nullable UUID player,
                       @Nullable ChunkOwners.How how) {
    }

    private record Pending(ChunkTickets.Ticket ticket, @Nullable UUID player) {
    }

    /**
     * Queue of tickets waiting to come back, drained RESTORES_PER_TICK at a time. The same ticket
     * may be queued more than once; restore() skips any entry whose suspension has already been
     * taken.
     */
    private static final Deque<Pending> RESTORES = new ArrayDeque<>();
    /**
     * Owner lookups by ticket key. Only found owners are cached, so unowned tickets are looked up
     * again on each call. Cleared at every sweep and server start so owners are re-resolved.
     */
    private static final Map<String, ChunkOwners.Found> OWNERS = new HashMap<>();
    /**
     * Copy-on-write, so a listener may register while changed() is notifying without breaking the
     * iteration.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static long ticks;
    private static long startedMs;
    private static LongSupplier clock = System::currentTimeMillis;
    @Nullable
    private static Supplier<Collection<ServerPlayer>> playersOverride;

    public static void onChange(Runnable r) {
        LISTENERS.add(r);
    }

    private static void changed() {
        LISTENERS.forEach(Runnable::run);
    }

    // SETTINGS

    public static ChunkSettings settings(MinecraftServer server) {
        return ChunkData.get(server).settings();
    }

    /**
     * Save new settings, share them and apply the change. Bumps the
     * revision so the update outranks the shared row.
     */
    public static ChunkSettings setSettings(MinecraftServer server, ChunkSettings s) {
        SetupService.touched(server, Feature.CHUNKS);
        ChunkData data = ChunkData.get(server);
        ChunkSettings before = data.settings();
        // The revision must rise strictly even if the clock is behind the stored one. For example,
        // with a stored revision of 1000 and a clock of 900, the new revision is 1001.
        ChunkSettings next = s.withRevision(Math.max(System.currentTimeMillis(), before.revision() + 1)).sanitised();
        data.setSettings(next);
        Storage st = Storage.active();
        if (st != null) {
            st.submit(() -> st.backend().saveChunkSettings(next));
            st.publish(KIND_SETTINGS, next.encode());
        }
        afterSettings(server, before, next);
        return next;
    }

    /** Apply shared settings when they are newer than ours. */
    public static void apply(MinecraftServer server, ChunkSettings shared) {
        ChunkData data = ChunkData.get(server);
        ChunkSettings before = data.settings();
        // Strictly newer only; an equal revision changes nothing.
        if (shared.revision() > before.revision()) {
            data.setSettings(shared);
            afterSettings(server, before, shared);
        }
    }

    /**
     * After any settings change: players added to always-loaded get
     * their chunks queued for return, and newly exempted mods'
     * suspensions are queued for bring-back.
     */
    private static void afterSettings(MinecraftServer server, ChunkSettings before, ChunkSettings next) {
        for (ChunkSettings.Player p : next.alwaysLoaded()) {
            if (!before.alwaysLoaded(p.id())) queueRestore(server, p.id());
        }
        for (ChunkData.Suspended s : List.copyOf(ChunkData.get(server).suspended().values())) {
            if (next.exempt(s.ticket().modId())) RESTORES.add(new Pending(s.ticket(), s.player()));
        }
        changed();
    }

    // AWAY TIME

    private static boolean online(MinecraftServer server, UUID player) {
        if (playersOverride != null) {
            return playersOverride.get().stream().anyMatch(p -> p.m_20148_().equals(player));
        }
        return server.m_6846_().m_11259_(player) != null;
    }

    /**
     * How long {@code player} has been away: while online, how long they
     * have been AFK (0 when active), else the time since they last left,
     * or since the server started when no leave time is known.
     */
    public static long awayMs(MinecraftServer server, UUID player) {
        if (online(server, player)) return AfkService.afkForMs(player);
        Long left = ChunkData.get(server).lastLeft(player);
        // Clamped at 0 so a leave time later than the clock never gives a negative away time.
        return Math.max(0L, clock.getAsLong() - (left == null ? startedMs : left));
    }

    // SWEEP

    /** All live chunk tickets, grouped by dimension, owners resolved. */
    public static List<Live> live(MinecraftServer server) {
        ChunkData data = ChunkData.get(server);
        List<Live> out = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (ChunkTickets.Ticket t : ChunkTickets.live(level)) {
                ChunkOwners.Found f = OWNERS.get(t.key());
                if (f == null) {
                    f = ChunkOwners.find(level, t, data);
                    if (f != null) OWNERS.put(t.key(), f);
                }
                out.add(new Live(t, f == null ? null : f.player(), f == null ? null : f.how()));
            }
        }
        return out;
    }

    /**
     * One sweep pass: suspend everything belonging to players who have
     * been away past the timeout. Returns the number suspended. Skips
     * exempt mods entirely; tickets without a known owner are only
     * suspended again if they were already suspended.
     */
    public static int sweep(MinecraftServer server) {
        ChunkData data = ChunkData.get(server);
        ChunkSettings s = data.settings();
        if (!s.enabled()) return 0;

        // Drop cached owners so placer changes since the last pass are seen.
        OWNERS.clear();
        // Keys of suspensions with no owner. A live ticket with no owner is taken again only if it
        // is still in this set.
        Set<String> unloadedNoOwner = new HashSet<>();
        for (ChunkData.Suspended x : data.suspended().values()) {
            if (x.player() == null) unloadedNoOwner.add(x.ticket().key());
        }

        int taken = 0;
        for (Live l : live(server)) {
            ChunkTickets.Ticket t = l.ticket();
            if (s.exempt(t.modId())) continue;
            boolean suspend;
            if (l.player() == null) {
                suspend = unloadedNoOwner.contains(t.key());
            } else {
                // Owned tickets are suspended only when the owner is not always-loaded, not held,
                // and away at least the timeout.
                suspend = !s.alwaysLoaded(l.player())
                        && !data.held().contains(l.player())
                        && awayMs(server, l.player()) >= s.awayMs();
            }
            // Counted only when Forge accepted the removal.
            if (suspend && suspend(server, t, l.player())) taken++;
        }
        if (taken > 0) changed();
        return taken;
    }

    private static boolean suspend(MinecraftServer server, ChunkTickets.Ticket t, @Nullable UUID player) {
        ServerLevel level = t.level(server);
        // Nothing is recorded unless Forge accepted the removal, so the book never lists a ticket
        // that is still forced.
        if (level == null || !ChunkTickets.remove(level, t)) return false;
        ChunkData data = ChunkData.get(server);
        ChunkData.Suspended before = data.suspended().get(t.key());
        // The name is blank when there is no player or it cannot be looked up.
        String name = player == null ? ""
                : server.m_129927_() == null ? "" : server.m_129927_().m_11002_(player)
                .map(p -> p.getName()).orElse("");
        data.putSuspended(new ChunkData.Suspended(t, player, name,
                before == null ? clock.getAsLong() : before.sinceMs()));
        return true;
    }

    // RESTORE

    private static int queueRestore(MinecraftServer server, UUID player) {
        int n = 0;
        for (ChunkData.Suspended s : ChunkData.get(server).suspended().values()) {
            // Written this way round so suspensions with a null player never match.
            if (player.equals(s.player())) {
                RESTORES.add(new Pending(s.ticket(), player));
                n++;
            }
        }
        return n;
    }

    /** Bring back up to {@code max} queued chunks. Returns how many. */
    public static int drainRestores(MinecraftServer server, int max) {
        int done = 0;
        while (done < max && !RESTORES.isEmpty()) {
            restore(server, RESTORES.poll().ticket());
            done++;
        }
        if (done > 0) changed();
        return done;
    }

    private static void restore(MinecraftServer server, ChunkTickets.Ticket t) {
        ChunkData data = ChunkData.get(server);
        // Taking the suspension first makes each restore happen at most once, whatever duplicates
        // were queued.
        if (data.takeSuspended(t.key()) == null) return;
        ServerLevel level = t.level(server);
        if (level == null) return;
        BlockPos pos = t.blockOwner();
        // The block that owned the ticket is gone. Its placer record is cleared and the ticket is
        // not re-forced; the suspension is already taken, so it is dropped for good.
        if (pos != null && level.m_7702_(pos) == null) {
            data.putPlacer(ChunkOwners.posKey(level, pos), null);
            return;
        }
        ChunkTickets.add(level, t);
    }

    // PLAYER HOOKS

    /**
     * On login: clear any hold and queue their suspended chunks for
     * return.
     */
    public static void onLogin(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        // A hold only matters while offline, so logging in ends it.
        ChunkData.get(server).hold(player.m_20148_(), false);
        if (queueRestore(server, player.m_20148_()) > 0) {
            player.m_213846_(Component.m_237115_("message.bsp_server_utilities.chunks.back")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    /** An AFK player is back: their suspended chunks are queued for return, as on login. */
    public static void onActive(ServerPlayer player) {
        queueRestore(player.f_8924_, player.m_20148_());
    }

    public static void onLogout(ServerPlayer player) {
        // Read back by awayMs to time the absence.
        ChunkData.get(player.f_8924_).setLastLeft(player.m_20148_(), clock.getAsLong());
    }

    // MANUAL CONTROL

    /** Bring a player's chunks back now; holds them while the player is offline. */
    public static int restoreNow(MinecraftServer server, UUID player) {
        if (!online(server, player)) {
            // The hold keeps the sweep from suspending these chunks again while the player is
            // still away.
            ChunkData.get(server).hold(player, true);
        }
        int n = queueRestore(server, player);
        changed();
        return n;
    }

    /** Unload a player's chunks now; also clears any hold. */
    public static int unloadNow(MinecraftServer server, UUID player) {
        ChunkData.get(server).hold(player, false);
        int n = 0;
        // Ignores the timeout and the always-loaded list; only exempt mods are spared.
        for (Live l : live(server)) {
            if (player.equals(l.player())
                    && !settings(server).exempt(l.ticket().modId())
                    && suspend(server, l.ticket(), player)) n++;
        }
        changed();
        return n;
    }

    /** Admin-force-unload one ticket. */
    public static boolean unloadTicket(MinecraftServer server, String key) {
        ChunkTickets.Ticket t = ChunkTickets.Ticket.decode(key);
        // Recorded with no player, so queueRestore never brings it back, and the sweep takes it
        // again if it is live.
        boolean ok = t != null && !settings(server).exempt(t.modId()) && suspend(server, t, null);
        changed();
        return ok;
    }

    /** Admin-force-restore one suspended ticket through the restore queue. */
    public static boolean restoreTicket(MinecraftServer server, String key) {
        ChunkData.Suspended s = ChunkData.get(server).suspended().get(key);
        // No change notice here; drainRestores sends one once the entry is processed.
        if (s != null) RESTORES.add(new Pending(s.ticket(), s.player()));
        return s != null;
    }

    // EVENTS
    // Track who placed block entities, for block-loader ownership.

    public static void registerEvents() {
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p && e.getLevel() instanceof ServerLevel level
                    && e.getPlacedBlock().m_155947_()) {
                // Placer is keyed by position so block tickets can be traced to a player.
                ChunkData.get(level.m_7654_()).putPlacer(ChunkOwners.posKey(level, e.getPos()), p.m_20148_());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            if (e.getLevel() instanceof ServerLevel level && e.getState().m_155947_()) {
                // Clear on break so a later block at the same position is not credited to the old
                // placer.
                ChunkData.get(level.m_7654_()).putPlacer(ChunkOwners.posKey(level, e.getPos()), null);
            }
        });
    }

    // LIFECYCLE

    public static void registerNotices() {
        Storage.on(KIND_SETTINGS, (srv, n) -> {
            ChunkSettings s = ChunkSettings.decode(n.payload());
            if (s != null) apply(srv, s);
        });
    }

    public static void onServerStarted(MinecraftServer server) {
        startedMs = clock.getAsLong();
        // These are static and outlive a server instance in the same JVM, so per-server state is
        // reset here.
        RESTORES.clear();
        OWNERS.clear();
        ticks = 0;
        // Adopt the shared settings if there are any; otherwise store ours.
        Storage s = Storage.active();
        if (s != null) {
            // The backend is read off the server thread; applying is handed back with
            // server.execute because ChunkData is used there.
            s.submit(() -> {
                ChunkSettings shared = s.backend().loadChunkSettings();
                if (shared == null) s.backend().saveChunkSettings(settings(server));
                else server.execute(() -> apply(server, shared));
            });
        }
    }

    /** Per-tick: drain the restore queue and run the periodic sweep. */
    public static void tick(MinecraftServer server) {
        drainRestores(server, RESTORES_PER_TICK);
        // Pre-increment, so the first sweep runs at tick 1200, not tick 0.
        if (++ticks % SWEEP_TICKS == 0) sweep(server);
    }

    public static final String KIND_SETTINGS = "chunk_settings";
    public static final int SWEEP_TICKS = 1200;      // once a minute
    public static final int RESTORES_PER_TICK = 4;   // smooth returns

    // TEST HOOKS

    public static void useForTests(LongSupplier testClock, @Nullable Supplier<Collection<ServerPlayer>> players) {
        clock = testClock;
        playersOverride = players;
    }

    public static void useReal() {
        clock = System::currentTimeMillis;
        playersOverride = null;
    }
}
