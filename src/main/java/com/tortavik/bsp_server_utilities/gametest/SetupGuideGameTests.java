/*
 * Game tests that drive the setup guide against the shared test server and check the results
 * through the helper's m_246336_ calls. Each test that changes state takes a Saved snapshot and
 * resets to a fresh guide with fresh(). It then works through SetupService, SetupAdmin and the
 * guide's packets, and restores the snapshot in a finally block. Tests that install in-memory
 * storage with Storage.useForTests must clear it with null and close the backend. Tests that stub
 * sending through SetupService.useForTests or catchViewsForTests hand back with useReal, and any
 * operator a test adds is removed again.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.access.StaffSync;
import com.tortavik.bsp_server_utilities.afk.AfkData;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.chunks.ChunkData;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.SetupCardPacket;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.network.SetupFlagsPacket;
import com.tortavik.bsp_server_utilities.network.SetupViewPacket;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupAdmin;
import com.tortavik.bsp_server_utilities.setup.SetupData;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the setup guide: its saved state, its pages, its off
 * switches, the card and the guide's packets.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class SetupGuideGameTests {

    /**
     * Structure name passed as m_177046_ to every test below.
     */
    private static final String EMPTY = "empty";

    /** Everything a test changes, so it leaves the shared server as it found it. */
    private record Saved(SetupState state, SetupState.Status welcome,
                         AfkSettings afk, ChunkSettings chunks) {
        /**
         * Captures what each getter returns at this moment: the guide state and welcome status
         * from the setup service, and the AFK and chunk settings. restore writes the same four
         * back.
         */
        static Saved of(MinecraftServer s) {
            return new Saved(SetupService.state(s), SetupData.get(s).welcome(),
                    AfkService.settings(s), ChunkService.settings(s));
        }
        /**
         * Called from each test's finally block, so the captured values are written back even when
         * an assertion throws part way through.
         */
        void restore(MinecraftServer s) {
            SetupService.restoreForTests(s, state, welcome);
            AfkData.get(s).setSettings(afk);
            ChunkData.get(s).setSettings(chunks);
        }
    }

    /** Starts from an empty guide state with AFK and chunk loading turned on. */
    private static void fresh(MinecraftServer s) {
        // Empty state with welcome NOT_YET, so every page counts as left; the pages test depends
        // on this when it checks that left() is as long as Feature.values().
        SetupService.restoreForTests(s, SetupState.EMPTY, SetupState.Status.NOT_YET);
        // The AFK settings are rebuilt with enabled forced to true and every other field copied,
        // so the AFK off-switch checks start from an enabled feature.
        AfkSettings a = AfkService.settings(s);
        AfkData.get(s).setSettings(new AfkSettings(true, a.afkMinutes(), a.kick(),
                a.kickMinutes(), a.message(), a.macros(), a.revision()));
        // Same for chunk loading: only enabled is forced to true; minutes, exempt mods,
        // always-loaded list and revision are kept.
        ChunkSettings c = ChunkService.settings(s);
        ChunkData.get(s).setSettings(new ChunkSettings(true, c.minutes(), c.exemptMods(),
                c.alwaysLoaded(), c.revision()));
    }

    /**
     * The state survives encoding, is saved to storage and announced, and
     * only a newer copy replaces it.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_state_round_trips_and_the_newest_copy_wins(GameTestHelper h) throws Exception {
        // The server comes from the helper's level; every service call below works on this one
        // shared instance.
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        MemoryBackend db = new MemoryBackend();
        // The backend is started under the id "alpha" and drained before it is installed, so its
        // start-up work has finished before the guide writes anything.
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        Storage.useForTests(alpha);
        try {
            fresh(server);
            // with() and withOff() are chained onto the empty state, and the revision is set to 7
            // so the round trip covers a non-zero revision.
            SetupState s = SetupState.EMPTY.with(Feature.RULES, SetupState.Status.DONE)
                    .with(Feature.AFK, SetupState.Status.LATER).withOff(Feature.LOG, true)
                    .withOff(Feature.AFK, true).withIgnored(UUID.randomUUID())
                    .with(Feature.WELCOME, SetupState.Status.DONE).withRevision(7L);
            // encode then decode must give back an equal state, including the ignored UUID.
            h.m_246336_(SetupState.decode(s.encode()).equals(s), "encoded, it round trips");
            // The builder keeps AFK out of the off set and WELCOME out of the status map: AFK's
            // switch lives in AfkSettings and WELCOME's status in SetupData.
            h.m_246336_(!s.off().contains(Feature.AFK) && !s.status().containsKey(Feature.WELCOME),
                    "AFK keeps its own switch; Welcome is this server's, not the network's");

            // NEXT on STAFF changes the state and so queues a save; draining alpha first makes the
            // database read below see it.
            SetupService.next(server, Feature.STAFF);
            alpha.drain();
            SetupState now = SetupService.state(server);
            // The stored copy must equal the in-memory one, and a notice of kind "setup_state"
            // must be among the first 20 notices after 0.
            h.m_246336_(db.loadSetupState().equals(now)
                            && db.fetchNoticesAfter(0L, 20).stream().anyMatch(
                            n -> n.kind().equals("setup_state")),
                    "saved and announced for the network");

            // A copy one revision older, for example 6 against 7, is dropped, so the state stays
            // exactly as it was.
            SetupService.apply(server, SetupState.EMPTY.withRevision(now.revision() - 1));
            h.m_246336_(SetupService.state(server).equals(now), "an older copy changes nothing");
            // One revision newer with PANELS off: apply takes it whole and puts its off set into
            // force, so Switches.off(PANELS) reads true.
            SetupState newer = SetupState.EMPTY.withOff(Feature.PANELS, true)
                    .withRevision(now.revision() + 1);
            SetupService.apply(server, newer);
            h.m_246336_(SetupService.state(server).equals(newer)
                            && Switches.off(Feature.PANELS),
                    "a newer copy is taken and its switches put into force");
        } finally {
            // The test storage is cleared before alpha is closed, so no later call reaches a
            // closed backend; the snapshot is restored last.
            Storage.useForTests(null);
            alpha.close();
            saved.restore(server);
        }
        h.m_177412_();
    }

    /** Pages set up with NEXT, left with SETUP LATER, or left when the guide closes. */
    @GameTest(m_177046_ = EMPTY)
    public void pages_are_set_up_left_for_later_or_left_when_the_guide_closes(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        try {
            fresh(server);
            // Straight after fresh(), left() holds one entry per Feature.
            h.m_246336_(SetupService.left(server).size() == Feature.values().length,
                    "every page starts not set up (D153)");
            // Two pages are set up with NEXT and one is left with LATER; the asserts below read
            // each status back.
            SetupService.next(server, Feature.WELCOME);
            SetupService.next(server, Feature.STAFF);
            SetupService.later(server, Feature.RULES);
            h.m_246336_(SetupService.status(server, Feature.WELCOME) == SetupState.Status.DONE
                            && SetupService.status(server, Feature.STAFF) == SetupState.Status.DONE
                            && SetupService.status(server, Feature.RULES) == SetupState.Status.LATER,
                    "NEXT sets up, SETUP LATER leaves for later");
            // Closing on AFK leaves AFK and the pages after it for later; LOG,
            // a page before it, stays not yet.
            SetupService.closedAt(server, Feature.AFK);
            h.m_246336_(SetupService.status(server, Feature.LOG) == SetupState.Status.NOT_YET
                            && SetupService.status(server, Feature.AFK) == SetupState.Status.LATER
                            && SetupService.status(server, Feature.PANELS) == SetupState.Status.LATER,
                    "closing on AFK leaves it and the pages after it for later (D158), "
                            + "not those before");
            // A change in its own tab sets AFK up.
            AfkSettings a = AfkService.settings(server);
            // The minutes are flipped between 5 and 6 (5 becomes 6, any other value becomes 5), so
            // the new settings always differ and count as a change in the AFK tab.
            AfkService.setSettings(server, new AfkSettings(true, a.afkMinutes() == 5 ? 6 : 5,
                    a.kick(), a.kickMinutes(), a.message(), a.macros(), a.revision()));
            h.m_246336_(SetupService.status(server, Feature.AFK) == SetupState.Status.DONE,
                    "a change in the AFK tab counts as set up (D152)");
            // CHUNKS is turned off first, so the NEXT that follows has to keep OFF instead of
            // writing DONE.
            SetupService.turnOff(server, Feature.CHUNKS);
            // an off feature stays off on NEXT, and is not left for later.
            SetupService.next(server, Feature.CHUNKS);
            h.m_246336_(SetupService.status(server, Feature.CHUNKS) == SetupState.Status.OFF
                            && !SetupService.left(server).contains(Feature.CHUNKS),
                    "an off feature stays off on NEXT and is not left");
            // turnOn both re-enables chunk loading in ChunkSettings and records the page as DONE.
            SetupService.turnOn(server, Feature.CHUNKS);
            h.m_246336_(ChunkService.settings(server).enabled()
                            && SetupService.status(server, Feature.CHUNKS) == SetupState.Status.DONE,
                    "TURN ON works again and counts as set up");
        } finally {
            saved.restore(server);
        }
        h.m_177412_();
    }

    /** Every off switch stops its feature, and turning it on again brings it back. */
    @GameTest(m_177046_ = EMPTY)
    public void every_off_switch_stops_its_feature(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        try {
            fresh(server);
            // Read with a default of true, because turning rules back on yields the configured
            // value, not always true.
            boolean rulesConfig = ServerUtilsConfig.getOr(ServerUtilsConfig.RULES_ENABLED, true);

            // Rules: nobody is asked to agree.
            SetupService.turnOff(server, Feature.RULES);
            // A random UUID stands for any player; with rules off, needsAgreement must be false
            // for it.
            h.m_246336_(!RulesService.enabled()
                            && !RulesService.needsAgreement(server, UUID.randomUUID()),
                    "rules off: nobody asked or held");
            SetupService.turnOn(server, Feature.RULES);
            h.m_246336_(RulesService.enabled() == rulesConfig, "rules on again");

            // The action log: nothing is recorded.
            int before = ActionLog.recent(server, 5000, true, List.of()).size();
            SetupService.turnOff(server, Feature.LOG);
            // The random suffix keeps this entry distinct from anything already in the log.
            ActionLog.record(server, ActionLog.entryForServer(
                    "Console", "cmd", "/say off " + UUID.randomUUID()));
            h.m_246336_(ActionLog.recent(server, 5000, true, List.of()).size() == before,
                    "the action log off: nothing recorded");
            SetupService.turnOn(server, Feature.LOG);

            // Despawn: an item spawned now gets no shorter life, and the
            // periodic check removes nothing.
            SetupService.turnOff(server, Feature.DESPAWN);
            // An item entity is created at a position given relative to the test structure and
            // handed straight to onJoin, without being added to the level.
            BlockPos p = h.m_177449_(new BlockPos(1, 2, 1));
            ItemEntity item = new ItemEntity(h.m_177100_(), p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                    new ItemStack(Items.f_42594_));
            // With despawn off, onJoin returns true, sets no "bsp_su_dropped" tag and leaves
            // lifespan at 6000.
            h.m_246336_(DespawnService.onJoin(item, false)
                            && !item.getPersistentData().m_128441_("bsp_su_dropped")
                            && item.lifespan == 6000,
                    "despawn times off: an item is left to vanilla's five minutes");
            // check returns how many items it removed; with the feature off it must be 0.
            h.m_246336_(DespawnService.check(server) == 0,
                    "and the check removes nothing");
            SetupService.turnOn(server, Feature.DESPAWN);

            // The client check: a report arrives and is not kept.
            ServerPlayer p1 = TestPlayers.mockServerPlayer(h);
            SetupService.turnOff(server, Feature.CHECK);
            ClientCheckService.onReport(p1, ClientCheckGameTests.clean("s1"));
            // Reports are looked up by the player's UUID; null means onReport kept nothing.
            h.m_246336_(ClientCheckService.report(p1.m_20148_()) == null,
                    "the client check off: reports are not taken");
            SetupService.turnOn(server, Feature.CHECK);

            // Staff online: players' panels and staff boards get nobody.
            SetupService.turnOff(server, Feature.STAFF);
            // shown() is what players' panels and staff boards receive, and it must be empty while
            // the switch is off.
            h.m_246336_(StaffSync.shown(server).isEmpty(),
                    "staff online off: players' panels and boards get nobody");
            SetupService.turnOn(server, Feature.STAFF);

            // Display panels: the switch reads off.
            SetupService.turnOff(server, Feature.PANELS);
            // Only the shared switch is checked here; the panels read the same switch.
            h.m_246336_(Switches.off(Feature.PANELS),
                    "display panels off: dark and not placeable (checked on both sides)");
            SetupService.turnOn(server, Feature.PANELS);

            // AFK: through its own settings.
            SetupService.turnOff(server, Feature.AFK);
            // The AFK switch goes through AfkSettings.enabled, and the guide's status reads OFF as
            // well.
            h.m_246336_(!AfkService.settings(server).enabled()
                            && SetupService.status(server, Feature.AFK) == SetupState.Status.OFF,
                    "AFK off through its own settings");
            SetupService.turnOn(server, Feature.AFK);
            h.m_246336_(AfkService.settings(server).enabled(), "and on again");

            // Every switch is back on.
            h.m_246336_(Switches.all().isEmpty(), "every switch back on");
        } finally {
            saved.restore(server);
        }
        h.m_177412_();
    }

    /**
     * The card goes only to admins with pages left who have not ignored it,
     * and the reminder lists what was left; sends are caught.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_card_goes_to_admins_with_something_left_who_have_not_ignored_it(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        // Two mock players; only the first is put on the op list below.
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        List<SetupCardPacket> cards = new ArrayList<>();
        // Stub clock and sender: each card the service sends is appended to cards, so cards.get(0)
        // is the first card and cards.get(1) the reminder.
        SetupService.useForTests(System::currentTimeMillis, (pl, c) -> cards.add(c));
        // Adds the admin's profile to the op list at permission level 4; the finally block removes
        // it.
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(
                admin.m_36316_(), 4, false));
        try {
            fresh(server);
            SetupService.onLogin(admin);
            SetupService.onLogin(player);
            // Logging in queues a card wait for the admin only; -1 means the player has no wait.
            h.m_246336_(SetupService.waiting(admin.m_20148_()) == 100
                            && SetupService.waiting(player.m_20148_()) == -1,
                    "an admin waits a few seconds for the card (D144); a player never does");
            // A player is never offered, whatever is left.
            h.m_246336_(!SetupService.offerCard(player) && SetupService.offerCard(admin)
                            && cards.get(0).first() && cards.get(0).left().size()
                            == Feature.values().length,
                    "the first card lists every page: " + cards);

            // Set up every page but DESPAWN, which is left for later.
            for (Feature f : Feature.values()) {
                // Every page except DESPAWN is set up, so the next card should list only DESPAWN.
                if (f != Feature.DESPAWN) SetupService.next(server, f);
            }
            SetupService.later(server, Feature.DESPAWN);
            // The second card is a reminder, so first() is false, and left() holds exactly
            // DESPAWN.
            h.m_246336_(SetupService.offerCard(admin) && !cards.get(1).first()
                            && cards.get(1).left().equals(List.of(Feature.DESPAWN)),
                    "the reminder lists what was left for later (D147)");
            // Nothing left: no card is sent.
            SetupService.next(server, Feature.DESPAWN);
            // Once DESPAWN is set up too, nothing is left and offerCard returns false without
            // sending.
            h.m_246336_(!SetupService.offerCard(admin),
                    "nothing left, no card");

            // IGNORE SETUP: the admin is not asked again; a player may not edit.
            SetupService.later(server, Feature.RULES);
            SetupService.ignore(server, admin.m_20148_());
            h.m_246336_(!SetupService.offerCard(admin),
                    "an admin who ignored the guide is not asked again (D145)");
            // A non-operator's OFF is refused: apply returns false and the LOG switch stays on.
            h.m_246336_(!SetupAdmin.apply(player,
                            new SetupEditPacket(SetupEditPacket.Action.OFF, Feature.LOG, ""))
                            && !Switches.off(Feature.LOG),
                    "a player who may not edit changes nothing");
            // The same packet path from the operator is applied: apply returns true and RULES
            // becomes DONE.
            h.m_246336_(SetupAdmin.apply(admin,
                            new SetupEditPacket(SetupEditPacket.Action.NEXT, Feature.RULES, ""))
                            && SetupService.status(server, Feature.RULES) == SetupState.Status.DONE,
                    "an admin's NEXT from the guide");
        } finally {
            // The op entry is removed and the admin logged out, so its card wait is dropped before
            // the real sender comes back and the snapshot is restored.
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            SetupService.onLogout(admin);
            SetupService.useReal();
            saved.restore(server);
        }
        h.m_177412_();
    }

    /** The guide's packets round trip, and a server name must be valid. */
    @GameTest(m_177046_ = EMPTY)
    public void the_guide_packets_round_trip_and_the_name_must_be_valid(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // No Saved snapshot here: this test only builds packets and touches the config, which it
        // restores itself.
        SetupViewPacket v = SetupService.view(server, true, Feature.RULES);
        FriendlyByteBuf buf = new FriendlyByteBuf(
                Unpooled.buffer());
        // Each packet is written into a fresh unpooled buffer and read back; decode must give an
        // equal value.
        v.encode(buf);
        h.m_246336_(SetupViewPacket.decode(buf).equals(v)
                        && v.statuses().size() == Feature.values().length, "the guide's data");
        // A card packet with both flags and two listed pages.
        SetupCardPacket c = new SetupCardPacket(true, false, List.of(Feature.AFK, Feature.CHECK));
        buf = new FriendlyByteBuf(Unpooled.buffer());
        c.encode(buf);
        h.m_246336_(SetupCardPacket.decode(buf).equals(c), "the card");
        SetupEditPacket e = new SetupEditPacket(SetupEditPacket.Action.NAME, Feature.WELCOME,
                "BSP-Spawn");
        buf = new FriendlyByteBuf(Unpooled.buffer());
        e.encode(buf);
        h.m_246336_(SetupEditPacket.decode(buf).equals(e), "an action");
        // The flags packet is compared through off() against a plain Set, not through equals on
        // the packet.
        SetupFlagsPacket f = new SetupFlagsPacket(
                EnumSet.of(Feature.PANELS, Feature.LOG));
        buf = new FriendlyByteBuf(Unpooled.buffer());
        f.encode(buf);
        h.m_246336_(SetupFlagsPacket.decode(buf).off().equals(
                Set.of(Feature.PANELS, Feature.LOG)), "the switches");

        // Refused names: one with a space and '!', an empty one, and 40 characters.
        h.m_246336_(!SetupService.setServerName("bad name!") && !SetupService.setServerName("")
                        && !SetupService.setServerName("x".repeat(40)),
                "a name with spaces, empty or too long is refused");
        // A valid one reaches the config file — write, read back, restore.
        String before = ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_SERVER_ID, "");
        try {
            h.m_246336_(SetupService.setServerName("BSP-Test_1")
                    && ServerUtilsConfig.STORAGE_SERVER_ID.get().equals("BSP-Test_1"),
                    "a valid name is written to the config file");
        } finally {
            // The old value is put back and SPEC.save() writes the config file again, even when
            // the assertion fails.
            ServerUtilsConfig.STORAGE_SERVER_ID.set(before);
            ServerUtilsConfig.SPEC.save();
        }
        h.m_177412_();
    }

    /**
     * The card and the guide behave as the client asks them to: the guide
     * opens at the first page not finished, and LATER on the card changes
     * nothing kept.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_card_and_the_guide_act_as_the_client_asks(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // The admin needs op level 4, or SetupAdmin.apply would refuse each packet below.
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(
                admin.m_36316_(), 4, false));
        try {
            fresh(server);
            // WELCOME and STAFF are set up, so RULES becomes the first entry of left().
            SetupService.next(server, Feature.WELCOME);
            SetupService.next(server, Feature.STAFF);
            // The guide opens at the first page not finished — RULES now.
            h.m_246336_(SetupService.view(server, true,
                            SetupService.left(server).get(0)).startAt() == Feature.RULES,
                    "the guide opens at the first page not finished (D147)");
            // SETUP NOW opens the guide.
            h.m_246336_(SetupAdmin.apply(admin, SetupEditPacket.of(SetupEditPacket.Action.OPEN)),
                    "SETUP NOW opens the guide");
            // LATER on the card keeps nothing.
            SetupAdmin.apply(admin, SetupEditPacket.of(SetupEditPacket.Action.CARD_LATER));
            // Two pages were set up, so left() must still hold the count minus 2, and CARD_LATER
            // must not add the admin to the ignored list.
            h.m_246336_(SetupService.left(server).size() == Feature.values().length - 2
                            && !SetupService.state(server).ignored().contains(admin.m_20148_()),
                    "LATER on the card changes nothing kept");
            // TURN OFF on RULES, SETUP LATER on LOG, then close the guide on AFK.
            SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.OFF, Feature.RULES, ""));
            SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.LATER, Feature.LOG, ""));
            SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.CLOSE, Feature.AFK, ""));
            // RULES and LOG keep what they were given; AFK and the pages after
            // it are left for later.
            Map<Feature, SetupState.Status> st = SetupService.statuses(server);
            h.m_246336_(st.get(Feature.RULES) == SetupState.Status.OFF
                            && st.get(Feature.LOG) == SetupState.Status.LATER
                            && st.get(Feature.AFK) == SetupState.Status.LATER
                            && st.get(Feature.PANELS) == SetupState.Status.LATER,
                    "TURN OFF, SETUP LATER, then closing on AFK: " + st);
            // The guide turns a switch back on.
            SetupAdmin.apply(admin, new SetupEditPacket(SetupEditPacket.Action.ON, Feature.RULES, ""));
            h.m_246336_(SetupService.status(server, Feature.RULES) == SetupState.Status.DONE
                            && !Switches.off(Feature.RULES),
                    "TURN ON from the guide");
            // IGNORE SETUP from the card.
            SetupAdmin.apply(admin, SetupEditPacket.of(SetupEditPacket.Action.IGNORE));
            h.m_246336_(SetupService.state(server).ignored().contains(admin.m_20148_())
                            && !SetupService.offerCard(admin),
                    "IGNORE SETUP on the card");
        } finally {
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            saved.restore(server);
        }
        h.m_177412_();
    }

    // With shared storage, the guide's view is only sent once storage has
    // been drained and the panel's view has gone out.
    @GameTest(m_177046_ = EMPTY, m_177042_ = 100)
    public void with_shared_storage_the_guide_follows_the_panel_it_opens_in(GameTestHelper h) {
        // No snapshot is taken; the guide state is left as it is, and only storage, the view
        // catcher and the op entry are reset.
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(
                admin.m_36316_(), 4, false));
        // Same storage set-up as in the round-trip test: an in-memory backend started as "alpha",
        // drained, then installed.
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        Storage.useForTests(alpha);
        List<SetupViewPacket> views = new ArrayList<>();
        // Views the guide would send are captured in views instead of going to the client.
        SetupService.catchViewsForTests((p, v) -> views.add(v));
        // Cleanup is kept in one Runnable because the check runs in a later step after this method
        // has returned, so a finally block here could not cover it.
        Runnable cleanup = () -> {
            SetupService.useReal();
            Storage.useForTests(null);
            alpha.close();
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
        };

        // Opening the guide must not send anything yet, because alpha has not been drained since
        // it was installed.
        SetupService.openGuide(admin);
        // Nothing may be sent before storage is drained.
        if (!views.isEmpty()) {
            // On the early failure, everything is reset first, then the test fails, and it returns
            // before any step is scheduled.
            cleanup.run();
            h.m_177284_("the guide's data went out before the panel, which waits for the database's agreement count");
            return;
        }

        // The first step drains alpha one tick later, which lets the panel's view go out; the next
        // step checks that exactly one guide view followed.
        h.m_177425_().m_177546_(1, alpha::drain)
                .m_177562_(() -> {
                    try {
                        // Exactly one view must have been caught, and it must be marked open.
                        h.m_246336_(views.size() == 1 && views.get(0).open(),
                                "once the panel's view is sent, the guide's follows: " + views);
                    } finally {
                        // Cleanup runs in finally, so storage, the view catcher and the op entry
                        // are reset whether the check passes or throws.
                        cleanup.run();
                    }
                }).m_177543_();
    }
}
