package com.tortavik.bsp_server_utilities.rooms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The grace timers of Compact Machines rooms whose machines are all gone,
 * saved with the overworld. {@link RoomClearing} clears a room once its
 * timer runs out.
 */
public final class RoomGrace extends SavedData {
    public static final String NAME = "bsp_server_utilities_room_grace";

    /** One timer: the room, who will lose it, since when, until when, and why.
     * {@code told}: the owner has been told. */
    public record Entry(ChunkPos room, UUID owner, int size, long since, long until, String reason, boolean told) {
        Entry withTold() { return new Entry(room, owner, size, since, until, reason, true); }
    }

    /**
     * Keyed by the room's packed chunk position. Insertion order keeps saving and all() stable;
     * putting a room again replaces its entry in place.
     */
    private final Map<Long, Entry> entries = new LinkedHashMap<>();

    public static RoomGrace get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RoomGrace::load, RoomGrace::new, NAME);
    }

    public static RoomGrace load(CompoundTag tag) {
        RoomGrace grace = new RoomGrace();
        ListTag list = tag.m_128437_("rooms", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // An entry without an owner is skipped on load and so is gone at the next save.
            if (!e.m_128403_("owner")) continue;
            ChunkPos room = new ChunkPos(e.m_128451_("x"), e.m_128451_("z"));
            grace.entries.put(room.m_45588_(), new Entry(room, e.m_128342_("owner"), e.m_128451_("size"),
                    e.m_128454_("since"), e.m_128454_("until"), e.m_128461_("reason"), e.m_128471_("told")));
        }
        return grace;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("x", e.room().f_45578_);
            t.m_128405_("z", e.room().f_45579_);
            t.m_128362_("owner", e.owner());
            t.m_128405_("size", e.size());
            t.m_128356_("since", e.since());
            t.m_128356_("until", e.until());
            t.m_128359_("reason", e.reason());
            t.m_128379_("told", e.told());
            list.add(t);
        }
        tag.m_128365_("rooms", list);
        return tag;
    }

    public Optional<Entry> get(ChunkPos room) {
        return Optional.ofNullable(entries.get(room.m_45588_()));
    }

    public boolean contains(ChunkPos room) {
        return entries.containsKey(room.m_45588_());
    }

    public void put(Entry e) {
        entries.put(e.room().m_45588_(), e);
        // Marked dirty so the timer is written with the overworld's data.
        m_77762_();
    }

    public Optional<Entry> remove(ChunkPos room) {
        Entry e = entries.remove(room.m_45588_());
        // Removing a room that has no timer leaves the data clean.
        if (e != null) m_77762_();
        return Optional.ofNullable(e);
    }

    /** Mark a timer's owner as told; {@code false} when there is no entry. */
    public boolean markTold(ChunkPos room) {
        Entry e = entries.get(room.m_45588_());
        // Already told returns true without marking the data dirty again.
        if (e == null || e.told()) return e != null;
        entries.put(room.m_45588_(), e.withTold());
        m_77762_();
        return true;
    }

    /** How many rooms of a player are waiting in grace. */
    public int countFor(UUID owner) {
        int n = 0;
        for (Entry e : entries.values()) if (e.owner().equals(owner)) n++;
        return n;
    }

    public List<Entry> all() {
        // A copy, so callers can change the grace data while they walk this list.
        return new ArrayList<>(entries.values());
    }
}
