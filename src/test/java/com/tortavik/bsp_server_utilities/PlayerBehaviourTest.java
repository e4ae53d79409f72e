package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffData;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;
import com.tortavik.bsp_server_utilities.log.CreativeTracker;
import com.tortavik.bsp_server_utilities.network.AdminLogEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminStaffEditPacket;
import com.tortavik.bsp_server_utilities.network.LogOpenPacket;
import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.network.PlayersViewPacket;
import com.tortavik.bsp_server_utilities.network.RulesOpenPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;
import com.tortavik.bsp_server_utilities.players.LastSeen;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.network.RulesAnswerPacket;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

import stubhost.StandInHost;

/**
 * The server behaviours started the way the host starts them: players join, idle, chat,
 * run commands and leave; items and orbs are added to the level and the ticks run.
 */
class PlayerBehaviourTest {
    /**
     * The host and server are shared by every test in the class.
     */
    static final StandInHost host = StandInHost.boot();
    static final MinecraftServer server = host.server;

    static ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** Joins each player and lets them past the rules gate, should another test have left rules in force. */
    static void join(String... names) {
        // All the joins come first, then 45 ticks pass before the rules hold of each player is
        // looked at.
        for (String name : names) host.run("join " + name);
        host.tick(45);
        for (String name : names) {
            ServerPlayer p = player(name);
            // Agreeing with every rule index at the current version and revision releases a held
            // player.
            if (RulesService.isHeld(p.m_20148_())) {
                RuleSet set = RulesService.rules(server);
                RulesService.answer(p, new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE,
                        set.version(), set.revision(), IntStream.range(0, set.rules().size()).boxed().toList()));
            }
        }
    }

    static boolean said(List<String> lines, String line) {
        // Matches a whole printed line exactly, not a substring.
        return lines.contains(line);
    }

    /** The newest packet of this type the player's client was sent. */
    static <T> T last(String name, Class<T> type) {
        // Walks the messages recorded on the player's connection back from the end, so the first
        // match is the newest; returns null when none matches.
        List<Object> sent = player(name).f_8906_.sentMessages;
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        return null;
    }

    /** A packet from the player's client to the server. */
    static void send(String name, Object packet) {
        // Hands the packet to the mod's channel as sent by this player, so the server's handler
        // runs with that player as sender.
        ServerUtilsNetwork.CHANNEL.deliverToServer(player(name), packet);
    }

    @Test
    void an_idle_player_goes_afk_is_warned_checked_and_kicked_while_a_chatting_one_stays() {
        AfkSettings before = AfkService.settings(server);
        // base sets the fake clock to now at the current tick, and each tick then adds 50 ms; at
        // tick 400 base is now minus 20000 ms, and 1000 ticks later the clock reads now plus 50000
        // ms.
        long base = System.currentTimeMillis() - server.m_129921_() * 50L;
        // Server ticks stand for the wall clock: 20 ticks a second.
        AfkService.useForTests(() -> base + server.m_129921_() * 50L,
                () -> Stream.of("AfkIdle", "AfkBusy").map(PlayerBehaviourTest::player).filter(Objects::nonNull).toList(), null);
        AfkService.setSettings(server, new AfkSettings(true, 1, true, 5, "Idle too long", true, 0L));
        List<String> out = new ArrayList<>();
        try {
            join("AfkIdle", "AfkBusy");
            // Each round, AfkBusy chats and 1000 ticks, 50 seconds, pass; the loop stops early
            // once AfkIdle has been kicked, and runs ten rounds at most.
            for (int i = 0; i < 10 && player("AfkIdle") != null; i++) {
                out.addAll(host.run("chat AfkBusy line number " + i + " of the day", "tick 1000"));
                // After two rounds, 100 seconds, AfkIdle is the only name starting with Afk on the
                // AFK roster; the chatting player is not on it.
                if (i == 1) {
                    assertEquals(List.of("AfkIdle"), AfkService.afkNow(server).stream()
                            .map(AfkService.Row::name).filter(n -> n.startsWith("Afk")).toList(), "the AFK roster");
                    // Running /afk while already AFK prints nothing and does not count as input
                    // that would end the AFK state.
                    assertTrue(host.run("as AfkIdle afk").isEmpty(), "/afk again changes nothing and is no input");
                }
            }
            out.addAll(host.run("tick 100"));
            assertTrue(said(out, "[to AfkIdle] You are now AFK."));
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[to AfkIdle] You have been AFK for a long time.")));
            // The AFK check went out as a packet with kick=true, and by the end the player is
            // gone.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[packet to AfkIdle] AfkCheckPacket[id=") && l.contains("kick=true")));
            assertEquals(null, player("AfkIdle"), "kicked");
            assertFalse(out.stream().anyMatch(l -> l.startsWith("[to AfkBusy] You are now AFK.")));
        } finally {
            AfkService.useReal();
            AfkService.setSettings(server, before);
            // The leaves run even though the kick may already have removed AfkIdle.
            host.run("leave AfkIdle", "leave AfkBusy");
        }
    }

    @Test
    void staff_presence_follows_away_afk_and_leaving() {
        join("StaffSeen", "StaffWatch");
        host.run("op StaffSeen");
        GameProfile seen = player("StaffSeen").m_36316_();
        try {
            // Each step runs 20 ticks before StaffWatch's newest staff card is read, so the card
            // reflects that step.
            assertTrue(said(host.run("as StaffSeen su away", "tick 20"), "[to StaffSeen] You are now marked as away."));
            assertEquals(StaffDirectory.State.AWAY, state("StaffWatch", "StaffSeen"));
            // A non-operator asking for away gets the dispatcher's parse error.
            assertTrue(said(host.run("as StaffWatch su away"), "[to StaffWatch] Incorrect argument for command"), "not staff");
            assertTrue(said(host.run("as StaffSeen su away", "tick 20"), "[to StaffSeen] You are no longer marked as away."));
            assertEquals(StaffDirectory.State.ONLINE, state("StaffWatch", "StaffSeen"));
            // Going AFK shows a staff member as away, and the chat line that follows counts as
            // input and brings them back to online.
            host.run("as StaffSeen afk", "tick 20");
            assertEquals(StaffDirectory.State.AWAY, state("StaffWatch", "StaffSeen"), "AFK staff show as away");
            host.run("chat StaffSeen back again", "tick 20");
            assertEquals(StaffDirectory.State.ONLINE, state("StaffWatch", "StaffSeen"));
            // A staff member who leaves stays on the card as offline rather than disappearing from
            // it.
            host.run("leave StaffSeen", "tick 20");
            assertEquals(StaffDirectory.State.OFFLINE, state("StaffWatch", "StaffSeen"));
        } finally {
            server.m_6846_().m_5750_(seen);
            host.run("leave StaffSeen", "leave StaffWatch", "tick 20");
        }
    }

    @Test
    void offline_members_of_a_luckperms_staff_group_are_listed() throws Exception {
        // The loaded mod list before the test, so LuckPerms can be added now and taken out again
        // afterwards.
        String mods = System.getProperty("stubhost.mods", "");
        StaffGroups was = StaffData.get(server).groups();
        join("LpEditor", "LpViewer");
        host.run("op LpEditor");
        try {
            // LuckPerms is marked as loaded, its API is registered, and the bridge is reset so it
            // looks the API up again.
            ModList.setLoaded(mods + ",luckperms");
            new luckperms.LuckPermsMod(); // registers its API, also when the loader loaded it before
            LuckPermsBridge.reset();
            var lp = LuckPermsProvider.get();
            lp.getGroupManager().createAndLoadGroup("pb_mods").join();
            // The offline-mode UUID for the name, derived as the game does from OfflinePlayer:
            // plus the name; this user never joins.
            UUID off = UUID.nameUUIDFromBytes("OfflinePlayer:LpOffMod".getBytes(StandardCharsets.UTF_8));
            lp.getUserManager().loadUser(off, "LpOffMod").join();
            // Membership of pb_mods is given through an inheritance node, the way LuckPerms
            // records group membership.
            lp.getUserManager().modifyUser(off, u -> u.data().add(InheritanceNode.builder("pb_mods").build())).join();
            // The editor's packet makes pb_mods a staff group; after 30 ticks the viewer's card
            // must list LpOffMod as offline, although it never logged in.
            send("LpEditor", new AdminStaffEditPacket(false, List.of(new Staff.Role("pb_mods", "Mod", 0x19D3B0)), true));
            host.run("tick 30");
            assertEquals(StaffDirectory.State.OFFLINE, state("LpViewer", "LpOffMod"));
        } finally {
            StaffDirectory.setGroups(server, was.roles(), was.operators());
            // unregister is reached by reflection with access forced, to clear the registered
            // provider for later tests; the bridge is then reset again and the mod list restored.
            var unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
            LuckPermsBridge.reset();
            ModList.setLoaded(mods);
            server.m_6846_().m_5750_(player("LpEditor").m_36316_());
            host.run("leave LpEditor", "leave LpViewer");
        }
    }

    static StaffDirectory.State state(String to, String staff) {
        // Reads the newest staff card sent to the watcher and returns the state in the named row,
        // or null when that name is not listed.
        return last(to, StaffViewPacket.class).rows().stream().filter(r -> r.name().equals(staff))
                .map(StaffViewPacket.Row::state).findFirst().orElse(null);
    }

    @Test
    void commands_and_creative_takes_of_staff_are_logged_and_shown_live() throws Exception {
        join("LogOp", "LogPl");
        host.run("op LogOp");
        ServerPlayer op = player("LogOp");
        try {
            // Four commands: the operator's summon is logged, the private msg and the plain
            // player's rules are not, and the console's summon is logged under Console.
            host.run("as LogOp summon minecraft:cow", "as LogOp msg LogPl psst", "as LogPl rules", "summon minecraft:cow");
            // The editor's log-edit packets switch /summon logging off and then back on around a
            // second summon, which therefore does not appear in the log.
            send("LogOp", new AdminLogEditPacket("", "", "summon", false));
            host.run("as LogOp summon minecraft:cow ~ ~ ~1");
            send("LogOp", new AdminLogEditPacket("", "", "summon", true));
            op.m_143403_(GameType.CREATIVE);
            // Two creative-slot packets from the operator, 3 and 2 of the same item, merge into
            // one row of 5; the plain player's take must not appear.
            op.f_8906_.m_5964_(new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(Items.f_41905_, 3)));
            op.f_8906_.m_5964_(new ServerboundSetCreativeModeSlotPacket(37, new ItemStack(Items.f_41905_, 2)));
            player("LogPl").f_8906_.m_5964_(new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(Items.f_42329_, 9)));
            // Sleeping past the tracker's merge window lets the merged take be written, and the 40
            // ticks then send the live log out.
            Thread.sleep(CreativeTracker.WINDOW_MS + 200);
            host.run("tick 40");
            List<String> rows = last("LogPl", LogViewPacket.class).rows().stream()
                    .map(r -> r.actor() + " " + r.kind() + " " + r.text()).toList();
            // Rows come newest first: the creative take, logging switched back on, logging
            // switched off, then the console's and the operator's summons.
            assertEquals(List.of("LogOp item took 5 × stone from creative", "LogOp switch started logging /summon",
                    "LogOp switch stopped logging /summon", "Console cmd /summon minecraft:cow",
                    "LogOp cmd /summon minecraft:cow"), rows.subList(0, 5), rows.toString());
            assertFalse(rows.stream().anyMatch(r -> r.contains("psst") || r.startsWith("LogPl")), rows.toString());
        } finally {
            op.m_143403_(GameType.SURVIVAL);
            server.m_6846_().m_5750_(op.m_36316_());
            host.run("leave LogOp", "leave LogPl");
        }
    }

    @Test
    void a_staff_private_message_is_logged_by_the_talk_service_without_its_text() throws Exception {
        join("MsgOp", "MsgTo", "MsgSee");
        host.run("op MsgOp");
        try {
            // Half a second and 40 ticks pass after the staff private message before MsgSee opens
            // the action log.
            host.run("as MsgOp su msg MsgTo your appeal was denied");
            Thread.sleep(500);
            host.run("tick 40", "as MsgSee actionlog");
            List<String> rows = last("MsgSee", LogOpenPacket.class).view().rows().stream()
                    .map(r -> r.actor() + " " + r.text()).toList();
            // The row names both players, and no row may contain any word of the message.
            assertTrue(rows.contains("MsgOp started a private conversation with MsgTo"), rows.toString());
            assertFalse(rows.stream().anyMatch(r -> r.contains("appeal")), rows.toString());
        } finally {
            server.m_6846_().m_5750_(player("MsgOp").m_36316_());
            host.run("leave MsgOp", "leave MsgTo", "leave MsgSee");
        }
    }

    @Test
    void new_players_are_counted_and_welcomed_once_the_card_follows_and_last_places_are_kept() throws Exception {
        // was is the shown count before the test; worked with was = 10: PcFirst is welcomed as 11,
        // PcSecond as 12, and PcFirst's return is not counted as 13.
        int was = PlayerCounter.shown(server);
        List<String> out = host.run("join PcFirst", "join PcSecond", "leave PcFirst", "join PcFirst", "tick 40");
        try {
            // The welcome line for PcFirst appears exactly once even though PcFirst joined twice.
            assertEquals(1, out.stream().filter(l -> l.equals("Welcome PcFirst, player number " + (was + 1) + " on BSP!")).count(), out.toString());
            assertTrue(said(out, "[to PcFirst] Welcome PcSecond, player number " + (was + 2) + " on BSP!"));
            assertFalse(out.stream().anyMatch(l -> l.startsWith("Welcome PcFirst, player number " + (was + 3))), "a returning player is not counted again");
            // The player card sent to PcFirst shows the new count and PcSecond as the newest
            // player.
            PlayersViewPacket card = last("PcFirst", PlayersViewPacket.class);
            assertEquals(was + 2, card.shown());
            assertEquals("PcSecond", card.newest());
        } finally {
            host.run("leave PcFirst", "leave PcSecond");
        }

        // Last places are written to the shared storage: after 10 s on the server, and at logout.
        MemoryBackend db = new MemoryBackend();
        // A fresh in-memory store with the server id pb-seen, and a clock at 50 ms per tick, so 20
        // ticks count as one second.
        Storage s = Storage.startWith(server, db, "pb-seen");
        Storage before = Storage.active();
        long base = System.currentTimeMillis() - server.m_129921_() * 50L;
        Storage.useForTests(s);
        LastSeen.useClockForTests(() -> base + server.m_129921_() * 50L);
        try {
            host.tick(1); // the first tick with storage writes everyone online
            UUID id = host.join("SeenOne").m_20148_();
            // 190 ticks are 9.5 seconds, under the 10-second mark, so no record exists yet; 20
            // more ticks make 10.5 seconds and a seen record appears, each read following a drain
            // of the store.
            host.tick(190);
            s.drain();
            assertEquals(null, db.loadSeen(id), "not before 10 s");
            host.tick(20);
            s.drain();
            assertEquals("seen", db.loadSeen(id).kind());
            // The player is moved before leaving, and the logout record must keep this place's x
            // and z together with the server id.
            player("SeenOne").m_6021_(120, 70, -40);
            host.run("leave SeenOne", "tick 1");
            s.drain();
            StorageBackend.Seen gone = db.loadSeen(id);
            assertEquals(List.of("logout", "pb-seen", 120, -40), List.of(gone.kind(), gone.server(), gone.x(), gone.z()));
        } finally {
            // The store in use before the test comes back, the real clock is restored and the test
            // store is closed.
            Storage.useForTests(before);
            LastSeen.useClockForTests(null);
            s.close();
        }
    }

    @Test
    void a_player_joining_is_held_behind_the_rules_until_every_rule_is_ticked() {
        List<RuleSet.Rule> was = RulesService.rules(server).rules();
        // Two rules are added by the console, so the joining player is held whatever rules were in
        // force before.
        host.run("su rules add Kind Be kind", "su rules add Fair No griefing");
        try {
            host.run("join RuleNew", "tick 45");
            ServerPlayer p = player("RuleNew");
            RulesOpenPacket open = last("RuleNew", RulesOpenPacket.class);
            // The joining player gets the popup in agree mode and is held.
            assertTrue(open.agree() && RulesService.isHeld(p.m_20148_()));
            String held = "[to RuleNew] Please agree to the rules first. Until then you can only use /rules.";
            List<String> out = host.run("chat RuleNew hello", "as RuleNew afk");
            // Chat and a command each get only the held reply, so nothing else is printed.
            assertEquals(List.of(held, held), out, "chat and commands are stopped");
            // Posting the break event returns true, meaning it was cancelled, so the held player
            // cannot break the block below.
            assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(p.m_9236_(), p.m_20183_().m_7495_(),
                    Blocks.f_50069_.m_49966_(), p)), "no block is broken");
            double x = p.m_20185_();
            // A one-block move is undone by the next tick.
            p.m_6021_(x + 1, p.m_20186_(), p.m_20189_());
            host.tick(1);
            assertEquals(x, p.m_20185_(), "a held player stays put");
            RuleSet set = RulesService.rules(server);
            int n = set.rules().size();
            // Ticking every index but the last, 0 to n minus 2, leaves the player held; with n = 2
            // that is [0], and the answer that follows with [0, 1] releases them.
            send("RuleNew", new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE, set.version(), set.revision(),
                    IntStream.range(0, n - 1).boxed().toList()));
            assertTrue(RulesService.isHeld(p.m_20148_()), "one rule not ticked");
            send("RuleNew", new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE, set.version(), set.revision(),
                    IntStream.range(0, n).boxed().toList()));
            assertFalse(RulesService.isHeld(p.m_20148_()));
            // Once released, the player's chat goes out as a normal line.
            assertTrue(said(host.run("chat RuleNew hello"), "<RuleNew> hello"));
        } finally {
            RulesService.edit(server, s -> s.withRules(was));
            host.run("leave RuleNew");
        }
    }

    @Test
    void ground_items_and_orbs_go_after_their_minutes_and_death_drops_later() {
        ServerLevel level = server.m_129783_();
        ServerPlayer dead = host.join("DropDead");
        DespawnSettings was = DespawnService.settings(server);
        // Six minutes: past the game's own 5-minute orb timer, which the mod holds back.
        DespawnService.setSettings(server, new DespawnSettings(true, 6, 15, true, List.of(), 0L));
        try {
            ItemEntity stone = new ItemEntity(level, 0, 70, 0, new ItemStack(Items.f_41905_, 4));
            ItemEntity dirt = new ItemEntity(level, 1, 70, 0, new ItemStack(Items.f_42329_, 1));
            ItemEntity taken = new ItemEntity(level, 2, 70, 0, new ItemStack(Items.f_42329_, 2));
            ExperienceOrb orb = new ExperienceOrb(level, 0, 70, 1, 7);
            ItemEntity drop = new ItemEntity(level, 3, 70, 0, new ItemStack(Items.f_42594_, 5));
            // The drop event is posted before the entity joins the level, so the drop can be
            // marked as a death drop with the longer timer.
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(dead, level.m_269111_().m_269387_(), List.of(drop), 0, false));
            for (Entity e : List.of(stone, dirt, taken, orb, drop)) assertTrue(level.m_7967_(e));
            // taken is removed at once, standing in for an item that was picked up, and must not
            // count as despawned.
            taken.m_146870_();
            // Removal counters for the last hour before the test: items at index 0, orbs at index
            // 1.
            long[] removed = DespawnService.removedLastHour(server);
            // 7100 ticks are 5 minutes 55 seconds, so nothing has gone yet; 200 more ticks reach 6
            // minutes 5 seconds, past the 6-minute limit.
            host.tick(6 * 1200 - 100);
            assertFalse(stone.m_213877_() || orb.m_213877_(), "not before 6 minutes");
            host.tick(200);
            assertTrue(stone.m_213877_() && dirt.m_213877_() && orb.m_213877_());
            assertFalse(drop.m_213877_(), "death drops keep 15 minutes");
            long[] now = DespawnService.removedLastHour(server);
            // Two items, stone and dirt, and one orb were added to the counters, but taken was
            // not.
            assertEquals(List.of(removed[0] + 2, removed[1] + 1), List.of(now[0], now[1]), "the picked-up item is not counted");
            // Nine more minutes bring the total to 15 minutes 5 seconds, past the 15 minutes that
            // death drops keep.
            host.tick(9 * 1200);
            assertTrue(drop.m_213877_());
        } finally {
            DespawnService.setSettings(server, was);
            host.run("leave DropDead");
        }
    }
}
