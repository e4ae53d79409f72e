/*
 * Carries an admin's REFRESH, SAVE or CLEAR on the support settings from client to server, with
 * three strings, and hands it to SupportAdmin.apply for the sending player.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.support.SupportAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Admin &rarr; server: edits to the support link, its sentence and its chat link.
 */
public record AdminSupportEditPacket(Action action, String link, String sentence, String chatLink) {

    private static final int MAX = 1024;

    public enum Action { REFRESH, SAVE, CLEAR }

    public static AdminSupportEditPacket ask() {
        // A REFRESH with empty strings, so encode has non-null values to cut.
        return new AdminSupportEditPacket(Action.REFRESH, "", "", "");
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130072_(cut(link), MAX);
        buf.m_130072_(cut(sentence), MAX);
        buf.m_130072_(cut(chatLink), MAX);
    }

    /**
     * A string longer than 768 chars keeps only its first 768, so a 1000-char link is sent as its
     * first 768 chars; shorter strings pass unchanged.
     */
    private static String cut(String s) {
        // Keep each string well under the wire limit.
        return s.length() > 768 ? s.substring(0, 768) : s;
    }

    public static AdminSupportEditPacket decode(FriendlyByteBuf buf) {
        return new AdminSupportEditPacket(buf.m_130066_(Action.class),
                buf.m_130136_(MAX), buf.m_130136_(MAX), buf.m_130136_(MAX));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) SupportAdmin.apply(player, this);
        ctx.get().setPacketHandled(true);
    }
}
