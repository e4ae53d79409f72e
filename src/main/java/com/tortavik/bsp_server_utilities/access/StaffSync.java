package com.tortavik.bsp_server_utilities.access;

import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps clients' staff lists current: directory changes only mark the
 * list dirty, and the server tick broadcasts it to everyone, waiting
 * 20 ticks between broadcasts.
 */
public final class StaffSync {

    /**
     * Set by directory changes and cleared only by tick, so changes made during the wait stay
     * pending and go out together in one broadcast.
     */
    private static volatile boolean dirty;

    private StaffSync() {
    }

    public static void init() {
        StaffDirectory.onChange(() -> dirty = true);
    }

    private static int wait;

    public static void tick(MinecraftServer server) {
        // dirty is left untouched while waiting, so with wait at 20 broadcasts are at least 21
        // ticks apart and no change is dropped.
        if (wait > 0) {
            wait--;
            return;
        }
        if (!dirty) {
            return;
        }
        // Cleared before sending, so a change arriving during the send marks the list dirty again.
        dirty = false;
        wait = 20; // ticks until the next broadcast may go out
        ServerUtilsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), StaffViewPacket.of(shown(server), System.currentTimeMillis()));
    }

    /** Sends the current staff list to one player. */
    public static void sendTo(ServerPlayer player) {
        ServerUtilsNetwork.sendTo(player, StaffViewPacket.of(shown(player.f_8924_), System.currentTimeMillis()));
    }

    /** Empty when the staff feature is switched off. */
    public static List<StaffDirectory.Member> shown(MinecraftServer server) {
        return Switches.off(Feature.STAFF) ? List.of() : StaffDirectory.roster(server);
    }
}
