package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players for the GameTests: each one stands in the helper's level at the test's origin, with a
 * fresh id and a name of its own. It is not logged in; a test runs the login hooks it needs.
 */
final class TestPlayers {

    private TestPlayers() {}

    static ServerPlayer mockServerPlayer(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        UUID id = UUID.randomUUID();
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(id, "mock-" + id.toString().substring(0, 8)));
        BlockPos at = h.m_177449_(new BlockPos(0, 0, 0));
        player.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_8834_(player);
        return player;
    }
}
