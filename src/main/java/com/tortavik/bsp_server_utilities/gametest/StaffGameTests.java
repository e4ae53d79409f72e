/*
 * Game tests for the staff directory. They cover groups shared through storage and merged by
 * revision, presence relayed from other servers that goes stale, operators on this server with
 * away and last-seen records, offline members read from LuckPerms, and the staff packets and panel
 * views round tripping. Each test swaps in test hooks through `StaffDirectory.useForTests`,
 * `Staff.useForTests` or `Storage.useForTests`. It puts them back in `finally` with `useReal`,
 * `useConfig` or `useForTests(null)`, so later tests see the real clock, players and config. The
 * groups kept in `StaffData` belong to the running server, so tests that change them save them
 * first and restore them afterwards.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffData;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.admin.AdminPanel;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The staff directory across the network: shared groups and the presence relay. */
@PrefixGameTestTemplate(false)
@GameTestHolder("bsp_server_utilities")
public class StaffGameTests {

    /**
     * Every test here runs in the same structure template; with prefixing turned off, the name is
     * used as it stands.
     */
    private static final String EMPTY = "empty";

    /// Groups are shared for the network: they are written to storage and announced, and a newer
    /// shared copy replaces ours while an older one never does.
    @GameTest(m_177046_ = EMPTY)
    public void staff_groups_are_shared_for_the_network_and_the_newest_copy_wins(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The groups are saved here because `StaffData` is per server, and the edits below would
        // otherwise carry into later tests.
        StaffGroups before = StaffData.get(server).groups();
        // `db` is in memory, so the checks can read exactly what `alpha` wrote and announced.
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        // The checks read `db` directly, so they depend on `drain` having finished the storage
        // work `alpha` queued first.
        alpha.drain();
        // Routes `StaffDirectory`'s storage calls to `alpha`; the `finally` block clears this
        // before closing `alpha`.
        Storage.useForTests(alpha);
        try {
            // "ADMIN" differs from "admin" only in case, yet the check expects two roles, so ids
            // are matched ignoring case. The trailing `false` is why `operators()` is expected to
            // be off.
            StaffGroups set = StaffDirectory.setGroups(server, java.util.List.of(
                    new Staff.Role("admin", "Admin", 0xB58CFF),
                    new Staff.Role("mod", "Moderator", 0x19D3B0),
                    new Staff.Role("ADMIN", "Twice", 0)), false);
            alpha.drain();
            h.m_246336_(set.roles().size() == 2 && !set.operators() && StaffData.get(server).seeded(),
                    "duplicates dropped, operators off, marked seeded: " + set);
            // `set` must equal what the backend holds, so the value returned by `setGroups` is the
            // copy that was written.
            h.m_246336_(set.equals(db.loadStaffGroups()), "written for the network: " + db.loadStaffGroups());
            // The first 50 notices are read from the start of the table, which is enough to find
            // the single "staff_groups" announcement.
            h.m_246336_(db.fetchNoticesAfter(0, 50).stream().anyMatch(n -> n.kind().equals("staff_groups")),
                    "and announced");

            // Adding 10 to the revision makes this copy strictly newer than `set`, whatever
            // revision `set` got.
            StaffGroups newer = new StaffGroups(java.util.List.of(new Staff.Role("owner", "Owner", 0xFFD23A)),
                    true, set.revision() + 10);
            StaffDirectory.apply(server, newer);
            h.m_246336_(StaffData.get(server).groups().equals(newer), "a newer shared copy replaces ours");
            // Applying `set` again offers a lower revision, so the stored groups must stay
            // `newer`.
            StaffDirectory.apply(server, set);
            h.m_246336_(StaffData.get(server).groups().equals(newer), "an older one never does");
            // Groups must survive `save` and `load` unchanged, including roles, the operators flag
            // and the revision.
            h.m_246336_(StaffGroups.load(newer.save()).equals(newer), "saved and loaded unchanged");
        } finally {
            // The hook is cleared before `alpha` closes, so nothing is routed to a closed storage.
            Storage.useForTests(null);
            alpha.close();
            StaffData.get(server).setGroups(before);
        }
        h.m_177412_();
    }

