// Stand-in for Minecraft's FaviconTexture: only the members this project calls.
package net.minecraft.client.gui.screens;

public class FaviconTexture {
}
