// Stand-in for Minecraft's CreativeModeInventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
