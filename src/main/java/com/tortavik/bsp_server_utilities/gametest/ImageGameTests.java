/*
 * Runs the picture pipeline end to end inside game tests: it draws synthetic pictures, then
 * decodes and scales them through ImageService, fetches them from a local HTTP server, reads them
 * from the images folder, cuts them into network pieces and applies the result to display panels
 * built in the test level. The static picture helper supplies most tests with PNG, JPEG or GIF
 * bytes of a chosen size. Tests that touch shared state (the images folder, the server's op list,
 * a local web server) undo it in a finally block or in the last step of the run. Panel tests place
 * display panel blocks and save settings through PanelShape, then read the block entity back to
 * see what each ImageService call wrote.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.image.ImageException;
import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.network.ImageChunkPacket;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for {@code ImageService}, the images folder, the picture transfer in pieces and
 *  the pictures on display panels. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class ImageGameTests {

    /**
     * Name of the structure template that every test in this class uses; with the prefix switched
     * off above, it is looked up as given rather than joined to the class name.
     */
    private static final String EMPTY = "empty";

    // Draws a test picture: a plain background with an orange square in the middle.
    static byte[] picture(int w, int h, String format) throws IOException {
        // PNG can keep an alpha channel, so it gets ARGB; JPEG cannot store alpha, so that format
        // and GIF are drawn as plain RGB.
        BufferedImage img = new BufferedImage(w, h,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(new Color(0x3A5A8A));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.ORANGE);
        // The inner block starts a quarter of the way in and covers half of each side, so it is
        // centred: for 400 x 200 it spans x 100 to 300 and y 50 to 150.
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        // Releases the graphics context before the image is encoded.
        g.dispose();
        var out = new ByteArrayOutputStream();
        // The format string goes straight to ImageIO as the writer name, so callers pass "png",
        // "jpg" or "gif".
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    @GameTest(m_177046_ = EMPTY)
    public void pictures_are_read_scaled_down_and_refused_when_they_are_not_pictures(GameTestHelper h)
            throws Exception {
        // Pixels per block side, so a 4 x 2 panel needs at most 512 x 256.
        int blocks = 128;

        // A small picture is never scaled up, only re-saved as a PNG under its hash.
        ImageService.Picture small = ImageService.process(picture(400, 200, "png"), 4, 2, blocks);
        // 400 x 200 already fits inside 512 x 256, so the size must come back unchanged, and the
        // format reported is the decoded source's, in upper case.
        h.m_246336_(small.loaded().width() == 400 && small.loaded().height() == 200
                && small.loaded().format().equals("PNG"),
                "a small picture is never scaled up: " + small.loaded());

        // A big one comes down to what a 4 x 2 panel needs at 128 a block.
        ImageService.Picture big = ImageService.process(picture(3000, 1500, "png"), 4, 2, blocks);
        // 3000 x 1500 has the panel's own 2:1 shape, so scaling the width down to 512 gives a
        // height of 1500 × 512 / 3000 = 256; sourceWidth still keeps the original 3000.
        h.m_246336_(big.loaded().width() == 512 && big.loaded().height() == 256
                && big.loaded().sourceWidth() == 3000,
                "a big one comes down to what a 4 x 2 panel needs at 128 a block: " + big.loaded());

        // A tall one scales to the panel's longer side, not its width.
        ImageService.Picture tall = ImageService.process(picture(500, 2000, "png"), 4, 2, blocks);
        // The panel's longer side is 4 × 128 = 512, so the height 2000 becomes 512 and the width
        // follows the ratio: 500 × 512 / 2000 = 128.
        h.m_246336_(tall.loaded().height() == 512 && tall.loaded().width() == 128,
                "never more than the panel's longer side: " + tall.loaded());

        // JPEG and GIF are read too.
        ImageService.Picture jpeg = ImageService.process(picture(300, 300, "jpg"), 2, 2, blocks);
        ImageService.Picture gif = ImageService.process(picture(64, 32, "gif"), 1, 1, blocks);
        h.m_246336_(jpeg.loaded().format().equals("JPEG") && gif.loaded().format().equals("GIF"),
                "JPEG and GIF are read: " + jpeg.loaded().format() + " " + gif.loaded().format());

        // The result is a PNG that is itself readable, under the hash of itself.
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(big.png()));
        // Decoding the output proves it is a valid PNG at the scaled width; the record's hash must
        // be 32 characters long and must equal ImageService.hash of those same bytes.
        h.m_246336_(back.getWidth() == 512 && big.loaded().hash().length() == 32
                && big.loaded().hash().equals(ImageService.hash(big.png())),
                "the result is a PNG under its hash");
        // Processing an identical input a second time must give the same hash, which the later
        // lookups through cached(hash) rely on.
        h.m_246336_(small.loaded().hash().equals(
                        ImageService.process(picture(400, 200, "png"), 4, 2, blocks).loaded().hash()),
                "the same picture has the same hash");

        // Text and too-big are refused with their keys.
        String key = "";
        // key starts empty so that, if nothing is thrown, the check below fails and prints an
        // empty key rather than passing.
        try { ImageService.process("not a picture".getBytes(), 1, 1, blocks); }
        catch (ImageException e) { key = e.key(); }
        h.m_246336_(key.equals("not_an_image"), "text is not a picture: " + key);

        key = "";
        // 8193 is one pixel past the 8192 width named in the check message.
        try { ImageService.process(picture(8193, 1, "png"), 1, 1, blocks); }
        catch (ImageException e) { key = e.key(); }
        h.m_246336_(key.equals("too_many_pixels"),
                "a picture wider than 8192 is refused before it is decoded: " + key);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public void pictures_are_fetched_from_a_web_address_within_the_limits(GameTestHelper h)
            throws Exception {
        byte[] png = picture(200, 100, "png");

        // Port 0 lets the system pick a free port, which is read back below through getAddress;
        // the second 0 leaves the connection backlog at the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        web.createContext("/map.png", ex -> {
            // Declares the exact body length before writing, so the response carries every byte of
            // the picture and nothing more.
            ex.sendResponseHeaders(200, png.length);
            try (var o = ex.getResponseBody()) {
                o.write(png);
            }
        });
        web.createContext("/missing.png", ex -> {
            // A length of -1 sends the 404 with no body, and closing the exchange ends it because
            // no body stream is written.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        web.start();
        // The finally block stops the server even if a fetch throws something other than
        // ImageException.
        try {
            String base = "http://127.0.0.1:" + web.getAddress().getPort();

            // The happy path returns every byte.
            byte[] got = ImageService.fetch(base + "/map.png", 4_194_304, 5);
            // Compares byte for byte, not only the length.
            h.m_246336_(java.util.Arrays.equals(got, png), "the picture comes back whole");

            // A missing one is refused with its HTTP status.
            String key = "";
            try { ImageService.fetch(base + "/missing.png", 4_194_304, 5); }
            catch (ImageException e) { key = e.key() + " " + e.detail(); }
            h.m_246336_(key.equals("http 404"), "a missing picture says so: " + key);

            // More than the limit is refused.
            key = "";
            // A limit one byte below the picture's size is the smallest case that must be refused.
            try { ImageService.fetch(base + "/map.png", png.length - 1, 5); }
            catch (ImageException e) { key = e.key(); }
            h.m_246336_(key.equals("too_big"), "more than the limit is refused: " + key);

            // Only http and https addresses are fetched.
            key = "";
            // Only the scheme is wrong with this address, so the expected key is the one for a bad
            // address.
            try { ImageService.fetch("ftp://example.com/a.png", 1024, 5); }
            catch (ImageException e) { key = e.key(); }
            h.m_246336_(key.equals("bad_address"), "only http and https: " + key);

            // And a panel loads its own web picture.
            PanelSettings.Image image = new PanelSettings.Image(
                    PanelSettings.Source.WEB, base + "/map.png", "", PanelSettings.Fit.INSIDE, 0);
            // sourceBytes must equal the length served, which shows that the URL field of a WEB
            // source was the address fetched.
            ImageService.Picture p = ImageService.loadNow(image, 2, 1);
            h.m_246336_(p.loaded().ok() && p.loaded().sourceBytes() == png.length,
                    "loading a panel's web picture: " + p.loaded());
        } finally {
            // stop(0) does not wait for open exchanges to finish.
            web.stop(0);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_images_folder_lists_and_reads_only_its_own_files(GameTestHelper h)
            throws Exception {
        // A random eight-character suffix keeps the name from clashing with real files or with
        // leftovers from another run.
        String name = "su_test_" + java.util.UUID.randomUUID().toString().substring(0, 8) + ".png";
        Path file = ImageService.folder().resolve(name);
        // Writes into the live images folder, so the finally block below must delete the file.
        Files.write(file, picture(320, 160, "png"));
        try {
            var files = ImageService.folderFiles();
            var f = files.stream().filter(x -> x.name().equals(name)).findFirst().orElse(null);
            // f is checked for null first, so a missing entry fails the check instead of throwing;
            // the listed byte count must equal the file's size on disk.
            h.m_246336_(f != null && f.width() == 320 && f.height() == 160
                    && f.bytes() == Files.size(file),
                    "the file is listed with its size: " + f);

            // Names that try to leave are never resolved.
            h.m_246336_(ImageService.resolve("../server.properties").isEmpty()
                            && ImageService.resolve("a/b.png").isEmpty()
                            && ImageService.resolve(name).isPresent(),
                    "no way out of the folder");

            // A FOLDER source takes its file name from the third field and leaves the URL empty;
            // the WEB images do the opposite.
            PanelSettings.Image picked = new PanelSettings.Image(
                    PanelSettings.Source.FOLDER, "", name, PanelSettings.Fit.FILL, 0);
            // sourceWidth 320 confirms that the file written above is the one decoded.
            ImageService.Picture p = ImageService.loadNow(picked, 2, 1);
            h.m_246336_(p.loaded().ok() && p.loaded().sourceWidth() == 320,
                    "a panel's folder picture loads: " + p.loaded());

            // A file that has since gone is the panel's error to show, not a crash.
            String key = "";
            // This image names a file that was never written, so loading must throw rather than
            // return.
            try {
                ImageService.loadNow(new PanelSettings.Image(
                        PanelSettings.Source.FOLDER, "", "su_no_such_file.png",
                        PanelSettings.Fit.FILL, 0), 2, 1);
            } catch (ImageException e) {
                key = e.key();
            }
            h.m_246336_(key.equals("no_file"), "a missing file says so: " + key);
        } finally {
            // deleteIfExists does not throw if the file is already gone, so cleanup cannot mask
            // the test's own result.
            Files.deleteIfExists(file);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void pictures_go_out_in_pieces_and_a_panel_takes_the_result(GameTestHelper h)
            throws Exception {
        // Pieces of at most 32 KB, joined in order on the other side.
        byte[] png = new byte[2 * 32_768 + 123]; // 2 pieces + a small third
        // The fixed seed gives the same bytes on every run; the total is 2 × 32768 + 123 = 65659,
        // so split must return two full pieces and a third of 123.
        new java.util.Random(7).nextBytes(png);
        var parts = ImageChunkPacket.split("abc", png);
        h.m_246336_(parts.size() == 3 && parts.get(2).data().length == 123,
                "cut into pieces of 32 KB: " + parts.size());
        var joined = new ByteArrayOutputStream();
        for (var part : parts) {
            // Each piece is encoded into its own fresh buffer and decoded back, and the data is
            // appended in list order, so the joined bytes must rebuild the original exactly.
            var buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            part.encode(buf);
            joined.writeBytes(ImageChunkPacket.decode(buf).data());
        }
        h.m_246336_(java.util.Arrays.equals(joined.toByteArray(), png),
                "the pieces join up again");

        // A 2-block wide panel whose picture is applied to every block of it.
        ServerLevel level = h.m_177100_();
        BlockPos o = h.m_177449_(new BlockPos(16, 1, 4));
        var state = ModBlocks.DISPLAY_PANEL.get().m_49966_()
                .m_61124_(com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.FACING,
                        net.minecraft.core.Direction.NORTH);
        // connected is given the level and the position, so the state placed depends on the
        // neighbours present at that moment.
        level.m_7731_(o, com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.connected(state, level, o), 3);
        // The second block goes one step to the panel's right for a north-facing panel, which
        // makes the panel two blocks wide; it is placed after o, so its state is computed with o
        // already there.
        BlockPos second = o.m_121945_(com.tortavik.bsp_server_utilities.panel.PanelShape.right(net.minecraft.core.Direction.NORTH));
        level.m_7731_(second, com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.connected(state, level, second), 3);

        // The trailing 15 is the refresh value that gives the timer checked below; the same
        // address with 0 at the end of the test gets none.
        PanelSettings.Image image = new PanelSettings.Image(
                PanelSettings.Source.WEB, "https://example.com/map.png", "",
                PanelSettings.Fit.INSIDE, 15);
        com.tortavik.bsp_server_utilities.panel.PanelSettings base =
                new com.tortavik.bsp_server_utilities.panel.PanelSettings(
                        com.tortavik.bsp_server_utilities.panel.PanelSettings.Mode.IMAGE,
                        0xFF0C0E12,
                        java.util.List.of(),
                        image, "admin", 0);
        // Settings are saved at o only, and the later reads from second show that they reach every
        // block of the panel.
        com.tortavik.bsp_server_utilities.panel.PanelShape.save(
                level, o, net.minecraft.core.Direction.NORTH, base);
        // The timer must exist as soon as the settings are saved, before any picture has loaded.
        h.m_246336_(ImageService.nextRefresh(level, o) != null,
                "a web picture with a refresh time gets a timer");

        // Run the loader's back half directly, without the network.
        ImageService.Picture pic = ImageService.process(picture(256, 128, "png"), 2, 1, 128);
        // apply is given the image the result was made for, so it can compare that image with what
        // the panel shows now.
        ImageService.apply(level, o, image, pic, pic.loaded());
        // Read from second, not o, so the check covers the block that apply was not called on.
        com.tortavik.bsp_server_utilities.panel.PanelSettings now =
                ((DisplayPanelBlockEntity) level.m_7702_(second)).settings();
        h.m_246336_(now.loaded().hash().equals(pic.loaded().hash())
                        && now.loaded().width() == 256,
                "every block of the panel knows the picture: " + now.loaded());
        // The bytes cached under the hash must be the same as the processed PNG.
        h.m_246336_(java.util.Arrays.equals(ImageService.cached(pic.loaded().hash()), pic.png()),
                "and the server keeps its bytes to send");

        // A result for an address the panel no longer shows is dropped.
        PanelSettings.Image other = new PanelSettings.Image(
                PanelSettings.Source.WEB, "https://example.com/other.png", "",
                PanelSettings.Fit.INSIDE, 0);
        // This result is for other.png while the panel still shows map.png, so the successful
        // record from the apply above must survive; the check depends on that earlier apply having
        // run first.
        ImageService.apply(level, o, other, null, PanelSettings.Loaded.failed("http", "500"));
        h.m_246336_(((DisplayPanelBlockEntity) level.m_7702_(o)).settings().loaded().ok(),
                "a result for a source the panel no longer shows is ignored");

        // A failure is written, so the settings screen can say what went wrong.
        ImageService.apply(level, o, image, null, PanelSettings.Loaded.failed("http", "404"));
        // The image matches what the panel shows, so this failure is written, and error and detail
        // keep the two strings passed to failed.
        PanelSettings failed = ((DisplayPanelBlockEntity) level.m_7702_(o)).settings();
        h.m_246336_(failed.loaded().error().equals("http") && failed.loaded().detail().equals("404"),
                "a failure is written for the settings screen to show: " + failed.loaded());

        // And with refresh off, there is nothing to re-fetch.
        com.tortavik.bsp_server_utilities.panel.PanelShape.save(level, o,
                net.minecraft.core.Direction.NORTH, failed.withImage(new PanelSettings.Image(
                        PanelSettings.Source.WEB, image.url(), "",
                        PanelSettings.Fit.INSIDE, 0)));
        // The saved settings differ from failed only in the refresh value 0, so a null timer shows
        // that 0 turns refreshing off.
        h.m_246336_(ImageService.nextRefresh(level, o) == null,
                "with the timer off the panel has none");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void a_panel_loads_its_picture_in_the_background(GameTestHelper h) throws Exception {
        // The asynchronous path end to end: loading a panel whose picture is in the images
        // folder decodes it in the background and a moment later the panel has it.
        String name = "su_test_" + java.util.UUID.randomUUID().toString().substring(0, 8) + ".png";
        Path file = ImageService.folder().resolve(name);
        // 300 x 150, which must be scaled down for a 1 x 1 panel.
        Files.write(file, picture(300, 150, "png"));
        ServerLevel level = h.m_177100_();
        BlockPos o = h.m_177449_(new BlockPos(16, 1, 10));
        var state = ModBlocks.DISPLAY_PANEL.get().m_49966_()
                .m_61124_(com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.FACING,
                        net.minecraft.core.Direction.NORTH);
        level.m_7731_(o, com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.connected(state, level, o), 3);

        PanelSettings.Image image = new PanelSettings.Image(
                PanelSettings.Source.FOLDER, "", name, PanelSettings.Fit.INSIDE, 0);
        // Saved before load, because load is given only the level and the position and takes the
        // picture source from what is stored there.
        com.tortavik.bsp_server_utilities.panel.PanelShape.save(level, o,
                net.minecraft.core.Direction.NORTH, new com.tortavik.bsp_server_utilities.panel.PanelSettings(
                        com.tortavik.bsp_server_utilities.panel.PanelSettings.Mode.IMAGE, 0xFF0C0E12,
                        java.util.List.of(), image, "admin", 0));
        // The result lands later, so the checks are chained after this call instead of following
        // it directly.
        ImageService.load(level, o);

        // The file is deleted only in the final step, after the picture has reached the panel,
        // because the background load reads it from the folder.
        h.m_177425_().m_177552_(() ->
                h.m_246336_(((DisplayPanelBlockEntity) level.m_7702_(o)).settings().loaded().ok(),
                        "the picture arrives on the panel")
        ).m_177562_(() -> {
            var l = ((DisplayPanelBlockEntity) level.m_7702_(o)).settings().loaded();
            // A 1 x 1 panel allows 128 per side, so 300 x 150 comes down to 128 wide; the hash
            // must also have bytes cached for sending.
            h.m_246336_(l.sourceWidth() == 300 && l.width() == 128
                            && ImageService.cached(l.hash()) != null,
                    "scaled for a 1 x 1 panel and kept to send: " + l);
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
        }).m_177543_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void pictures_fit_inside_fill_and_crop_or_stretch(GameTestHelper h) {
        // Pure geometry: the picture and the area to give it, per fit. 2:1 picture into a square.
        com.tortavik.bsp_server_utilities.panel.PanelLayout.Fitted in =
                com.tortavik.bsp_server_utilities.panel.PanelLayout.fit(
                        PanelSettings.Fit.INSIDE, 200, 100, 400, 400);
        // Inside uses the smaller scale, 400 / 200 = 2, which gives 400 x 200 centred at y = (400
        // − 200) / 2 = 100, with the whole texture shown.
        h.m_246336_(in.w() == 400 && in.h() == 200 && in.x() == 0 && in.y() == 100
                        && in.u0() == 0 && in.v1() == 1,
                "fit inside: all of it, centred, bands above and below: " + in);

        com.tortavik.bsp_server_utilities.panel.PanelLayout.Fitted fill =
                com.tortavik.bsp_server_utilities.panel.PanelLayout.fit(
                        PanelSettings.Fit.FILL, 200, 100, 400, 400);
        // Fill uses the larger scale, 400 / 100 = 4, which makes the picture 800 x 400; only
        // columns 200 to 600 of the 800 show, so u runs from 0.25 to 0.75, compared with a
        // tolerance because these are floats.
        h.m_246336_(fill.w() == 400 && fill.h() == 400
                        && Math.abs(fill.u0() - 0.25f) < 0.0001
                        && Math.abs(fill.u1() - 0.75f) < 0.0001
                        && fill.v0() == 0 && fill.v1() == 1,
                "fill and crop: the area covered, the middle half of the width shown: " + fill);

        com.tortavik.bsp_server_utilities.panel.PanelLayout.Fitted st =
                com.tortavik.bsp_server_utilities.panel.PanelLayout.fit(
                        PanelSettings.Fit.STRETCH, 200, 100, 400, 400);
        // Stretch ignores both ratios: the full texture spans the full 400 x 400.
        h.m_246336_(st.w() == 400 && st.h() == 400 && st.u0() == 0 && st.u1() == 1 && st.v1() == 1,
                "stretch: all of it over the whole area: " + st);

        // Without a picture there is nothing to draw.
        h.m_246336_(com.tortavik.bsp_server_utilities.panel.PanelLayout.fit(
                        PanelSettings.Fit.INSIDE, 0, 0, 10, 10).w() == 0,
                "nothing to draw without a picture");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_saved_panel_keeps_the_servers_record_of_its_picture(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // A mock player is made an operator at level 4 for this test only; the finally block
        // removes the entry, so other tests see the op list unchanged.
        var admin = TestPlayers.mockServerPlayer(h);
        level.m_7654_().m_6846_().m_11307_()
                .m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        try {
            BlockPos o = h.m_177449_(new BlockPos(16, 1, 16));
            var state = ModBlocks.DISPLAY_PANEL.get().m_49966_()
                    .m_61124_(com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.FACING,
                            net.minecraft.core.Direction.NORTH);
            level.m_7731_(o, com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock.connected(state, level, o), 3);
            // Puts the player three blocks toward negative z from the centre of the panel block.
            Vec3 near = Vec3.m_82512_(o).m_82520_(0, 0, -3);
            admin.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);

            PanelSettings.Image image = new PanelSettings.Image(
                    PanelSettings.Source.FOLDER, "", "su_none.png", PanelSettings.Fit.INSIDE, 0);
            // The record the server holds: a 32-character hash and small sizes, stored through
            // withLoaded before any edit is made.
            PanelSettings.Loaded real = new PanelSettings.Loaded(
                    "0123456789abcdef0123456789abcdef", "PNG", 10, 10, 100, 10, 10, 1, "", "");
            com.tortavik.bsp_server_utilities.panel.PanelShape.save(level, o,
                    net.minecraft.core.Direction.NORTH, new com.tortavik.bsp_server_utilities.panel.PanelSettings(
                            com.tortavik.bsp_server_utilities.panel.PanelSettings.Mode.IMAGE, 0xFF0C0E12,
                            java.util.List.of(), image, "admin", 0).withLoaded(real));

            // A saved edit may change the settings, but never the record of the loaded picture.
            com.tortavik.bsp_server_utilities.panel.PanelSettings forged =
                    new com.tortavik.bsp_server_utilities.panel.PanelSettings(
                            com.tortavik.bsp_server_utilities.panel.PanelSettings.Mode.IMAGE, 0, java.util.List.of(),
                            image, "x", 0)
                            .withLoaded(new PanelSettings.Loaded(
                                    "ffffffffffffffffffffffffffffffff", "PNG", 1, 1, 1, 1, 1, 1, "", ""));
            // The edit carries the full serialised settings, with its own different Loaded record,
            // and must still be accepted as SAVED.
            h.m_246336_(com.tortavik.bsp_server_utilities.panel.PanelEditing.save(admin, o, forged.save())
                            == com.tortavik.bsp_server_utilities.panel.PanelEditing.Outcome.SAVED,
                    "saved");
            com.tortavik.bsp_server_utilities.panel.PanelSettings now =
                    ((DisplayPanelBlockEntity) level.m_7702_(o)).settings();
            // Background 0 came from the edit while loaded still equals real, so the save applied
            // the settings but kept the server's own picture record.
            h.m_246336_(now.loaded().equals(real) && now.background() == 0,
                    "the background changed, the picture record is the server's own: " + now.loaded());
        } finally {
            level.m_7654_().m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        h.m_177412_();
    }
}
