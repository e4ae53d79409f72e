/*
 * Drives the admin panel's tabs end to end, one test per tab. Each test opens the panel through
 * panel(), then drives the screen with click(), box() and type(). It then checks both the server's
 * stored settings and the text the client draws, which it reads through shows(). The tests share
 * one host, server and client, so input only takes effect after the host is ticked. Each test
 * removes its players in a finally block, and most put back the settings they saved first, so a
 * failed assertion does not leak state into later tests.
 */
package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_server_utilities.access.StaffData;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.afk.AfkData;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.check.CheckRules;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.chunks.ChunkData;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.client.AdminScreen;
import com.tortavik.bsp_server_utilities.despawn.DespawnData;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.mobs.MobData;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.network.NotesCountPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupFlagsPacket;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.serverimages.ServerImageSet;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.serverimages.ServerImagesData;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupData;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;
import com.tortavik.bsp_server_utilities.web.WebNotes;

import dev.compactmods.machines.api.room.RoomSize;
import dev.compactmods.machines.room.Rooms;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import stubhost.StandInHost;

/**
 * The admin panel through its screen on the booted host: an editor types /su on
 * the stand-in client, opens a tab by its header key, presses and types into its widgets; the edit
 * packet reaches the server, which applies it, and the reply packet updates the tab.
 */
class AdminPanelTest {
    /**
     * Booted once for the whole class and never reset, so settings, players and screens carry over
     * between tests unless a test undoes them.
     */
    static final StandInHost host = StandInHost.boot();
    static final MinecraftServer server = host.server;
    /**
     * The client whose screen, rendered text and input all the helpers drive.
     */
    static final Minecraft mc = Minecraft.m_91087_();

    /** An operator joins on the stand-in client, waits out the rules gate and types /su. */
    static void panel(String name) {
        // The three host commands run in this order: the player is joined, made an operator, and
        // then given the client.
        host.run("join " + name, "op " + name, "client " + name);
        host.tick(45);
        host.run("as " + name + " su");
        // Fails at once if /su did not open the panel, so the later clicks never run against some
        // other screen.
        assertInstanceOf(AdminScreen.class, mc.f_91080_, "/su opens the panel");
    }

    /** Closes the screen; the players leave, no longer operators. */
    static void done(String... names) {
        // Closing the screen first means the next test starts with no screen open.
        mc.m_91152_(null);
        for (String n : names) {
            // Operator status is removed only for players still online; a player the test kicked
            // is null here and is only sent the leave command.
            if (player(n) != null) server.m_6846_().m_11307_().m_11393_(player(n).m_36316_());
            host.run("leave " + n);
        }
    }

    /** Clicks the nth text drawn that reads exactly so, with the pointer on it first. */
    static boolean click(String text, int nth) {
        // Rendering with the pointer at (-1, -1) keeps it off every widget, so no hover text adds
        // entries. nth is decremented only on a match and compared before the decrement, so with
        // nth 1 the first match leaves it at 0 and the second match is clicked.
        for (GuiGraphics.Drawn d : mc.renderFrame(-1, -1, null)) {
            if (d.text().equals(text) && nth-- == 0) {
                // Draws the frame again with the pointer over the text before the click, so
                // anything that reacts to hover is in that state when the click lands.
                mc.renderFrame((int) d.centerX(), (int) d.centerY(), null);
                boolean used = mc.click(d.centerX(), d.centerY());
                // Two ticks let a packet sent by the click reach the server and any reply redraw
                // the screen before the caller checks.
                host.tick(2);
                return used;
            }
        }
        // Tests assert on this false result to show that a control is not drawn at all.
        return false;
    }

    static boolean click(String text) {
        return click(text, 0);
    }

    /** The nth widget of the open screen. */
    static AbstractWidget box(int n) {
        for (GuiEventListener c : mc.f_91080_.m_6702_()) {
            // Only AbstractWidget children count toward n, in the screen's child order; other
            // listeners are skipped.
            if (c instanceof AbstractWidget w && n-- == 0) return w;
        }
        // n has been counted down by then, so with two widgets box(3) reports "no widget 1".
        throw new AssertionError("no widget " + n);
    }

