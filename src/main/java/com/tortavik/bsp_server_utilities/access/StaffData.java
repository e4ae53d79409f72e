/*
 * Keeps the staff groups model, a flag saying the install defaults were copied in, and each
 * player's last departure record, all in one saved-data object per server. Each mutator calls
 * m_77762_ after changing state. m_7176_ writes the tag keys "groups", "seeded" and "seen", which
 * load reads back.
 */
package com.tortavik.bsp_server_utilities.access;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StaffData extends SavedData {

    private static final String NAME = "bsp_server_utilities_staff";

    /** When and where a staff member last left. */
    public record Seen(String name, long atMs, String server) {}

    private StaffGroups groups = StaffGroups.empty();
    private boolean seeded;
    private final Map<UUID, Seen> seen = new HashMap<>();

    public static StaffData get(MinecraftServer server) {
        // Keyed by NAME, with load and the no-argument constructor passed as the two ways to
        // obtain the instance.
        return server.m_129783_().m_8895_()
                .m_164861_(StaffData::load, StaffData::new, NAME);
    }

    public StaffGroups groups() {
        return groups;
    }

    public void setGroups(StaffGroups g) {
        groups = g;
        m_77762_();
    }

    public boolean seeded() {
        return seeded;
    }

    public void markSeeded() {
        seeded = true;
        m_77762_();
    }

    public Map<UUID, Seen> seen() {
        return seen;
    }

    /** Newest wins: an older record never replaces a newer one. */
    public void putSeen(UUID player, Seen s) {
        Seen old = seen.get(player);
        // Ties go to the new record: with old at 1000, a new record at 1000 replaces it and one at
        // 999 is dropped.
        if (old == null || s.atMs() >= old.atMs()) {
            seen.put(player, s);
            m_77762_();
        }
    }

    private static StaffData load(CompoundTag tag) {
        StaffData d = new StaffData();
        // StaffGroups.load sanitises what it reads, so bad saved roles are filtered here too.
        d.groups = StaffGroups.load(tag.m_128469_("groups"));
        d.seeded = tag.m_128471_("seeded");
        CompoundTag seen = tag.m_128469_("seen");
        for (String key : seen.m_128431_()) {
            try {
                CompoundTag s = seen.m_128469_(key);
                // UUID.fromString throws IllegalArgumentException on a bad key, and the catch
                // drops only that entry.
                d.seen.put(UUID.fromString(key),
                        new Seen(s.m_128461_("name"), s.m_128454_("at"), s.m_128461_("server")));
            } catch (IllegalArgumentException e) {
                // A key that is not a UUID: skip that entry.
            }
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("groups", groups.save());
        tag.m_128379_("seeded", seeded);
        CompoundTag s = new CompoundTag();
        seen.forEach((id, v) -> {
            CompoundTag st = new CompoundTag();
            st.m_128359_("name", v.name());
            st.m_128356_("at", v.atMs());
            st.m_128359_("server", v.server());
            // The UUID string is the key, which load turns back into an id.
            s.m_128365_(id.toString(), st);
        });
        tag.m_128365_("seen", s);
        return tag;
    }
}
