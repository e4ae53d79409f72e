// Stand-in for Minecraft's Tooltip: only the members this project calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
