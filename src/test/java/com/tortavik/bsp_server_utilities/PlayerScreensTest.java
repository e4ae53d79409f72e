/*
 * Runs the player-facing screens and client behaviour end to end on a host booted once for the
 * whole class. Console lines sent through host.run join players, attach the client to one of them
 * and issue commands. host.tick advances the server, while mc renders frames, clicks drawn text
 * and types keys. Each test checks both what the open screen draws and the server state its clicks
 * change. markPlayers and playersLeave bracket every test so players it adds are gone afterwards,
 * and tests that change server settings save them first and restore them in finally.
 */
package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.client.ClientAfkCheck;
import com.tortavik.bsp_server_utilities.client.ClientCheck;
import com.tortavik.bsp_server_utilities.client.ClientNotes;
import com.tortavik.bsp_server_utilities.client.ClientPanelImages;
import com.tortavik.bsp_server_utilities.client.ClientSupport;
import com.tortavik.bsp_server_utilities.client.PanelScreen;
import com.tortavik.bsp_server_utilities.client.RoomsScreen;
import com.tortavik.bsp_server_utilities.client.RulesScreen;
import com.tortavik.bsp_server_utilities.client.ServerImageFont;
import com.tortavik.bsp_server_utilities.client.SupportScreen;
import com.tortavik.bsp_server_utilities.client.TalkPopupScreen;
import com.tortavik.bsp_server_utilities.client.TalkScreen;
import com.tortavik.bsp_server_utilities.compat.emi.SupportEmiPlugin;
import com.tortavik.bsp_server_utilities.compat.jei.SupportJeiPlugin;
import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.network.NotesCountPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;
import com.tortavik.bsp_server_utilities.web.WebNotes;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.compactmods.machines.api.room.RoomSize;
import dev.compactmods.machines.room.Rooms;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.registry.EmiRegistryImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import mezz.jei.library.load.registration.GuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DataVersion;
import net.minecraft.world.level.storage.LevelSummary;
import net.minecraft.world.level.storage.LevelVersion;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import stubhost.StandInHost;

/**
 * The player screens and the client's behaviour, each run from its start on the
 * booted host with the stand-in client playing as the player: packets to them run the mod's client
 * handlers, screens are drawn and pressed, and what they send back runs on the server.
 */
class PlayerScreensTest {
    /**
     * Booted once in boot and shared by every test; its run, line, tick, show and out members are
     * how the tests drive and read the server.
     */
    private static StandInHost host;
    /**
     * Taken from the host; used to look up online players and as the argument to the services
     * whose settings tests read and restore.
     */
    private static MinecraftServer server;
    /**
     * Fetched once after boot; tests read the open screen from its f_91080_ field, which they
     * check with instanceof.
     */
    private static Minecraft mc;

    @BeforeAll
    static void boot() {
        host = StandInHost.boot();
        server = host.server;
        mc = Minecraft.m_91087_();
    }

    /** Who was online before the test: the players a test joins leave after it. */
    private List<String> before;

    @BeforeEach
    void markPlayers() {
        // Only names are kept, since playersLeave compares by name alone.
        before = server.m_6846_().m_11314_().stream().map(ServerPlayer::m_6302_).toList();
    }