    /// Presence from other servers merges into the roster, a line per member, and stops counting
    /// once the list is older than 90 s.
    @GameTest(m_177046_ = EMPTY)
    public void staff_on_other_servers_show_until_their_list_goes_stale(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The clock starts at 1,000,000 ms, and nobody is online here, so only the relayed
        // presence can fill the roster.
        AtomicLong now = new AtomicLong(1_000_000);
        StaffDirectory.useForTests(now::get, java.util.List::of);
        // Roles are given as group:Label:#colour, and their order (admin, then mod) is the sort
        // order checked below.
        Staff.useForTests(List.of("admin:Admin:#B58CFF", "mod:Moderator:#19D3B0"), true);
        UUID ferrous = UUID.randomUUID();
        UUID quill = UUID.randomUUID();
        try {
            // Any remote presence left by earlier tests is cleared first, and cleared again in
            // `finally`.
            StaffDirectory.forgetRemote();
            // The first line names the sending server; each following line is id|name|group|flag.
            // Going by the checks, flag 0 reads as online and 1 as away.
            String payload = "BSP-Wild\n"
                    + ferrous + "|Ferrous|admin|0\n"
                    + quill + "|Quill|mod|1";
            StaffDirectory.applyPresence(payload);
            java.util.List<StaffDirectory.Member> roster = StaffDirectory.roster(server);
            StaffDirectory.Member f = roster.stream().filter(m -> m.id().equals(ferrous)).findFirst().orElse(null);
            StaffDirectory.Member q = roster.stream().filter(m -> m.id().equals(quill)).findFirst().orElse(null);
            h.m_246336_(f != null && f.state() == StaffDirectory.State.ONLINE
                            && f.server().equals("BSP-Wild") && f.role().label().equals("Admin"),
                    "online on another server with their role: " + f);
            h.m_246336_(q != null && q.state() == StaffDirectory.State.AWAY
                            && q.role().group().equals("mod"),
                    "away shows as away: " + q);
            // Ferrous (admin) must be listed before Quill (mod), following the configured role
            // order rather than the payload order.
            h.m_246336_(roster.indexOf(f) < roster.indexOf(q), "admins before moderators: " + roster);

            // The clock moves from 1,000,000 to 1,091,000 ms, one second past the 90 s limit.
            // Ferrous may still be listed, but only as OFFLINE.
            now.addAndGet(91_000);
            h.m_246336_(StaffDirectory.roster(server).stream()
                            .noneMatch(m -> m.id().equals(ferrous) && m.state() != StaffDirectory.State.OFFLINE),
                    "a list older than 90 s no longer counts");

            // Bad lines are skipped, good ones still read.
            h.m_246336_(StaffDirectory.decode("BSP-Wild\nnot-a-line\n" + ferrous + "|F|admin|0").getValue().size() == 1,
                    "a bad line is skipped");
        } finally {
            StaffDirectory.forgetRemote();
            StaffDirectory.useReal();
            Staff.useConfig();
        }
        h.m_177412_();
    }

    /// Operators online on this server count as staff here; `/su away` marks someone away, and
    /// leaving records a last-seen entry that merges with sightings from elsewhere by recency.
    @GameTest(m_177046_ = EMPTY)
    public void staff_here_can_be_away_and_leave_a_last_seen_record(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The mock player gets a level 4 op entry, which is the only thing that makes them staff
        // here; it is removed in `finally`.
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        // The list is mutable so that `online.clear()` can later stand for the player leaving.
        java.util.List<ServerPlayer> online = new java.util.ArrayList<>(java.util.List.of(admin));
        AtomicLong now = new AtomicLong(5_000_000);
        // A fixed clock at 5,000,000 ms lets the last-seen time be compared exactly.
        StaffDirectory.useForTests(now::get, () -> online);
        // With an empty role list, operator status is the only way this player appears in the
        // roster.
        Staff.useForTests(List.of(), true);
        try {
            StaffDirectory.Member m = StaffDirectory.roster(server).stream()
                    .filter(x -> x.id().equals(admin.m_20148_())).findFirst().orElse(null);
            h.m_246336_(m != null && m.state() == StaffDirectory.State.ONLINE
                            && m.role().operator() && m.server().equals(Storage.currentServerId()),
                    "an operator online here is staff, on this server: " + m);

            // /su away: toggles, and the roster shows it
            h.m_246336_(StaffDirectory.toggleAway(admin) && StaffDirectory.isAway(admin.m_20148_()),
                    "/su away marks them away");
            h.m_246336_(StaffDirectory.roster(server).stream()
                            .anyMatch(x -> x.id().equals(admin.m_20148_()) && x.state() == StaffDirectory.State.AWAY),
                    "and the roster shows it");
            // `toggleAway` returns the new state, so the second call is expected to return false
            // (back).
            h.m_277053_(StaffDirectory.toggleAway(admin), "again: back");
            // A third toggle makes them away again, so the check after logout proves that logout
            // itself ends away.
            StaffDirectory.toggleAway(admin);
            StaffDirectory.onLogout(admin);
            online.clear();

            // `onLogout` stamps the current clock, 5,000,000, with this server's id.
            StaffData.Seen seen = StaffData.get(server).seen().get(admin.m_20148_());
            h.m_246336_(seen != null && seen.atMs() == 5_000_000
                            && seen.server().equals(Storage.currentServerId()),
                    "leaving records when and where: " + seen);
            h.m_277053_(StaffDirectory.isAway(admin.m_20148_()), "and away ends at logout");

            // sightings from elsewhere merge by recency
            StaffDirectory.applySeen(server, admin.m_20148_() + "|" + admin.m_36316_().getName()
                    + "|4000000|BSP-Wild");
            h.m_246336_(StaffData.get(server).seen().get(admin.m_20148_()).atMs() == 5_000_000,
                    "an older sighting from elsewhere does not replace a newer one");
            // 6,000,000 is newer than 5,000,000, so this sighting replaces the entry and its
            // server becomes BSP-Wild.
            StaffDirectory.applySeen(server, admin.m_20148_() + "|" + admin.m_36316_().getName()
                    + "|6000000|BSP-Wild");
            h.m_246336_(StaffData.get(server).seen().get(admin.m_20148_()).server().equals("BSP-Wild"),
                    "a newer one does");
        } finally {
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            StaffDirectory.useReal();
            Staff.useConfig();
        }
        h.m_177412_();
    }