    /** Clicks into a box, cuts what it holds and types the text. */
    static void type(AbstractWidget box, String text) {
        // Pressing focuses the box, and Ctrl+X empties it, so the typed text replaces what was
        // there instead of being added to it.
        mc.press(box);
        mc.pressKey(GLFW.GLFW_KEY_X, GLFW.GLFW_MOD_CONTROL);
        mc.typeText(text);
        // One tick only; tests that need the server to apply the edit tick further themselves.
        host.tick(1);
    }

    static String shows() {
        // Joins every drawn text into one string, so contains() checks and failure messages can
        // use it directly.
        return String.join(" | ", host.show());
    }

    static ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    @Test
    void rules_tab_adds_retitles_moves_and_deletes_rules() {
        // The rule list is emptied first, so the rules added here are the only ones and titles()
        // sees just them.
        RuleSet before = RulesService.rules(server);
        RulesService.edit(server, r -> r.withRules(List.of()));
        panel("RulesEd");
        try {
            assertTrue(click("+ Add rule"));
            type(box(0), "Be kind");
            // The wait gives the typed title time to reach the server before the next rule is
            // added.
            host.tick(25);
            assertTrue(click("+ Add rule"));
            type(box(0), "");
            host.tick(25);
            // The second rule is still in the panel with an empty title, and typing into it again
            // below gives it its title.
            assertTrue(shows().contains("A rule needs a title."), "a blank title is not sent");
            type(box(0), "No cheating");
            host.tick(25);
            // Moving a rule up reverses the two titles, as the next assertion shows.
            assertTrue(click("Up"));
            assertEquals(List.of("No cheating", "Be kind"), titles());
            // && stops at the first click that finds nothing, so a missing confirm fails the test
            // instead of clicking on.
            assertTrue(click("Delete") && click("Sure?"));
            assertEquals(List.of("Be kind"), titles());
            assertTrue(shows().contains("Rule deleted."));
        } finally {
            done("RulesEd");
            // Puts back the rule list saved at the start, whatever the test left.
            RulesService.edit(server, r -> r.withRules(before.rules()));
        }
    }

    static List<String> titles() {
        // Titles in stored order, read from the server and not from the screen.
        return RulesService.rules(server).rules().stream().map(RuleSet.Rule::title).toList();
    }

    @Test
    void staff_tab_adds_a_group_with_label_and_colour_and_turns_operators_off() {
        StaffGroups before = StaffData.get(server).groups();
        panel("StaffEd");
        try {
            assertTrue(click("Staff") && click("+ Add group"));
            type(box(0), "Moderator");
            type(box(1), "ZZ12");
            host.tick(25);
            // An invalid colour leaves the stored value unchanged; 0xB58CFF is the colour the
            // group already had.
            assertEquals(0xB58CFF, StaffData.get(server).groups().roles().get(0).colour(), "not six hex digits");
            type(box(1), "19d3b0");
            host.tick(25);
            var role = StaffData.get(server).groups().roles().get(0);
            // Lower-case hex is accepted and stored as the integer 0x19D3B0.
            assertEquals(List.of("Moderator", 0x19D3B0), List.of(role.label(), role.colour()));
            assertTrue(click("People") && mc.clickText("Operators"));
            host.tick(1);
            // Clicking the Operators text on the People view switches operators off in the stored
            // groups.
            assertFalse(StaffData.get(server).groups().operators());
            assertTrue(shows().contains("Moderator"));
        } finally {
            done("StaffEd");
            StaffData.get(server).setGroups(before);
        }
    }

