package com.tortavik.bsp_server_utilities.access;

import com.tortavik.bsp_server_utilities.compat.BspCore;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one permission gate for everything this mod adds. A player may make a
 * change when they are a server operator or a BSP admin.
 */
public final class Perms {

    /** Vanilla permission level of a server operator. */
    public static final int OPERATOR_LEVEL = 2;

    private Perms() {}

    public static boolean canEdit(ServerPlayer player) {
        return player.m_20310_(OPERATOR_LEVEL) || BspCore.isAdmin(player);
    }

    /** For commands: a player needs to qualify, but so does code run from the console. */
    public static boolean canEdit(CommandSourceStack source) {
        // From the console there is no player, so the source's own permission level decides, at
        // the same operator level.
        ServerPlayer player = source.m_230896_();
        return player != null ? canEdit(player) : source.m_6761_(OPERATOR_LEVEL);
    }
}
