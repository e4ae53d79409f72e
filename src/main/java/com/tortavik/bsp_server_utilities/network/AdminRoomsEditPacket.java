package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.rooms.RoomsAdmin;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Admin &rarr; server: a button press on the protected-rooms screen.
 *
 * <p>{@link #owner} names who the press is about and {@link #x}/{@link #z}
 * which of their rooms.
 */
public record AdminRoomsEditPacket(Action action, UUID owner,
                                   int x, int z) {

    /**
     * Sent by position, so keep the order the same on both sides and append new actions.
     */
    public enum Action {
        OPEN,
        REFRESH,
        FREE
    }

    /**
     * For presses that name no room, the coordinates are zero.
     */
    public static AdminRoomsEditPacket of(Action action, UUID owner) {
        return new AdminRoomsEditPacket(action, owner, 0, 0);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130077_(owner);
        buf.m_130130_(x);
        buf.m_130130_(z);
    }

    public static AdminRoomsEditPacket decode(FriendlyByteBuf buf) {
        return new AdminRoomsEditPacket(buf.m_130066_(Action.class),
            buf.m_130259_(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * Without a sending player the press is ignored, but it is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) RoomsAdmin.apply(player, this);
        ctx.get().setPacketHandled(true);
    }
}
