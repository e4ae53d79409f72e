package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientTalk;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one new line for a player's talk window, in the same Entry form the talk
 * view carries.
 */
public record TalkLinePacket(UUID player, TalkViewPacket.Entry line) {

    public void encode(FriendlyByteBuf buf) {
        // Field order is part of the format: the UUID comes first, then Entry's own bytes, read
        // back in that order by decode. Any change to Entry's encoding also changes this packet.
        buf.m_130077_(player);
        line.encode(buf);
    }

    public static TalkLinePacket decode(FriendlyByteBuf buf) {
        return new TalkLinePacket(buf.m_130259_(), TalkViewPacket.Entry.decode(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTalk.acceptLine(this));
        ctx.get().setPacketHandled(true);
    }
}
