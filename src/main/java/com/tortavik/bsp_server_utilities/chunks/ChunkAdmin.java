package com.tortavik.bsp_server_utilities.chunks;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.network.AdminChunksEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminChunksPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** What the admin panel's Chunks tab reads and writes. The writes are the
 *  edit actions: replace the settings, restore or unload a player, unload or
 *  restore a machine, or add a player to the always-loaded list by name.
 *  Every write is permission-checked here, and the reply is a fresh read. */
public final class ChunkAdmin {
    private ChunkAdmin() {}

    public static boolean apply(ServerPlayer player, AdminChunksEditPacket p) {
        // Nothing is changed and no reply is sent without edit permission. False tells the caller
        // the action was refused.
        if (!Perms.canEdit(player)) return false;
        MinecraftServer server = player.f_8924_;
        switch (p.action()) {
            case SETTINGS -> ChunkService.setSettings(server, p.settings());
            // A malformed UUID argument is dropped silently. The reply below is still sent,
            // showing the unchanged state.
            case RESTORE_PLAYER -> uuid(p.arg(), id -> ChunkService.restoreNow(server, id));
            case UNLOAD_PLAYER -> uuid(p.arg(), id -> ChunkService.unloadNow(server, id));
            case UNLOAD_MACHINE -> forMachine(server, p.arg(), false);
            case RESTORE_MACHINE -> forMachine(server, p.arg(), true);
            case ADD_ALWAYS -> addAlways(server, p.arg());
        }
        // process pending restores now so the reply reflects the result
        ChunkService.drainRestores(server, 64);
        // The reply is a full fresh read, sent even when the action changed nothing.
        ServerUtilsNetwork.sendTo(player, packet(server));
        return true;
    }

