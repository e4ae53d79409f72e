// Stand-in for Minecraft's FontManager: only the members this project calls.
package net.minecraft.client.gui.font;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Loads the fonts on a resource reload: reads the font files (font/...) of the client's selected
 * packs, as the game's resource manager would hand them over. The stand-in font draws with none of them.
 */
public class FontManager implements ResourceManagerReloadListener {
    @Override
    public void m_6213_(ResourceManager manager) {
        for (Pack pack : Minecraft.m_91087_().m_91099_().m_10524_()) {
            PackResources files = pack.open();
            for (String namespace : files.m_5698_(PackType.CLIENT_RESOURCES)) {
                files.m_8031_(PackType.CLIENT_RESOURCES, namespace, "font", (id, in) -> {
                    try (InputStream s = in.get()) {
                        s.readAllBytes();
                    } catch (IOException e) {
                        // a font file that cannot be read is left out, as the game does
                    }
                });
            }
        }
    }
}