    @Test
    void log_tab_finds_a_command_and_switches_its_logging_but_never_a_private_one() {
        panel("LogEd");
        try {
            assertTrue(click("Log"));
            // Filtering by "su" makes the /su entry show up among the commands.
            type(box(0), "su");
            assertTrue(click("/su"));
            // The first click stops logging /su, and the second click below turns it back on. This
            // leaves logging as it was, which is why the finally block restores nothing.
            assertFalse(ActionLog.logged(server, "su"));
            assertTrue(shows().contains("stopped logging"));
            assertTrue(click("/su"));
            assertTrue(ActionLog.logged(server, "su"));
            type(box(0), "tell");
            // Filtering by "tell" draws no "/tell" text to click.
            assertFalse(click("/tell"), "a private command has no switch");
        } finally {
            done("LogEd");
        }
    }

    @Test
    void afk_tab_steps_switches_and_types_the_kick_message() {
        AfkSettings before = AfkService.settings(server);
        panel("AfkEd");
        try {
            // After the first "+" is pressed the screen is redrawn, and index 1 then picks the
            // second stepper. The assertion below shows the first stepper adds one minute and the
            // second adds five.
            assertTrue(click("AFK") && click("+", 0) && click("+", 1) && mc.clickText("Kick AFK players"));
            // "Back soon " plus 200 letters is 210 characters. The message is cut to 160, and the
            // counter reads 160/160.
            type(box(0), "Back soon " + "x".repeat(200));
            host.tick(25);
            AfkSettings now = AfkService.settings(server);
            assertEquals(List.of(before.afkMinutes() + 1, before.kickMinutes() + 5, !before.kick(), 160),
                    List.of(now.afkMinutes(), now.kickMinutes(), now.kick(), now.message().length()));
            assertTrue(shows().contains("160/160"));
        } finally {
            done("AfkEd");
            AfkData.get(server).setSettings(before);
        }
    }

    @Test
    void chunks_tab_keeps_players_always_loaded_and_lets_them_go() {
        ChunkSettings before = ChunkService.settings(server);
        // ChunkBo joins only so that its name can be added; it is never made an operator.
        host.run("join ChunkBo");
        panel("ChunkEd");
        try {
            assertTrue(click("Chunks"));
            // "Nobody" never joined and is not added, so the list holds only the two online names.
            for (String name : List.of("ChunkBo", "ChunkEd", "Nobody")) {
                assertTrue(click("+ Add player"));
                type(box(0), name);
                assertTrue(click("Add"));
            }
            assertEquals(List.of("ChunkBo", "ChunkEd"), always());
            // The "×" drawn beside a name removes that player from the list.
            assertTrue(click("ChunkBo ×"));
            assertEquals(List.of("ChunkEd"), always());
            assertTrue(shows().contains("ChunkEd ×"));
        } finally {
            done("ChunkEd", "ChunkBo");
            ChunkData.get(server).setSettings(before);
        }
    }

    static List<String> always() {
        // Names of the always-loaded players, in stored order.
        return ChunkService.settings(server).alwaysLoaded().stream().map(ChunkSettings.Player::name).toList();
    }

    @Test
    void drops_tab_adds_item_exceptions_from_a_search() {
        DespawnSettings before = DespawnService.settings(server);
        panel("DropsEd");
        try {
            assertTrue(click("Drops"));
            // Two counts read from the server; the drawn line must name both of them.
            long[] gone = DespawnService.removedLastHour(server);
            assertTrue(shows().contains("Removed in the last hour: " + gone[0] + " items and " + gone[1]), shows());
            // The first "+" raises the item despawn minutes by one, as checked below.
            assertTrue(click("+", 0));
            assertTrue(click("+ Add item"));
            type(box(0), "zzzz");
            // With no matching item, no text containing a "minecraft:" id is drawn.
            assertFalse(shows().contains("minecraft:"), "nothing found");
            type(box(0), "diamond");
            // Without a choice of time, the exception is saved with 30 minutes, as the expected
            // list shows.
            assertTrue(click("minecraft:diamond") && click("Add"));
            assertTrue(click("+ Add item"));
            type(box(0), "stone");
            // Choosing Never saves the exception with 0 minutes.
            assertTrue(click("minecraft:stone") && click("Never") && click("Add"));
            DespawnSettings now = DespawnService.settings(server);
            assertEquals(before.itemMinutes() + 1, now.itemMinutes());
            assertEquals(List.of(new DespawnSettings.ItemTime("minecraft:diamond", 30),
                    new DespawnSettings.ItemTime("minecraft:stone", 0)), now.exceptions());
            assertTrue(shows().contains("Exceptions (2)"));
        } finally {
            done("DropsEd");
            DespawnData.get(server).setSettings(before);
        }
    }

