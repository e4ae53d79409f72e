package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

/**
 * The server side of the rooms page: the player's rooms, handed to the
 * screen as a packet.
 *
 * <p>What each row means - the give-back code - is worked out here rather
 * than in the client.
 */
public final class RoomsPage {
    /** Why a give-back worked or not - enough to phrase a reply precisely. */
    public enum GiveBack { GIVEN, NOT_YOURS, ELSEWHERE, PLACED, INSIDE, GRACE }

    /**
     * Weak keys: an entry goes away once its player object is no longer referenced, so nothing has
     * to remove it on logout.
     */
    private static final Map<ServerPlayer, Integer> LAST_ACT =
            new WeakHashMap<>();

    /** Minimum ticks between two one-click actions of the same player. */
    static final int ACT_TICKS = 10;

    private RoomsPage() {}

    /**
     * Throttle for the one-click actions (join, teleport, give back), so
     * holding them down does not repeat them every tick.
     */
    public static boolean mayAct(ServerPlayer player) {
        Integer last = LAST_ACT.get(player);
        // Blocked only when fewer than ACT_TICKS ticks have passed. With last 100: tick 105 is
        // refused, tick 110 is allowed. A counter below last (it restarted) is never refused.
        if (last != null && player.f_19797_ - last < ACT_TICKS
                && player.f_19797_ >= last) return false;
        // Only an accepted action moves the mark, so refused clicks do not stretch the wait.
        LAST_ACT.put(player, player.f_19797_);
        return true;
    }

    /** Compute the page for one player and send it. */
    public static void open(ServerPlayer player) {
        ServerUtilsNetwork.sendTo(player, view(player));
    }

    public static RoomsViewPacket view(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String self = Storage.currentServerId();
        RoomSettings settings = RoomSettings.current();
        UUID me = player.m_20148_();
        long now = RoomLosses.now();

        List<RoomsViewPacket.Room> rooms = new ArrayList<>();
        for (RoomRow r : RoomList.snapshot(server, self, me))
            rooms.add(room(r, now, giveCode(server, r)));
        // Rows from other servers owned by this player, added with a fixed code: 4 in grace,
        // otherwise 2. Their machines and occupants cannot be checked from here.
        if (settings.network()) {
            for (RoomRow r : RoomList.table().rows()) {
                if (!r.server().equalsIgnoreCase(self) && r.owner().equals(me))
                    rooms.add(room(r, now, "grace".equals(r.state()) ? 4 : 2));
            }
        }
        rooms.sort(order(self));

        // Permission level 2: gamemasters
        boolean exempt = RoomLimit.exempt(player.m_20310_(2),
                LuckPermsBridge.groupsOf(me), settings.exemptGroup());
        return new RoomsViewPacket(settings.limit(), RoomList.count(server, me), settings.network(),
                exempt, self, settings.graceDays(), List.copyOf(rooms));
    }

    private static RoomsViewPacket.Room room(RoomRow r, long now, int give) {
        boolean grace = "grace".equals(r.state());
        return new RoomsViewPacket.Room(r.server(), r.x(), r.z(), r.size(), r.name(),
                dimensionOnly(r.machine()), r.machines(), grace,
                grace ? r.graceUntil() - now : 0L, r.reason(), give);
    }

    /** The dimension, without the coordinates beside it. */
    public static String dimensionOnly(String machine) {
        // Everything before the first space, e.g. "a:b 1 2 3" gives "a:b"; text with no space is
        // returned whole.
        int space = machine.indexOf(' ');
        return space < 0 ? machine : machine.substring(0, space);
    }

    /** Rooms on this server first, then those on other servers, then rooms in grace; larger rooms first within each. */
    public static Comparator<RoomsViewPacket.Room> order(String self) {
        // Grace is tested first, so a grace room on this server still sorts last. Name and server
        // break ties so the order is the same on every open.
        return Comparator
                .comparingInt((RoomsViewPacket.Room r) ->
                        r.grace() ? 2 : r.here(self) ? 0 : 1)
                .thenComparing(Comparator.comparingInt(RoomsViewPacket.Room::size).reversed())
                .thenComparing(RoomsViewPacket.Room::name)
                .thenComparing(RoomsViewPacket.Room::server);
    }

    /**
     * Why the give-back button is or is not open for this row, as a code:
     * 0 open, 1 a machine is placed, 2 on another server, 3 someone inside, 4 in grace.
     */
    static int giveCode(MinecraftServer server, RoomRow r) {
        // Order sets the precedence: grace, then placed machine, then occupant. Only the last
        // check looks at the world.
        if ("grace".equals(r.state())) return 4;
        if (r.machines() > 0) return 1;
        return occupied(server, new ChunkPos(r.x(), r.z()))
                ? 3 : 0;
    }

    /** Anyone standing in that room's chunk of the rooms dimension - inside the machine. */
    static boolean occupied(MinecraftServer server, ChunkPos room) {
        ServerLevel rooms = server.m_129880_(CompactMachines.ROOMS_LEVEL);
        // With the rooms dimension not loaded, nobody can stand in it, so the room counts as
        // empty.
        if (rooms == null) return false;
        return occupied(rooms.m_6907_(), room);
    }

    /** Pure: anyone in those players stands in the room's chunk. */
    public static boolean occupied(Iterable<? extends Player> players, ChunkPos room) {
        for (Player p : players) {
            // Only the chunk is compared, so height inside the room does not matter.
            if (new ChunkPos(p.m_20183_()).equals(room)) return true;
        }
        return false;
    }

    /**
     * Give a room back: only its owner may, and only while it is not in grace,
     * no machine leading into it is placed, and nobody is inside.
     *
     * <p>Sent as the chunk, and checked against the room's recorded owner.
     */
    public static GiveBack giveBack(ServerPlayer player, ChunkPos room) {
        MinecraftServer server = player.f_8924_;
        Optional<CompactMachines.Room> read = CompactMachines.room(server, room);
        // Ownership comes from the recorded room, not from anything the client sent; an unknown
        // chunk reads the same as someone else's room.
        if (read.isEmpty() || !player.m_20148_().equals(read.get().owner())) {
            return GiveBack.NOT_YOURS;
        }
        if (RoomGrace.get(server).contains(room)) return GiveBack.GRACE;
        // A placed machine still leads into the room.
        if (!CompactMachines.machinesFor(server, room).isEmpty()) return GiveBack.PLACED;
        // Anyone still in it, yours or a guest's, would be caught by the clearing.
        if (occupied(server, room)) return GiveBack.INSIDE;
        // A refusal from lose is reported as PLACED.
        if (!RoomLosses.lose(server, room, "given_back")) return GiveBack.PLACED;

        // Logged only after the room was actually lost.
        ActionLog.record(server, ActionLog.entryForPlayer(player, "room", "gave back their Compact Machine room at "
                + room.f_45578_ + ", " + room.f_45579_
                + " (" + read.get().size() + " blocks inside); cleared in "
                + RoomSettings.current().graceDays() + " days"));
        return GiveBack.GIVEN;
    }
}
