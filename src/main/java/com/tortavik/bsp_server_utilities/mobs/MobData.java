/*
 * Keeps the mob settings in per-world saved data under a fixed name, so they are loaded from disk
 * or created with defaults on first access and written back with the world.
 */
package com.tortavik.bsp_server_utilities.mobs;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MobData extends SavedData {
    private static final String NAME = "bsp_server_utilities_mobs";

    /**
     * A new instance starts with the defaults until load replaces them.
     */
    private MobSettings settings = MobSettings.DEFAULTS;

    public static MobData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(MobData::load, MobData::new, NAME);
    }

    public MobSettings settings() { return settings; }

    public void setSettings(MobSettings s) {
        this.settings = s;
        // Marks the data dirty so the next save writes the new settings.
        m_77762_();
    }

    private static MobData load(CompoundTag tag) {
        MobData d = new MobData();
        // Reads the same "settings" key that the save method writes.
        d.settings = MobSettings.load(tag.m_128469_("settings"));
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("settings", settings.save());
        return tag;
    }
}
