// Stand-in for Minecraft's FontManager: only the members this project calls.
package net.minecraft.client.gui.font;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Loads the fonts on a resource reload; the stand-in font needs nothing loaded. */
public class FontManager implements PreparableReloadListener {
}
