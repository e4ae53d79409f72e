// Stand-in for Minecraft's Screen: only the members this project calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
