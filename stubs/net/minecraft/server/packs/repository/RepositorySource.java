// Stand-in for Minecraft's RepositorySource: only the members this project calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Offers packs to a repository. */
@FunctionalInterface
public interface RepositorySource {
    /** loadPacks */
    void m_7686_(Consumer<Pack> onLoad);
}
