package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Delayed clearing of freed Compact Machines rooms.
 *
 * <p>A room waits in {@link RoomGrace} until its grace runs out; then it is
 * emptied, its record forgotten and its grace entry dropped. A room that has
 * a machine again leaves grace untouched. A room whose clearing fails stays
 * in grace and is tried again after the next server start.
 */
public final class RoomClearing {
    /** Ticks between due-checks. */
    static final int CHECK_TICKS = 60 * 20;
    /** Rooms cleared per check, the earliest due first. */
    static final int PER_CHECK = 4;

    /** Block update flags: sent to clients, no neighbour shape updates. */
    private static final int FLAGS = 18;

    /** Keeps a room's chunk loaded until it is cleared (2600 ticks at most). */
    private static final TicketType<ChunkPos> LOADING = TicketType.m_9465_(
            "bsp_server_utilities:room_clear", Comparator.comparingLong(ChunkPos::m_45588_), 2600);
    /**
     * Rooms whose clearing failed or whose record could not be forgotten in
     * this server life: they are not tried again until the next start.
     */
    private static final Set<ChunkPos> FAILED = new HashSet<>();
    /** The server whose life {@link #FAILED} belongs to. */
    private static WeakReference<MinecraftServer> life = new WeakReference<>(null);
    /**
     * Counts up to CHECK_TICKS, one check a minute at 20 ticks a second.
     */
    private static int ticks;

    private RoomClearing() {
    }

