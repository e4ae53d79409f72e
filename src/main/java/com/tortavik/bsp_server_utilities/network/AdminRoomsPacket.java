/*
 * Sends the protected-rooms admin view to a client: the room limit and server state, up to 32
 * stale-server entries, up to 1000 owner rows, and the rooms of one picked owner capped at 300,
 * followed by a note. encode and decode walk the same fields in the same order with matching
 * string bounds and caps. decode wraps each list with List.copyOf, and handle forwards the packet
 * to ClientAdmin.rooms on the client only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server &rarr; admin: a snapshot of the protected-room owners measured
 * against {@link #limit}, plus the rooms of the one owner that is picked.
 *
 * <p>{@link #owners} is trimmed to {@value #MAX_OWNERS} and {@link #stale}
 * to {@value #MAX_STALE}.
 */
public record AdminRoomsPacket(
    int limit, boolean network, boolean unread, String server, int graceDays,
    int inGrace,
    List<Stale> stale, List<Owner> owners,
    UUID picked, String pickedName, List<RoomsViewPacket.Room> rooms,
    String note) {

    public static final int MAX_OWNERS = 1000;
    public static final int MAX_STALE = 32;
    public static final UUID NONE = new UUID(0L, 0L);

    public record Stale(String server, long ageMs) {}

    public record Owner(UUID id, String name, int count, int rooms, int servers,
                        boolean exempt) {
        /**
         * Gives how many rooms an owner has beyond the limit, or zero when the limit is zero or
         * less or the owner is exempt; with limit 5, a count of 8 gives 3 and a count of 3 gives
         * 0.
         */
        public int over(int limit) {
            return limit <= 0 || exempt ? 0 : Math.max(0, count - limit);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(limit);
        buf.writeBoolean(network);
        buf.writeBoolean(unread);
        buf.m_130072_(RoomsViewPacket.cut(server, 64), 64);
        buf.m_130130_(graceDays);
        buf.m_130130_(inGrace);

        List<Stale> st = stale.size() > MAX_STALE ? stale.subList(0, MAX_STALE) : stale;
        buf.m_130130_(st.size());
        for (Stale s : st) {
            buf.m_130072_(RoomsViewPacket.cut(s.server(), 64), 64);
            // A negative age is sent as 0, so it reaches the client as 0.
            buf.m_130103_(Math.max(0L, s.ageMs()));
        }

        // Owners past MAX_OWNERS are dropped in list order, so the order the caller gives decides
        // which ones are sent.
        List<Owner> os = owners.size() > MAX_OWNERS
            ? owners.subList(0, MAX_OWNERS) : owners;
        buf.m_130130_(os.size());
        for (Owner o : os) {
            buf.m_130077_(o.id());
            buf.m_130072_(RoomsViewPacket.cut(o.name(), 16), 16);
            buf.m_130130_(o.count());
            buf.m_130130_(o.rooms());
            buf.m_130130_(o.servers());
            buf.writeBoolean(o.exempt());
        }

        buf.m_130077_(picked);
        buf.m_130072_(RoomsViewPacket.cut(pickedName, 16), 16);
        // The room cap of 300 is a literal here and in decode, and both must change together.
        List<RoomsViewPacket.Room> rs = rooms.size() > 300
            ? rooms.subList(0, 300) : rooms;
        buf.m_130130_(rs.size());
        // Each room is written by RoomsViewPacket.writeRoom and read back by
        // RoomsViewPacket.readRoom, so that pair sets the layout of a room.
        rs.forEach(r -> RoomsViewPacket.writeRoom(buf, r));
        buf.m_130072_(RoomsViewPacket.cut(note, 16), 16);
    }

    public static AdminRoomsPacket decode(FriendlyByteBuf buf) {
        int limit = buf.m_130242_();
        boolean network = buf.readBoolean();
        boolean unread = buf.readBoolean();
        String server = buf.m_130136_(64);
        int graceDays = buf.m_130242_();
        int inGrace = buf.m_130242_();

        int n = Math.min(buf.m_130242_(), MAX_STALE);
        List<Stale> stale = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            stale.add(new Stale(buf.m_130136_(64), buf.m_130258_()));

        n = Math.min(buf.m_130242_(), MAX_OWNERS);
        List<Owner> owners = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            owners.add(new Owner(buf.m_130259_(), buf.m_130136_(16),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean()));

        UUID picked = buf.m_130259_();
        String pickedName = buf.m_130136_(16);
        n = Math.min(buf.m_130242_(), 300);
        List<RoomsViewPacket.Room> rooms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rooms.add(RoomsViewPacket.readRoom(buf));

        // The note is the final read, taken inside the argument list after the rooms, which
        // matches its place at the end of encode.
        return new AdminRoomsPacket(limit, network, unread, server, graceDays,
            inGrace, List.copyOf(stale), List.copyOf(owners),
                picked, pickedName, List.copyOf(rooms), buf.m_130136_(16));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.rooms(this));
        ctx.get().setPacketHandled(true);
    }
}
