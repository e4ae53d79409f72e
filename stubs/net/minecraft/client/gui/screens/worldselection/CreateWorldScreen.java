// Stand-in for Minecraft's CreateWorldScreen: only the members this project calls.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen {
}
