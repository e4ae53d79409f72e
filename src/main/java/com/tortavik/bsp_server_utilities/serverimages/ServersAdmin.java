package com.tortavik.bsp_server_utilities.serverimages;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.network.AdminServersEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminServersPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Servers admin panel. The server builds everything the panel shows. It reads the
 * folder and the image set through {@link ServerImages}, and sends one
 * {@link AdminServersPacket} that carries the whole view and the result of any refresh
 * asked for.
 */
public final class ServersAdmin {
    /** Where packets go. Replaceable for tests. */
    private static BiConsumer<ServerPlayer, Object> sender = ServerUtilsNetwork::sendTo;

    private ServersAdmin() {}

    /**
     * An action from the player. Runs a refresh if one was asked for, re-reads the
     * folder, sends the folder's images and then the view.
     */
    public static boolean apply(ServerPlayer player, AdminServersEditPacket p) {
        // A player without edit rights gets nothing sent, and the call returns false.
        if (!Perms.canEdit(player)) return false;
        MinecraftServer server = player.f_8924_;
        ServerImages.Plan plan = null;
        if (p.action() == AdminServersEditPacket.Action.REFRESH) {
            // The refresh runs before the scan, so the folder and view read below show its result.
            plan = ServerImages.refresh(server, player, player.m_36316_().getName(), p.confirmed());
        }
        // The folder is read again on every action, refresh or not.
        List<ServerImages.Read> files = ServerImages.scan();
        // The images go out first, then the view.
        ServerImages.sendFolderImages(player, files);
        sender.accept(player, packet(server, files, plan));
        return true;
    }

    /** The view: every server in the image set, in the folder, this one and the running ones. */
    public static AdminServersPacket packet(MinecraftServer server, List<ServerImages.Read> files,
                                            ServerImages.Plan plan) {
        String here = Storage.currentServerId();
        List<String> running = StaffDirectory.knownServers();
        Set<String> heard = StaffDirectory.heardServers();
        ServerImageSet set = ServerImages.set(server);
        // Every name the panel shows, once each, matched case-insensitively: the image
        // set's, the folder's, this server's and the running servers'. The first spelling
        // seen is the one kept.
        Map<String, String> names = new LinkedHashMap<>();
        // The image set's spelling is tried first, so it wins over the folder's and the running
        // servers'.
        set.entries().forEach(entry -> names.putIfAbsent(lower(entry.name()), entry.name()));
        files.forEach(read -> names.putIfAbsent(lower(read.info().server()), read.info().server()));
        names.putIfAbsent(lower(here), here);
        running.forEach(s -> names.putIfAbsent(lower(s), s));
        List<AdminServersPacket.Row> rows = new ArrayList<>();
        for (String name : names.values()) {
            // HERE takes precedence over running, and running over heard. A name known from none
            // of these is UNKNOWN. Heard servers add no rows of their own.
            AdminServersPacket.Mark mark = name.equalsIgnoreCase(here) ? AdminServersPacket.Mark.HERE
                    : contains(running, name) ? AdminServersPacket.Mark.NONE
                    : contains(heard, name) ? AdminServersPacket.Mark.OFF : AdminServersPacket.Mark.UNKNOWN;
            // Null when the image set does not name this server. Its columns are then "" and 0.
            ServerImageSet.Entry e = set.of(name);
            ServerImages.FileInfo f = null;
            for (ServerImages.Read r : files) {
                if (!r.info().server().equalsIgnoreCase(name)) continue;
                // Keep the first usable file for this server; while none is usable, the
                // latest one seen.
                if (f == null || !f.usable()) f = r.info();
            }
            rows.add(new AdminServersPacket.Row(name, mark,
                    e == null ? "" : e.id(), e == null ? "" : e.file(),
                    e == null ? 0 : e.width(), e == null ? 0 : e.height(), e == null ? 0 : e.bytes(),
                    f == null ? "" : f.file(), f == null ? 0 : f.width(), f == null ? 0 : f.height(),
                    f == null ? 0 : f.bytes(), f == null ? "" : f.id(), f == null ? "" : f.problem()));
        }
        // Names are unique case-insensitively, so the sort has no ties.
        rows.sort(Comparator.comparing(row -> lower(row.name())));
        // No refresh gives NONE, applied gives DONE, changes found but not applied gives PENDING,
        // and otherwise NOTHING.
        AdminServersPacket.Outcome outcome = plan == null ? AdminServersPacket.Outcome.NONE
                : plan.applied() ? AdminServersPacket.Outcome.DONE
                : plan.changes() ? AdminServersPacket.Outcome.PENDING : AdminServersPacket.Outcome.NOTHING;
        return new AdminServersPacket(here, Storage.active() != null, files.size(), rows, outcome,
                plan == null ? List.of() : plan.added(),
                plan == null ? List.of() : plan.replaced(),
                plan == null ? List.of() : plan.removed());
    }

    private static boolean contains(Collection<String> names, String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    /** Sends packets to the given consumer instead, or the network again when null. */
    public static void useForTests(BiConsumer<ServerPlayer, Object> packets) {
        // Null puts the network back.
        sender = packets != null ? packets : ServerUtilsNetwork::sendTo;
    }
}
