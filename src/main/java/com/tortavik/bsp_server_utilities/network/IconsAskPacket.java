/*
 * Asks a client to start an icon export: the server sends a ticket string, decode reads it with
 * the same 64 limit encode uses, and handle calls IconExport.start with it on the client side
 * only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.IconExport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: start an icon export for the given ticket. */
public record IconsAskPacket(String ticket) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(ticket, 64);
    }

    public static IconsAskPacket decode(FriendlyByteBuf buf) {
        return new IconsAskPacket(buf.m_130136_(64));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IconExport.start(ticket));
        ctx.get().setPacketHandled(true);
    }
}