    @AfterEach
    void playersLeave() {
        // Iterates over a copy because each leave line may change the live player list during the
        // loop.
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) {
            // Players online before the test are kept, so anything set up outside this test class
            // stays connected.
            if (!before.contains(p.m_6302_())) host.line("leave " + p.m_6302_());
        }
        // The client is logged out after each test, so the next one starts with no attached player
        // until it runs a "client" line.
        mc.logout();
    }

    private static ServerPlayer online(String name) {
        // The tests read null as the player no longer being online, as the rules test does when it
        // waits for a disconnect.
        return server.m_6846_().m_11255_(name);
    }

    /** Ticks (at most max, waiting a little each) until the condition holds. */
    private static void tickUntil(BooleanSupplier done, int max) throws InterruptedException {
        // Stops as soon as the condition holds; otherwise one tick and a 5 ms pause per round.
        // With max 450 that is at most 450 ticks and about 2.25 s of sleep before the final assert
        // fails.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            host.tick();
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a condition that becomes true on the very last tick
        // still passes, and the failure message names the limit.
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    /** Everything the open screen shows, in one line. */
    private static String shown() {
        // Joining with " | " lets a test match text that spans two neighbouring items, as in
        // "Hello Tove | SOL (STAFF)".
        return String.join(" | ", host.show());
    }

    /** Clicks the drawn text that is exactly these words (clickText takes the first that contains them). */
    private static boolean press(String words) {
        // The first frame is drawn with the pointer at -1,-1, off the screen, only to collect what
        // is drawn. Exact equality, unlike clickText's contains, keeps "Save" from matching a
        // longer label. A missing label fails the test with "no " plus the words.
        GuiGraphics.Drawn d = mc.renderFrame(-1, -1, null).stream()
                .filter(t -> t.text().equals(words)).findFirst().orElseThrow(() -> new AssertionError("no " + words));
        // A second frame is drawn with the pointer on the label's centre, so keys that only appear
        // under the pointer exist before the click; the click's result is returned.
        mc.renderFrame((int) d.centerX(), (int) d.centerY(), null);
        return mc.click(d.centerX(), d.centerY());
    }

    private static boolean said(List<String> out, String line) {
        // Substring match, so a test can check just the part of a console or chat line it cares
        // about.
        return out.stream().anyMatch(l -> l.contains(line));
    }

    @Test
    void rulesGateHoldsAPlayerUntilEveryRuleIsTickedAndLeavingDisconnects() throws Exception {
        // The rule list in force before the test, put back in finally; this local shadows the
        // field of the same name inside this test only.
        RuleSet before = RulesService.rules(server);
        try {
            // Two rules are added before the player joins, which is why the gate later shows "0/2
            // ticked".
            host.run("su rules add \"Be kind\" No spam", "su rules add \"No cheats\" Play fair",
                    "join Rina", "client Rina");
            // Up to 450 ticks are allowed for the rules screen to reach the client after joining.
            tickUntil(() -> mc.f_91080_ instanceof RulesScreen, 450);
            ServerPlayer rina = online("Rina");
            assertTrue(shown().contains("0/2 ticked"));
            // Held: pulled back to where she stood, chat refused, Esc does not close the gate.
            Vec3 at = rina.m_20182_();
            // Moves the held player three blocks along x; after one tick the position must equal
            // the saved one again.
            rina.m_6021_(at.f_82479_ + 3, at.f_82480_, at.f_82481_);
            host.tick();
            assertEquals(at, rina.m_20182_());
            assertTrue(said(host.run("chat Rina hello"), "[to Rina] Please agree to the rules first"));
            mc.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
            assertInstanceOf(RulesScreen.class, mc.f_91080_);
            // clickText returns false here because neither rule is ticked yet.
            assertFalse(mc.clickText("I agree"), "locked until every rule is ticked");
            assertTrue(mc.clickText("Be kind") && mc.clickText("No cheats") && mc.clickText("I agree"));
            // One tick lets the server handle what the screen sent before the hold and agreement
            // are checked.
            host.tick();
            assertFalse(RulesService.isHeld(rina.m_20148_()));
            assertNotNull(RulesService.agreement(server, rina.m_20148_()));

            // A second player tests the other way out of the gate: "Leave server" must disconnect
            // within 80 ticks.
            host.run("join Rolf", "client Rolf");
            tickUntil(() -> mc.f_91080_ instanceof RulesScreen, 450);
            assertTrue(mc.clickText("Leave server"));
            tickUntil(() -> online("Rolf") == null, 80);
        } finally {
            // Restores the saved rules through edit, whatever the test added.
            RulesService.edit(server, s -> s.withRules(before.rules()));
        }
    }

    @Test
    void roomsPageGivesBackAnEmptyRoomOnTheSecondClick() {
        host.run("join Ravi", "client Ravi");
        ServerPlayer ravi = online("Ravi");
        // Two rooms for the same player; only the large one's chunk is kept, because the tile
        // order puts it first and it is the one given back.
        ChunkPos large = Rooms.createNew(server, RoomSize.LARGE, ravi.m_20148_());
        Rooms.createNew(server, RoomSize.NORMAL, ravi.m_20148_());
        host.run("as Ravi su rooms");
        assertInstanceOf(RoomsScreen.class, mc.f_91080_);
        // Larger rooms first: the large one is the first tile.
        assertTrue(mc.clickText("Unnamed room") && shown().contains("Large 9\u00d79\u00d79"));
        // The first press only arms the give-back and shows the confirmation text.
        assertTrue(press("GIVE BACK") && shown().contains("Click again to give this room back."));
        assertFalse(RoomGrace.get(server).contains(large), "the first click only arms it");
        // The second press, on the relabelled "SURE?" key, puts the room into grace.
        assertTrue(press("SURE?"));
        assertTrue(RoomGrace.get(server).contains(large));
        assertTrue(shown().contains("Given back"), "the page comes back with the room in grace");
    }

    @Test
    void talkPopupOpensTheWindowWhereThePlayerAnswersUntilStaffEndIt() throws Exception {
        // The op sends two messages and "tick 1" delivers them, so the popup counts 2.
        host.run("join Sol", "op Sol", "join Tove", "client Tove",
                "as Sol su msg Tove Hello Tove", "as Sol su msg Tove A second line", "tick 1");
        assertInstanceOf(TalkPopupScreen.class, mc.f_91080_);
        assertTrue(shown().contains("Sol sent you 2 private"));
        assertTrue(mc.clickText("Open"));
        assertInstanceOf(TalkScreen.class, mc.f_91080_);
        assertTrue(shown().contains("Hello Tove | SOL (STAFF)"));
        // A line of only spaces followed by Enter must not be sent; the check comes later from the
        // staff side.
        mc.typeText("   ");
        mc.pressKey(GLFW.GLFW_KEY_ENTER, 0);
        mc.typeText("Thanks, I am here");
        mc.pressKey(GLFW.GLFW_KEY_ENTER, 0);
        // Switching the client to the staff player and opening the talk with the other player
        // shows what arrived from the player.
        host.run("client Sol", "as Sol su talk Tove");
        assertTrue(shown().contains("TOVE \u00b7 "), "the blank line was not sent, the answer was");
        // Ending needs a confirming second click on "Sure?".
        assertTrue(mc.clickText("End") && mc.clickText("Sure?"));
        assertTrue(shown().contains("Sol ended the conversation"));
        // Back on the player's client, asking to talk afterwards answers in chat that no
        // conversation is open.
        host.run("client Tove");
        assertTrue(said(host.run("as Tove su talk"), "[to Tove] You have no open conversation with staff."));
    }

    @Test
    void supportScreenOpensAtTheSavedLinkAndCopiesIt() {
        // Saved so restoreForTests can put the support settings back whatever the test changed.
        SupportSettings was = SupportService.settings(server);
        try {
            host.run("join Ugo", "client Ugo");
            // A link that is not a proper web address is refused with a chat message.
            assertTrue(said(host.run("su support link htps:/help"), "That page link was not saved"));
            // With a valid link saved, the player's support command opens the screen at that link.
            host.run("su support link https://help.example.net/bsp", "as Ugo support");
            assertInstanceOf(SupportScreen.class, mc.f_91080_);
            assertTrue(shown().contains("https://help.example.net/bsp"));
            assertTrue(mc.clickText("Copy link"));
            // After "Copy link" the value read back through mc.f_91068_ must equal the saved link.
            assertEquals("https://help.example.net/bsp", mc.f_91068_.m_90876_());
            // Once cleared, the support command answers in chat instead of opening a screen, and
            // the client's stored link is emptied too.
            assertTrue(said(host.run("su support clear", "as Ugo support"), "[to Ugo] This server has no support page yet."));
            assertEquals("", ClientSupport.link());
        } finally {
            SupportService.restoreForTests(server, was);
        }
    }

    /** The JEI and the EMI exclusion areas of the open screen, as {x, y, w, h}. */
    private static List<List<Integer>> exclusions() {
        // Fresh registrations on each call, so the areas describe the screen open at that moment.
        GuiHandlerRegistration jei = new GuiHandlerRegistration();
        new SupportJeiPlugin().registerGuiHandlers(jei);
        EmiRegistryImpl emi = new EmiRegistryImpl();
        new SupportEmiPlugin().register(emi);
        List<List<Integer>> out = new ArrayList<>();
        jei.extraAreas().forEach(r -> out.add(List.of(r.m_110085_(), r.m_110086_(), r.m_110090_(), r.m_110091_())));
        List<List<Integer>> fromEmi = new ArrayList<>();
        // EMI is asked for the areas of the open screen.
        for (Bounds b : emi.exclusionAreas(mc.f_91080_)) fromEmi.add(List.of(b.x(), b.y(), b.width(), b.height()));
        // Both plugins must give the same rectangles in the same order; the JEI list is what the
        // caller compares.
        assertEquals(out, fromEmi, "JEI and EMI keep clear of the same keys");
        return out;
    }

    @Test
    void inventoryKeysTakeTheCornerAndJeiAndEmiKeepClearOfThem() {
        SupportSettings was = SupportService.settings(server);
        try {
            host.run("join Vic", "op Vic", "join Wren", "client Wren");
            // Opens the inventory directly for the local player, with no support link and no open
            // conversation yet.
            mc.m_91152_(new InventoryScreen(mc.f_91074_));
            mc.renderFrame(-1, -1, null);
            // With nothing to offer, neither key is drawn, so both plugins report no areas.
            assertEquals(List.of(), exclusions(), "no link and no conversation: no keys");
            host.run("su support link https://help.example.net/bsp", "as Vic su msg Wren A word please");
            // The frame after the link and message is what the expected areas describe: the
            // support key at x 2, y 2, 62 wide, 14 high; the staff key 66 wide at y 18, which is 2
            // + 14 plus a 2-pixel gap.
            mc.renderFrame(-1, -1, null);
            // The support key in the corner, the message-staff key a row below (no room beside it).
            assertEquals(List.of(List.of(2, 2, 62, 14), List.of(2, 18, 66, 14)), exclusions());
            assertTrue(mc.clickText("Support"));
            assertInstanceOf(SupportScreen.class, mc.f_91080_);
            // Closing the support screen returns to the inventory it was opened from.
            assertTrue(mc.clickText("Close"));
            assertInstanceOf(InventoryScreen.class, mc.f_91080_);
            // The staff key opens the conversation the op's message started.
            assertTrue(mc.clickText("Staff"));
            assertInstanceOf(TalkScreen.class, mc.f_91080_);
        } finally {
            SupportService.restoreForTests(server, was);
        }
    }

    @Test
    void afkCheckCardTakesTheRightWordAfterAWrongOne() throws Exception {
        AfkSettings was = AfkService.settings(server);
        // The clock lives in a one-element array so the lambda handed to the service sees the test
        // move it; words maps the indexes in a check's keys and word to the labels drawn.
        long[] now = {System.currentTimeMillis()};
        String[] words = {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK OAK", "MANGROVE", "CHERRY"};
        try {
            host.run("join Xeno", "client Xeno");
            // Only Xeno is watched, on a clock the test moves.
            AfkService.useForTests(() -> now[0], () -> List.of(online("Xeno")), null);
            // New settings for this test; the kick delay derived from them by kickMs is what the
            // clock is moved by below.
            AfkService.setSettings(server, new AfkSettings(true, 5, true, 30, was.message(), true, 0));
            // The player marks themselves away.
            host.run("as Xeno afk");
            UUID xeno = online("Xeno").m_20148_();
            // Jumping the clock ahead by the kick delay lets the next ticks start a check, waited
            // for up to 40 ticks.
            now[0] += AfkService.settings(server).kickMs();
            tickUntil(() -> AfkService.checkFor(xeno) != null, 40);
            AfkService.CheckView check = AfkService.checkFor(xeno);
            // On the HUD the card asks for the word; the keys are clicked once a screen is open.
            List<String> hud = mc.renderFrame(-1, -1, g -> ClientAfkCheck.drawHud(g)).stream().map(GuiGraphics.Drawn::text).toList();
            assertTrue(hud.contains(words[check.keys().get(0)]) && String.join(" ", hud).contains("Click " + words[check.word()]));
            // A screen is opened so the card's keys can take clicks.
            mc.m_91152_(new ChatScreen(""));
            // Presses the first key that is not the right word, a wrong answer that must bring the
            // retry message and a new round.
            press(words[check.keys().stream().filter(k -> k != check.word()).findFirst().orElseThrow()]);
            assertTrue(shown().contains("That was not the right word. Try again."));
            AfkService.CheckView again = AfkService.checkFor(xeno);
            assertEquals(check.round() + 1, again.round());
            // The right word clears the check, and the player is no longer away.
            press(words[again.word()]);
            assertNull(AfkService.checkFor(xeno));
            assertFalse(AfkService.isAfk(xeno));
        } finally {
            // The real clock and the saved settings come back even if an assert failed.
            AfkService.useReal();
            AfkService.setSettings(server, was);
        }
    }

    /** Places a display panel on the stone below as the player, with the item. */
    private static void placePanel(ServerPlayer p, BlockPos floor) {
        ServerLevel level = server.m_129783_();
        // Stone is set at the floor position with flag 3, so the panel has a block to stand on.
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        ItemStack stack = new ItemStack(ModBlocks.DISPLAY_PANEL_ITEM.get());
        // The player holds the item in the main hand, which is the hand the placement context is
        // built with.
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.m_41720_()).m_40576_(new BlockPlaceContext(level, p, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0), Direction.UP, floor, false)));
    }

    /** Uses the panel block at pos as the player: the editor opens. */
    private static void usePanel(ServerPlayer p, BlockPos pos) {
        BlockState state = server.m_129783_().m_8055_(pos);
        // Calls the block's interaction directly, with a hit on the north face of the block at
        // pos; the editor must be the open screen afterwards.
        state.m_60734_().m_6227_(state, server.m_129783_(), pos, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
        assertInstanceOf(PanelScreen.class, mc.f_91080_);
    }

    /** The texts the panel renderer draws for this block entity's panel. */
    @SuppressWarnings("unchecked")
    private static List<String> drawPanel(DisplayPanelBlockEntity panel) {
        // Posting the registration event on the mod bus collects the renderer provider the mod
        // registers for the panel entity, which is then built with the client's font.
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        StandInLoader.postModBus(renderers);
        BlockEntityRenderer<DisplayPanelBlockEntity> renderer = ((BlockEntityRendererProvider<DisplayPanelBlockEntity>)
                renderers.getBlockEntityRenderers().get(ModBlocks.DISPLAY_PANEL_ENTITY.get()))
                .m_173570_(new BlockEntityRendererProvider.Context(mc.f_91062_));
        // The recorded text is cleared first, so the returned copy holds only this draw.
        GuiGraphics.clearText();
        renderer.m_6922_(panel, 0f, new PoseStack(), mc.m_91269_().m_110104_(), 15728880, 0);
        return List.copyOf(GuiGraphics.TEXT);
    }

    @Test
    void displayPanelIsPlacedAsAWallEditedSavedDrawnAndItsPictureReloaded() throws Exception {
        Path picture = ImageService.folder().resolve("screens-test.png");
        try {
            host.run("join Yara", "op Yara", "client Yara");
            ServerPlayer yara = online("Yara");
            // Three panels side by side at x 20 to 22, each on its own stone at y 0, so they stand
            // at y 1.
            for (int x = 20; x < 23; x++) placePanel(yara, new BlockPos(x, 0, 20));
            // Each block is opened in the order 20, 22, 21, and every one shows the same 3×1
            // header, so any block opens the whole panel.
            for (int x : new int[]{20, 22, 21}) {
                usePanel(yara, new BlockPos(x, 1, 20));
                assertTrue(shown().contains("3\u00d71 panel on ") && shown().contains(" \u00b7 placed by Yara"), shown());
            }
            // Two text lines are added, then the staff view is checked to hide the line boxes
            // before returning to the text view to save.
            mc.clickText("+ Add line");
            mc.typeText("WELCOME");
            mc.clickText("+ Add line");
            mc.typeText("to the server");
            mc.clickText("STAFF");
            assertTrue(mc.f_91080_.m_6702_().stream().noneMatch(w -> w instanceof EditBox), "no line box over the staff view");
            mc.clickText("TEXT");
            press("Save");
            // One tick so the server stores what Save sent before the block entity is read.
            host.tick();
            // The panel's origin is its bottom-left block seen from the front (it faces north).
            DisplayPanelBlockEntity panel = (DisplayPanelBlockEntity) server.m_129783_().m_7702_(new BlockPos(22, 1, 20));
            // The renderer draws the lines in the order they were added.
            assertEquals(List.of("WELCOME", "to the server"), drawPanel(panel));

            // Noise does not compress: the picture goes to the client in more than one piece.
            BufferedImage img = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
            // A fixed seed gives the same 300×100 noise image on every run.
            Random noise = new Random(7);
            for (int y = 0; y < 100; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, noise.nextInt());
            ImageIO.write(img, "png", picture.toFile());
            usePanel(yara, new BlockPos(20, 1, 20));
            mc.clickText("IMAGE");
            mc.clickText("SERVER FOLDER");
            mc.clickText("screens-test.png");
            press("Save");
            // Waits up to 200 ticks for the server to load the picture; its hash is how the client
            // names the texture.
            tickUntil(() -> panel.settings().loaded().ok(), 200);
            String hash = panel.settings().loaded().hash();
            // Marks the output position so only lines logged after the draw are counted.
            int mark = host.out.size();
            drawPanel(panel);
            // The client asks for the picture's bytes; they come in pieces and become a texture.
            tickUntil(() -> ClientPanelImages.texture(hash) != null, 40);
            // More than one ImageChunkPacket line after the mark shows the bytes came in pieces.
            assertTrue(host.out.subList(mark, host.out.size()).stream().filter(l -> l.contains("ImageChunkPacket")).count() > 1);
            // The current load time; "Reload now" must produce a later one.
            long loadedAt = panel.settings().loaded().loadedAt();
            usePanel(yara, new BlockPos(20, 1, 20));
            assertTrue(mc.clickText("Reload now"));
            tickUntil(() -> panel.settings().loaded().loadedAt() > loadedAt, 200);
        } finally {
            // The picture is removed from the image folder even if the test failed.
            Files.deleteIfExists(picture);
        }
    }

    /** Whether the client's resource packs include the "XRay Ultimate" pack (a source added once). */
    private static boolean xrayPack;
    /**
     * The pack source is added only once, since each addPackFinder call would register another.
     */
    private static boolean xraySource;

    /** Switches the pack on or off on the client: its packs reload, and the client check looks again. */
    private static void xray(boolean on) {
        if (!xraySource) {
            xraySource = true;
            // The finder offers the pack only while xrayPack is true, so flipping the flag and
            // reloading the packs switches it on or off.
            mc.m_91099_().addPackFinder(add -> {
                if (xrayPack) add.accept(Pack.m_245512_("file/XRay_Ultimate.zip", Component.m_237113_("XRay Ultimate"),
                        false, null, null, PackType.CLIENT_RESOURCES, Pack.Position.TOP, false, null));
            });
        }
        xrayPack = on;
        mc.m_91099_().m_10506_();
        // What the client's reload listener calls after a resource reload.
        ClientCheck.onReload();
        // One client tick after the reload lets the check's result take effect.
        mc.tick();
    }

    @Test
    void clientCheckRefusesABlockedPackAtLoginAndKicksWhenOneIsSwitchedOnInGame() throws Exception {
        try {
            xray(true);
            // With the pack on, joining is refused and the message lists the pack by name and
            // type.
            List<String> out = host.run("join Zeke");
            assertTrue(said(out, "Zeke was refused: You can't join with:") && said(out, "XRay Ultimate (resource pack)"));
            xray(false);
            // Without the pack the same player joins; an op then sees the client's report.
            host.run("join Zeke", "client Zeke", "join Zia", "op Zia");
            assertTrue(said(host.run("as Zia su client Zeke"), "[to Zia] Zeke on "));
            // An in-game report replaces the login one at most once a second.
            Thread.sleep(1100);
            // Switching the pack on in game must disconnect the player within 100 ticks.
            xray(true);
            tickUntil(() -> online("Zeke") == null, 100);
        } finally {
            // Switched off in finally so later clients are not refused.
            xray(false);
        }
    }

    @Test
    void iconExportDrawsTheItemsZipsThemAndSendsThemToBeStored() throws Exception {
        // The active storage is saved and put back in finally; the export goes to an in-memory
        // backend started for this test.
        Storage was = Storage.active();
        MemoryBackend db = new MemoryBackend();
        Storage store = Storage.startWith(server, db, "alpha");
        try {
            Storage.useForTests(store);
            host.run("join Ada", "op Ada", "client Ada", "as Ada su icons");
            // Drawn on rendered frames, then sent in pieces on client ticks.
            for (int i = 0; i < 3; i++) mc.renderFrame(-1, -1, null);
            // The client's ticks send the drawn pieces.
            host.tick(3);
            // Pending writes are drained before the backend is read.
            store.drain();
            assertEquals(1, db.webItems.size());
            assertTrue(db.webItems.get(0).by().equals("Ada") && db.webItems.get(0).items() > 1);
            // The pieces joined in order are the zip: the item list, the names and the sheet.
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // Joining every stored piece in order rebuilds the zip's bytes.
            db.webItemParts.forEach(zip::writeBytes);
            List<String> names = new ArrayList<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
            }
            // The zip must hold exactly these three entries, in this order.
            assertEquals(List.of("items.json", "names.json", "sheet0.png"), names);
        } finally {
            Storage.useForTests(was);
        }
    }

    @Test
    void serverImagesBecomeOneCharacterEachInChat() throws Exception {
        Path dir = ServerImages.folder();
        Files.createDirectories(dir);
        // All three pictures are 9 high; widths 18 and 27 are accepted, while 900 is over the 512
        // × 64 limit the list reports.
        List<Path> files = List.of(dir.resolve("Pictest.png"), dir.resolve("Pictown.png"), dir.resolve("Picwide.png"));
        try {
            ImageIO.write(new BufferedImage(18, 9, BufferedImage.TYPE_INT_ARGB), "png", files.get(0).toFile());
            ImageIO.write(new BufferedImage(27, 9, BufferedImage.TYPE_INT_ARGB), "png", files.get(1).toFile());
            ImageIO.write(new BufferedImage(900, 9, BufferedImage.TYPE_INT_ARGB), "png", files.get(2).toFile());
            host.run("join Cleo", "op Cleo", "client Cleo");
            List<String> added = host.run("as Cleo su serverimages refresh");
            assertTrue(said(added, "Pictest") && said(added, "Pictown"));
            // The font reloads once the images have settled.
            tickUntil(() -> ServerImageFont.drawn("Pictest") && ServerImageFont.drawn("Pictown"), 40);
            List<String> list = host.run("as Cleo su serverimages list");
            assertTrue(said(list, "Picwide.png: 900 x 9 is over 512 x 64"));
            // The list shows the image as its glyph, so the bracketed name must not appear.
            assertTrue(said(list, "Pictest: Pictest.png") && !said(list, "[Pictest]"), "a glyph, not the bracketed name");
        } finally {
            for (Path f : files) Files.deleteIfExists(f);
            // After the files are deleted, refresh and its confirm form run so the server's image
            // list matches the folder again.
            host.run("su serverimages refresh", "su serverimages refresh confirm");
        }
    }

    @Test
    void serverAndWorldGridsTakeOverTheListsUnlessSwitchedOff() {
        // Saved servers and worlds are added for the test and removed in finally; the first server
        // is the one shown on top.
        ServerList saved = new ServerList();
        List<ServerData> servers = List.of(new ServerData("Main Hub", "play.featured-server.example", false),
                new ServerData("Friends", "10.0.0.5:25565", false), new ServerData("Creative", "creative.example.org", false));
        LevelVersion version = new LevelVersion(new DataVersion(3465, "main"), "1.20.1");
        List<LevelSummary> worlds = List.of(
                new LevelSummary("grid-a", "My World", 1000L, GameType.SURVIVAL, false, true, version, false, false, false, false),
                new LevelSummary("grid-b", "Build Test", 2000L, GameType.CREATIVE, false, true, version, false, false, false, false));
        servers.forEach(saved::add);
        WorldSelectionList.SAVES.addAll(worlds);
        try {
            // Logged out so these screens open as they would before joining a world.
            mc.logout();
            JoinMultiplayerScreen multiplayer = new JoinMultiplayerScreen(null);
            mc.m_91152_(multiplayer);
            // The grid widget must be the screen's first child, checked by its simple class name.
            assertEquals("ServerGridWidget", multiplayer.m_6702_().get(0).getClass().getSimpleName());
            // The featured server on top; the others as squares below, scrolled to.
            assertTrue(shown().contains("Main Hub"));
            // Scrolling down at 200,120 by 3 brings the other server squares into view.
            mc.scroll(200, 120, -3);
            // Two clicks on the same card join, and joined holds that server's address.
            assertTrue(mc.clickText("Friends") && mc.clickText("Friends"), "a double click joins");
            assertEquals("10.0.0.5:25565", multiplayer.joined.f_105363_);
            // A single click then the card's Join key joins the second server.
            assertTrue(mc.clickText("Creative") && mc.clickText("Join"), "the Join key shows on the card under the pointer");
            assertEquals("creative.example.org", multiplayer.joined.f_105363_);

            SelectWorldScreen select = new SelectWorldScreen(null);
            mc.m_91152_(select);
            assertEquals("WorldGridWidget", select.m_6702_().get(0).getClass().getSimpleName());
            // The world grid joins on a double click the same way, with joined naming the world
            // folder.
            assertTrue(mc.clickText("Build Test") && mc.clickText("Build Test"));
            assertEquals("grid-b", select.joined.m_78358_());

            // With both flags off the screens keep their usual list widgets; the flags are set
            // back in finally.
            ServerUtilsClientConfig.SERVER_GRID.set(false);
            ServerUtilsClientConfig.WORLD_GRID.set(false);
            mc.m_91152_(new JoinMultiplayerScreen(null));
            assertInstanceOf(ServerSelectionList.class, mc.f_91080_.m_6702_().get(0));
            mc.m_91152_(new SelectWorldScreen(null));
            assertInstanceOf(WorldSelectionList.class, mc.f_91080_.m_6702_().get(0));
        } finally {
            ServerUtilsClientConfig.SERVER_GRID.set(true);
            ServerUtilsClientConfig.WORLD_GRID.set(true);
            servers.forEach(saved::remove);
            WorldSelectionList.SAVES.removeAll(worlds);
            mc.m_91152_(null);
        }
    }

    /** One board's lines as "text = value". */
    private static List<String> board(String path) {
        // A line with no value becomes "text = ", so lookups on the label alone still match.
        return BspBoards.boards().get(new ResourceLocation("bsp_server_utilities", path))
                .lines().get().stream()
                .map(l -> l.text().getString() + " = " + (l.value() == null ? "" : l.value().getString())).toList();
    }

    @Test
    void bspCoreBoardsShowTheStaffTheLogAndThePlayersFromTheirPackets() throws Exception {
        // The counter settings are saved so "su players set 40" does not outlast the test.
        var counter = PlayerCounter.settings(server);
        try {
            host.run("join Dag", "op Dag", "join Edda", "client Edda", "as Dag su away", "su players set 40");
            // Each board may take several ticks to update, so each is waited for up to 60.
            tickUntil(() -> board("staff_online").contains("Dag \u00b7 Operator = away"), 60);
            tickUntil(() -> board("action_log").contains("Dag /su away = <1 min"), 60);
            tickUntil(() -> board("players").contains("Players = 40"), 60);
            assertTrue(board("players").contains("Newest = Edda \u00b7 <1 min"));
            UUID dag = online("Dag").m_20148_();
            // A notes count is sent straight to the joined player's client; looking it up by the
            // lowercase name finds the count of 2 sent under "Dag".
            ServerUtilsNetwork.sendTo(online("Edda"), new NotesCountPacket(
                    List.of(new WebNotes.Count(dag, "Dag", 2, "Panel", System.currentTimeMillis()))));
            assertEquals(2, ClientNotes.of(null, "dag").n());
        } finally {
            // The player counter settings are restored even if an assert failed.
            PlayerCounter.setSettings(server, counter);
        }
    }
}
