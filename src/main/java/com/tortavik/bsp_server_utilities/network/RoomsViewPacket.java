/*
 * Sends the room listing from server to client: encode writes the header fields and then at most
 * MAX_ROOMS rooms through writeRoom, decode reads the same order back through readRoom, and handle
 * passes the result to ClientRooms on the client. Strings are cut to the same lengths passed as
 * write and read limits, keeping both sides aligned.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientRooms;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the room listing, capped at MAX_ROOMS entries. */
public record RoomsViewPacket(int limit, int count, boolean network, boolean exempt,
                              String server, int graceDays, List<RoomsViewPacket.Room> rooms) {

    /**
     * Used by both encode and decode, so both stop at the same number of rooms.
     */
    public static final int MAX_ROOMS = 300;

    /** Give-back states of a room. */
    public static final int GIVE_OK = 0;
    public static final int GIVE_PLACED = 1;
    public static final int GIVE_ELSEWHERE = 2;
    public static final int GIVE_INSIDE = 3;
    public static final int GIVE_GRACE = 4;

    /**
     * Room.give holds one of the GIVE_ values; here reports whether the room belongs to the given
     * server by exact string comparison.
     */
    public record Room(String server, int x, int z, int size, String name, String machine,
                       int machines, boolean grace, long graceLeftMs, String reason, int give) {
        public boolean here(String self) {
            return server.equals(self);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(limit);
        buf.m_130130_(count);
        buf.writeBoolean(network);
        buf.writeBoolean(exempt);
        buf.m_130072_(cut(server, 64), 64);
        buf.m_130130_(graceDays);
        // subList takes the first 300 rooms without copying, and the count written next is the
        // size actually sent, e.g. 450 rooms send 300.
        List<Room> sent = rooms.size() > MAX_ROOMS ? rooms.subList(0, MAX_ROOMS) : rooms;
        buf.m_130130_(sent.size());
        for (Room r : sent) writeRoom(buf, r);
    }

    public static void writeRoom(FriendlyByteBuf buf, Room r) {
        buf.m_130072_(cut(r.server(), 64), 64);
        buf.m_130130_(r.x());
        buf.m_130130_(r.z());
        buf.m_130130_(r.size());
        buf.m_130072_(cut(r.name(), 64), 64);
        buf.m_130072_(cut(r.machine(), 160), 160);
        buf.m_130130_(r.machines());
        buf.writeBoolean(r.grace());
        // Negative remaining grace time is sent as 0.
        buf.m_130103_(Math.max(0L, r.graceLeftMs()));
        buf.m_130072_(cut(r.reason(), 32), 32);
        buf.m_130130_(r.give());
    }

    /**
     * Trims to at most max characters, e.g. cut("workshop-east", 8) gives "workshop"; shorter
     * strings come back unchanged.
     */
    public static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    public static Room readRoom(FriendlyByteBuf buf) {
        return new Room(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(64), buf.m_130136_(160), buf.m_130242_(), buf.readBoolean(),
                buf.m_130258_(), buf.m_130136_(32), buf.m_130242_());
    }

    public static RoomsViewPacket decode(FriendlyByteBuf buf) {
        int limit = buf.m_130242_();
        int count = buf.m_130242_();
        boolean network = buf.readBoolean();
        boolean exempt = buf.readBoolean();
        String server = buf.m_130136_(64);
        int graceDays = buf.m_130242_();
        // The count is capped again on read, matching the encode side.
        int n = Math.min(buf.m_130242_(), MAX_ROOMS);
        List<Room> rooms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rooms.add(readRoom(buf));
        return new RoomsViewPacket(limit, count, network, exempt, server, graceDays, List.copyOf(rooms));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRooms.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
