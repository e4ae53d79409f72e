/*
 * Carries a talk-window action from a player to the server: an action byte, the target player's
 * UUID and text, all handed to TalkWindows.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.talk.TalkWindows;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Player -> server: something happened in the player's talk window, aimed at one player.
 */
public record TalkActionPacket(byte action, UUID player, String text) {

    public static final byte SEND = 0;
    public static final byte END = 1;
    public static final byte CLOSE = 2;

    /**
     * Serves as the limit for both the write and the read of text, so one change here moves both
     * sides together.
     */
    public static final int MAX_TEXT = 1024;

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130077_(player);
        buf.m_130072_(text, MAX_TEXT);
    }

    public static TalkActionPacket decode(FriendlyByteBuf buf) {
        return new TalkActionPacket(buf.readByte(), buf.m_130259_(), buf.m_130136_(MAX_TEXT));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // getSender is null unless the packet came from a server-side player connection. In that
        // case the action is dropped, yet the packet is still marked handled.
        if (sender != null) TalkWindows.onAction(sender, this);
        ctx.get().setPacketHandled(true);
    }
}