    private static void uuid(String s, Consumer<UUID> then) {
        try { then.accept(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
    }

    private static void addAlways(MinecraftServer server, String name) {
        // the profile cache lookup is the check: an unknown name is not added
        if (server.m_129927_() == null) return;
        // The name is stripped before the lookup. The profile's own id and name are what get
        // stored, not the typed text.
        server.m_129927_().m_10996_(name.strip()).ifPresent(profile -> {
            ChunkSettings s = ChunkService.settings(server);
            List<ChunkSettings.Player> always = new ArrayList<>(s.alwaysLoaded());
            always.add(new ChunkSettings.Player(profile.getId(), profile.getName()));
            // Only the always-loaded list changes. Every other setting and the revision are passed
            // through as they were.
            ChunkService.setSettings(server, new ChunkSettings(s.enabled(), s.minutes(), s.exemptMods(),
                    always, s.revision()));
        });
    }

    /** The identity of a machine: dimension, mod, ticket kind and owner spot,
     *  shared by every ticket from the same place */
    public static String machineKey(ChunkTickets.Ticket t) {
        // For example, a block ticket gives "dimension|modid|b|owner". Changing this format
        // changes the keys the panel sends back in edit actions.
        return t.dimension() + "|" + t.modId() + "|" + (t.entity() ? "e" : "b") + "|" + t.owner();
    }

    /** restore every suspended ticket with this machine key, or unload every
     *  live ticket with it that has no player owner */
    private static void forMachine(MinecraftServer server, String key, boolean restore) {
        if (restore) {
            // A copy is iterated so the suspended map can change while tickets are restored.
            for (ChunkData.Suspended s : List.copyOf(ChunkData.get(server).suspended().values()))
                if (machineKey(s.ticket()).equals(key))
                    ChunkService.restoreTicket(server, s.ticket().key());
        } else {
            // Player-owned tickets are left alone here. They are handled through the player
            // actions.
            for (ChunkService.Live l : ChunkService.live(server))
                if (l.player() == null && machineKey(l.ticket()).equals(key))
                    ChunkService.unloadTicket(server, l.ticket().key());
        }
    }

    /** One machine row under construction - live and suspended tickets with
     *  the same key fold into one row */
    private static final class Machine {
        final String key;
        final @Nullable UUID player;
        final String modId;
        final String where;
        int loaded, unloaded;
        String how = "";
        Machine(String key, @Nullable UUID player, String modId, String where) {
            this.key = key;
            this.player = player;
            this.modId = modId;
            this.where = where;
        }
    }

    private static String where(ChunkTickets.Ticket t) {
        // "minecraft:the_nether" shows as "the nether". Dimensions from other namespaces are shown
        // whole.
        String dim = t.dimension().startsWith("minecraft:")
                ? t.dimension().substring("minecraft:".length()).replace('_', ' ') : t.dimension();
        return dim + " " + (t.entity() ? "entity" : t.owner().replace(',', ' '));
    }

    /** Builds the Chunks tab read: settings, seen mods, player rows and machine rows. */
    public static AdminChunksPacket packet(MinecraftServer server) {
        ChunkSettings settings = ChunkService.settings(server);

        Map<String, Machine> machines = new LinkedHashMap<>();
        TreeSet<String> mods = new TreeSet<>(settings.exemptMods());   // exempt mods are listed even while idle
        for (ChunkService.Live l : ChunkService.live(server)) {
            ChunkTickets.Ticket t = l.ticket();
            // bsp_core tickets are left out only among live tickets. Suspended ones from it are
            // still listed.
            if ("bsp_core".equals(t.modId())) continue;
            mods.add(t.modId());
            // The first ticket seen for a key fixes the row's player, mod and place. Later tickets
            // only add to the counts.
            Machine m = machines.computeIfAbsent(machineKey(t),
                    k -> new Machine(k, l.player(), t.modId(), where(t)));
            m.loaded++;
            // When tickets in one row differ, the last non-null way found wins.
            if (l.how() != null) m.how = l.how().name().toLowerCase(Locale.ROOT);
        }

        for (ChunkData.Suspended s : ChunkData.get(server).suspended().values()) {
            ChunkTickets.Ticket t = s.ticket();
            mods.add(t.modId());
            machines.computeIfAbsent(machineKey(t),
                    k -> new Machine(k, s.player(), t.modId(), where(t))).unloaded++;
        }

        Map<UUID, int[]> counts = new LinkedHashMap<>();           // uuid -> {loaded, unloaded}
        Map<UUID, TreeMap<String, Integer>> byMod = new LinkedHashMap<>();
        List<AdminChunksPacket.MachineRow> rows = new ArrayList<>();
        for (Machine m : machines.values()) {
            // Rows with no player carry NOBODY. They count toward no player row.
            UUID id = m.player == null ? AdminChunksPacket.NOBODY : m.player;
            rows.add(new AdminChunksPacket.MachineRow(m.key, id, m.modId, m.where,
                    m.loaded, m.unloaded, m.how));
            if (m.player != null) {
                int[] c = counts.computeIfAbsent(m.player, k -> new int[2]);
                c[0] += m.loaded;
                c[1] += m.unloaded;
                byMod.computeIfAbsent(m.player, k -> new TreeMap<>())
                        .merge(m.modId, m.loaded + m.unloaded, Integer::sum);
            }
        }
        // an always-loaded player gets a row even without tickets
        for (ChunkSettings.Player p : settings.alwaysLoaded()) {
            counts.putIfAbsent(p.id(), new int[2]);
        }

        List<AdminChunksPacket.PlayerRow> players = new ArrayList<>();
        counts.forEach((id, c) -> {
            // name from the profile cache, then the always-loaded list, then
            // the start of the UUID
            String name = server.m_129927_() == null ? "" : server.m_129927_()
                    .m_11002_(id).map(g -> g.getName()).orElse("");
            // An unknown name falls back to the first eight characters of the UUID.
            if (name.isEmpty()) name = settings.alwaysLoaded().stream()
                    .filter(p -> p.id().equals(id)).map(ChunkSettings.Player::name)
                    .findFirst().orElse(id.toString().substring(0, 8));
            StringBuilder m = new StringBuilder();
            byMod.getOrDefault(id, new TreeMap<>()).forEach((mod, n) ->
                    m.append(m.length() == 0 ? "" : " · ").append(mod).append(' ').append(n));
            long away = ChunkService.awayMs(server, id);
            // An away time of zero counts as online.
            players.add(new AdminChunksPacket.PlayerRow(id, name, away == 0, away,
                    c[0], c[1], m.length() > 250 ? m.substring(0, 250) : m.toString()));
        });
        // online players first, then by name
        players.sort(Comparator.comparing((AdminChunksPacket.PlayerRow p) -> !p.online())
                .thenComparing(p -> p.name().toLowerCase(Locale.ROOT)));

        // each list is capped at 400 entries
        return new AdminChunksPacket(settings,
                List.copyOf(mods).subList(0, Math.min(mods.size(), 400)),
                players.subList(0, Math.min(players.size(), 400)),
                rows.subList(0, Math.min(rows.size(), 400)));
    }
}
