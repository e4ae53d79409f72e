package com.tortavik.bsp_server_utilities.support;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.network.AdminSupportEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminSupportPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Applies an edit made in the admin screen, through the same code that runs from
 * the command - the checks are the server's to make, never the client's to trust.
 */
public final class SupportAdmin {

    /** Delivers the answer - replaced by tests. */
    private static BiConsumer<ServerPlayer, AdminSupportPacket> answer = ServerUtilsNetwork::sendTo;

    private SupportAdmin() {}

    /**
     * @return true when the player had permission and the packet was answered;
     *         without permission nothing is answered
     */
    public static boolean apply(ServerPlayer player, AdminSupportEditPacket packet) {
        // Without permission the client gets no reply at all.
        if (!Perms.canEdit(player)) {
            return false;
        }
        String note = "";
        String problem = "";
        // REFRESH makes no edit and answers with the current settings, with empty note and
        // problem.
        if (packet.action() != AdminSupportEditPacket.Action.REFRESH) {
            SupportService.Result result = packet.action() == AdminSupportEditPacket.Action.CLEAR
                    ? SupportService.clear(player.f_8924_, player, "")
                    : SupportService.edit(player.f_8924_, player, "",
                            packet.link(), packet.sentence(), packet.chatLink());
            note = switch (result.outcome()) {
                // A save that leaves all three fields empty is reported as "cleared", the same
                // rule the command uses.
                case SAVED -> result.settings().link().isEmpty()
                    && result.settings().sentence().isEmpty()
                    && result.settings().chatLink().isEmpty() ? "cleared" : "saved";
                case UNCHANGED -> "unchanged";
                case BAD_LINK -> "bad_link";
                case BAD_CHAT_LINK -> "bad_chat_link";
                case NOT_ALLOWED -> "not_allowed";
            };
            // Only the two link refusals carry a problem name; every other outcome sends it empty.
            if (result.outcome() == SupportService.Outcome.BAD_LINK
                    || result.outcome() == SupportService.Outcome.BAD_CHAT_LINK) {
                problem = result.problem().name();
            }
        }
        // Settings are read after the edit, so the screen always shows what is stored, even after
        // a refusal.
        answer.accept(player, new AdminSupportPacket(SupportService.settings(player.f_8924_), note, problem));
        return true;
    }

    /** Test hook: where the answer goes instead of to the network. */
    public static void useForTests(@Nullable BiConsumer<ServerPlayer, AdminSupportPacket> replacement) {
        // null goes back to sending over the network.
        answer = replacement != null ? replacement : ServerUtilsNetwork::sendTo;
    }
}
