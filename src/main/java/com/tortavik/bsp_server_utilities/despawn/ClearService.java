/*
 * Runs a timed, network-wide clear of dropped items and orbs through one static countdown per
 * server. start resolves the target, begins the local countdown when the target is all servers or
 * this one, and publishes a notice for any other target. tick counts that countdown down and calls
 * clearNow at zero. clearNow removes what DespawnService tracks and moves the clear boundary.
 * report then shows the counts here if the admin is on this server, or publishes them back to the
 * admin's server. The listeners from registerNotices must be registered for the cross-server steps
 * to run.
 */
package com.tortavik.bsp_server_utilities.despawn;

import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;

import org.jetbrains.annotations.Nullable;

/**
 * Admin-triggered clear of dropped items and orbs.
 *
 * <ul>
 *   <li><b>Start.</b> An admin clears {@code here}, {@code all} or a named
 *       server. A local target starts its countdown at once; targets other
 *       than here are announced so their servers can run their own count.</li>
 *   <li><b>Count.</b> {@value #COUNTDOWN_TICKS} ticks with a second warning at
 *       half-time.</li>
 *   <li><b>Clear.</b> Mod-timed items survive, as do items under a 0 override.</li>
 * </ul>
 *
 * The command boundary is {@link DespawnData#clearedBefore}: items loaded later
 * with an older stamp are removed as well.
 */
public final class ClearService {
    /**
     * Notice kinds: one starts a clear elsewhere, the other carries its counts back.
     */
    public static final String KIND_CLEAR = "clear_items";
    public static final String KIND_DONE = "clear_done";
    /** Target meaning every server. */
    public static final String ALL = "*";
    public static final int COUNTDOWN_TICKS = 1200;
    public static final int SECOND_WARNING_TICKS = 600;

    private static final String SEP = "|";

    private record Countdown(String id, String adminServer, String adminId, int left) {}

    @Nullable
    private static Countdown countdown;

    private ClearService() {}

    /** An admin's entry point. Returns the resolved target, for the reply. */
    public static String start(MinecraftServer server, String target, @Nullable ServerPlayer admin) {
        String here = Storage.currentServerId();
        // "all" becomes "*", and "here" or blank becomes this server's id, both matched ignoring
        // case. Any other text is used unchanged as a server id.
        String to = target.equalsIgnoreCase("all") ? ALL
                : target.equalsIgnoreCase("here") || target.isBlank() ? here : target;
        String id = UUID.randomUUID().toString();
        // Empty for a console start, so report falls back to messaging the server itself.
        String adminId = admin == null ? "" : admin.m_20148_().toString();

        if (to.equals(ALL) || to.equals(here)) begin(server, id, here, adminId);
        Storage s = Storage.active();
        // For "*" this runs alongside the local begin. Receivers skip a notice whose origin is
        // their own id, so the origin server does not count twice.
        if (s != null && !to.equals(here)) {
            s.publish(KIND_CLEAR, String.join(SEP, id, to, here, adminId));
        }
        return to;
    }

    private static void begin(MinecraftServer server, String id, String adminServer, String adminId) {
        // Only one countdown exists. A second start replaces the running one and restarts the full
        // 1200 ticks under the new id.
        countdown = new Countdown(id, adminServer, adminId, COUNTDOWN_TICKS);
        // 1200 ticks / 20 gives the 60 seconds announced.
        warn(server, COUNTDOWN_TICKS / 20);
    }

    private static void warn(MinecraftServer server, int seconds) {
        server.m_6846_().m_240416_(
                Component.m_237110_("message.bsp_server_utilities.clear.warn", seconds)
                        .m_130940_(ChatFormatting.RED), false);
    }

    public static boolean counting() {
        return countdown != null;
    }

    public static void tick(MinecraftServer server) {
        Countdown c = countdown;
        if (c == null) return;
        // From 1200, the 600th call sees left = 600 and warns 30 seconds. The 1200th call sees 0
        // and clears. Each other call stores a fresh copy with the new count.
        int left = c.left() - 1;
        if (left == SECOND_WARNING_TICKS) warn(server, SECOND_WARNING_TICKS / 20);
        if (left <= 0) {
            // Reset before the clear, so counting() is already false while it runs.
            countdown = null;
            clearNow(server, c.id(), c.adminServer(), c.adminId());
        } else {
            countdown = new Countdown(c.id(), c.adminServer(), c.adminId(), left);
        }
    }

