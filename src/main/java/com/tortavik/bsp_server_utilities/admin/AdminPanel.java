/*
 * Serves the admin panel's rules, staff, log and AFK pages on the server. Each apply method first
 * checks Perms.canEdit and returns a refusal without sending anything when that fails. Otherwise
 * it makes the requested change, unless the packet only asks for a refresh, and then sends a
 * freshly built page back to the same player. Rules views are sent from inside the
 * RulesService.countAgreed callback so they carry the agreed count. The log and AFK pages are
 * assembled by logPacket and afkPacket, which merge stored data and cap each list.
 */
package com.tortavik.bsp_server_utilities.admin;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.StaffData;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogData;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.log.LogText;
import com.tortavik.bsp_server_utilities.network.AdminAfkEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminAfkPacket;
import com.tortavik.bsp_server_utilities.network.AdminLogEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminLogPacket;
import com.tortavik.bsp_server_utilities.network.AdminRulesPacket;
import com.tortavik.bsp_server_utilities.network.AdminStaffEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminStaffPacket;
import com.tortavik.bsp_server_utilities.network.AdminViewPacket;
import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side handlers for the admin panel pages: rules, staff, log and AFK.
 */
public final class AdminPanel {

    // Values sent back to the panel to label command results.
    public static final String NOTE_SAVED = "saved";
    public static final String NOTE_ADDED = "added";
    public static final String NOTE_DELETED = "deleted";
    public static final String NOTE_FULL = "full";
    public static final String NOTE_ASKED = "asked_again";
    public static final String NOTE_REFUSED = "refused";
    public static final String NOTE_NO_TITLE = "no_title";
    public static final String NOTE_NONE = "";

    private AdminPanel() {
    }
    /** Opens the rules page for a player. */
    public static void open(ServerPlayer player) {
        // Opens with an empty note; the actual send happens inside the countAgreed callback, not
        // on this line's return.
        send(player, true, NOTE_NONE);
    }

    /**
     * Opens the rules page once the agreed count is known, then runs
     * {@code then} after the view has been sent.
     */
    public static void open(ServerPlayer player, Runnable then) {
        MinecraftServer server = player.f_8924_;
        // then.run sits inside the callback so it only runs after the view went out; if
        // countAgreed never calls back, then never runs.
        RulesService.countAgreed(server, agreed -> {
            ServerUtilsNetwork.sendTo(player, AdminViewPacket.of(RulesService.rules(server), true, agreed, NOTE_NONE));
            then.run();
        });
    }

    /** Sends the rules view with the agreed count and a result note. */
    public static void send(ServerPlayer player, boolean open, String note) {
        MinecraftServer server = player.f_8924_;
        RulesService.countAgreed(server, agreed -> ServerUtilsNetwork.sendTo(player, AdminViewPacket.of(RulesService.rules(server), open, agreed, note)));
    }

