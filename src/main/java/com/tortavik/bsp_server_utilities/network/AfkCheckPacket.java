/*
 * Tells a client to show or hide an AFK check: the server sends an id, round, key numbers, a word,
 * remaining milliseconds and two flags, encode writes them in order, decode reads them back, and
 * handle passes the packet to ClientAfkCheck on the client. An id of 0 is the hide signal, which
 * HIDE and hide() both rely on.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAfkCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: show an AFK check (or hide it when id == 0). */
public record AfkCheckPacket(int id, int round, List<Integer> keys, int word, long msLeft,
                             boolean kick, boolean wrong) {

    /** id == 0 means "hide the check". */
    public static final AfkCheckPacket HIDE = new AfkCheckPacket(0, 0, List.of(), 0, 0L, false, false);

    public boolean hide() {
        return id == 0;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.m_130130_(round);
        // The key count precedes the keys so decode knows how many follow.
        buf.m_130130_(keys.size());
        for (int k : keys) buf.m_130130_(k);
        buf.m_130130_(word);
        buf.m_130103_(msLeft);
        buf.writeBoolean(kick);
        buf.writeBoolean(wrong);
    }

    public static AfkCheckPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        int round = buf.m_130242_();
        // Decode reads at most eight keys, so the keys list written by encode has to hold eight or
        // fewer for the word, time and flags after it to line up.
        int n = Math.min(buf.m_130242_(), 8);
        List<Integer> keys = new ArrayList<>(n);
        for (int i = 0; i < n; i++) keys.add(buf.m_130242_());
        return new AfkCheckPacket(id, round, List.copyOf(keys), buf.m_130242_(),
                buf.m_130258_(), buf.readBoolean(), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAfkCheck.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
