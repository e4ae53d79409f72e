/*
 * Carries one rules-editor action from an admin client to the server, with an index and three text
 * slots whose meaning per action is left to AdminPanel.apply. Decode reads the fields in the order
 * encode writes them, with the same 2048 cap on each text.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.admin.AdminPanel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** One rule-editing action from the admin chrome, or a bare ask. */
public record AdminRulesPacket(Action action, int index, String a, String b, String c) {

    public enum Action { REFRESH, SET, ADD, DELETE, MOVE, TEXTS, ASK_AGAIN }

    /**
     * Bare form for actions that need no target: index -1 and all three texts empty.
     */
    public static AdminRulesPacket of(Action action) {
        return new AdminRulesPacket(action, -1, "", "", "");
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        // Shifted by one so the unset index -1 fits a var-int.
        buf.m_130130_(index + 1);
        buf.m_130072_(a, 2048);
        buf.m_130072_(b, 2048);
        buf.m_130072_(c, 2048);
    }

    public static AdminRulesPacket decode(FriendlyByteBuf buf) {
        return new AdminRulesPacket(buf.m_130066_(Action.class), buf.m_130242_() - 1,
                buf.m_130136_(2048), buf.m_130136_(2048), buf.m_130136_(2048));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Only packets with a sending player reach AdminPanel.apply.
        if (sender != null) AdminPanel.apply(sender, this);
        ctx.get().setPacketHandled(true);
    }
}
