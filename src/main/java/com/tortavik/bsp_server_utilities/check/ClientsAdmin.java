/*
 * Carries out staff actions from the clients panel and rebuilds that panel for the sender. apply
 * returns false without any reply when Perms.canEdit refuses; otherwise it runs one action through
 * ClientCheckService, records a short note code, and always sends back the packet built by packet.
 * PICKED is shared per-admin state in a concurrent map: SELECT writes it, packet reads it to add a
 * detail section, and forget clears it. Actions that change nothing leave the note empty.
 */
package com.tortavik.bsp_server_utilities.check;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.network.AdminClientsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminClientsPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dispatch for {@link AdminClientsEditPacket}. Every action is checked against the
 * sender's edit permission, and the sender gets a fresh panel packet back.
 */
public final class ClientsAdmin {
    /** Whose detail page each admin has open. */
    private static final Map<UUID, UUID> PICKED = new ConcurrentHashMap<>();

    /**
     * Only static members; no instances.
     */
    private ClientsAdmin() { }

    /**
     * Returns true whenever the permission check passes, even if the action itself did nothing.
     */
    public static boolean apply(ServerPlayer player, AdminClientsEditPacket p) {
        if (!Perms.canEdit(player)) return false;
        MinecraftServer server = player.f_8924_;
        String note = "";
        switch (p.action()) {
            case SELECT -> PICKED.put(player.m_20148_(), p.target());
            case KICK -> note = ClientCheckService.kickByStaff(server, player, p.target(), p.arg())
                    ? "kicked" : "not_found";
            // A blank mod ID is ignored and the note stays empty.
            case BLOCK_MOD -> {
                String id = p.arg().strip();
                if (!id.isEmpty()) {
                    ClientCheckService.block(server,
                            new CheckRules.Entry(CheckRules.Kind.MOD, id, ""));
                    note = "blocked";
                }
            }
            case BLOCK_PACK -> {
                String sha = p.arg().strip();
                // Hex of either case is accepted; arg2 becomes the label without checks here.
                if (sha.matches("[0-9a-fA-F]{40}")) {
                    ClientCheckService.block(server,
                            new CheckRules.Entry(CheckRules.Kind.PACK, sha, p.arg2()));
                    note = "blocked";
                }
            }
            case RULES -> {
                // decode already returns sanitised rules, or null for malformed text, in which
                // case nothing is saved.
                CheckRules r = CheckRules.decode(p.arg());
                if (r != null) {
                    ClientCheckService.setRules(server, r);
                    note = "saved";
                }
            }
            // parseBoolean yields false for anything but "true" in any case, so a malformed
            // argument switches own rules off.
            case USE_OWN -> ClientCheckService.setUseOwn(server, Boolean.parseBoolean(p.arg()));
            case TRUST -> note = ClientCheckService.trust(server, player) ? "trusted" : "no_report";
            case EXPORT -> note = ClientCheckService.exportFile(server) != null ? "exported" : "no_setup";
            default -> { }
        }
        ServerUtilsNetwork.sendTo(player, packet(server, player.m_20148_(), note));
        return true;
    }

    /** Builds the whole panel from the current state. */
    public static AdminClientsPacket packet(MinecraftServer server, UUID admin, String note) {
        // With no setup, the panel gets a null Setup and the detail records that none exists.
        TrustedSetup t = ClientCheckService.setup(server);
        AdminClientsPacket.Setup setup = t == null ? null
                : new AdminClientsPacket.Setup(t.takenAtMs(), t.takenBy(),
                        t.mods().size(), t.packs().size(), t.shader());

        List<AdminClientsPacket.PlayerRow> rows = new ArrayList<>();
        for (ClientCheckService.Row r : ClientCheckService.players(server)) {
            Verdict v = r.held().verdict();
            // A row counts as refused only when the verdict has refuse entries and the player is
            // not exempt; an exempt player with two refuse entries shows as not refused.
            rows.add(new AdminClientsPacket.PlayerRow(
                    r.held().id(), r.held().name(), r.server(), v.flagCount(),
                    !v.refuse().isEmpty() && !v.exempt(), v.exempt()));
        }
        List<AdminClientsPacket.Refused> refused = new ArrayList<>();
        for (ClientCheckService.Refusal r : ClientCheckService.refusedToday()) {
            refused.add(new AdminClientsPacket.Refused(r.atMs(), r.server(), r.name(), r.reason()));
        }

        AdminClientsPacket.Detail detail = null;
        UUID picked = PICKED.get(admin);
        // If the picked player is no longer found, no detail is sent, but the PICKED entry stays
        // until forget.
        ClientCheckService.Row row = picked == null ? null : ClientCheckService.find(picked);
        if (row != null) {
            ClientCheckService.Held h = row.held();
            detail = new AdminClientsPacket.Detail(h.id(), h.name(), row.server(), h.atMs(),
                    h.report(), h.verdict(), t != null);
        }
        return new AdminClientsPacket(Storage.currentServerId(),
                ClientCheckService.useOwn(server),
                ClientCheckService.rules(server), setup, rows, refused, detail, note);
    }

    public static void forget(UUID admin) { PICKED.remove(admin); }
}
