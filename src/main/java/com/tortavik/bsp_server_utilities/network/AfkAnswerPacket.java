/*
 * Carries a player's answer to an AFK check from client to server, writing id, round and word in
 * the order decode reads them, and forwards them with the sending player to AfkService.answer.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.afk.AfkService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: answer to an AFK check. */
public record AfkAnswerPacket(int id, int round, int word) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.m_130130_(round);
        buf.m_130130_(word);
    }

    public static AfkAnswerPacket decode(FriendlyByteBuf buf) {
        return new AfkAnswerPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // With no sending player the answer is ignored, but the packet is still marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) AfkService.answer(player, id, round, word);
        ctx.get().setPacketHandled(true);
    }
}
