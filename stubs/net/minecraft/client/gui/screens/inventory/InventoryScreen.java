// Stand-in for Minecraft's InventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