    /** The clear itself. Returns {@code {items, orbs}} cleared. */
    public static int[] clearNow(MinecraftServer server, String id, String adminServer, String adminId) {
        DespawnSettings s = DespawnService.settings(server);
        int items = 0;
        int orbs = 0;
        // dropped() returns a new list, so removing entities inside the loop does not disturb it.
        for (Entity e : DespawnService.dropped()) {
            // Keeps mod-timed items, items under a 0-minute exception, and anything that is
            // neither item nor orb.
            if (DespawnService.clearKeeps(e, s)) continue;
            if (e instanceof ExperienceOrb) orbs++;
            else items++;
            DespawnService.count(server, e);
            com.tortavik.bsp_server_utilities.rooms.RoomLosses.itemGone(e, "cleared");
            e.m_146870_();
            DespawnService.onLeave(e);
        }
        // onJoin removes entities loaded from disk later with a missing or older stamp, so items
        // in unloaded chunks are cleared too.
        DespawnData.get(server).setClearedBefore(DespawnService.now(server));

        server.m_6846_().m_240416_(
                Component.m_237110_("message.bsp_server_utilities.clear.done", items + orbs)
                        .m_130940_(ChatFormatting.GOLD), false);
        report(server, adminServer, adminId, Storage.currentServerId(), items, orbs);
        return new int[] {items, orbs};
    }

    /** "Cleared here" lands on the admin's screen, wherever they issued it. */
    private static void report(MinecraftServer server, String adminServer, String adminId,
                               String from, int items, int orbs) {
        // Local admin. The line goes to the test hook if one is set, else to the admin if online,
        // else to the server.
        if (adminServer.equals(Storage.currentServerId())) {
            var line = Component.m_237110_("message.bsp_server_utilities.clear.report", from, items, orbs)
                    .m_130940_(ChatFormatting.GRAY);
            if (reportOverride != null) {
                reportOverride.accept(line);
                return;
            }
            try {
                // A malformed id makes UUID.fromString throw. That case, like an admin who has
                // left, falls back to the server.
                ServerPlayer admin = adminId.isEmpty() ? null
                        : server.m_6846_().m_11259_(UUID.fromString(adminId));
                if (admin != null) admin.m_213846_(line);
                else server.m_213846_(line);
            } catch (IllegalArgumentException ignored) {
                server.m_213846_(line);
            }
            return;
        }
        Storage s = Storage.active();
        if (s != null) {
            // Five fields, the shape the clear_done listener requires.
            s.publish(KIND_DONE,
                    String.join(SEP, from, Integer.toString(items), Integer.toString(orbs), adminServer, adminId));
        }
    }

    // --- listeners ---

    public static void registerNotices() {
        Storage.on(KIND_CLEAR, (srv, n) -> {
            // The -1 limit keeps trailing empty fields. "id|*|s1|" splits into 4 fields, not 3, so
            // a console start with an empty admin id still passes.
            String[] f = n.payload().split("\\|", -1);
            if (f.length != 4) return;
            if (!f[1].equals(ALL) && !f[1].equals(Storage.currentServerId())) return;
            if (f[2].equals(Storage.currentServerId())) return; // ours started locally
            begin(srv, f[0], f[2], f[3]);
        });
        Storage.on(KIND_DONE, (srv, n) -> {
            String[] f = n.payload().split("\\|", -1);
            // Only the admin's server acts, and report then takes its local branch because f[3]
            // matches the current id.
            if (f.length != 5 || !f[3].equals(Storage.currentServerId())) return;
            try {
                report(srv, f[3], f[4], f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            } catch (NumberFormatException ignored) {}
        });
    }

    public static void onServerStarted() {
        // A countdown left from an earlier run is dropped, so no clear fires on start.
        countdown = null;
    }

    // ----- test hooks --------------------------------------------------------

    public static void cancelForTests() {
        countdown = null;
    }

    @Nullable
    private static Consumer<net.minecraft.network.chat.Component> reportOverride;

    public static void useForTests(@Nullable Consumer<net.minecraft.network.chat.Component> reports) {
        reportOverride = reports;
    }
}