    /**
     * Applies one rules edit. Each action checks its index against the
     * current rules; for permitted players a fresh view is always sent
     * back with the resulting note.
     */
    public static String apply(ServerPlayer player, AdminRulesPacket p) {
        if (!Perms.canEdit(player)) {
            return NOTE_REFUSED;
        }
        MinecraftServer server = player.f_8924_;
        RuleSet set = RulesService.rules(server);
        // The size is read once before any edit; every range check below uses this snapshot, while
        // the edit lambdas work on whatever current they are given.
        int count = set.rules().size();
        String note;
        switch (p.action()) {
            case REFRESH -> note = NOTE_NONE;
            case SET -> {
                // Index must lie in 0..count-1; for 3 rules, index 3 or -1 is refused without
                // touching the store.
                if (p.index() < 0 || p.index() >= count) {
                    note = NOTE_REFUSED;
                } else if (p.a().isBlank()) {
                    note = NOTE_NO_TITLE;
                } else {
                    // replace leaves the list unchanged if the index no longer fits when the edit
                    // runs, yet the note still says saved.
                    RulesService.edit(server, current -> current.withRules(replace(current.rules(), p.index(), new RuleSet.Rule(p.a(), p.b()))));
                    note = NOTE_SAVED;
                }
            }
            case ADD -> {
                // At most 20 rules: with 20 already present, ADD reports full and never calls
                // edit.
                if (count >= 20) {
                    note = NOTE_FULL;
                } else {
                    RuleSet next = RulesService.edit(server, current -> {
                        List<RuleSet.Rule> rules = new ArrayList<>(current.rules());
                        rules.add(new RuleSet.Rule(p.a(), p.b()));
                        return current.withRules(rules);
                    });
                    // The rule counts as added only if the set returned by edit is larger than the
                    // snapshot; otherwise the note is refused.
                    note = next.rules().size() > count ? NOTE_ADDED : NOTE_REFUSED;
                }
            }
            case DELETE -> {
                if (p.index() < 0 || p.index() >= count) {
                    note = NOTE_REFUSED;
                } else {
                    RulesService.edit(server, current -> {
                        List<RuleSet.Rule> rules = new ArrayList<>(current.rules());
                        rules.remove(p.index());
                        return current.withRules(rules);
                    });
                    note = NOTE_DELETED;
                }
            }
            case MOVE -> {
                // An a of exactly "-1" moves the rule up one place, and any other value moves it
                // down; index 0 with "-1" gives to = -1 and is refused.
                int to = p.index() + ("-1".equals(p.a()) ? -1 : 1);
                if (p.index() < 0 || p.index() >= count || to < 0 || to >= count) {
                    note = NOTE_REFUSED;
                } else {
                    RulesService.edit(server, current -> {
                        List<RuleSet.Rule> rules = new ArrayList<>(current.rules());
                        // Removing first and inserting at to swaps neighbours: [A,B,C] with index
                        // 1 and to 2 becomes [A,C] then [A,C,B].
                        rules.add(to, rules.remove(p.index()));
                        return current.withRules(rules);
                    });
                    note = NOTE_SAVED;
                }
            }
            case TEXTS -> {
                // The three texts are passed through as sent, with no blank or length check here.
                RulesService.edit(server, current -> current.withTexts(p.a(), p.b(), p.c()));
                note = NOTE_SAVED;
            }
            case ASK_AGAIN -> {
                RulesService.askEveryoneAgain(server);
                note = NOTE_ASKED;
            }
            default -> throw new IncompatibleClassChangeError();
        }
        // The refreshed view is sent with open set to false, unlike the open methods.
        send(player, false, note);
        return note;
    }

    /** Saves their edit, then sends a fresh view either way. */
    public static boolean applyStaff(ServerPlayer player, AdminStaffEditPacket p) {
        if (!Perms.canEdit(player)) {
            return false;
        }
        // A refresh request skips saving and only resends the page.
        if (!p.refresh()) {
            StaffDirectory.setGroups(player.f_8924_, p.roles(), p.operators());
        }
        sendStaff(player);
        return true;
    }

    /** Sends the staff page: saved groups, LuckPerms group names and the current roster. */
    public static void sendStaff(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        // The roster is stamped with the current time, as in the other staff view packets.
        ServerUtilsNetwork.sendTo(player, AdminStaffPacket.of(StaffData.get(server).groups(), LuckPermsBridge.groupNames(), StaffViewPacket.of(StaffDirectory.roster(server), System.currentTimeMillis())));
    }

    /** Applies a switch when they toggled one, then sends the page. */
    public static boolean applyLog(ServerPlayer player, AdminLogEditPacket p) {
        if (!Perms.canEdit(player)) {
            return false;
        }
        // A blank root means nothing was toggled; the request then just reloads the page with its
        // server and kind filters.
        if (!p.root().isBlank()) {
            ActionLog.setSwitch(player.f_8924_, player, p.root(), p.on());
        }
        // p.server() and p.kind() become the filters that logPacket applies to the entries.
        ServerUtilsNetwork.sendTo(player, logPacket(player.f_8924_, p.server(), p.kind()));
        return true;
    }