    public static void registerEvents() {
        // a player arriving in a freed room is sent out
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            if (mustLeave(p.f_8924_, p.m_284548_(), p.m_20183_()))
                CompactMachines.sendOut(p.f_8924_, p);
        });
    }

    public static void tick(MinecraftServer server) {
        // After the pass ticks is 0, so the next pass is another full CHECK_TICKS away.
        if (++ticks < CHECK_TICKS) return;
        ticks = 0;
        sweep(server);
    }

    /**
     * Clear up to {@link #PER_CHECK} rooms whose grace ran out, earliest
     * first, skipping the rooms that failed in this server life.
     *
     * @return how many rooms were cleared
     */
    public static int sweep(MinecraftServer server) {
        startLife(server);
        if (!CompactMachines.present()) return 0;
        int n = 0;
        // Failed rooms are filtered out before due picks, so they never take one of the PER_CHECK
        // slots. This works on a copy, so clear can drop grace entries while the loop runs.
        List<RoomGrace.Entry> waiting =
                RoomGrace.get(server).all().stream().filter(e -> !FAILED.contains(e.room())).toList();
        for (RoomGrace.Entry e : due(waiting, RoomLosses.now(), PER_CHECK))
            // one failing room does not stop the pass
            try {
                if (clear(server, e.room())) n++;
            } catch (RuntimeException | LinkageError x) {
                FAILED.add(e.room());
                BSPServerUtilities.LOGGER.error(
                        "Compact Machines room {} of {} could not be cleared; it stays in grace and is tried again after the next start",
                        e.room(), e.owner(), x);
            }
        return n;
    }

    /** The entries whose grace ran out by {@code now}, earliest first, at
     * most {@code max}. */
    public static List<RoomGrace.Entry> due(List<RoomGrace.Entry> all, long now, int max) {
        return all.stream()
                .filter(e -> e.until() <= now)
                .sorted(Comparator.comparingLong(RoomGrace.Entry::until))
                .limit(max)
                .toList();
    }

    /** Is this position inside a freed room of the rooms dimension. */
    public static boolean mustLeave(MinecraftServer server, ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(CompactMachines.ROOMS_LEVEL)) return false;
        // A position that belongs to no known room is not sent out.
        return CompactMachines.room(server, new ChunkPos(pos))
                .map(CompactMachines.Room::freed).orElse(false);
    }

    /**
     * Clear one room whose grace ran out: send the players out, empty the
     * room, turn the tunnel walls around it into solid walls, remove the
     * entities, forget the room and drop its grace entry; the rooms of
     * machines found inside go to grace themselves.
     *
     * @return whether the room was actually cleared
     */
    public static boolean clear(MinecraftServer server, ChunkPos room) {
        startLife(server);
        RoomGrace grace = RoomGrace.get(server);
        Optional<RoomGrace.Entry> entry = grace.get(room);
        ServerLevel rooms = server.m_129880_(CompactMachines.ROOMS_LEVEL);
        if (entry.isEmpty() || rooms == null || !CompactMachines.present()) return false;
        // a machine leads to this room again: it leaves grace untouched
        if (!CompactMachines.machinesFor(server, room).isEmpty()) {
            // Dropped from grace without any clearing; the room stays as it is.
            grace.remove(room);
            RoomList.changed();
            return false;
        }
        Optional<AABB> bounds = CompactMachines.roomBounds(server, room);
        if (bounds.isEmpty()) {
            // no bounds known for the room: its grace entry goes
            if (CompactMachines.present()) {
                grace.remove(room);
                RoomList.changed();
            }
            return false;
        }
        // only a loaded room is cleared; the ticket loads it for a later pass
        if (!rooms.m_143319_(room.m_45588_())) {
            // The pass returns false here, so an unloaded room can be picked again at the next
            // check once its chunk has loaded.
            rooms.m_7726_().m_8387_(LOADING, room, 1, room);
            return false;
        }
        AABB inside = bounds.get();
        // the inside and one block around it: the walls
        AABB shell = inside.m_82400_(1.0);
        // Players are sent out before any block changes, so no one stands in a room as it is
        // emptied.
        for (ServerPlayer p : rooms.m_45976_(ServerPlayer.class, shell))
            CompactMachines.sendOut(server, p);

        // fill the inside with air; machines inside are disconnected and
        // their rooms noted for grace
        List<ChunkPos> affected = new ArrayList<>();
        int blocks = 0;
        // From the floor of the low corner to the ceiling of the high corner minus 1: bounds 0 to
        // 16 give blocks 0 to 15.
        for (BlockPos pos : BlockPos.m_121976_(
                Mth.m_14107_(inside.f_82288_), Mth.m_14107_(inside.f_82289_), Mth.m_14107_(inside.f_82290_),
                Mth.m_14165_(inside.f_82291_) - 1,
                Mth.m_14165_(inside.f_82292_) - 1,
                Mth.m_14165_(inside.f_82293_) - 1)) {
            BlockState state = rooms.m_8055_(pos);
            if (state.m_60795_()) continue;
            if (CompactMachines.isMachine(state)) {
                // The connected room is read before disconnect, which may lose that link.
                CompactMachines.connectedRoom(rooms.m_7702_(pos))
                        .ifPresent(affected::add); // nested: put to grace at the end
                CompactMachines.disconnect(rooms.m_7702_(pos));
            }
            if (rooms.m_7702_(pos) != null) rooms.m_46747_(pos);
            rooms.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
            blocks++;
        }
        // tunnel walls of the shell become solid walls again
        Block tunnel = ForgeRegistries.BLOCKS.getValue(CompactMachines.TUNNEL_WALL);
        Block wall = ForgeRegistries.BLOCKS.getValue(CompactMachines.SOLID_WALL);
        // An unknown id may come back as air; swapping air for walls would turn the whole shell
        // solid, so both must be real blocks.
        if (tunnel != null && wall != null && tunnel != Blocks.f_50016_ && wall != Blocks.f_50016_)
            for (BlockPos pos : BlockPos.m_121976_(
                    Mth.m_14107_(shell.f_82288_), Mth.m_14107_(shell.f_82289_), Mth.m_14107_(shell.f_82290_),
                    Mth.m_14165_(shell.f_82291_) - 1,
                    Mth.m_14165_(shell.f_82292_) - 1,
                    Mth.m_14165_(shell.f_82293_) - 1))
                if (rooms.m_8055_(pos).m_60713_(tunnel)) {
                    rooms.m_46747_(pos);
                    rooms.m_7731_(pos, wall.m_49966_(), FLAGS);
                }

        // every entity but players in the room and its walls goes; items are
        // recorded as lost
        for (Entity e : rooms.m_6249_(null, shell, other -> !(other instanceof Player))) {
            if (e instanceof ItemEntity)
                RoomLosses.itemGone(e, "inside");
            e.m_146870_();
        }

        boolean kept = CompactMachines.forgetRoom(server, room);
        // Released with the same level and key the ticket was added with.
        rooms.m_7726_().m_8438_(LOADING, room, 1, room);
        if (kept) grace.remove(room);
        else FAILED.add(room); // not tried again in this server life
        RoomList.changed();

        // the rooms of the machines that were inside go to grace, never this
        // room itself
        for (ChunkPos nested : affected)
            if (!nested.equals(room)) RoomLosses.lose(server, nested, "inside");

        BSPServerUtilities.LOGGER.info(
                "Compact Machines room {} of {} cleared after its grace ({}): {} blocks removed, {} rooms of machines inside put in grace{}",
                room, entry.get().owner(), entry.get().reason(), blocks, affected.size(),
                kept ? "" : "; its record could not be kept for nobody");
        return true;
    }

    /** Drop the failure memory when a different server is running. */
    private static void startLife(MinecraftServer server) {
        if (life.get() == server) return;
        life = new WeakReference<>(server);
        FAILED.clear();
    }

    /** Test helper: make the next server tick run a clearing pass. */
    public static void dueNextTickForTests() {
        ticks = CHECK_TICKS - 1;
    }

    /** Test helper: a room whose clearing is blocked this server life. */
    public static boolean failedForTests(ChunkPos room) {
        return FAILED.contains(room);
    }

    /** Test helper: drop the per-life failure memory. */
    public static void resetForTests() {
        FAILED.clear();
    }
}
