/*
 * Client asks the server for an image by hash; the server passes well-formed requests to
 * ImageService.request.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.image.ImageService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Asks for the pixels behind a hash. Answered by a {@link ImageChunkPacket} stream. */
public record ImageRequestPacket(String hash) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(hash, 64);
    }

    public static ImageRequestPacket decode(FriendlyByteBuf buf) {
        return new ImageRequestPacket(buf.m_130136_(64));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Only a hash of exactly 32 lowercase hex characters from a real player is served;
        // anything else is ignored but still marked handled.
        if (sender != null && hash.matches("[0-9a-f]{32}")) {
            ImageService.request(sender, hash);
        }
        ctx.get().setPacketHandled(true);
    }
}
