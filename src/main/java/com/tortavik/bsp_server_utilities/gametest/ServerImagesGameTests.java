/*
 * Game tests that run the server-image code end to end: the checks on one PNG, a Refresh turning a
 * folder into the image set, the set travelling through shared storage to a second server, the
 * packets players and admins receive, and the chat tag that shows an image. Each test that changes
 * state first takes a snapshot with Saved.of, then points ServerImages, Storage and ServersAdmin
 * at test hooks (a temporary folder, a packet list, an in-memory backend or none), and undoes all
 * of it in a finally block through Saved.restore. The image set, its bytes and the setup state
 * live on the one server and are shared by every test, which is why the snapshot is taken before
 * fresh() clears them. Each check hands a condition and a message to the helper, and the closing
 * helper call comes only after the last check.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.log.LogText;
import com.tortavik.bsp_server_utilities.network.ServerImageListPacket;
import com.tortavik.bsp_server_utilities.serverimages.ServerImageSet;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.serverimages.ServerImagesData;
import com.tortavik.bsp_server_utilities.serverimages.ServerTag;
import com.tortavik.bsp_server_utilities.serverimages.ServersAdmin;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server images. A file in the folder, after a Refresh, becomes that server's image in chat for
 * every server in the network. These tests drive the real paths against temporary folders and the
 * in-memory backend.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class ServerImagesGameTests {

    /**
     * Template name given to every test's annotation below.
     */
    private static final String EMPTY = "empty";

    /** Leaves what one test changed as it found it, so the next test arrives in clean ground. */
    private record Saved(ServerImageSet set, Map<String, byte[]> bytes, SetupState setup, SetupState.Status welcome, Path folder) {
        /**
         * Copies the image set, the bytes behind each of its ids, the setup state and the welcome
         * status, and creates the temporary folder the test uses as its image folder. It runs
         * before each test's try block, so if it throws, nothing has been changed yet and there is
         * nothing to restore.
         */
        static Saved of(MinecraftServer server) throws IOException {
            ServerImageSet set = ServerImages.set(server);
            Map<String, byte[]> bytes = new HashMap<>();
            // Ids whose bytes come back null are skipped, so restore writes back only bytes that
            // really existed.
            set.ids().forEach(id -> {
                byte[] b = ServerImages.bytes(server, id);
                if (b != null) bytes.put(id, b);
            });
            return new Saved(set, bytes, SetupService.state(server),
                    com.tortavik.bsp_server_utilities.setup.SetupData.get(server).welcome(), Files.createTempDirectory("su-server-images"));
        }

        /**
         * Puts the hooks back first (no test storage, the real image paths, no admin packet sink),
         * then the saved bytes, the set and the setup state, and last deletes the temporary
         * folder.
         */
        void restore(MinecraftServer server) {
            Storage.useForTests(null);
            ServerImages.useReal();
            ServersAdmin.useForTests(null);
            ServerImagesData data = ServerImagesData.get(server);
            bytes.forEach(data::put);
            data.setSet(set);
            SetupService.restoreForTests(server, setup, welcome);
            // The walk lists a directory before its contents, so the reverse order deletes each
            // file before its folder and every folder is empty when its turn comes. A failed
            // delete or walk is ignored so that cleanup inside a finally block never throws over
            // the test's own outcome.
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {}
        }
    }

    /** An empty image set, and the feature switched on. */
    private static void fresh(MinecraftServer server) {
        // Clears the set and switches the servers feature on (off = false), keeping the current
        // welcome status so only that one switch changes.
        ServerImagesData.get(server).setSet(ServerImageSet.EMPTY);
        SetupService.restoreForTests(server, SetupService.state(server).withOff(Feature.SERVERS, false),
                com.tortavik.bsp_server_utilities.setup.SetupData.get(server).welcome());
    }

    /** A PNG of the given size, filled with one colour. */
    static byte[] png(int w, int h, Color colour) throws IOException {
        // ARGB keeps an alpha channel. fillRect covers every pixel, so the image is one flat
        // colour of exactly w by h.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        // The graphics context is released before encoding; ImageIO writes the PNG into memory, so
        // no file is involved.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // --- the checks ---

    /** Size, scale and the other easy ones. */
    @GameTest(m_177046_ = EMPTY)
    public void each_file_is_checked_against_the_limits(GameTestHelper h) throws IOException {
        // 384 x 64 is within the 512 x 64 limit, and drawn nine pixels high it comes out 384 / 64
        // = 6, times 9 = 54 wide. Its id is the same as idOf on the same bytes and is 40
        // characters long.
        byte[] ok = png(384, 64, Color.ORANGE);
        ServerImages.FileInfo good = ServerImages.check("BSP-Spawn", "BSP-Spawn.png", ok);
        h.m_246336_(good.usable() && good.width() == 384 && good.height() == 64
                && good.id().equals(ServerImages.idOf(ok)) && good.id().length() == 40,
                "a 384 x 64 PNG is taken, known by its hash: " + good);
        // drawnWidth scales the width to a height of 9: 384 x 64 gives 54, and 512 x 48 gives 512
        // * 9 / 48 = 96, right at the chat limit.
        h.m_246336_(ServerImages.drawnWidth(384, 64) == 54 && ServerImages.drawnWidth(512, 48) == 96,
                "drawn one chat line high (9): 384 x 64 is 54 wide");

        // Over 512 x 64 in either direction is refused.
        h.m_246336_(ServerImages.check("BSP-Spawn", "f.png", png(640, 64, Color.RED)).problem()
                .equals("640 x 64 is over 512 x 64"), "over 512 x 64 is refused (D192)");
        // 512 x 32 is within 512 x 64 but is drawn 512 * 9 / 32 = 144 wide, over 96, so the
        // problem starts "too wide: 144 px".
        h.m_246336_(ServerImages.check("BSP-Spawn", "f.png", png(512, 32, Color.RED)).problem()
                .startsWith("too wide: 144 px"), "wider than 96 in chat is refused");

        // copyOf pads the valid PNG with zeros up to 262145 bytes, one byte over 256 KB, so only
        // the size can be why it is refused.
        byte[] big = java.util.Arrays.copyOf(ok, 256 * 1024 + 1);
        h.m_246336_(ServerImages.check("BSP-Spawn", "f.png", big).problem().equals("over 256 KB"), "over 256 KB is refused");
        // Plain text has no PNG signature.
        h.m_246336_(ServerImages.check("BSP-Spawn", "f.png", "hello, not a picture at all, just text".getBytes())
                .problem().equals("not a PNG"), "not a PNG");

        // An animated PNG: the acTL chunk inserted right after the IHDR.
        byte[] animated = new byte[ok.length + 20];
        // The first 33 bytes of a PNG are the 8-byte signature plus the IHDR chunk (4 length + 4
        // type + 13 data + 4 CRC), so the new chunk goes right after the header.
        System.arraycopy(ok, 0, animated, 0, 33);
        // A 20-byte chunk: length 8, type acTL, eight data bytes and four trailing bytes.
        byte[] actl = {0, 0, 0, 8, 'a', 'c', 'T', 'L', 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(actl, 0, animated, 33, 20);
        // The rest of the original PNG moves up by 20, so the array is exactly ok.length + 20 long
        // and nothing is lost.
        System.arraycopy(ok, 33, animated, 53, ok.length - 33);
        h.m_246336_(ServerImages.check("BSP-Spawn", "f.png", animated).problem().equals("animated"), "an animated PNG is refused");

        // The file is named for the server it becomes, and that name has to be a server's.
        h.m_246336_(ServerImages.check("my server!", "my server!.png", ok).problem().equals("not a server name"),
                "a file that cannot be a server's name is refused");
        // Reached only once every check above has run.
        h.m_177412_();
    }

    // --- the set, the Refresh and the network ---

    /** A Refresh becomes the set here and in the shared storage, and another server takes it. */
    @GameTest(m_177046_ = EMPTY)
    public void a_refresh_becomes_the_network_set_on_every_server(GameTestHelper h) throws Exception {
        // The server comes from the helper; all state below lives on it.
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        // One in-memory backend shared by two Storage instances stands in for two servers of one
        // network, "alpha" and "beta".
        com.tortavik.bsp_server_utilities.storage.MemoryBackend db = new com.tortavik.bsp_server_utilities.storage.MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        Storage beta = Storage.startWith(server, db, "beta");
        // Both are drained straight after starting, and again before each check that reads the
        // backend or the local data.
        alpha.drain();
        beta.drain();
        try {
            fresh(server);
            byte[] spawn = png(256, 64, Color.ORANGE);
            byte[] wild = png(128, 32, Color.RED);
            Files.write(saved.folder().resolve("BSP-Spawn.png"), spawn);
            Files.write(saved.folder().resolve("BSP-Wild.png"), wild);
            // The test folder with a clock and a packet sink that drops everything, so refresh
            // reads the two files just written and sends nothing.
            ServerImages.useForTests(System::currentTimeMillis, saved.folder(), (p, packet) -> {});
            Storage.useForTests(alpha);

            // Adding alone goes straight through.
            ServerImages.Plan plan = ServerImages.refresh(server, null, "Console", false);
            alpha.drain();
            h.m_246336_(plan.applied() && plan.added().equals(List.of("BSP-Spawn", "BSP-Wild")), "adding alone goes through on the first click (D201): " + plan);

            ServerImageSet set = ServerImages.set(server);
            // Looking up "bsp-spawn" finds the entry stored as "BSP-Spawn", so set.of ignores
            // case.
            h.m_246336_(set.entries().size() == 2 && set.of("bsp-spawn") != null
                    && set.of("BSP-Spawn").id().equals(ServerImages.idOf(spawn)), "the folder is the set: " + set);
            // The backend holds the same set and, under each image's id, its bytes.
            ServerImageSet shared = db.loadServerImages();
            h.m_246336_(shared != null && shared.sameImages(set)
                            && java.util.Arrays.equals(db.loadServerImage(ServerImages.idOf(wild)), wild),
                    "kept in the shared storage with its bytes (D196)");

            // The newest entry, the Refresh's own, names the actor and every server added.
            LogEntry e = ActionLog.recent(server, 1, false, List.of("cmd")).get(0);
            h.m_246336_(e.actor().equals("Console") && e.text().equals("refreshed the server images: added BSP-Spawn, BSP-Wild"), "written to the Action Log: " + e);

            // Another server: it lacks the images until it notices the notice.
            ServerImagesData.get(server).setSet(ServerImageSet.EMPTY);
            h.m_246336_(ServerImages.bytes(server, ServerImages.idOf(spawn)) == null, "a server without the images");
            // Switching to beta and polling its notices stands for the second server reading the
            // news alpha left in the backend.
            Storage.useForTests(beta);
            beta.pollNotices();
            beta.drain();
            h.m_246336_(ServerImages.set(server).sameImages(set), "takes the newer set from the notice");
            h.m_246336_(java.util.Arrays.equals(ServerImages.bytes(server, ServerImages.idOf(spawn)), spawn)
                    && java.util.Arrays.equals(ServerImages.bytes(server, ServerImages.idOf(wild)), wild),
                    "and fetches the images it lacked from the shared storage");

            // A file left out of the folder means that server's image goes, for the network.
            Files.delete(saved.folder().resolve("BSP-Wild.png"));
            Storage.useForTests(alpha);
            plan = ServerImages.refresh(server, null, "Console", true);
            alpha.drain();
            // Once applied, the removal also deletes the image's bytes from the backend and leaves
            // one entry in the shared set.
            h.m_246336_(plan.applied() && plan.removed().equals(List.of("BSP-Wild"))
                            && db.loadServerImage(ServerImages.idOf(wild)) == null
                            && db.loadServerImages().entries().size() == 1,
                    "a file left out removes that server's image for the network (D196)");
        } finally {
            // Both storages close before restore puts back the hooks that point at them.
            alpha.close();
            beta.close();
            saved.restore(server);
        }
        h.m_177412_();
    }

    /** Two clicks for a replacement, two clicks for a removal. */
    @GameTest(m_177046_ = EMPTY)
    public void replacing_or_removing_waits_for_the_second_click(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        try {
            fresh(server);
            // No shared storage here, so refresh works only on the local set.
            Storage.useForTests(null);
            ServerImages.useForTests(System::currentTimeMillis, saved.folder(), (p, packet) -> {});
            Path a = saved.folder().resolve("BSP-A.png");
            Path b = saved.folder().resolve("BSP-B.png");

            // Adding a server is not losing anything: no waiting.
            Files.write(a, png(64, 16, Color.BLUE));
            // Adding a new server's image changes nothing already in use, so it goes through
            // without confirm.
            h.m_246336_(ServerImages.refresh(server, null, "Console", false).applied(), "adding goes through");
            // The id of the first picture, kept to tell whether a later Refresh replaced it.
            String first = ServerImages.set(server).of("BSP-A").id();

            // A different picture for a server in use waits for SURE?, says what changes, does nothing.
            Files.write(a, png(64, 16, Color.GREEN));
            // New pixels mean a new id for a server already in the set, so the plan lists BSP-A as
            // replaced, needs confirm and leaves the old id in place.
            ServerImages.Plan plan = ServerImages.refresh(server, null, "Console", false);
            h.m_246336_(!plan.applied() && plan.needsConfirm() && plan.replaced().equals(List.of("BSP-A"))
                            && ServerImages.set(server).of("BSP-A").id().equals(first),
                    "a different picture for a server in use waits for SURE? and changes nothing (D201, D203): " + plan);
            // The same folder with confirm true applies the replacement and the id changes.
            h.m_246336_(ServerImages.refresh(server, null, "Console", true).applied()
                            && !ServerImages.set(server).of("BSP-A").id().equals(first),
                    "confirmed, it is replaced");

            // Removing waits, too; and a second and identical Refresh then does nothing.
            Files.write(b, png(64, 16, Color.CYAN));
            // Adding B and deleting A in one Refresh: the removal holds back the whole plan, so B
            // is not added either.
            Files.delete(a);
            plan = ServerImages.refresh(server, null, "Console", false);
            h.m_246336_(!plan.applied() && plan.added().equals(List.of("BSP-B")) && plan.removed().equals(List.of("BSP-A"))
                            && ServerImages.set(server).of("BSP-B") == null,
                    "adding beside a removal still waits: " + plan);
            // Confirmed, A goes and B comes in, leaving one entry.
            h.m_246336_(ServerImages.refresh(server, null, "Console", true).applied()
                            && ServerImages.set(server).entries().size() == 1, "confirmed");
            // With the folder matching the set there are no changes, and nothing is applied.
            plan = ServerImages.refresh(server, null, "Console", false);
            h.m_246336_(!plan.applied() && !plan.changes(), "the folder unchanged: nothing to do");

            // A file gone bad does not erase its image until someone confirms.
            Files.write(b, png(640, 64, Color.CYAN));
            // BSP-B's file is now 640 x 64 and refused; since BSP-B is in use, the plan treats
            // that as removing its image and waits.
            plan = ServerImages.refresh(server, null, "Console", false);
            h.m_246336_(!plan.applied() && plan.removed().equals(List.of("BSP-B")),
                    "a refused file for a server in use counts as removing its image: " + plan);
            // A file wider than 256 px is scaled to 256 wide and taken.
            byte[] wide = png(512, 64, Color.PINK);
            Files.write(saved.folder().resolve("BSP-Wide.png"), wide);
            // scan reads every file in the folder, the refused BSP-B too, so the test picks
            // BSP-Wide out by server name.
            ServerImages.Read scaled = ServerImages.scan().stream()
                    .filter(r -> r.info().server().equals("BSP-Wide"))
                    .findFirst().orElseThrow();
            // The id is the hash of the scaled bytes scan returns, not of the file as written, so
            // the two ids differ.
            h.m_246336_(scaled.info().usable() && scaled.info().width() == 256 && scaled.info().height() == 32
                            && scaled.png() != null && scaled.info().id().equals(ServerImages.idOf(scaled.png()))
                            && !scaled.info().id().equals(ServerImages.idOf(wide)),
                    "a file wider than the game's 256-pixel font sheets is kept scaled to 256 wide, under its new hash: " + scaled.info());
            // A second scan of the untouched file gives an equal FileInfo.
            h.m_246336_(ServerImages.scan().stream()
                            .filter(r -> r.info().server().equals("BSP-Wide"))
                            .findFirst().orElseThrow().info().equals(scaled.info()),
                    "an unchanged file is read the same again (from the cache)");
        } finally {
            saved.restore(server);
        }
        h.m_177412_();
    }

    // --- who sees what ---

    /** Each image goes once a login, and not at all with the feature off. */
    @GameTest(m_177046_ = EMPTY)
    public void players_get_each_image_once_a_login_and_nothing_when_off(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        List<Object> sent = new ArrayList<>();
        try {
            fresh(server);
            Storage.useForTests(null);
            // The sink records every packet the image code sends, in order, so the tests below can
            // check what came first and how many.
            ServerImages.useForTests(System::currentTimeMillis, saved.folder(), (p, packet) -> sent.add(packet));
            byte[] spawn = png(256, 64, Color.ORANGE);
            Files.write(saved.folder().resolve("BSP-Spawn.png"), spawn);
            Files.write(saved.folder().resolve("BSP-Moongrove.png"), png(128, 32, Color.GRAY));
            // Two files and only additions, so this Refresh applies without confirm.
            ServerImages.refresh(server, null, "Console", false);

            ServerPlayer p = com.tortavik.bsp_server_utilities.gametest.TestPlayers.mockServerPlayer(h);
            // Packets from the Refresh are dropped so that only the login's packets are counted.
            sent.clear();
            ServerImages.onLogin(p);
            // The list comes first, then each image's bytes exactly once.
            ServerImageListPacket list = (ServerImageListPacket) sent.get(0);
            h.m_246336_(list.on() && list.items().size() == 2
                    && list.items().contains(new ServerImageListPacket.Item("BSP-Spawn", ServerImages.idOf(spawn))),
                    "at login: the list of servers and their images: " + list);
            // One list plus one bytes packet for each of the two images makes three, and the
            // player is marked as having the spawn image.
            h.m_246336_(sent.size() == 3 && sent.stream().skip(1).allMatch(o -> o instanceof com.tortavik.bsp_server_utilities.network.ServerImagePacket)
                    && ServerImages.wasSent(p.m_20148_(), ServerImages.idOf(spawn)),
                    "then each image's bytes: " + sent.size());

            sent.clear();
            // Within the same login a second send repeats only the list: both images are already
            // marked as sent.
            ServerImages.sendTo(p);
            h.m_246336_(sent.size() == 1 && sent.get(0) instanceof ServerImageListPacket, "again in the same login: the list, no bytes twice");

            // With the feature turned off, players get an empty list.
            SetupService.turnOff(server, Feature.SERVERS);
            h.m_246336_(Switches.off(Feature.SERVERS) && ServerImages.off(), "TURN OFF FEATURE (D198)");
            sent.clear();
            ServerImages.sendTo(p);
            // Off, the list still goes, but empty and flagged off, so clients fall back to the
            // text of each tag.
            h.m_246336_(sent.size() == 1 && !((ServerImageListPacket) sent.get(0)).on()
                            && ((ServerImageListPacket) sent.get(0)).items().isEmpty(),
                    "off: an empty list, so every tag reads as its text");

            SetupService.turnOn(server, Feature.SERVERS);
            sent.clear();
            // After turning back on, a new login sends the list and both images again, three
            // packets, so the sent marks do not outlive a login.
            ServerImages.onLogin(p);
            h.m_246336_(((ServerImageListPacket) sent.get(0)).on() && sent.size() == 3,
                    "on again: the list and the images at the next login");

            // The packets survive their wire format.
            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            list.encode(buf);
            h.m_246336_(ServerImageListPacket.decode(buf).equals(list), "the list's bytes");
            // A fresh buffer for the image packet, so nothing left from the list's bytes is read.
            buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new com.tortavik.bsp_server_utilities.network.ServerImagePacket(ServerImages.idOf(spawn), spawn).encode(buf);
            com.tortavik.bsp_server_utilities.network.ServerImagePacket back = com.tortavik.bsp_server_utilities.network.ServerImagePacket.decode(buf);
            h.m_246336_(back.id().equals(ServerImages.idOf(spawn)) && java.util.Arrays.equals(back.png(), spawn), "an image's bytes");
        } finally {
            saved.restore(server);
        }
        h.m_177412_();
    }

    // --- the tag and the set ---

    /** The tag is the key and the fallback; the set keeps its order and encoding. */
    @GameTest(m_177046_ = EMPTY)
    public void the_tag_is_the_image_key_with_the_name_as_its_fallback(GameTestHelper h) {
        // Only builds a chat component, so this test needs no snapshot or cleanup.
        Component tag = ServerTag.of("BSP-Spawn");
        // The tag is translatable: its key is the server name in lower case under the mod's
        // prefix, and its fallback is "%s", which resolves to the first argument.
        h.m_246336_(tag.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents tc
                        && tc.m_237508_().equals("bsp_server_utilities.server_image.bsp-spawn")
                        && "%s".equals(tc.m_264577_()),
                "the key names the server in lower case, the fallback is its argument (D194)");
        // A reader without the image sees the grey [BSP-Spawn].
        net.minecraft.network.chat.contents.TranslatableContents contents =
                (net.minecraft.network.chat.contents.TranslatableContents) tag.m_214077_();
        // The first argument is what shows when no image is known for the key.
        Component arg = (Component) contents.m_237523_()[0];
        // That argument reads "[BSP-Spawn]" in grey.
        h.m_246336_(arg.getString().equals("[BSP-Spawn]")
                && arg.m_7383_().m_131135_() != null && arg.m_7383_().m_131135_().m_131265_() == ChatFormatting.GRAY.m_126665_(),
                "a reader without the image sees today's grey [BSP-Spawn] (D195)");
        // Where no translation is present, getString resolves the fallback too, so plain text
        // gives the bracketed name.
        h.m_246336_(tag.getString().equals("[BSP-Spawn]"), "and so do the console and the logs: " + tag.getString());

        // The tag is white in the server images' font, so the image keeps its colours.
        h.m_246336_(ServerTag.FONT.equals(tag.m_7383_().m_131192_())
                && tag.m_7383_().m_131135_() != null && tag.m_7383_().m_131135_().m_131265_() == 0xFFFFFF,
                "white in the server images' font, so the image keeps its colours");
        // The hover text holds the plain server name, without brackets.
        net.minecraft.network.chat.HoverEvent hover = tag.m_7383_().m_131186_();
        h.m_246336_(hover != null && hover.m_130823_(net.minecraft.network.chat.HoverEvent.Action.f_130831_) != null
                && ((net.minecraft.network.chat.Component) hover.m_130823_(net.minecraft.network.chat.HoverEvent.Action.f_130831_))
                        .getString().equals("BSP-Spawn"), "hovering shows the server's name (D193)");

        // The set is sorted by name and survives its encoding and NBT.
        ServerImageSet set = new ServerImageSet(List.of(
                new ServerImageSet.Entry("BSP-Spawn", "a".repeat(40), "BSP-Spawn.png", 256, 64, 900),
                new ServerImageSet.Entry("BSP-Frostwarf", "b".repeat(40), "BSP-Frostwarf.png", 384, 64, 1800)), 42);
        // Equal after both encode/decode and save/load, so neither form drops an entry or a field.
        h.m_246336_(set.equals(ServerImageSet.decode(set.encode()))
                && set.equals(ServerImageSet.load(set.save()))
                && set.entries().get(0).name().equals("BSP-Frostwarf"), "the set is sorted by name and survives its encoding and NBT");

        // 'SU SERVERIMAGES REFRESH' writes its own Action Log entry, so the command is not logged too.
        h.m_246336_(LogText.selfLogged("su serverimages refresh")
                && LogText.selfLogged("/serverutils serverimages refresh confirm")
                && !LogText.selfLogged("su serverimages list"),
                "a refresh writes its own Action Log entry, so the command is not logged twice");
        h.m_177412_();
    }

    /** The GUI's tab: every name once, its mark, the previews, and the two clicks. */
    @GameTest(m_177046_ = EMPTY)
    public void the_servers_tab_lists_every_name_with_its_mark_for_admins_only(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        Saved saved = Saved.of(server);
        ServerPlayer admin = com.tortavik.bsp_server_utilities.gametest.TestPlayers.mockServerPlayer(h);
        ServerPlayer player = com.tortavik.bsp_server_utilities.gametest.TestPlayers.mockServerPlayer(h);
        // Only the admin is put on the op list, at level 4; the other player stays unlisted, and
        // the finally block takes the entry off again.
        server.m_6846_().m_11307_().m_11381_(new net.minecraft.server.players.ServerOpListEntry(admin.m_36316_(), 4, false));
        List<Object> sent = new ArrayList<>();
        List<Object> images = new ArrayList<>();
        try {
            fresh(server);
            Storage.useForTests(null);
            // Images for previews and the tab's own packets are sent through different hooks, so
            // they go into separate lists.
            ServerImages.useForTests(System::currentTimeMillis, saved.folder(), (p, packet) -> images.add(packet));
            ServersAdmin.useForTests((p, packet) -> sent.add(packet));
            // A usable file, and one that is too big.
            Files.write(saved.folder().resolve("BSP-Wild.png"), png(128, 32, Color.RED));
            // One file that can be used and one that is refused (640 x 64), so the tab has to show
            // both kinds.
            Files.write(saved.folder().resolve("BSP-Moongrove.png"), png(640, 64, Color.GRAY));

            // A player who may not edit changes nothing and sees nothing.
            h.m_246336_(!ServersAdmin.apply(player, new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                            com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.REFRESH, true))
                    && sent.isEmpty() && ServerImages.set(server).entries().isEmpty(), "players who may not edit change nothing and see nothing");

            // VIEW makes the tab packet the first thing sent to the admin.
            ServersAdmin.apply(admin, new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                    com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.VIEW, false));
            com.tortavik.bsp_server_utilities.network.AdminServersPacket view =
                    (com.tortavik.bsp_server_utilities.network.AdminServersPacket) sent.get(0);
            // Id of the server the test runs on, expected among the rows.
            String here = com.tortavik.bsp_server_utilities.storage.Storage.currentServerId();
            java.util.List<String> names = view.rows().stream()
                    .map(com.tortavik.bsp_server_utilities.network.AdminServersPacket.Row::name).toList();
            java.util.List<String> sorted = new java.util.ArrayList<>(names);
            // Sorted the same way without regard to case, the names must come out unchanged, so
            // the rows arrive alphabetical.
            sorted.sort(String.CASE_INSENSITIVE_ORDER);
            h.m_246336_(names.equals(sorted) && names.contains("BSP-Wild") && names.contains("BSP-Moongrove")
                            && names.stream().anyMatch(n -> n.equalsIgnoreCase(here)),
                    "one alphabetical list: this server and every name with a file (D202): " + names);
            com.tortavik.bsp_server_utilities.network.AdminServersPacket.Row wild = view.rows().stream()
                    .filter(r -> r.name().equals("BSP-Wild")).findFirst().orElseThrow();
            com.tortavik.bsp_server_utilities.network.AdminServersPacket.Row moon = view.rows().stream()
                    .filter(r -> r.name().equals("BSP-Moongrove")).findFirst().orElseThrow();
            com.tortavik.bsp_server_utilities.network.AdminServersPacket.Row self = view.rows().stream()
                    .filter(r -> r.name().equalsIgnoreCase(here)).findFirst().orElseThrow();
            // The current server's row is marked HERE; BSP-Wild is UNKNOWN because no server by
            // that name has been heard from.
            h.m_246336_((self.mark() == com.tortavik.bsp_server_utilities.network.AdminServersPacket.Mark.HERE)
                            && wild.mark() == com.tortavik.bsp_server_utilities.network.AdminServersPacket.Mark.UNKNOWN,
                    "marked here, and ? for a server never heard from");
            // BSP-Wild is not yet in use, not refused, and its folder width is 128; Moongrove
            // carries the same problem text check gives.
            h.m_246336_(!wild.inUse() && !wild.refused() && wild.folderWidth() == 128
                            && moon.refused() && moon.problem().equals("640 x 64 is over 512 x 64"),
                    "the ready file and the refused one with its problem");
            // The preview bytes go through the image sink, and BSP-Wild's file id appears among
            // them.
            h.m_246336_(images.stream().anyMatch(o -> o instanceof com.tortavik.bsp_server_utilities.network.ServerImagePacket i
                    && i.id().equals(wild.folderId())), "the admin gets the folder's usable files for the previews");
            // With no storage hook the tab reports no sharing, two files in the folder, and no
            // outcome yet.
            h.m_246336_(!view.shared() && view.files() == 2
                    && view.outcome() == com.tortavik.bsp_server_utilities.network.AdminServersPacket.Outcome.NONE,
                    "without shared storage the tab says this server only (D204)");

            // REFRESH, adding only: the first click goes through.
            sent.clear();
            // Only an addition is waiting, since the refused Moongrove file is not in use, so the
            // first click is DONE and adds BSP-Wild.
            ServersAdmin.apply(admin, new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                    com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.REFRESH, false));
            view = (com.tortavik.bsp_server_utilities.network.AdminServersPacket) sent.get(0);
            h.m_246336_(view.outcome() == com.tortavik.bsp_server_utilities.network.AdminServersPacket.Outcome.DONE
                            && view.added().equals(List.of("BSP-Wild"))
                            && ServerImages.set(server).of("BSP-Wild") != null,
                    "REFRESH that only adds goes through and says so (D203)");

            // Again, nothing has changed: no second click for nothing.
            sent.clear();
            // The folder matches the set now, so the outcome is NOTHING rather than a request for
            // a second click.
            ServersAdmin.apply(admin, new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                    com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.REFRESH, false));
            h.m_246336_(((com.tortavik.bsp_server_utilities.network.AdminServersPacket) sent.get(0)).outcome()
                    == com.tortavik.bsp_server_utilities.network.AdminServersPacket.Outcome.NOTHING, "again: nothing changed");

            // A file left out means its image goes: sure first.
            Files.delete(saved.folder().resolve("BSP-Wild.png"));
            sent.clear();
            // The deleted file means a removal, so the outcome is PENDING, the removal is named,
            // and BSP-Wild stays in the set until confirmed.
            ServersAdmin.apply(admin, new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                    com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.REFRESH, false));
            view = (com.tortavik.bsp_server_utilities.network.AdminServersPacket) sent.get(0);
            h.m_246336_(view.outcome() == com.tortavik.bsp_server_utilities.network.AdminServersPacket.Outcome.PENDING
                    && view.removed().equals(List.of("BSP-Wild"))
                    && ServerImages.set(server).of("BSP-Wild") != null, "removing waits for SURE?, naming what goes");

            // The tab's packets survive their wire format.
            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            // The tab packet as last sent, with its lists filled, has to come back equal after
            // encoding.
            view.encode(buf);
            h.m_246336_(com.tortavik.bsp_server_utilities.network.AdminServersPacket.decode(buf).equals(view), "the tab's bytes");
            buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            // The admin's REFRESH with confirm true has to survive its encoding as well.
            new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                    com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.REFRESH, true).encode(buf);
            h.m_246336_(com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.decode(buf).equals(
                    new com.tortavik.bsp_server_utilities.network.AdminServersEditPacket(
                            com.tortavik.bsp_server_utilities.network.AdminServersEditPacket.Action.REFRESH, true)), "the tab's answer");
        } finally {
            // The op entry comes off before restore, so later tests see the op list as it was
            // before this test.
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            saved.restore(server);
        }
        h.m_177412_();
    }

}
