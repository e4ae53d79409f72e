/*
 * Carries one indexed chunk of an icon upload from client to server, keyed by the same ticket as
 * IconsBeginPacket, and hands it with the sending player to WebItemsUpload.part.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.web.WebItemsUpload;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: one part of an icon upload. */
public record IconsPartPacket(String ticket, int index, byte[] data) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(ticket, 64);
        buf.m_130130_(index);
        buf.m_130087_(data);
    }

    public static IconsPartPacket decode(FriendlyByteBuf buf) {
        // The 30000 passed here is the bound decode applies to one part's data.
        return new IconsPartPacket(buf.m_130136_(64), buf.m_130242_(),
                buf.m_130101_(30000));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        if (ctx.get().getSender() != null) WebItemsUpload.part(ctx.get().getSender(), this);
        ctx.get().setPacketHandled(true);
    }
}
