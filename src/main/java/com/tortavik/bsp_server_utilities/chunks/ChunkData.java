package com.tortavik.bsp_server_utilities.chunks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** The service's persistent memory, stored with the overworld's saved data:
 *  the settings, the suspended tickets, which player placed each machine,
 *  when players left, and the held players. */
public final class ChunkData extends SavedData {
    /**
     * This is the saved-data name the stored state is kept under. Renaming it starts from empty
     * data.
     */
    private static final String NAME = "bsp_server_utilities_chunks";
    /** control-character separator between the fields of an encoded entry */
    private static final String SEP = "\u001F";

    /** A suspended ticket: everything needed to rebuild it later, with the
     *  owning player (if known) and when it was suspended. */
    public record Suspended(ChunkTickets.Ticket ticket, @Nullable UUID player,
                            String playerName, long sinceMs) {
        String encode() {
            // An entry has four fields: the encoded ticket, the player UUID or an empty field when
            // unknown, the name, and the suspension time.
            return String.join(SEP, ticket.encode(), player == null ? "" : player.toString(),
                    playerName, Long.toString(sinceMs));
        }

        static @Nullable Suspended decode(String s) {
            String[] f = s.split(SEP, -1);
            // An entry with any other field count is dropped at load.
            if (f.length != 4) return null;
            ChunkTickets.Ticket t = ChunkTickets.Ticket.decode(f[0]);
            try {
                // A bad UUID or time makes this null, so load drops the entry instead of failing.
                return t == null ? null : new Suspended(t,
                        f[1].isEmpty() ? null : UUID.fromString(f[1]), f[2], Long.parseLong(f[3]));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * DEFAULTS applies until settings are set or loaded.
     */
    private ChunkSettings settings = ChunkSettings.DEFAULTS;
    /**
     * Suspended tickets by ticket key.
     */
    private final Map<String, Suspended> suspended = new LinkedHashMap<>();
    /**
     * Pos key to the player who most recently placed it - the fallback owner
     * for machines that don't store an owner tag.
     */
    private final Map<String, UUID> placers = new HashMap<>();
    /**
     * When each player last left, in milliseconds.
     */
    private final Map<UUID, Long> lastLeft = new HashMap<>();
    /**
     * Players currently marked as held.
     */
    private final Set<UUID> held = new HashSet<>();

    public static ChunkData get(MinecraftServer server) {
        // The data is kept in the overworld's data storage. It is loaded from there when present
        // and created empty otherwise.
        return server.m_129783_().m_8895_()
                .m_164861_(ChunkData::load, ChunkData::new, NAME);
    }

    public ChunkSettings settings() { return settings; }

    public void setSettings(ChunkSettings s) { settings = s; m_77762_(); }

    /**
     * This returns the live map. Changes made through it are not marked dirty, so only
     * putSuspended and takeSuspended mark the data for saving.
     */
    public Map<String, Suspended> suspended() { return suspended; }

    public void putSuspended(Suspended s) {
        suspended.put(s.ticket().key(), s);
        m_77762_();
    }

    public @Nullable Suspended takeSuspended(String key) {
        Suspended s = suspended.remove(key);
        if (s != null) m_77762_();
        return s;
    }

    public @Nullable UUID placer(String posKey) { return placers.get(posKey); }

    public void putPlacer(String posKey, @Nullable UUID player) {
        // The data is marked dirty only on a real change. Removing an absent key, or putting the
        // same UUID again, leaves it clean.
        if (player == null ? placers.remove(posKey) != null : !player.equals(placers.put(posKey, player))) {
            m_77762_();
        }
    }

    public @Nullable Long lastLeft(UUID player) { return lastLeft.get(player); }

    public void setLastLeft(UUID player, long atMs) { lastLeft.put(player, atMs); m_77762_(); }

    /** The held players. See the field. */
    public Set<UUID> held() {
        // This returns the live set. Changes through it are not marked dirty, only changes through
        // hold.
        return held;
    }

    public void hold(UUID player, boolean on) {
        // add and remove report whether the set changed, so repeating a hold does not mark the
        // data dirty.
        if (on ? held.add(player) : held.remove(player)) m_77762_();
    }


    private static ChunkData load(CompoundTag tag) {
        ChunkData d = new ChunkData();
        d.settings = ChunkSettings.load(tag.m_128469_("settings"));
        // 8 is the NBT string tag type, matching the StringTags written by the save method.
        for (Tag t : tag.m_128437_("suspended", 8)) {
            Suspended s = Suspended.decode(t.m_7916_());
            if (s != null) d.suspended.put(s.ticket().key(), s);
        }
        CompoundTag p = tag.m_128469_("placers");
        for (String k : p.m_128431_()) d.placers.put(k, p.m_128342_(k));
        CompoundTag l = tag.m_128469_("lastLeft");
        for (String k : l.m_128431_())
            try { d.lastLeft.put(UUID.fromString(k), l.m_128454_(k)); }
            catch (IllegalArgumentException ignored) {}
        for (Tag t : tag.m_128437_("held", 8))
            try { d.held.add(UUID.fromString(t.m_7916_())); }
            catch (IllegalArgumentException ignored) {}
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("settings", settings.save());
        ListTag s = new ListTag();
        // The suspended entries are written in insertion order, and load puts them back in that
        // order.
        suspended.values().forEach(x -> s.add(StringTag.m_129297_(x.encode())));
        tag.m_128365_("suspended", s);
        CompoundTag p = new CompoundTag();
        placers.forEach(p::m_128362_);
        tag.m_128365_("placers", p);
        CompoundTag l = new CompoundTag();
        lastLeft.forEach((k, v) -> l.m_128356_(k.toString(), v));
        tag.m_128365_("lastLeft", l);
        ListTag h = new ListTag();
        held.forEach(u -> h.add(StringTag.m_129297_(u.toString())));
        tag.m_128365_("held", h);
        return tag;
    }
}
