/*
 * Carries one numbered piece of an image's bytes, keyed by hash, to the client, where
 * ClientImages.piece receives it. split cuts a whole byte array into these pieces, each knowing
 * its index and the total count.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientImages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One piece of an image sent over the mod channel, in pieces of at most 32 KiB.
 */
public record ImageChunkPacket(String hash, int index, int total, byte[] data) {

    public static List<ImageChunkPacket> split(String hash, byte[] png) {
        // Ceiling division with at least one piece: 70000 bytes give (70000+32767)/32768 = 3
        // pieces of 32768, 32768 and 4464 bytes, and an empty array still yields one empty piece.
        int total = Math.max(1, (png.length + 32768 - 1) / 32768);
        List<ImageChunkPacket> out = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            out.add(new ImageChunkPacket(hash, i, total,
                    Arrays.copyOfRange(png, i * 32768, Math.min(png.length, (i + 1) * 32768))));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(hash, 64);
        buf.m_130130_(index);
        buf.m_130130_(total);
        buf.m_130087_(data);
    }

    public static ImageChunkPacket decode(FriendlyByteBuf buf) {
        // The data read is capped at one piece size, 32768, matching the size split uses.
        return new ImageChunkPacket(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.m_130101_(32768));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientImages.piece(this));
        ctx.get().setPacketHandled(true);
    }
}
