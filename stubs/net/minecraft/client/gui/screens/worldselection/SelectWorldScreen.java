// Stand-in for Minecraft's SelectWorldScreen: only the members this project calls.
package net.minecraft.client.gui.screens.worldselection;

public class SelectWorldScreen {
}
