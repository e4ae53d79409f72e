/*
 * Keeps a TalkTable in the server's saved-data storage under a fixed name. The data is created
 * fresh or loaded from its "table" tag. Every table change marks the data dirty, so the storage
 * writes it back through m_7176_.
 */
package com.tortavik.bsp_server_utilities.talk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Holds the TalkTable in its world's data storage. */
public final class TalkData extends SavedData {

    private static final String NAME = "bsp_server_utilities_talks";

    private TalkTable table = new TalkTable();

    public TalkData() {
        // Any change to the table marks this data dirty
        table.onChange(this::m_77762_);
    }

    public static TalkData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TalkData::load, TalkData::new, NAME);
    }

    public TalkTable table() {
        return table;
    }

    private static TalkData load(CompoundTag tag) {
        TalkData d = new TalkData();
        // The loaded table replaces the one made in the constructor, so the dirty listener must be
        // attached again; without it, later changes would not be saved.
        d.table = TalkTable.load(tag.m_128469_("table")).onChange(d::m_77762_);
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("table", table.save());
        return tag;
    }
}
