/*
 * Keeps the support settings in the overworld's saved-data storage under one fixed name, so they
 * survive restarts. get either loads the stored data through load or creates a fresh instance that
 * starts at SupportSettings.NONE; setSettings replaces the value, and the save method writes it
 * under "settings".
 */
package com.tortavik.bsp_server_utilities.support;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Where the support address is kept between server restarts.
 */
public final class SupportData extends SavedData {

    private static final String NAME = "bsp_server_utilities_support";

    private SupportSettings settings = SupportSettings.NONE;

    public static SupportData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SupportData::load, SupportData::new, NAME);
    }

    public SupportSettings settings() {
        return settings;
    }

    public void setSettings(SupportSettings settings) {
        this.settings = settings;
        // Marking the data dirty is what gets the new settings written on the next save; without
        // it the change could be lost on restart.
        m_77762_();
    }

    private static SupportData load(CompoundTag tag) {
        SupportData data = new SupportData();
        // A missing "settings" entry yields an empty compound, which is passed to
        // SupportSettings.load like any other tag.
        data.settings = SupportSettings.load(tag.m_128469_("settings"));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("settings", settings.save());
        return tag;
    }
}
