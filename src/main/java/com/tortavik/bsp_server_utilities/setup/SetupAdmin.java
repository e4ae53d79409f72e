/*
 * Applies one edit from the setup guide for a player, after checking that they may edit. The
 * packet's action picks the work: guide steps and switches go to SetupService, and the
 * player-count and text settings go to PlayerCounter along with the sender's profile name. Most
 * actions end by sending the sender a fresh view for the packet's feature, but OPEN, CARD_LATER
 * and IGNORE return before that.
 */
package com.tortavik.bsp_server_utilities.setup;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Applies one admin's setup-guide interaction.
 */
public final class SetupAdmin {
    private SetupAdmin() {
    }

    /** @return false when the player may not edit. */
    public static boolean apply(ServerPlayer player, SetupEditPacket packet) {
        // A refused player gets false, and nothing is changed or sent.
        if (!Perms.canEdit(player)) {
            return false;
        }
        MinecraftServer server = player.f_8924_;
        Feature f = packet.feature();
        switch (packet.action()) {
            case OPEN -> {
                SetupService.openGuide(player);
                return true;
            }
            case NEXT -> SetupService.next(server, f);
            case LATER -> SetupService.later(server, f);
            case CARD_LATER -> {
                player.m_213846_(Component.m_237115_("message.bsp_server_utilities.setup.later_done"));
                return true;
            }
            case OFF -> SetupService.turnOff(server, f);
            case ON -> SetupService.turnOn(server, f);
            case CLOSE -> SetupService.closedAt(server, f);
            case IGNORE -> {
                SetupService.ignore(server, player.m_20148_());
                player.m_213846_(Component.m_237115_("message.bsp_server_utilities.setup.ignored"));
                return true;
            }
            case NAME -> {
                // The confirmation appears only when the name is accepted, and it echoes the name
                // stripped, so "  Lobby " shows as "Lobby". The refreshed view is sent either way.
                if (SetupService.setServerName(packet.arg())) {
                    player.m_213846_(Component.m_237110_(
                            "message.bsp_server_utilities.setup.name_saved", packet.arg().strip()));
                }
            }
            case PLAYERS_SET, PLAYERS_ADD -> {
                try {
                    // Commas are dropped before parsing, so " 1,250 " becomes 1250. Text like
                    // "1.5", an empty string or a value beyond the int range throws and is
                    // swallowed, and the view below is still sent.
                    int n = Integer.parseInt(packet.arg().strip().replace(",", ""));
                    // PLAYERS_SET and PLAYERS_ADD share this branch, so the action is tested again
                    // to choose between setting and adding.
                    if (packet.action() == SetupEditPacket.Action.PLAYERS_SET) {
                        PlayerCounter.set(server, player, player.m_36316_().getName(), n);
                    } else {
                        PlayerCounter.add(server, player, player.m_36316_().getName(), n);
                    }
                } catch (NumberFormatException ignored) {
                    // Not a number: nothing changes.
                }
            }
            case PLAYERS_RESET -> PlayerCounter.reset(server, player, player.m_36316_().getName());
            case PLAYERS_REAL -> PlayerCounter.backToReal(server, player, player.m_36316_().getName());
            case PLAYERS_TITLE ->
                PlayerCounter.setTitle(server, player, player.m_36316_().getName(), packet.arg());
            case PLAYERS_WELCOME ->
                PlayerCounter.setWelcome(server, player, player.m_36316_().getName(), packet.arg());
        }
        // Send the refreshed view so the browser reflects the change at once.
        ServerUtilsNetwork.sendTo(player, SetupService.view(server, false, f));
        return true;
    }
}
