package com.tortavik.bsp_server_utilities.serverimages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The server's copy of the server images: the current image set, and the pictures it
 * names held as bytes. It is saved with the world.
 */
public final class ServerImagesData extends SavedData {
    private static final String NAME = "bsp_server_utilities_server_images";

    /**
     * Starts empty, so a world with no saved data names no servers.
     */
    private ServerImageSet set = ServerImageSet.EMPTY;
    private final Map<String, byte[]> images = new HashMap<>();

    public static ServerImagesData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ServerImagesData::load, ServerImagesData::new, NAME);
    }

    public ServerImageSet set() {
        return set;
    }

    /** Replaces the image set and drops every stored picture it no longer names. */
    public void setSet(ServerImageSet s) {
        set = s;
        // Pruning runs after the new set is in place, so any picture stored before the set names
        // it is dropped here.
        keepOnly(s.ids());
        m_77762_();
    }

    @Nullable
    public byte[] bytes(String id) {
        // The array returned is the stored one, not a copy, so changing it changes what is saved.
        return images.get(id);
    }

    public boolean has(String id) {
        return images.containsKey(id);
    }

    /** Stores a copy of the picture, unless one is already stored under this id. */
    public void put(String id, byte[] png) {
        // The first picture stored under an id wins, and a later one with other bytes is ignored.
        // Only the first is copied.
        if (!images.containsKey(id)) {
            images.put(id, png.clone());
            m_77762_();
        }
    }

    private void keepOnly(Set<String> ids) {
        // retainAll reports true only when it removed an entry, so the call below runs only when a
        // picture was dropped.
        if (images.keySet().retainAll(ids)) {
            m_77762_();
        }
    }

    private static ServerImagesData load(CompoundTag tag) {
        ServerImagesData d = new ServerImagesData();
        d.set = ServerImageSet.load(tag.m_128469_("set"));
        CompoundTag list = tag.m_128469_("images");
        // Ids are read back from the keys written by the save method below.
        for (String id : list.m_128431_()) {
            // Saved entries with an id that is not valid are skipped.
            if (ServerImages.validId(id)) {
                d.images.put(id, list.m_128463_(id));
            }
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("set", set.save());
        CompoundTag list = new CompoundTag();
        // Each picture is written under its own id as the key.
        images.forEach(list::m_128382_);
        tag.m_128365_("images", list);
        return tag;
    }
}
