package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_server_utilities.check.CheckData;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.check.TrustedSetup;
import com.tortavik.bsp_server_utilities.network.RulesAnswerPacket;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.players.PlayersSettings;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.serverimages.ServerImageSet;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.serverimages.ServerImagesData;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StandInHost;

/**
 * The command jobs typed on the booted host as the console, as an editor (an
 * operator, CmdEd) and as a plain player (CmdPl), who is refused where the code says so. /su msg,
 * talk and talks, /broadcast, /afk, /actionlog and /support are run through the dispatcher by
 * the mod's own GameTests.
 */
class CommandsTest {
    /**
     * One booted host serves every test here, and the players below keep their state on it between
     * tests.
     */
    static final StandInHost host = StandInHost.boot();
    static final MinecraftServer server = host.server;
    static final String ED = "CmdEd", PL = "CmdPl";
    /**
     * The reply a plain player is expected to get for an editor-only subcommand: the dispatcher's
     * own parse error, not a message of the mod.
     */
    static final String REFUSED = "[to " + PL + "] Incorrect argument for command";

    @BeforeAll
    static void players() {
        // Joins a player only when the lookup finds nobody of that name, so the setup works
        // whether or not an earlier class left them logged in.
        for (String name : List.of(ED, PL)) {
            if (player(name) == null) host.run("join " + name);
            // Past the rules gate, should another test have left rules in force.
            if (RulesService.isHeld(player(name).m_20148_())) {
                RuleSet set = RulesService.rules(server);
                RulesService.answer(player(name), new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE,
                        set.version(), set.revision(), IntStream.range(0, set.rules().size()).boxed().toList()));
            }
        }
        // Runs after the rules step; the tests rely on CmdEd being an operator, while CmdPl stays
        // a plain player.
        host.run("op " + ED);
    }

    /**
     * Looks a player up by name in the server's player list; the setup checks the result against
     * null before joining.
     */
    static ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** Runs the lines and returns all that was printed; no message may show a translation key. */
    static String run(String... lines) {
        // host.run returns every printed line, and lines for packets sent to a client start with
        // "[packet".
        List<String> out = host.run(lines);
        for (String l : out) {
            // Packet dumps are exempt because they print packet fields, not chat text; any other
            // line holding a message. or gui. key of the mod means a translation was not found.
            assertTrue(l.startsWith("[packet") || !l.matches(".*(message|gui)\\.bsp_server_utilities\\..*"),
                    "a key instead of English: " + l);
        }
        // The lines are joined with newlines so a single contains check can span adjacent replies,
        // as the support test does for its two-line page.
        return String.join("\n", out);
    }

    @Test
    void bare_su_opens_the_panel_for_editors_only() {
        // An editor gets the panel as an AdminViewPacket, a plain player gets a refusal message,
        // and the console, having no player, gets a dispatcher error; serverutils is tried as a
        // second name for the same root.
        assertTrue(run("as " + ED + " su").contains("[packet to " + ED + "] AdminViewPacket[open=true"));
        assertTrue(run("as " + PL + " serverutils").contains("[to " + PL + "] The admin panel is for admins only."));
        assertTrue(run("su").contains("Only a player can run this command"));
    }

    @Test
    void away_toggles_for_staff() {
        // The same subcommand flips the state, so running it twice turns away on and then off
        // again.
        assertTrue(run("as " + ED + " su away").contains("[to " + ED + "] You are now marked as away."));
        assertTrue(run("as " + ED + " su away").contains("[to " + ED + "] You are no longer marked as away."));
        assertTrue(run("as " + PL + " su away").contains(REFUSED));
    }

    @Test
    void status_reports_every_feature() {
        String out = run("as " + ED + " su status");
        // Each entry is checked as the start of a reply line to CmdEd, so every feature must print
        // its own line.
        for (String line : List.of("Server: ", "Storage: ", "LuckPerms: ", "Staff groups: ", "AFK", "Chunk loading",
                "Despawn: ", "Mob limits", "Crowded chunks", "Client check: ", "Player counter", "Server images",
                "Support: ", "Setup guide: ", "Web panel")) {
            assertTrue(out.contains("[to " + ED + "] " + line), line + " in\n" + out);
        }
        assertTrue(run("as " + PL + " su status").contains(REFUSED));
    }

    @Test
    void icons_are_drawn_on_the_editors_client_and_stored() {
        Minecraft mc = Minecraft.m_91087_();
        MemoryBackend db = new MemoryBackend();
        Storage store = Storage.startWith(server, db, "alpha");
        try {
            // Before the test storage is installed, the command refuses for lack of the shared
            // database.
            assertTrue(run("as " + ED + " su icons").contains("The item pictures need the shared database"));
            Storage.useForTests(store);
            assertTrue(run("as " + PL + " su icons").contains(REFUSED));
            // client CmdEd gives the editor a client to draw on before the request, which reaches
            // it as an IconsAskPacket.
            String out = run("client " + ED, "as " + ED + " su icons");
            // Up to 200 rounds of a client frame, a server tick and a storage drain, stopping as
            // soon as the in-memory backend holds an upload.
            for (int i = 0; i < 200 && db.webItems.isEmpty(); i++) {
                mc.renderFrame(-1, -1, null);
                out += run("tick");
                store.drain();
            }
            out += run("tick 2");
            assertTrue(out.contains("[packet to " + ED + "] IconsAskPacket"), out);
            // Exactly one upload is expected, credited to the editor and holding more than one
            // item picture.
            assertEquals(1, db.webItems.size());
            assertEquals(ED, db.webItems.get(0).by());
            assertTrue(db.webItems.get(0).items() > 1, "items: " + db.webItems.get(0).items());
        } finally {
            // The test storage is unhooked even on failure, so later tests see no shared database.
            Storage.useForTests(null);
            mc.m_91152_(null);
        }
    }

    @Test
    void clearitems_counts_down_and_clears_the_ground() {
        ServerPlayer ed = player(ED);
        List<ItemEntity> items = List.of(new ItemEntity(ed.m_9236_(), ed.m_20185_(), ed.m_20186_(), ed.m_20189_(),
                new ItemStack(Items.f_42594_)), new ItemEntity(ed.m_9236_(), ed.m_20185_() + 1, ed.m_20186_(),
                ed.m_20189_(), new ItemStack(Items.f_42594_, 5)));
        // Both item entities are added to the editor's level before the command, so the clear has
        // something to remove.
        items.forEach(ed.m_9236_()::m_7967_);
        // An unknown server id is rejected before any countdown starts.
        assertTrue(run("su clearitems nowhere").contains("Unknown server \"nowhere\""));
        assertTrue(run("as " + PL + " su clearitems here").contains(REFUSED));
        String out = run("as " + ED + " su clearitems here");
        // Starting the clear warns every player with a 60-second notice and tells the editor which
        // server, by its current id, is being cleared.
        assertTrue(out.contains("[to " + PL + "] Items on the ground will be cleared in 60 seconds!")
                && out.contains("[to " + ED + "] Clearing items on " + Storage.currentServerId() + " in 60 seconds."), out);
        // 1200 ticks are 60 seconds at 20 ticks a second, enough to pass the 30-second warning and
        // reach the clear itself.
        out = run("tick 1200");
        assertTrue(out.contains("[to " + PL + "] Items on the ground will be cleared in 30 seconds!"), out);
        assertTrue(out.contains("[to " + ED + "] " + Storage.currentServerId() + ": cleared "), out);
        // Both entities, the single item and the stack of five, must report removed.
        assertTrue(items.stream().allMatch(ItemEntity::m_213877_), "both items are gone");
    }

    @Test
    void setup_opens_the_guide_and_puts_it_off() {
        // Opening the guide sends a SetupViewPacket; putting it off needs a player, so the
        // console's later is refused.
        assertTrue(run("as " + ED + " su setup").contains("[packet to " + ED + "] SetupViewPacket[open=true"));
        assertTrue(run("as " + ED + " su setup later").contains("[to " + ED + "] OK, the setup guide will remind you later."));
        assertTrue(run("su setup later").contains("Only a player can run this command"));
        assertTrue(run("as " + PL + " su setup").contains(REFUSED));
    }

    @Test
    void players_sets_adds_and_shows_the_count() {
        PlayersSettings was = PlayerCounter.settings(server);
        try {
            // Worked: set 5, then add -2 shows 3; set -1 fails to parse, shown by the dispatcher's
            // <--[HERE] marker, so the bare query still reports 3.
            assertTrue(run("su players set 5").contains("The player count now shows 5 (real: "));
            assertTrue(run("as " + ED + " su players add -2").contains("[to " + ED + "] The player count now shows 3 (real: "));
            assertTrue(run("su players set -1").contains("<--[HERE]"));
            assertTrue(run("su players").contains("Shown player count: 3 (real: "));
            assertTrue(run("as " + PL + " su players").contains(REFUSED));
        } finally {
            // Restores the saved settings so the shown count does not carry into other tests.
            PlayerCounter.setSettings(server, was);
        }
    }

    @Test
    void support_page_is_edited_and_refuses_a_bad_link() {
        SupportSettings was = SupportService.settings(server);
        try {
            // A plain http link is rejected with its reason; only the https link below is saved.
            assertTrue(run("su support link http://help.example").contains("That page link was not saved: Use an address that starts with https://."));
            assertTrue(run("as " + ED + " su support link https://help.example/cmd").contains("[to " + ED + "] The support page was saved."));
            // Both lines run in one call, so the page link and message of the query appear on
            // adjacent lines of the joined output.
            assertTrue(run("su support message Ask us", "su support").contains("Page link: https://help.example/cmd\nMessage: Ask us"));
            assertTrue(run("as " + PL + " su support clear").contains(REFUSED));
            assertTrue(run("su support clear").contains("The support page was cleared."));
        } finally {
            // Puts back the page saved before the test, which also undoes the final clear.
            SupportService.restoreForTests(server, was);
        }
    }

    @Test
    void serverimages_lists_the_folder_and_refresh_asks_before_removing(@TempDir Path dir) throws Exception {
        ServerImageSet was = ServerImagesData.get(server).set();
        // Points the server images at the temporary folder, with the system clock.
        ServerImages.useForTests(System::currentTimeMillis, dir, null);
        try {
            // Starting from an empty set makes the refresh report both pictures as added.
            ServerImagesData.get(server).setSet(ServerImageSet.EMPTY);
            ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("cmdhub.png").toFile());
            ImageIO.write(new BufferedImage(18, 9, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("cmdpvp.png").toFile());
            // A third file has a .png name but text content; the listing must count it among the
            // folder's files and report it as not a PNG.
            Files.writeString(dir.resolve("cmdbad.png"), "not an image");
            // Refresh adds the two readable pictures, named by file without extension, cmdhub then
            // cmdpvp.
            assertTrue(run("su serverimages refresh").contains("refreshed the server images: added cmdhub, cmdpvp"));
            String out = run("as " + ED + " su serverimages list");
            assertTrue(out.contains("2 server images are in use") && out.contains("holds 3 files")
                    && out.contains("cmdbad.png: not a PNG") && out.contains("cmdpvp.png (18×9)"), out);
            Files.delete(dir.resolve("cmdpvp.png"));
            // With cmdpvp deleted, a plain refresh only previews: nothing replaced, cmdpvp
            // removed, and a Confirm prompt; the set changes only on refresh confirm, which leaves
            // one entry.
            assertTrue(run("su serverimages refresh").contains("This refresh replaces: - and removes: cmdpvp. [Confirm]"));
            assertTrue(run("su serverimages refresh confirm").contains("removed cmdpvp"));
            assertEquals(1, ServerImagesData.get(server).set().entries().size());
            assertTrue(run("as " + PL + " su serverimages").contains(REFUSED));
        } finally {
            // The earlier set is restored and the real folder and clock are brought back.
            ServerImagesData.get(server).setSet(was);
            ServerImages.useReal();
        }
    }

    @Test
    void client_shows_a_held_report() {
        // CmdPl joined in the setup, so a client report is held for it, tagged with the current
        // server id.
        String out = run("su client " + PL);
        assertTrue(out.contains(PL + " on " + Storage.currentServerId() + ": ") && out.contains("Stone check"), out);
        // A name that never joined gets the no-report message rather than an error.
        assertTrue(run("su client Nobody_c11").contains("No client report is held for Nobody_c11."));
        assertTrue(run("as " + PL + " su client " + PL).contains(REFUSED));
    }

    @Test
    void clientcheck_reads_and_writes_the_trusted_setup_file(@TempDir Path dir) throws Exception {
        CheckData data = CheckData.get(server);
        // Saves whichever trusted setup is in use, own or network, so the finally block restores
        // that same one.
        TrustedSetup was = data.useOwn() ? data.ownSetup() : data.networkSetup();
        // The service reads and writes trusted_setup.json in the temporary folder.
        ClientCheckService.useForTests(System::currentTimeMillis, null, null, dir);
        try {
            // Reload is tried in three cases: no file, a file that is not valid JSON, and a valid
            // setup taken by CmdEd at the current time with one mod.
            assertTrue(run("su clientcheck reload").contains("There is no file at "));
            Files.writeString(dir.resolve("trusted_setup.json"), "{oops");
            assertTrue(run("su clientcheck reload").contains("trusted_setup.json could not be read."));
            Files.writeString(dir.resolve("trusted_setup.json"), "{\"takenAtMs\":" + System.currentTimeMillis()
                    + ",\"takenBy\":\"CmdEd\",\"mods\":[{\"id\":\"minecraft\"}],\"packs\":[],\"shader\":\"\",\"revision\":0}");
            assertTrue(run("as " + ED + " su clientcheck reload").contains("[to " + ED + "] Trusted setup loaded from "));
            // Export writes the setup in use back to the same file; reloading it is then refused
            // as older than the setup in use, and the file holds takenBy CmdEd in spaced JSON.
            assertTrue(run("su clientcheck export").contains("Trusted setup written to "));
            assertTrue(run("su clientcheck reload").contains("is older than the trusted setup in use"));
            assertTrue(Files.readString(dir.resolve("trusted_setup.json")).contains("\"takenBy\": \"CmdEd\""));
            assertTrue(run("as " + PL + " su clientcheck export").contains(REFUSED));
        } finally {
            ClientCheckService.useReal();
            if (data.useOwn()) data.setOwnSetup(was);
            else data.setNetworkSetup(was);
            // Rejudge runs only after the saved setup is back, so players are judged against it
            // again rather than against the test file.
            ClientCheckService.rejudge(server);
        }
    }

    @Test
    void rules_are_added_listed_and_removed_from_chat() {
        // n is the rule count before the test; worked with n = 2: rules 3 and 4 are added,
        // removing 5 fails, and removing 4 leaves 3 rules.
        List<RuleSet.Rule> was = RulesService.rules(server).rules();
        try {
            int n = was.size();
            assertTrue(run("su rules add \"Cmd kind\" Be kind").contains("Added rule " + (n + 1) + ": Cmd kind"));
            assertTrue(run("as " + ED + " su rules add CmdTitle").contains("[to " + ED + "] Added rule " + (n + 2) + ": CmdTitle"));
            // An empty quoted title is refused.
            assertTrue(run("su rules add \"\"").contains("A rule needs a title."));
            assertTrue(run("su rules list").contains((n + 1) + ". Cmd kind: Be kind"));
            assertTrue(run("su rules remove " + (n + 3)).contains("There is no rule " + (n + 3) + "."));
            assertTrue(run("su rules remove " + (n + 2)).contains("Removed rule " + (n + 2) + ": CmdTitle"));
            assertTrue(run("su rules status").contains((n + 1) + " rules, "));
            // reset needs the name of a known player.
            assertTrue(run("su rules reset Nobody_c13").contains("Unknown player: Nobody_c13"));
            assertTrue(run("as " + PL + " su rules list").contains(REFUSED));
        } finally {
            // The saved rule list is put back whatever happened, so other classes do not meet
            // these test rules when players join.
            RulesService.edit(server, s -> s.withRules(was));
        }
    }

    @Test
    void rooms_page_for_players_forget_for_editors() {
        // Skipped, not failed, when Compact Machines is not loaded.
        Assumptions.assumeTrue(ModList.get().isLoaded("compactmachines"), "the page is there only with Compact Machines");
        assertTrue(run("as " + PL + " su rooms").contains("[packet to " + PL + "] RoomsViewPacket["));
        assertTrue(run("as " + PL + " su rooms forget beta").contains("[to " + PL + "] Incorrect argument for command"));
        // A plain player's forget is refused, while the console's passes the permission check and
        // then fails for lack of the shared database.
        assertTrue(run("su rooms forget beta").contains("Forgetting rooms needs the shared database."));
        assertTrue(run("su rooms").contains("Only a player can run this command"));
    }

    @Test
    void rules_shows_the_read_only_popup() {
        // Typed by a player, rules opens the popup with agree=false, so it is read-only; the
        // console gets the dispatcher's player-only error.
        assertTrue(run("as " + PL + " rules").contains("[packet to " + PL + "] RulesOpenPacket[agree=false"));
        assertTrue(run("rules").contains("Only a player can run this command"));
    }
}
