/*
 * Handles an admin edit packet. A player without edit permission gets false, and nothing is
 * changed or sent. Otherwise the action is applied and the player receives a fresh
 * AdminDropsPacket, and true is returned. That packet holds the current settings, the current and
 * known server ids, the two removedLastHour counts and ClearService's counting state.
 */
package com.tortavik.bsp_server_utilities.despawn;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.network.AdminDropsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminDropsPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the dropped-items admin screen: apply an edit packet, then
 * answer it with a fresh snapshot.
 */
public final class DropsAdmin {

    private DropsAdmin() {}

    public static boolean apply(ServerPlayer player, AdminDropsEditPacket p) {
        if (!Perms.canEdit(player)) {
            return false;
        }
        MinecraftServer server = player.f_8924_;
        switch (p.action()) {
            case SETTINGS -> DespawnService.setSettings(server, p.settings());
            case CLEAR -> {
                // Surrounding whitespace is stripped so that a padded server id still matches
                // exactly below.
                String w = p.arg().strip();
                // A target is accepted only as "here" or "all" in any case, the current server id
                // or a known server id. Any other value starts no clear, but the snapshot is still
                // sent.
                if (w.equalsIgnoreCase("here") || w.equalsIgnoreCase("all")
                        || w.equals(Storage.currentServerId())
                        || StaffDirectory.knownServers().contains(w)) {
                    ClearService.start(server, w, player);
                }
            }
            // Other actions change nothing, yet still fall through to the snapshot reply.
            default -> { }
        }
        // The snapshot is built after the edit, so the reply shows the settings just applied.
        ServerUtilsNetwork.sendTo(player, packet(server));
        return true;
    }

    public static AdminDropsPacket packet(MinecraftServer server) {
        long[] gone = DespawnService.removedLastHour(server);
        return new AdminDropsPacket(DespawnService.settings(server), Storage.currentServerId(),
                StaffDirectory.knownServers(), gone[0], gone[1], ClearService.counting());
    }
}
