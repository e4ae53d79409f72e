/*
 * Keeps one DespawnSettings value and a game-time count in saved data, found or created by get
 * under NAME. load rebuilds both fields from a tag. m_7176_ writes them back under the same two
 * keys. Each setter calls m_77762_ after changing its field.
 */
package com.tortavik.bsp_server_utilities.despawn;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Dropped-item settings and the time of the last clear, kept in the
 * overworld's saved data.
 */
public final class DespawnData extends SavedData {

    private static final String NAME = "bsp_server_utilities_despawn";

    /**
     * Starts at DEFAULTS, so a newly created instance reports the built-in caps until an edit
     * arrives.
     */
    private DespawnSettings settings = DespawnSettings.DEFAULTS;
    /** Game time of the last clear on this server. */
    private long clearedBefore;

    public static DespawnData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(DespawnData::load, DespawnData::new, NAME);
    }

    public DespawnSettings settings() {
        return settings;
    }

    public void setSettings(DespawnSettings s) {
        settings = s;
        m_77762_();
    }

    public long clearedBefore() {
        return clearedBefore;
    }

    public void setClearedBefore(long ticks) {
        clearedBefore = ticks;
        m_77762_();
    }

    private static DespawnData load(CompoundTag tag) {
        DespawnData d = new DespawnData();
        // DespawnSettings.load falls back to DEFAULTS when the nested tag holds no decodable
        // "encoded" string, so settings is not left null by bad or absent data.
        d.settings = DespawnSettings.load(tag.m_128469_("settings"));
        d.clearedBefore = tag.m_128454_("clearedBefore");
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("settings", settings.save());
        tag.m_128356_("clearedBefore", clearedBefore);
        return tag;
    }
}
