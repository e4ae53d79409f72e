/*
 * Checks that this mod and bsp_core are both loaded, and that TestPlayers can build a mock player
 * whose profile name is not empty.
 */
package com.tortavik.bsp_server_utilities.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Smoke test for `/runGameTest`: this mod and bsp_core are loaded, and a mock player can be made.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class SetupGameTests {
  static final String EMPTY = "empty";

  @GameTest(m_177046_ = EMPTY)
  public void mod_is_loaded_beside_bsp_core_and_a_mock_player_can_be_made(GameTestHelper h) {
    // Each check reports its failure and returns at once, so only the first missing piece is
    // reported. The closing call at the end is reached only when all checks pass.
    if (!ModList.get().isLoaded("bsp_server_utilities")) {
      h.m_177284_("bsp_server_utilities is not loaded");
      return;
    }
    if (!ModList.get().isLoaded("bsp_core")) {
      h.m_177284_("bsp_core is not loaded in the dev run");
      return;
    }
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    // The other tests read this profile name into stored agreements, so it must not be empty.
    if (player.m_36316_().getName().isEmpty()) {
      h.m_177284_("mock player has no name");
      return;
    }
    h.m_177412_();
  }
}
