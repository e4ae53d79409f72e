/*
 * Keeps one first-join record per UUID alongside the player settings, stored under a fixed
 * saved-data name. get fetches the stored instance, building it through load or the no-argument
 * constructor. add, remove and setSettings change the state, and counts turns the map into a
 * PlayerCounts snapshot. load and the saving override use the same "settings" and "players" keys.
 */
package com.tortavik.bsp_server_utilities.players;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The filesystem player store: settings plus one first join per unique player.
 */
public final class PlayersData extends SavedData {
    private static final String NAME = "bsp_server_utilities_players";

    private PlayersSettings settings = PlayersSettings.DEFAULTS;
    /** Insertion-ordered, so saves keep a stable order. */
    private final Map<UUID, Joined> players = new LinkedHashMap<>();

    public static PlayersData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayersData::load, PlayersData::new, NAME);
    }

    public PlayersSettings settings() {
        return settings;
    }

    public void setSettings(PlayersSettings s) {
        settings = s;
        m_77762_();
    }

    /** Records a first join; returns false (and changes nothing) for a known UUID. */
    public boolean add(Joined j) {
        // putIfAbsent keeps the earliest record, so a repeat join for a known UUID never
        // overwrites the stored first-join time.
        if (players.putIfAbsent(j.id(), j) != null) {
            return false;
        }
        m_77762_();
        return true;
    }

    public boolean has(UUID id) {
        return players.containsKey(id);
    }

    /** Drops a join. */
    public void remove(UUID id) {
        if (players.remove(id) != null) {
            m_77762_();
        }
    }

    /** The counts from this store: recent joins newest first, capped at {@link PlayerCounts#RECENT_MAX}. */
    public PlayerCounts counts(long now) {
        long since = PlayerCounts.recentSince(now);
        List<Joined> recent = new ArrayList<>();
        Joined newest = null;
        // Every player is checked against the newest join, but only those at or after the
        // eight-day bound go into recent.
        for (var j : players.values()) {
            if (j.atMs() >= since) {
                recent.add(j);
            }
            if (newest == null || j.atMs() >= newest.atMs()) {
                newest = j; // on a tie, the later entry wins
            }
        }
        // Sorting newest first before truncating makes the cap keep the latest joins; with 6,000
        // recent joins, the 5,000 newest survive.
        recent.sort(Comparator.comparingLong(Joined::atMs).reversed());
        // The real count is every stored player, not just the recent ones.
        return new PlayerCounts(players.size(),
                recent.size() > PlayerCounts.RECENT_MAX ? recent.subList(0, PlayerCounts.RECENT_MAX) : recent,
                newest);
    }

    private static PlayersData load(CompoundTag tag) {
        var d = new PlayersData();
        d.settings = PlayersSettings.load(tag.m_128469_("settings"));
        var list = tag.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++) {
            // An entry without an id loads as null and is skipped; if an id appears twice, the
            // later entry replaces the earlier one.
            var j = Joined.load(list.m_128728_(i));
            if (j != null) {
                d.players.put(j.id(), j);
            }
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("settings", settings.save());
        var list = new ListTag();
        players.values().forEach(j -> list.add(j.save()));
        tag.m_128365_("players", list);
        return tag;
    }
}
