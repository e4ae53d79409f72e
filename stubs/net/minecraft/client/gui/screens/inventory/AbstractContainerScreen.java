// Stand-in for Minecraft's AbstractContainerScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
