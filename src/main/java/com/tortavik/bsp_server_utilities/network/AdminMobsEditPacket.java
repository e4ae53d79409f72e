/*
 * Carries one admin action on the mob-cap screen from client to server, optionally with a server
 * name, a dimension, chunk x/z and a count. Callers build it with of for an action without a
 * target, or with chunk for a targeted one. encode and decode keep the field order action, server,
 * dim, x, z, count, and handle passes the packet to MobsAdmin.apply for the sending player.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.mobs.MobsAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Admin &rarr; server: a button press on the mob-cap screen, optionally naming
 * one chunk by {@link #server}, {@link #dim} and its coordinates.
 */
public record AdminMobsEditPacket(Action action, String server, String dim,
                                  int x, int z, int count) {

    public enum Action {
        OPEN,
        REFRESH,
        EVERY,
        DIM,
        CHUNK,
        NEVER,
        HERE,
        LIMIT,
        REMOVE,
        ITEMS,
        ARROWS,
        MINUTES,
        CLEAR
    }

    public static final int REMOVE_ROW = -1;

    public static AdminMobsEditPacket of(Action action) {
        // Empty strings and zeros fill the target fields that are not used, so encode still has
        // strings to write.
        return new AdminMobsEditPacket(action, "", "", 0, 0, 0);
    }

    public static AdminMobsEditPacket chunk(Action action, String server,
                                            String dim, int x, int z, int count) {
        return new AdminMobsEditPacket(action, server, dim, x, z, count);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130072_(RoomsViewPacket.cut(server, 64), 64);
        buf.m_130072_(RoomsViewPacket.cut(dim, 128), 128);
        buf.m_130130_(x);
        buf.m_130130_(z);
        buf.m_130130_(count);
    }

    public static AdminMobsEditPacket decode(FriendlyByteBuf buf) {
        return new AdminMobsEditPacket(buf.m_130066_(Action.class),
            buf.m_130136_(64), buf.m_130136_(128),
            buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // getSender gives null when the packet did not arrive from a player connection; then
        // nothing is applied, but the packet is still marked handled.
        if (player != null) MobsAdmin.apply(player, this);
        ctx.get().setPacketHandled(true);
    }
}
