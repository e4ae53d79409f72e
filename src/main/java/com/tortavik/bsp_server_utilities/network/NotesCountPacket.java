/*
 * Sends note counts from server to client: each WebNotes.Count is written as id, name, n, by and
 * at in that order, decode rebuilds the list in the same order, and handle passes the packet to
 * ClientNotes on the client.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientNotes;
import com.tortavik.bsp_server_utilities.web.WebNotes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: note counts. */
public record NotesCountPacket(List<WebNotes.Count> counts) {

    public void encode(FriendlyByteBuf buf) {
        // The entry count goes first so decode can size and bound its loop.
        buf.m_130130_(counts.size());
        for (WebNotes.Count c : counts) {
            buf.m_130077_(c.id());
            buf.m_130072_(c.name(), 32);
            buf.m_130130_(c.n());
            buf.m_130072_(c.by(), 32);
            buf.m_130103_(c.at());
        }
    }

    public static NotesCountPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A negative count or one above 1000 throws IllegalArgumentException before any list is
        // allocated, e.g. 1001 is rejected while 1000 is read in full.
        if (n < 0 || n > 1000) throw new IllegalArgumentException("too many notes counts: " + n);
        List<WebNotes.Count> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new WebNotes.Count(buf.m_130259_(), buf.m_130136_(32),
                    buf.m_130242_(), buf.m_130136_(32), buf.m_130258_()));
        }
        return new NotesCountPacket(out);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNotes.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