    /** Builds the viewer's page from the stores and the command tree. */
    public static AdminLogPacket logPacket(MinecraftServer server, String onServer, String kind) {
        LogData data = LogData.get(server);
        // Every root the command tree has, plus those with a saved switch.
        TreeSet<String> roots = new TreeSet<>(data.switches().keySet());
        // Each top-level command node's name is reduced with LogText.root, so commands that were
        // never logged still get a switch.
        server.m_129892_().m_82094_().getRoot().getChildren().forEach(node -> roots.add(LogText.root(node.getName())));
        TreeSet<String> servers = new TreeSet<>();
        // The current server id is always listed, even when no entry comes from it.
        servers.add(Storage.currentServerId());
        List<LogEntry> all = data.entries();
        for (LogEntry e : all) {
            servers.add(e.server());
            // Logged commands add their root as well.
            if (e.kind().equals("cmd")) {
                roots.add(LogText.root(e.text()));
            }
        }
        // Drop blank and over-long roots.
        roots.removeIf(root -> root.isBlank() || root.length() > 64);
        // Never-logged roots go last and are marked as locked.
        Map<String, AdminLogPacket.Switch> open = new TreeMap<>();
        Map<String, AdminLogPacket.Switch> never = new TreeMap<>();
        for (String r : roots) {
            // Roots in LogText.PRIVATE always show as off and locked, whatever switch is saved for
            // them.
            if (LogText.PRIVATE.contains(r)) {
                never.put(r, new AdminLogPacket.Switch(r, false, true));
            } else {
                // A root with no saved switch shows as on.
                open.put(r, new AdminLogPacket.Switch(r, data.switches().getOrDefault(r, true), false));
            }
        }
        List<AdminLogPacket.Switch> switches = new ArrayList<>(open.values());
        switches.addAll(never.values());
        // Open roots come first, so when there are more than 1000 switches the locked ones are cut
        // first.
        if (switches.size() > 1000) {
            switches = switches.subList(0, 1000);
        }
        long now = System.currentTimeMillis();
        List<LogViewPacket.Row> entries = new ArrayList<>();
        for (LogEntry e : all) {
            // Stops at 300 matching rows, taken in the order data.entries() returns them.
            if (entries.size() >= 300) {
                break;
            }
            // An empty filter matches every server or kind.
            if (!onServer.isEmpty() && !e.server().equals(onServer)) {
                continue;
            }
            if (!kind.isEmpty() && !e.kind().equals(kind)) {
                continue;
            }
            entries.add(LogViewPacket.row(e, e.text(), 512, now));
        }
        List<String> serverList = new ArrayList<>(servers);
        // The server list is sorted by the TreeSet and cut to the first 64 names.
        return new AdminLogPacket(switches, serverList.subList(0, Math.min(64, serverList.size())), onServer, kind, entries);
    }

    /** Saves their settings, then sends a fresh page either way. */
    public static boolean applyAfk(ServerPlayer player, AdminAfkEditPacket p) {
        if (!Perms.canEdit(player)) {
            return false;
        }
        if (!p.refresh()) {
            AfkService.setSettings(player.f_8924_, p.settings());
        }
        ServerUtilsNetwork.sendTo(player, afkPacket(player.f_8924_));
        return true;
    }

    /**
     * The afk page: who is AFK now, staff marked away who aren't in
     * that list, and the current settings.
     */
    public static AdminAfkPacket afkPacket(MinecraftServer server) {
        // Indexed by id so each AFK row can find its staff member in one lookup.
        Map<UUID, StaffDirectory.Member> staff = new HashMap<>();
        for (StaffDirectory.Member m : StaffDirectory.roster(server)) {
            staff.put(m.id(), m);
        }
        List<AdminAfkPacket.Row> rows = new ArrayList<>();
        Set<UUID> afk = new HashSet<>();
        for (AfkService.Row r : AfkService.afkNow(server)) {
            afk.add(r.id());
            StaffDirectory.Member m = staff.get(r.id());
            // Staff always count as exempt; players not in the roster get a fixed colour and
            // members their role colour, and the sixth argument is false for these AFK rows.
            rows.add(new AdminAfkPacket.Row(r.name(), r.server(), r.afkForMs(), r.exempt() || m != null, m == null ? 0x9AA3B5 : m.role().colour(), false,
                    r.macro(), r.checkLeftMs(), r.seen()));
        }
        for (StaffDirectory.Member m : staff.values()) {
            // Staff marked AWAY who are not in the AFK list are appended with zero AFK time and
            // the sixth argument set to true.
            if (m.state() == StaffDirectory.State.AWAY && !afk.contains(m.id())) {
                rows.add(new AdminAfkPacket.Row(m.name(), m.server(), 0, true, m.role().colour(), true, false, 0, ""));
            }
        }
        // AFK rows were added before away-only staff, so the 200 limit drops the away-only rows
        // first.
        if (rows.size() > 200) {
            rows = rows.subList(0, 200);
        }
        // List.copyOf copies the possibly cut subList into an unmodifiable list.
        return new AdminAfkPacket(AfkService.settings(server), List.copyOf(rows));
    }

    /**
     * Returns a new list; an index outside 0..size-1 gives an unchanged copy instead of throwing.
     */
    private static List<RuleSet.Rule> replace(List<RuleSet.Rule> rules, int index, RuleSet.Rule rule) {
        List<RuleSet.Rule> out = new ArrayList<>(rules);
        if (index >= 0 && index < out.size()) {
            out.set(index, rule);
        }
        return out;
    }
}