    @Test
    void mobs_tab_sets_limits_and_never_spawning_mobs() {
        MobSettings before = MobData.get(server).settings();
        panel("MobsEd");
        try {
            // Index 0 picks the first drawn "Mobs" text, then the first "+" raises the spawn
            // setting every by one.
            assertTrue(click("Mobs", 0) && click("+", 0));
            // Choosing Overworld adds a dimension entry, which is stored with a limit of 1.
            assertTrue(click("Add", 0) && mc.clickText("Overworld"));
            host.tick(12);
            // Both names are tried with the same second Add button, but only "zombie" is stored,
            // as minecraft:zombie.
            for (String mob : List.of("not a mob", "zombie")) {
                type(box(0), mob);
                assertTrue(click("Add", 1));
            }
            MobSettings now = MobData.get(server).settings();
            assertEquals(List.of(before.every() + 1, 1, List.of("minecraft:zombie")),
                    List.of(now.every(), now.dims().get(0).limit(), now.never()));
            host.tick(12);
            assertTrue(shows().contains("Overworld"));
        } finally {
            done("MobsEd");
            MobData.get(server).setSettings(before);
        }
    }

    @Test
    void clients_tab_kicks_a_player_and_edits_the_block_list() {
        CheckRules before = ClientCheckService.rules(server);
        host.run("join ClientBo");
        panel("ClientEd");
        try {
            assertTrue(click("Clients"));
            // The packet goes straight to ClientEd's client without the server. It says ClientBo
            // has two notes, so only that row should get the hover line.
            ServerUtilsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player("ClientEd")), new NotesCountPacket(List.of(
                    new WebNotes.Count(player("ClientBo").m_20148_(), "ClientBo", 2, "Web", System.currentTimeMillis()))));
            assertEquals(List.of(true, false), List.of("ClientBo", "ClientEd").stream().map(name -> {
                GuiGraphics.Drawn row = mc.renderFrame(-1, -1, null).stream().filter(d -> d.text().equals(name)).findFirst().orElseThrow();
                // Each row is drawn again with the pointer on its name, and the check looks for
                // the hover text.
                return mc.renderFrame((int) row.centerX(), (int) row.centerY(), null).stream()
                        .anyMatch(d -> d.text().equals("2 new notes on the web panel"));
            }).toList(), "the hover over the row with notes only");
            assertTrue(click("ClientBo"));
            type(box(0), "cheating");
            assertTrue(click("ClientEd"));
            // The reason box is read back empty after switching players, so the reason is typed
            // again before kicking.
            assertEquals("", ((EditBox) box(0)).m_94155_(), "picking another player clears the reason shown");
            assertTrue(click("ClientBo"));
            type(box(0), "cheating");
            assertTrue(click("Kick") && click("Sure?"));
            // A kicked player is no longer found by name on the server.
            assertEquals(null, player("ClientBo"), "kicked");
            assertTrue(click("Rules", 1) && click("+ Add", 0) && click("Add"));
            // Pressing Add with an empty entry adds nothing, and the "Block something" text is
            // still drawn.
            assertTrue(shows().contains("Block something"), "a blank entry is not added");
            type(box(1), "minimap");
            assertTrue(click("Add"));
            // The typed word is stored as a WORD entry with an empty last field.
            assertTrue(ClientCheckService.rules(server).block().contains(
                    new CheckRules.Entry(CheckRules.Kind.WORD, "minimap", "")));
            assertTrue(shows().contains("minimap"));
        } finally {
            done("ClientEd");
            ClientCheckService.setRules(server, before);
        }
    }

    @Test
    void servers_tab_refreshes_the_image_set_and_asks_before_removing(@TempDir Path dir) throws Exception {
        ServerImageSet before = ServerImages.set(server);
        // Points the image source at the temporary folder, so Refresh reads only the three files
        // made here.
        ServerImages.useForTests(System::currentTimeMillis, dir, null);
        // One image is named after this server's id and one is named lobby. Both are valid PNGs of
        // different widths.
        png(dir.resolve(Storage.currentServerId() + ".png"), 16);
        png(dir.resolve("lobby.png"), 32);
        // A file with the .png name that is not a PNG, which Refresh leaves out.
        Files.writeString(dir.resolve("broken.png"), "not a png");
        panel("ServersEd");
        try {
            assertTrue(click("Servers") && click("Refresh"));
            assertTrue(shows().contains("Added 2 images."), "broken.png is refused");
            Files.delete(dir.resolve("lobby.png"));
            // Once lobby.png is deleted, Refresh does not remove lobby at once; it asks for a
            // second click first.
            assertTrue(click("Refresh") && shows().contains("Removes lobby. Click again to go ahead."));
            assertTrue(click("Sure?"));
            // Only the image named after this server is left.
            assertEquals(1, ServerImages.set(server).entries().size());
        } finally {
            done("ServersEd");
            // Sends the image source back to the real one before the saved set is restored.
            ServerImages.useReal();
            ServerImagesData.get(server).setSet(before);
        }
    }

    static void png(Path file, int width) throws Exception {
        // A blank transparent image, width by 16 pixels.
        ImageIO.write(new BufferedImage(width, 16, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    @Test
    void rooms_tab_finds_an_owner_and_frees_an_empty_room() throws Exception {
        // The test is skipped, not failed, when Compact Machines is not loaded.
        Assumptions.assumeTrue(ModList.get().isLoaded("compactmachines"), "Compact Machines loaded");
        host.run("join RoomBo");
        panel("RoomEd");
        // Two rooms belong to RoomBo and one to the editor, so the owner search has a count to
        // show.
        List<ChunkPos> made = List.of(
                Rooms.createNew(server, RoomSize.NORMAL, player("RoomBo").m_20148_()),
                Rooms.createNew(server, RoomSize.NORMAL, player("RoomBo").m_20148_()),
                Rooms.createNew(server, RoomSize.NORMAL, player("RoomEd").m_20148_()));
        try {
            assertTrue(click("Rooms") && shows().contains("Room limit per player: none, counted "), shows());
            type(box(0), "zz");
            assertTrue(shows().contains("Nobody matches that search."));
            // A lower-case search still finds RoomBo, and its header is drawn in capitals with its
            // room count.
            type(box(0), "roombo");
            assertTrue(click("RoomBo") && shows().contains("ROOMBO · 2 ROOMS"));
            assertTrue(click("Free") && click("Sure?"));
            // Freeing marks exactly one of the three new rooms in RoomGrace.
            assertEquals(1, made.stream().filter(r -> RoomGrace.get(server).contains(r)).count());
            assertTrue(shows().contains("Freed"));
        } finally {
            done("RoomEd", "RoomBo");
            // Takes every room made here out of RoomGrace, including any the test did not free.
            made.forEach(r -> RoomGrace.get(server).remove(r));
        }
    }

    @Test
    void support_tab_saves_the_three_boxes_and_clears_them() {
        SupportSettings before = SupportService.settings(server);
        panel("SupportEd");
        try {
            assertTrue(click("Support"));
            type(box(0), "http://shop.example.net");
            // An address that does not start with https is refused, and Save returns false.
            assertFalse(click("Save"), "an address without https is not sent");
            type(box(0), "https://shop.example.net/bsp");
            type(box(1), "Help us: {link}");
            type(box(2), "https://chat.example.net");
            assertTrue(click("Save"));
            SupportSettings now = SupportService.settings(server);
            // The saved settings also record the editor's name as by.
            assertEquals(List.of("https://shop.example.net/bsp", "Help us: {link}", "https://chat.example.net", "SupportEd"),
                    List.of(now.link(), now.sentence(), now.chatLink(), now.by()));
            assertTrue(click("Clear") && click("Sure?"));
            // After Clear is confirmed, no link is stored.
            assertFalse(SupportService.settings(server).hasLink());
            assertTrue(shows().contains("Cleared."));
        } finally {
            done("SupportEd");
            SupportService.restoreForTests(server, before);
        }
    }

    @Test
    void setup_card_and_guide_set_pages_up_and_switch_features_for_every_client() {
        SetupState before = SetupService.state(server);
        SetupState.Status welcome = SetupData.get(server).welcome();
        // The server id is saved so the test can check later that a bad name does not change it.
        String name = ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_SERVER_ID, "");
        // Resets setup to empty, with the welcome marked as not yet shown, so the card appears
        // when the editor logs in.
        SetupService.restoreForTests(server, SetupState.EMPTY, SetupState.Status.NOT_YET);
        // SetupBo is a plain player, used only to see whether a switch change reaches every
        // client.
        host.run("join SetupBo", "join SetupEd", "op SetupEd");
        try {
            assertTrue(cardChoice("Later").contains("[to SetupEd] OK, the setup guide will remind you later."));
            cardChoice("Start");
            assertTrue(shows().contains("Step 1 of 12"));
            // An invalid name does not stop Next, but the stored server id stays the same.
            type(box(0), "bad name!");
            assertTrue(click("Next") && shows().contains("Step 2 of 12"));
            assertEquals(name, ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_SERVER_ID, ""), "a bad name is refused");
            assertTrue(click("Next") && click("Later"));
            // Counts the messages already sent to SetupBo, so only packets sent after the switch
            // change are checked.
            int mark = player("SetupBo").f_8906_.sentMessages.size();
            assertTrue(click("Turn off") && click("Sure?") && Switches.off(Feature.LOG));
            // The packet must carry the full switch state from Switches.all().
            assertTrue(player("SetupBo").f_8906_.sentMessages.subList(mark, player("SetupBo").f_8906_.sentMessages.size())
                    .contains(new SetupFlagsPacket(Switches.all())), "every client is told");
            assertTrue(click("Back") && click("Turn on") && !Switches.off(Feature.LOG));
            // Escape closes the guide before the feature statuses are read.
            mc.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
            Map<Feature, SetupState.Status> st = SetupService.statuses(server);
            assertEquals(List.of(SetupState.Status.DONE, SetupState.Status.LATER, SetupState.Status.DONE, SetupState.Status.LATER),
                    List.of(st.get(Feature.STAFF), st.get(Feature.RULES), st.get(Feature.LOG), st.get(Feature.SERVERS)));
            assertTrue(cardChoice("Don't remind me").contains("[to SetupEd] The setup guide will not remind you again. Open it any time with /su setup."));
            // Choosing "Don't remind me" puts the editor's UUID on the ignored list.
            assertTrue(SetupService.state(server).ignored().contains(player("SetupEd").m_20148_()));
        } finally {
            done("SetupEd", "SetupBo");
            // Puts back both the setup state and the welcome status saved at the start.
            SetupService.restoreForTests(server, before, welcome);
        }
    }

    /** The editor logs in again; the card shows on the HUD and its key is clicked in the chat. */
    static List<String> cardChoice(String key) {
        // Logging in again is what brings the card back, so each choice needs a fresh login.
        host.run("leave SetupEd", "join SetupEd", "client SetupEd");
        // 110 ticks give the card time to show before it is clicked.
        host.tick(110);
        // A chat screen is opened so the clickable text in the chat can be clicked.
        mc.m_91152_(new ChatScreen(""));
        int mark = host.out.size();
        click(key);
        // Only the host output written after the click is returned, copied so later output does
        // not change it.
        return List.copyOf(host.out.subList(mark, host.out.size()));
    }
}
