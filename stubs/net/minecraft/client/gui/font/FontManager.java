// Stand-in for Minecraft's FontManager: only the members this project calls.
package net.minecraft.client.gui.font;

public class FontManager {
}
