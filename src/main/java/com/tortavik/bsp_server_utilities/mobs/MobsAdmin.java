package com.tortavik.bsp_server_utilities.mobs;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminMobsPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * The caps picker's single write path: every AdminMobsEditPacket action
 * lands here.
 *
 * <p>Permission is re-checked here, then the player is answered with the
 * full fresh state.
 */
public final class MobsAdmin {

    private MobsAdmin() {
    }

    /** Apply one edit, then answer with a full refresh. */
    public static boolean apply(ServerPlayer player, AdminMobsEditPacket p) {
        // An unpermitted edit changes nothing and gets no reply.
        if (!Perms.canEdit(player)) return false;
        MinecraftServer server = player.f_8924_;
        String here = Storage.currentServerId();
        // -1 marks "not run". Only CLEAR and REMOVE on this server set a real result.
        int removed = -1;
        int cleared = -1;
        // Read before the switch so each drops action replaces one field and carries the other two
        // over unchanged.
        MobSettings.Drops d = MobLimits.settings(server).drops();
        switch (p.action()) {
            case OPEN, REFRESH -> MobLimits.askNetwork();
            case EVERY -> MobLimits.setSettings(server,
                    MobLimits.settings(server).withEvery(p.count()));
            case DIM -> MobLimits.setSettings(server,
                    MobLimits.settings(server)
                            .withDim(p.dim(), p.count() < 0 ? null : p.count()));
            case CHUNK -> MobLimits.setSettings(server,
                    MobLimits.settings(server).withChunk(p.server(), p.dim(),
                            p.x(), p.z(), p.count() < 0 ? null : p.count()));
            case NEVER -> MobLimits.setSettings(server,
                    MobLimits.settings(server).withNever(p.dim(), p.count() > 0));
            // Limit the chunk the player stands in, at its current count.
            case HERE -> {
                ServerLevel level = player.m_284548_();
                ChunkPos c = player.m_146902_();
                MobLimits.addChunk(server, here, MobLimits.dimId(level),
                        c.f_45578_, c.f_45579_, MobLimits.count(level, c));
            }
            // A reported chunk, possibly on another server: the settings
            // are shared, so it can be capped from here.
            case LIMIT -> MobLimits.addChunk(server, p.server(), p.dim(),
                    p.x(), p.z(), p.count());
            case ITEMS -> MobLimits.setSettings(server, MobLimits.settings(server)
                    .withDrops(new MobSettings.Drops(p.count(), d.arrows(), d.minutes())));
            case ARROWS -> MobLimits.setSettings(server, MobLimits.settings(server)
                    .withDrops(new MobSettings.Drops(d.items(), p.count(), d.minutes())));
            case MINUTES -> MobLimits.setSettings(server, MobLimits.settings(server)
                    .withDrops(new MobSettings.Drops(d.items(), d.arrows(), p.count())));
            // Only a chunk on this server can be cleared.
            case CLEAR -> {
                // For a chunk on another server, nothing runs and cleared stays -1.
                if (p.server().equals(here)) {
                    cleared = Crowding.clearNow(player, p.dim(), p.x(), p.z());
                }
            }
            // One-shot removal of the extras, on this server only.
            case REMOVE -> {
                if (p.server().equals(here)) {
                    removed = MobLimits.removeExtras(player, p.dim(), p.x(), p.z());
                }
            }
        }
        // Every permitted action, OPEN and REFRESH included, is answered. The frame is built after
        // the edit, so it shows the new settings.
        ServerUtilsNetwork.sendTo(player, packet(server, removed, cleared));
        return true;
    }

    /** The full frame the picker redraws from: the fullest mob chunks and
     *  drop chunks across the network, plus the last hour's totals. */
    public static AdminMobsPacket packet(MinecraftServer server, int removed, int cleared) {
        List<AdminMobsPacket.Row> rows = new ArrayList<>();
        for (MobLimits.Seen s : MobLimits.networkFullest(server)) {
            MobLimits.Row r = s.row();
            rows.add(new AdminMobsPacket.Row(r.server(), r.dim(), r.x(), r.z(),
                    r.count(), r.limit(), r.from(), r.owner(), r.types(),
                    s.ageMs()));
        }
        List<AdminMobsPacket.DropRow> drops = new ArrayList<>();
        for (Crowding.Seen s : Crowding.networkFullest(server)) {
            Crowding.Row r = s.row();
            drops.add(new AdminMobsPacket.DropRow(r.server(), r.dim(), r.x(),
                    r.z(), r.items(), r.arrows(), r.kept(),
                    r.itemsOverMs(), r.arrowsOverMs(), r.owner(), s.ageMs()));
        }
        long[] hour = Crowding.lastHour();
        // The three hour totals are passed in the array's index order; the packet's field order
        // must match it.
        return new AdminMobsPacket(MobLimits.settings(server),
                Storage.currentServerId(), rows, MobLimits.networkDims(server),
                removed, drops, hour[0], hour[1], hour[2], cleared);
    }
}
