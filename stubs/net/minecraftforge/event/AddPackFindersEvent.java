// Stand-in for Forge's AddPackFindersEvent: only the members this project calls.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Mod-bus event: mods add pack sources for a pack type. A source is handed a consumer and gives
 * it its packs (the shape of the game's RepositorySource).
 */
public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<Consumer<Consumer<Pack>>> sources;

    public AddPackFindersEvent(PackType packType, Consumer<Consumer<Consumer<Pack>>> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(Consumer<Consumer<Pack>> source) {
        sources.accept(source);
    }
}
