/*
 * Carries one /setup GUI action, its target feature and a string argument from client to server.
 * encode and decode use the same field order and the same MAX_ARG bound. handle passes the packet
 * to SetupAdmin.apply only when a sending player is present.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: one /setup GUI action, handed to {@link SetupAdmin#apply}.
 *  {@code feature} and {@code arg} carry the action's target and value. */
public record SetupEditPacket(SetupEditPacket.Action action, Feature feature, String arg) {

    /** Longest {@code arg} accepted on the wire. */
    public static final int MAX_ARG = 320;

    public enum Action {
        REFRESH,
        OPEN, NEXT, LATER,
        OFF, ON, CLOSE,
        NAME,
        CARD_LATER, IGNORE,
        PLAYERS_SET, PLAYERS_ADD, PLAYERS_RESET, PLAYERS_REAL,
        PLAYERS_TITLE, PLAYERS_WELCOME;
    }

    /**
     * Shortcut for actions that need no target: feature defaults to WELCOME and arg to the empty
     * string, so encode always has non-null values to write.
     */
    public static SetupEditPacket of(Action action) {
        return new SetupEditPacket(action, Feature.WELCOME, "");
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130068_(feature);
        buf.m_130072_(arg, MAX_ARG);
    }

    public static SetupEditPacket decode(FriendlyByteBuf buf) {
        return new SetupEditPacket(buf.m_130066_(Action.class), buf.m_130066_(Feature.class),
                buf.m_130136_(MAX_ARG));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // With no sender there is no player to act for, so the packet is still marked handled but
        // nothing is applied.
        if (player != null) SetupAdmin.apply(player, this);
        ctx.get().setPacketHandled(true);
    }
}
