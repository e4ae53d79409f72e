/*
 * Carries a Logs page action from an admin client to the server: a refresh or a single switch
 * change for one root, tagged with server and kind. Encode and decode use the same field order and
 * caps, and the server hands each decoded packet that has a sender to AdminPanel.applyLog.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.admin.AdminPanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A log switch change or a refresh ask from the admin chrome's Logs page. {@code root} empty is a
 * plain refresh.
 */
public record AdminLogEditPacket(String server, String kind, String root, boolean on) {

    public static AdminLogEditPacket refresh(String server, String kind) {
        return new AdminLogEditPacket(server, kind, "", false);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(server, 64);
        buf.m_130072_(kind, 16);
        buf.m_130072_(root, 64);
        buf.writeBoolean(on);
    }

    public static AdminLogEditPacket decode(FriendlyByteBuf buf) {
        return new AdminLogEditPacket(buf.m_130136_(64), buf.m_130136_(16), buf.m_130136_(64), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Packets without a sending player are dropped, yet still marked handled.
        if (sender != null) AdminPanel.applyLog(sender, this);
        ctx.get().setPacketHandled(true);
    }
}
