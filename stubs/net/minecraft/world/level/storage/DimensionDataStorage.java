// Stand-in for Minecraft's DimensionDataStorage: only the members this project calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name, kept in memory for the server's life. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    /** dir: where the game would keep the files; this stand-in keeps the data in memory only. */
    public DimensionDataStorage(File dir) {
    }

    public DimensionDataStorage() {
        this(null);
    }

    /** computeIfAbsent: the data under name, created by create when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data == null) {
            data = create.get();
            cache.put(name, data);
        }
        return data;
    }

    /** get: the data under name, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        return (T) cache.get(name);
    }

    /** set */
    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }
}
