// Stand-in for Minecraft's CreativeModeInventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The creative inventory: a 195 x 136 panel. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<Player> {
    public CreativeModeInventoryScreen(Player player) {
        super(Component.m_237115_("itemGroup.buildingBlocks"));
        this.f_97726_ = 195;
        this.f_97727_ = 136;
    }
}
