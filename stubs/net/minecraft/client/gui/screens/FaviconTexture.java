// Stand-in for Minecraft's FaviconTexture: only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.resources.ResourceLocation;

/** The icon of a server or world. No icon is ever uploaded, so it shows the missing-icon picture. */
public class FaviconTexture {
    private static final ResourceLocation MISSING =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/unknown_server.png");

    public ResourceLocation m_289196_() {
        return MISSING;
    }
}
