// Stand-in for Minecraft's PackRepository (with Forge's addPackFinder): only the members this project calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The packs offered by its sources; every offered pack counts as selected (there is no pack screen). */
public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Map<String, Pack> packs = new LinkedHashMap<>();

    public PackRepository(RepositorySource... sources) {
        this.sources.addAll(List.of(sources));
    }

    /** Forge: adds a source; its packs come in with the next reload. */
    public synchronized void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** reload: asks every source again */
    public synchronized void m_10506_() {
        packs.clear();
        for (RepositorySource s : sources) s.m_7686_(p -> packs.put(p.m_10446_(), p));
    }

    /** getSelectedPacks */
    public synchronized Collection<Pack> m_10524_() {
        return List.copyOf(packs.values());
    }

    /** getPack */
    @Nullable
    public synchronized Pack m_10507_(String id) {
        return packs.get(id);
    }
}
