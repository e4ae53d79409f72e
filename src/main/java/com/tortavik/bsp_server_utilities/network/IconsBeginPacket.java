/*
 * Announces from client to server that an icon upload begins, giving its ticket, total size, a
 * hash string and counts of items, tabs and mods; handle passes the whole packet with the sending
 * player to WebItemsUpload.begin, and IconsPartPacket carries the data under the same ticket
 * field.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.web.WebItemsUpload;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a client starts an icon upload. */
public record IconsBeginPacket(String ticket, int size, String sha256,
                               int items, int tabs, int mods) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(ticket, 64);
        buf.m_130130_(size);
        buf.m_130072_(sha256, 64);
        buf.m_130130_(items);
        buf.m_130130_(tabs);
        buf.m_130130_(mods);
    }

    public static IconsBeginPacket decode(FriendlyByteBuf buf) {
        return new IconsBeginPacket(buf.m_130136_(64), buf.m_130242_(), buf.m_130136_(64),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Packets without a sending player are ignored but still marked handled.
        if (ctx.get().getSender() != null) WebItemsUpload.begin(ctx.get().getSender(), this);
        ctx.get().setPacketHandled(true);
    }
}
