// Stand-in for Minecraft's ResourceManagerReloadListener: only the members this project calls.
package net.minecraft.server.packs.resources;

/** A reload listener that just runs when the resources were reloaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);
}