    /// Offline members come from LuckPerms: an offline member of a staff group shows up in the
    /// roster with that group's label.
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400, m_177043_ = "staff-luckperms")
    public void offline_members_of_staff_groups_come_from_luckperms(GameTestHelper h) {
        // Without LuckPerms the test logs a warning and finishes with no checks rather than
        // failing.
        if (!LuckPermsBridge.isPresent()) {
            BSPServerUtilities.LOGGER.warn("LuckPerms is not loaded in this run; the staff members test did nothing.");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        // A throwaway group is created, and the mock user inherits it; `join` waits for each
        // change before the test goes on.
        String group = "su_test_mods";
        ServerPlayer mod = TestPlayers.mockServerPlayer(h);
        LuckPerms lp = LuckPermsProvider.get();
        Node node = InheritanceNode.builder(group).build();
        lp.getGroupManager().createAndLoadGroup(group).join();
        lp.getUserManager().modifyUser(mod.m_20148_(), u -> u.data().add(node)).join();

        // This uses the real clock and an empty online list, so the member can only come from the
        // LuckPerms lookup.
        StaffDirectory.useForTests(System::currentTimeMillis, java.util.List::of);
        Staff.useForTests(List.of(group + ":Tester:#19D3B0"), false);
        // The lookup may fill the roster later, so the sequence below keeps reading the roster
        // until the member shows up.
        StaffDirectory.refreshMembers(server);

        h.m_177425_()
                .m_177552_(() -> h.m_246336_(StaffDirectory.roster(server).stream()
                        .anyMatch(m -> m.id().equals(mod.m_20148_())), "the LuckPerms member arrives in the roster"))
                .m_177562_(() -> {
                    // `orElseThrow` is safe to reach only because the previous step already waited
                    // for this member.
                    StaffDirectory.Member m = StaffDirectory.roster(server).stream()
                            .filter(x -> x.id().equals(mod.m_20148_())).findFirst().orElseThrow();
                    h.m_246336_(m.state() == StaffDirectory.State.OFFLINE && m.role().label().equals("Tester"),
                            "offline, with the group's label (D63): " + m);

                    // The cleanup runs inside the sequence, after the checks. The node is removed
                    // and the hooks are restored, then a refresh drops the test member from the
                    // roster.
                    lp.getUserManager().modifyUser(mod.m_20148_(), u -> u.data().remove(node)).join();
                    StaffDirectory.useReal();
                    Staff.useConfig();
                    StaffDirectory.refreshMembers(server);
                })
                .m_177543_();
    }

    /// The wire formats round trip: the roster to the client, the STAFF tab's data and an edit,
    /// and the two panel views; only an admin's edit changes the groups.
    @GameTest(m_177046_ = EMPTY)
    public void the_staff_view_and_tab_packets_round_trip_and_the_tab_is_for_admins(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();

        // One online row with a server and one offline row with an empty server cover both ways a
        // row is filled.
        var view = new com.tortavik.bsp_server_utilities.network.StaffViewPacket(java.util.List.of(
                new com.tortavik.bsp_server_utilities.network.StaffViewPacket.Row("Ferrous", "admin", "Admin",
                        0xB58CFF, com.tortavik.bsp_server_utilities.access.StaffDirectory.State.ONLINE, "BSP-Wild", 0),
                new com.tortavik.bsp_server_utilities.network.StaffViewPacket.Row("Wren", "mod", "Moderator",
                        0x19D3B0, com.tortavik.bsp_server_utilities.access.StaffDirectory.State.OFFLINE, "",
                        7_200_000)));
        // Each packet gets a fresh buffer, so each `decode` reads only its own `encode`.
        FriendlyByteBuf buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        view.encode(buf);
        h.m_246336_(com.tortavik.bsp_server_utilities.network.StaffViewPacket.decode(buf).equals(view),
                "the roster round trips");

        // The tab packet nests `view`, so its round trip also covers the roster encoding inside
        // another packet.
        var tab = new com.tortavik.bsp_server_utilities.network.AdminStaffPacket(
                java.util.List.of(new com.tortavik.bsp_server_utilities.access.Staff.Role(
                        "admin", "Admin", 0xB58CFF)),
                false, java.util.List.of("admin", "mod", "vip"), view);
        buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        tab.encode(buf);
        h.m_246336_(com.tortavik.bsp_server_utilities.network.AdminStaffPacket.decode(buf).equals(tab),
                "the STAFF tab's data round trips");

        // The admin check below expects operators to be on after this edit is applied, so the
        // trailing `true` is the flag that carries into the groups.
        var edit = new com.tortavik.bsp_server_utilities.network.AdminStaffEditPacket(false,
                java.util.List.of(new com.tortavik.bsp_server_utilities.access.Staff.Role("mod", "Mods", 0x19D3B0)), true);
        buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        edit.encode(buf);
        h.m_246336_(com.tortavik.bsp_server_utilities.network.AdminStaffEditPacket.decode(buf).equals(edit),
                "an edit round trips");

        // Panel views: sanitised and persisted.
        var s = new com.tortavik.bsp_server_utilities.panel.PanelSettings(
                com.tortavik.bsp_server_utilities.panel.PanelSettings.Mode.STAFF, 0xFF0C0E12, java.util.List.of(),
                com.tortavik.bsp_server_utilities.panel.PanelSettings.Image.NONE, "a", 1)
                .withViews(new com.tortavik.bsp_server_utilities.panel.PanelSettings.StaffView(false,
                                java.util.List.of("Admin", "admin", "operator")),
                        new com.tortavik.bsp_server_utilities.panel.PanelSettings.LogView(false,
                                java.util.List.of("cmd"), 7))
                .sanitised();
        // "Admin" and "admin" collapse into one "admin" entry, and the 7 log lines asked for come
        // back as 8. `sanitised` therefore normalises ids, drops duplicates and adjusts the count.
        h.m_246336_(s.staff().roles().equals(java.util.List.of("admin", "operator"))
                        && !s.staff().offline() && s.log().lines() == 8 && !s.log().allServers(),
                "panel views keep to their choices: " + s.staff() + " " + s.log());
        // The sanitised settings must load back equal, so `save` keeps every field that `equals`
        // compares.
        h.m_246336_(com.tortavik.bsp_server_utilities.panel.PanelSettings.load(s.save()).equals(s),
                "and round trip");

        // Edits are guarded: a player who may not edit changes nothing.
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // Only `admin` gets an op entry; `player` has none, which is the difference the guard is
        // tested on.
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        StaffGroups before = StaffData.get(server).groups();
        try {
            // `applyStaff` reports whether the edit was applied, and it is expected to be false
            // for a player without op.
            h.m_277053_(AdminPanel.applyStaff(player, edit), "a player who may not edit changes nothing");
            h.m_246336_(StaffData.get(server).groups().equals(before), "the groups are unchanged");
            // The same edit from the operator must be applied, replacing the roles and turning
            // operators on.
            h.m_246336_(AdminPanel.applyStaff(admin, edit)
                            && StaffData.get(server).groups().roles().equals(edit.roles())
                            && StaffData.get(server).groups().operators(),
                    "an admin's edit is the network's groups");
        } finally {
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            // The groups saved before the test are restored, undoing the admin's edit for later
            // tests.
            StaffData.get(server).setGroups(before);
        }
        h.m_177412_();
    }
}
