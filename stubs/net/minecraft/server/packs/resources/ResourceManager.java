// Stand-in for Minecraft's ResourceManager: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** The loaded packs' files by location. */
public interface ResourceManager {
    /** getResourceStack: every pack's copy of the file, lowest pack first */
    List<Resource> m_213829_(ResourceLocation location);

    /** A manager with no packs. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public List<Resource> m_213829_(ResourceLocation location) {
            return List.of();
        }
    }
}
