// Stand-in for Minecraft's ReloadInstance: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/** A running reload. */
public interface ReloadInstance {
    /** done: completes when every listener has reloaded */
    CompletableFuture<?> m_7237_();
}
