/*
 * Sends a talk-window outcome string to the client, where ClientTalk.acceptAnswer receives the
 * whole record.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientTalk;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: an outcome for the player's talk window.
 */
public record TalkAnswerPacket(String outcome) {

    public void encode(FriendlyByteBuf buf) {
        // The outcome first passes through TalkViewPacket.cut with 32 and is then written under
        // the same limit of 32 that decode reads with, so the three numbers must change together.
        buf.m_130072_(TalkViewPacket.cut(outcome, 32), 32);
    }

    public static TalkAnswerPacket decode(FriendlyByteBuf buf) {
        return new TalkAnswerPacket(buf.m_130136_(32));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTalk.acceptAnswer(this));
        ctx.get().setPacketHandled(true);
    }
}
