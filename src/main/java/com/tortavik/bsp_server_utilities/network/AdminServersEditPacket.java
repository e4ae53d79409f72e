/*
 * Carries an admin's VIEW or REFRESH press and a confirmed flag from client to server, and hands
 * it to ServersAdmin.apply for the sending player.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.serverimages.ServersAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Admin &rarr; server: a button press on the server-images screen.
 */
public record AdminServersEditPacket(Action action, boolean confirmed) {

    public enum Action {
        VIEW,
        REFRESH
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.writeBoolean(confirmed);
    }

    public static AdminServersEditPacket decode(FriendlyByteBuf buf) {
        return new AdminServersEditPacket(buf.m_130066_(Action.class),
            buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // With no sender there is no player to act for, so the press is ignored but still marked
        // handled.
        if (p != null) ServersAdmin.apply(p, this);
        ctx.get().setPacketHandled(true);
    }
}
