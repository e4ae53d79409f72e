/*
 * Holds the server's AFK settings as saved data under one fixed name, starting from
 * AfkSettings.DEFAULTS when nothing was saved. get fetches the instance through the level's
 * saved-data storage, load and m_7176_ read and write the settings under the same "settings" key,
 * and setSettings replaces the value before calling m_77762_.
 */
package com.tortavik.bsp_server_utilities.afk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved AFK settings; defaults when never set.
 */
public final class AfkData extends SavedData {

    private static final String NAME = "bsp_server_utilities_afk";

    private AfkSettings settings = AfkSettings.DEFAULTS;

    public static AfkData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(AfkData::load, AfkData::new, NAME);
    }

    public AfkSettings settings() {
        return settings;
    }

    public void setSettings(AfkSettings s) {
        settings = s;
        m_77762_();
    }

    private static AfkData load(CompoundTag tag) {
        AfkData d = new AfkData();
        d.settings = AfkSettings.load(tag.m_128469_("settings"));
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("settings", settings.save());
        return tag;
    }
}
