/*
 * Delivers one PNG image with its id from server to client; handle passes id and bytes to
 * ServerImageFont.receive on the client side only.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ServerImageFont;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: one PNG image. */
public record ServerImagePacket(String id, byte[] png) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, 40);
        buf.m_130087_(png);
    }

    public static ServerImagePacket decode(FriendlyByteBuf buf) {
        // 262144 is the bound decode applies to the image data.
        return new ServerImagePacket(buf.m_130136_(40),
                buf.m_130101_(262144));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ServerImageFont.receive(id, png));
        ctx.get().setPacketHandled(true);
    }
}
