// Stand-in for Minecraft's PreparableReloadListener: only the members this project calls.
package net.minecraft.server.packs.resources;

/** Something that reloads with the resources. The stand-in reloads only ResourceManagerReloadListeners. */
public interface PreparableReloadListener {
}
