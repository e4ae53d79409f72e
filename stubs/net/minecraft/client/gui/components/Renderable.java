// Stand-in for Minecraft's Renderable: only the members this project calls.
package net.minecraft.client.gui.components;

public class Renderable {
}
