/*
 * Tells the client to open its support window on a link, using the same single-string, 256-limit
 * layout as SupportLinkPacket.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientSupport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: open the support window onto this link.
 */
public record SupportOpenPacket(String link) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(link, 256);
    }

    public static SupportOpenPacket decode(FriendlyByteBuf buf) {
        return new SupportOpenPacket(buf.m_130136_(256));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Unlike SupportLinkPacket, only the link string reaches the client code. On a dedicated
        // server nothing runs here, yet the packet is still marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSupport.open(link));
        ctx.get().setPacketHandled(true);
    }
}
