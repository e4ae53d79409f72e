/*
 * Holds one player's agreement as an immutable record and converts it to and from an NBT compound.
 * save writes the keys version, at, server and name, and load reads those same four keys back in
 * constructor order, so the key names must stay in step.
 */
package com.tortavik.bsp_server_utilities.rules;

import net.minecraft.nbt.CompoundTag;

/** One player's recorded agreement to a version of the rules. */
public record Agreement(int version, long agreedAtMs, String server, String name) {

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", version);
        tag.m_128356_("at", agreedAtMs);
        tag.m_128359_("server", server);
        tag.m_128359_("name", name);
        return tag;
    }

    public static Agreement load(CompoundTag tag) {
        return new Agreement(tag.m_128451_("version"), tag.m_128454_("at"),
                tag.m_128461_("server"), tag.m_128461_("name"));
    }
}
