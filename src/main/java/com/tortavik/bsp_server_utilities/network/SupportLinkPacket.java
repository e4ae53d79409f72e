/*
 * Carries one support link string from the server to the client's support state, using the same
 * limit of 256 in both encode and decode.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientSupport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the support link, handed to the client's support state.
 */
public record SupportLinkPacket(String link) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(link, 256);
    }

    public static SupportLinkPacket decode(FriendlyByteBuf buf) {
        return new SupportLinkPacket(buf.m_130136_(256));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs only on a physical client, which keeps ClientSupport out of
        // server code; acceptLink receives the whole record.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSupport.acceptLink(this));
        ctx.get().setPacketHandled(true);
    }
}
