/*
 * Carries the staff roster from server to client as a flat list of rows. The static factory turns
 * roster members into rows at a given server time. encode and decode write and read each row field
 * by field in one fixed order. handle passes the decoded packet to ClientStaff.accept on the
 * client only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.client.ClientStaff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a snapshot of the whole staff roster. */
public record StaffViewPacket(List<Row> rows) {

    public record Row(String name, String group, String label, int colour,
            StaffDirectory.State state, String server, long agoMs) {
    }

    /** @param now server time; rows carry the time elapsed since last seen, not an instant. */
    public static StaffViewPacket of(List<StaffDirectory.Member> roster, long now) {
        List<Row> rows = new ArrayList<>();
        for (StaffDirectory.Member m : roster) {
            // agoMs is filled only for OFFLINE members whose lastSeenMs is positive. For example,
            // now 10,000 and lastSeenMs 4,000 give 6,000, and a lastSeenMs ahead of now clamps to
            // 0. Every other member gets 0.
            rows.add(new Row(m.name(), m.role().group(), m.role().label(), m.role().colour(),
                    m.state(), m.server(),
                    m.state() == StaffDirectory.State.OFFLINE && m.lastSeenMs() > 0
                            ? Math.max(0, now - m.lastSeenMs()) : 0));
        }
        return new StaffViewPacket(rows);
    }

    public void encode(FriendlyByteBuf buf) {
        // The row count goes first so decode knows how many rows follow, and the field order below
        // must match decode exactly.
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130072_(r.name(), 64);
            buf.m_130072_(r.group(), 64);
            buf.m_130072_(r.label(), 64);
            buf.writeInt(r.colour());
            buf.m_130068_(r.state());
            buf.m_130072_(r.server(), 64);
            buf.m_130103_(r.agoMs());
        }
    }

    public static StaffViewPacket decode(FriendlyByteBuf buf) {
        // The count is capped at 500, so any rows past the 500th are left unread in the buffer.
        int n = Math.min(buf.m_130242_(), 500);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            rows.add(new Row(buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(64), buf.readInt(),
                    buf.m_130066_(StaffDirectory.State.class), buf.m_130136_(64), buf.m_130258_()));
        }
        return new StaffViewPacket(rows);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The client work runs only on the client dist, and the packet is marked handled either
        // way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientStaff.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
