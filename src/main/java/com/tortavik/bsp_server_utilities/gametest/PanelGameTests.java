package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.network.PanelOpenPacket;
import com.tortavik.bsp_server_utilities.network.PanelSavePacket;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.panel.PanelEditing;
import com.tortavik.bsp_server_utilities.panel.PanelLayout;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.panel.PanelShape;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The display panel blocks: how blocks join into a panel - the largest full rectangle, the bezel on the
 * outside; how the settings belong to the panel and not to a block, and follow it when blocks are added or
 * its corner broken; how the text lines scale, shrink to fit and take the &amp; codes; and that only admins
 * place, dig, break and save them, and settings round trip through NBT and the packets.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class PanelGameTests {

    /**
     * With PrefixGameTestTemplate(false) the structure is looked up as "empty", not prefixed with
     * the class name.
     */
    private static final String EMPTY = "empty";

    /** Every panel here faces north. */
    private static final Direction FACING = Direction.NORTH;

    private static BlockState panel() {
        return ModBlocks.DISPLAY_PANEL.get().m_49966_().m_61124_(DisplayPanelBlock.FACING, FACING);
    }

    /** Place a block and wire its bezel. */
    private static void put(ServerLevel level, BlockPos pos) {
        // Flag 3 notifies the neighbours and sends the change to clients, as a player's placement
        // would.
        level.m_7731_(pos, DisplayPanelBlock.connected(panel(), level, pos), 3);
    }

    /** x steps along the panel, y steps up; with the north panel the origin is the bottom-left. */
    private static BlockPos at(BlockPos origin, int x, int y) {
        // Negative x goes left of the origin, which is how a column is added on the left further
        // down.
        return origin.m_5484_(PanelShape.right(FACING), x).m_6630_(y);
    }

    private static PanelSettings settingsAt(ServerLevel level, BlockPos pos) {
        // This is null when there is no block entity or it is not a panel, so saved.equals(...)
        // turns a missing entity into a failed assertion rather than an exception.
        return level.m_7702_(pos) instanceof DisplayPanelBlockEntity be ? be.settings() : null;
    }

    private static PanelSettings sample(String text) {
        return new PanelSettings(PanelSettings.Mode.TEXT, 0xFF0C0E12,
                List.of(new PanelSettings.Line(text, PanelSettings.Size.XL, 0xFFAA00, PanelSettings.Align.CENTRE, true)),
                PanelSettings.Image.NONE, "admin", 0L);
    }

    /** Out-of-range values become safe ones, and settings round trip through NBT. */
    @GameTest(m_177046_ = EMPTY)
    public void panel_settings_keep_to_their_limits_and_round_trip(GameTestHelper h) {
        var many = new ArrayList<PanelSettings.Line>();
        for (int i = 0; i < 20; i++) {
            // 100 characters and a trailing section code on each of 20 lines go past both the
            // 16-line and the 80-character limits; the alpha byte in 0xFF123456 must be dropped.
            many.add(new PanelSettings.Line("x".repeat(100) + "§c", PanelSettings.Size.L, 0xFF123456, PanelSettings.Align.LEFT, false));
        }
        // Every field is out of range: a background outside the swatches, an ftp address, a file
        // name with a path, and a refresh of 7 minutes, which is not one of the choices.
        PanelSettings s = new PanelSettings(PanelSettings.Mode.IMAGE, 0x12345678, many,
                new PanelSettings.Image(PanelSettings.Source.WEB, "ftp://example.com/a.png",
                        "../secret.png", PanelSettings.Fit.FILL, 7), "admin", 5L)
                .sanitised();

        h.m_246336_(s.lines().size() == 16
                        && s.lines().get(0).text().length() == 80,
                "16 lines of 80: " + s.lines().size());
        h.m_246336_(s.lines().get(0).colour() == 0x123456 && !s.lines().get(0).text().contains("§"),
                "colour as 0xRRGGBB, no section signs");
        h.m_246336_(s.background() == 0xFF0C0E12,
                "a background outside the swatches falls back to black");
        h.m_246336_(s.image().url().isEmpty() && s.image().file().isEmpty()
                        && s.image().refreshMinutes() == 0,
                "only http(s) addresses, no paths in file names, a refresh from the choices: " + s.image());

        // 0x000000 is a swatch, and 15 minutes is a refresh choice, so nothing here may be
        // changed.
        PanelSettings ok = new PanelSettings(PanelSettings.Mode.IMAGE, 0x000000, List.of(),
                new PanelSettings.Image(PanelSettings.Source.FOLDER, "https://example.com/a.png",
                        "spawn-map.png", PanelSettings.Fit.STRETCH, 15), "admin", 9L)
                .sanitised();
        h.m_246336_(ok.background() == 0x000000
                        && ok.image().url().equals("https://example.com/a.png")
                        && ok.image().file().equals("spawn-map.png")
                        && ok.image().refreshMinutes() == 15,
                "good values are kept: " + ok);

        // Both the clamped settings and the good ones must come back equal, so saving may not drop
        // or alter any field that sanitising kept.
        h.m_246336_(PanelSettings.load(ok.save()).equals(ok)
                        && PanelSettings.load(s.save()).equals(s),
                "saved and loaded unchanged");
        // Missing keys must load as the defaults instead of failing.
        h.m_246336_(PanelSettings.load(new CompoundTag())
                        .equals(PanelSettings.defaults()),
                "an empty tag is the defaults");

        h.m_177412_();
    }

    /** How blocks join into a panel, and which of their sides carry the bezel. */
    @GameTest(m_177046_ = EMPTY)
    public void panels_join_into_the_largest_full_rectangle_with_the_bezel_outside(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos o = h.m_177449_(new BlockPos(16, 1, 4));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                put(level, at(o, x, y));
            }
        }

        // Any block of the panel finds the same rectangle: 4 wide, 2 tall, origin bottom-left.
        PanelShape.Rect r = PanelShape.rectOf(level, at(o, 2, 1), FACING);
        h.m_246336_(r.origin().equals(o) && r.width() == 4 && r.height() == 2,
                "any block finds the 4 x 2 panel and its bottom-left block: " + r);

        // A bottom block in the middle joins left, right and up; its bottom is bezel.
        BlockState mid = level.m_8055_(at(o, 1, 0));
        h.m_246336_(mid.m_61143_(DisplayPanelBlock.LEFT) && mid.m_61143_(DisplayPanelBlock.RIGHT)
                        && mid.m_61143_(DisplayPanelBlock.UP) && !mid.m_61143_(DisplayPanelBlock.DOWN),
                "a bottom-middle block joins left, right and up, not down: " + mid);
        BlockState corner = level.m_8055_(at(o, 3, 0));
        h.m_246336_(!corner.m_61143_(DisplayPanelBlock.RIGHT) && !corner.m_61143_(DisplayPanelBlock.DOWN),
                "the bottom-right block has the bezel right and down (the light): " + corner);

        // A single block on top does not make the panel taller; it is a panel of its own.
        put(level, at(o, 0, 2));
        // The top row is a single block, so the largest full rectangle through the lower rows
        // stays 2 tall.
        h.m_246336_(PanelShape.rectOf(level, at(o, 1, 1), FACING).height() == 2,
                "a part row on top does not count");
        h.m_246336_(PanelShape.rectOf(level, at(o, 0, 2), FACING).width() == 1
                        && PanelShape.rectOf(level, at(o, 0, 2), FACING).height() == 1,
                "the odd block is a panel of its own");

        // Ten blocks in a row make a panel of eight at most.
        BlockPos o2 = h.m_177449_(new BlockPos(20, 5, 12));
        for (int x = 0; x < 10; x++) {
            put(level, at(o2, x, 0));
        }
        // Widths are capped at 8 even though ten blocks touch.
        h.m_246336_(PanelShape.rectAt(level, o2, FACING).width() == 8,
                "a row of 10 makes a panel of 8: " + PanelShape.rectAt(level, o2, FACING));

        // A panel facing the other way does not join.
        BlockState other = ModBlocks.DISPLAY_PANEL.get().m_49966_().m_61124_(DisplayPanelBlock.FACING, Direction.SOUTH);
        // This is placed next to the bottom-right corner facing south; the north panel must still
        // be 4 wide.
        level.m_7731_(at(o, 4, 0), other, 3);
        h.m_246336_(PanelShape.rectOf(level, at(o, 3, 0), FACING).width() == 4,
                "a panel facing the other way does not join");

        h.m_177412_();
    }

    /** Settings live on the panel: every block has them, growing the panel gives the new bottom-left block
     *  them, and breaking the bottom-left block leaves the next one - which already has them - in charge. */
    @GameTest(m_177046_ = EMPTY)
    public void settings_follow_the_panel_when_blocks_are_added_or_its_corner_is_broken(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos o = h.m_177449_(new BlockPos(16, 1, 8));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                put(level, at(o, x, y));
            }
        }

        // A save may start from any block of the panel, not only its origin, and must reach every
        // block.
        PanelSettings saved = PanelShape.save(level, at(o, 1, 1), FACING, sample("WELCOME"));
        h.m_246336_(saved.revision() > 0, "a save stamps a revision");
        for (BlockPos p : PanelShape.rectAt(level, o, FACING).blocks()) {
            h.m_246336_(saved.equals(settingsAt(level, p)), "every block holds the saved settings: " + p);
        }

        // Add a column on the left: the bottom-left block is now a new one. The panel must still show what
        // was saved.
        BlockPos newOrigin = at(o, -1, 0);
        // Both blocks of the column are needed; a single bottom block would not make a full 4 x 2
        // rectangle.
        put(level, newOrigin);
        put(level, at(o, -1, 1));
        PanelShape.Rect grown = PanelShape.rectOf(level, at(o, 0, 0), FACING);
        h.m_246336_(grown.origin().equals(newOrigin) && grown.width() == 4 && grown.height() == 2,
                "a column added on the left becomes the bottom-left: " + grown);
        h.m_246336_(saved.equals(settingsAt(level, newOrigin)),
                "and the new bottom-left block has the panel's settings, not the defaults: "
                        + settingsAt(level, newOrigin));

        // Break the bottom-left block again: the panel's new corner still has the settings.
        level.m_7731_(newOrigin, Blocks.f_50016_.m_49966_(), 3);
        // With the added column gone the origin is the original bottom-left block again.
        PanelShape.Rect after = PanelShape.rectOf(level, at(o, 1, 0), FACING);
        h.m_246336_(saved.equals(settingsAt(level, after.origin())),
                "with the bottom-left block broken the next one shows the same settings: " + after);

        // Join two panels: the panel whose settings are newer wins.
        BlockPos lone = at(o, 5, 0);
        put(level, lone);
        // The lone block is saved after the first panel, so its settings are the newer ones.
        PanelSettings newer = PanelShape.save(level, lone, FACING, sample("NEWER"));
        // These two blocks bridge the gap to the lone block only after both panels hold saved
        // settings.
        put(level, at(o, 3, 0));
        put(level, at(o, 4, 0));
        PanelShape.Rect joined = PanelShape.rectOf(level, at(o, 0, 0), FACING);
        PanelSettings won = settingsAt(level, at(o, 0, 0));
        h.m_246336_(won != null && won.lines().get(0).text().equals("NEWER") && won.equals(newer),
                "two panels joined keep the newer settings: " + joined + " " + won);

        h.m_177412_();
    }

    /** Only admins may place, dig and break panels; pistons and explosions cannot move them. */
    @GameTest(m_177046_ = EMPTY)
    public void only_admins_place_open_and_break_panels(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // Each test adds the admin to the server's op list at level 4, and the finally block takes
        // it off again, so op rights never carry over to other tests running on the same server.
        level.m_7654_().m_6846_().m_11307_().m_11381_(new ServerOpListEntry(
                admin.m_36316_(), 4, false));
        try {
            // Placing: a player who may not edit never gets a block; an admin does.
            BlockPos floor = h.m_177449_(new BlockPos(8, 1, 16));
            level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            // The hit is on the top face of the stone, so a placement lands on the block above the
            // floor.
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0),
                    Direction.UP, floor, false);
            ItemStack stack = new ItemStack(ModBlocks.DISPLAY_PANEL_ITEM.get());
            // Each player gets a copy, so one attempt cannot use up the stack of the other.
            player.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());
            InteractionResult refused = ((BlockItem) stack.m_41720_()).m_40576_(
                    new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, player.m_21205_(), hit));
            h.m_246336_(refused == InteractionResult.FAIL
                            && !level.m_8055_(floor.m_7494_()).m_60713_(ModBlocks.DISPLAY_PANEL.get()),
                    "a player who may not edit cannot place one: " + refused);
            admin.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());
            InteractionResult placed = ((BlockItem) stack.m_41720_()).m_40576_(
                    new BlockPlaceContext(level, admin, InteractionHand.MAIN_HAND, admin.m_21205_(), hit));
            h.m_246336_(placed.m_19077_()
                            && level.m_8055_(floor.m_7494_()).m_60713_(ModBlocks.DISPLAY_PANEL.get()),
                    "an admin can: " + placed);

            BlockPos pos = floor.m_7494_();
            BlockState state = level.m_8055_(pos);
            // A dig speed of 0 means the block can never be broken by digging.
            h.m_246336_(state.m_60625_(player, level, pos) == 0f
                            && state.m_60625_(admin, level, pos) > 0f,
                    "a player cannot dig it, an admin can");
            // Break events are posted straight to the Forge bus; the listener decides by
            // cancelling them.
            BlockEvent.BreakEvent byPlayer = new BlockEvent.BreakEvent(level, pos, state, player);
            MinecraftForge.EVENT_BUS.post(byPlayer);
            BlockEvent.BreakEvent byAdmin = new BlockEvent.BreakEvent(level, pos, state, admin);
            MinecraftForge.EVENT_BUS.post(byAdmin);
            h.m_246336_(byPlayer.isCanceled() && !byAdmin.isCanceled(),
                    "breaking is refused for a player (creative too) and allowed for an admin");
            // PushReaction.BLOCK stops pistons, and 3,600,000 is bedrock's resistance to
            // explosions.
            h.m_246336_(state.m_60811_() == PushReaction.BLOCK
                            && state.m_60734_().m_7325_() >= 3_600_000f,
                    "pistons and explosions leave it alone");

            // And the settings reach a client through the update tag.
            DisplayPanelBlockEntity be = (DisplayPanelBlockEntity) level.m_7702_(pos);
            // The client reads the settings from the "panel" compound of the update tag.
            h.m_246336_(be != null && PanelSettings.load(be.m_5995_()
                            .m_128469_("panel")).equals(be.settings()),
                    "the update tag carries the settings to clients");
        } finally {
            // This removal runs even when an assertion throws, so a failed test leaves no op entry
            // behind.
            level.m_7654_().m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        h.m_177412_();
    }

    /** A nominal width: six per character, formatting codes not counted. Not a real font's, but every
     *  size's in the same measure, and fitting is about comparing them. */
    private static int fakeWidth(String s) {
        // For example, "§lHi" is counted as "Hi", which is 12.
        return s.replaceAll("§.", "").length() * 6;
    }

    private static PanelSettings.Line line(String text, PanelSettings.Size size, PanelSettings.Align align) {
        return new PanelSettings.Line(text, size, 0xFFFFFF, align, false);
    }

    /** Lines scale with the panel's height, stack centred and shrink to fit. */
    @GameTest(m_177046_ = EMPTY)
    public void text_lines_scale_with_the_panel_fit_its_width_and_take_and_codes(GameTestHelper h) {
        // An XL line fills a quarter of the panel's height, whether the panel is 4 x 2 or 8 x 4 blocks.
        var two = List.of(
                line("TITLE", PanelSettings.Size.XL, PanelSettings.Align.CENTRE),
                line("small", PanelSettings.Size.S, PanelSettings.Align.LEFT));
        // Sizes are in blocks; at 64 per block a 4 x 2 face is 256 x 128, so XL is 128 * 0.25 = 32
        // tall, and on an 8 x 4 face it is 64.
        var a = PanelLayout.layout(two, 4, 2, PanelGameTests::fakeWidth);
        var b = PanelLayout.layout(two, 8, 4, PanelGameTests::fakeWidth);
        h.m_246336_(
                Math.abs(a.get(0).slotHeight() / 128f - b.get(0).slotHeight() / 256f) < 0.001f
                        && Math.abs(a.get(0).slotHeight() - 128f * 0.25f) < 0.01f,
                "an XL line is a quarter of the panel's height on any size of panel (D44): "
                        + a.get(0).slotHeight() + " " + b.get(0).slotHeight());
        // S is a third of XL; 2.9 rather than 3 leaves room for float error.
        h.m_246336_(a.get(0).slotHeight() > a.get(1).slotHeight() * 2.9f,
                "XL is three times S: " + a.get(0).slotHeight() + " / " + a.get(1).slotHeight());

        // The two lines are centred top to bottom.
        float mid = (a.get(0).slotTop() + a.get(1).slotTop() + a.get(1).slotHeight()) / 2f;
        h.m_246336_(Math.abs(mid - 128f / 2f) < 0.5f,
                "the lines are centred top to bottom: " + mid);

        // The anchors: centred on the face, or inset from the left.
        h.m_246336_(a.get(0).x() == 128f && a.get(1).x() == 7f,
                "centred and left anchors: " + a.get(0).x() + " " + a.get(1).x());
        h.m_246336_(Math.abs(a.get(0).left() - (a.get(0).x() - a.get(0).width() / 2f)) < 0.01f,
                "a centred line's left edge is half its width before the centre");

        // A line too wide for the face shrinks to the face's width rather than spilling off.
        var wide = PanelLayout.layout(
                List.of(line("x".repeat(80), PanelSettings.Size.XL, PanelSettings.Align.RIGHT)),
                2, 1, PanelGameTests::fakeWidth);
        // A 2-block face is 128 wide; less 7 on each side leaves 114.
        float room = 114f;
        h.m_246336_(Math.abs(wide.get(0).width() - room) < 0.01f
                        && wide.get(0).scale() < wide.get(0).slotHeight() / 8f,
                "a line too wide is shrunk to the face's width: " + wide.get(0).width());

        // More lines than the face can hold are scaled down together, still inside the bezel.
        var many = new ArrayList<PanelSettings.Line>();
        for (int i = 0; i < 16; i++) {
            many.add(line("line " + i, PanelSettings.Size.XL, PanelSettings.Align.CENTRE));
        }
        var squeezed = PanelLayout.layout(many, 2, 1, PanelGameTests::fakeWidth);
        var last = squeezed.get(squeezed.size() - 1);
        // A 1-block face is 64 tall; with 4 of bezel at top and bottom, the lines must fit between
        // 4 and 60, plus a little float slack.
        h.m_246336_(squeezed.get(0).slotTop() >= 4f
                        && last.slotTop() + last.slotHeight() <= 60.01f,
                "too many lines are scaled down together to fit inside the bezel: " + last.slotTop());

        // & codes become formatting codes; bold lines start bold; plain drops the codes.
        h.m_246336_(PanelLayout.codes("&6gold &lbold && &zno", false).equals(
                        "§6gold §lbold && &zno"),
                "& codes become formatting codes, others stay: " + PanelLayout.codes("&6gold &lbold && &zno", false));
        // plain also lowercases, so "&6Gold &rText" becomes "gold text".
        h.m_246336_(PanelLayout.codes("Hi", true).equals("§lHi")
                        && PanelLayout.plain("&6Gold &rText").equals("gold text"),
                "bold starts bold; plain drops the codes");
        h.m_246336_(PanelLayout.layout(List.of(), 4, 2, PanelGameTests::fakeWidth).isEmpty(),
                "no lines, nothing placed");

        h.m_177412_();
    }

    /** The server checks a save: the sender must be an admin within reach and the block a panel. The
     *  packets round trip. */
    @GameTest(m_177046_ = EMPTY)
    public void saving_a_panel_is_checked_on_the_server(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        level.m_7654_().m_6846_().m_11307_().m_11381_(new ServerOpListEntry(
                admin.m_36316_(), 4, false));
        try {
            BlockPos o = h.m_177449_(new BlockPos(16, 1, 18));
            put(level, o);
            put(level, at(o, 1, 0));
            // The panel is placed by "owner"; a later save naming someone else must not replace
            // that.
            PanelShape.save(level, o, FACING, sample("FIRST").withPlacedBy("owner"));

            // Three blocks north of the centre is in front of a north-facing panel and within
            // reach; 100 blocks along x is out of reach.
            Vec3 near = Vec3.m_82512_(o).m_82520_(0, 0, -3);
            player.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
            admin.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);

            PanelSettings attempt = sample("SECOND").withPlacedBy("someone_else");

            // The refusal must leave the stored lines unchanged, not just report REFUSED.
            h.m_246336_(PanelEditing.save(player, o, attempt.save()) == PanelEditing.Outcome.REFUSED
                            && settingsAt(level, o).lines().get(0).text().equals("FIRST"),
                    "a player who may not edit changes nothing");
            // The block above is air; the admin is used here, so the refusal comes from the target
            // and not from permissions.
            h.m_246336_(PanelEditing.save(admin, o.m_7494_(), attempt.save()) == PanelEditing.Outcome.NOT_A_PANEL,
                    "a save aimed at something else is refused");

            admin.m_6027_(near.f_82479_ + 100, near.f_82480_, near.f_82481_);
            h.m_246336_(PanelEditing.save(admin, o, attempt.save()) == PanelEditing.Outcome.TOO_FAR,
                    "an admin far away cannot save");

            admin.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
            h.m_246336_(PanelEditing.save(admin, o, attempt.save()) == PanelEditing.Outcome.SAVED,
                    "an admin nearby saves");

            // The whole panel carries the saved settings; the panel keeps who placed it.
            PanelSettings now = settingsAt(level, at(o, 1, 0));
            h.m_246336_(now.lines().get(0).text().equals("SECOND") && now.placedBy().equals("owner"),
                    "every block has the new lines, and who placed it comes from the panel, not the client: " + now);

            // The packets carry the settings through as NBT and as a file list.
            PanelOpenPacket open = new PanelOpenPacket(o, 2, 1, now.save(), "BSP-Spawn",
                    List.of(new ImageService.FolderFile("spawn-map.png", 312_000L, 1024, 512)));
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            open.encode(buf);
            // decode reads the same buffer from its start, which encode left at index 0.
            PanelOpenPacket back = PanelOpenPacket.decode(buf);
            h.m_246336_(back.origin().equals(o) && back.width() == 2
                            && back.server().equals("BSP-Spawn")
                            && back.files().equals(open.files())
                            && PanelSettings.load(back.settings()).equals(now),
                    "the open packet round trips");
            PanelSavePacket save = new PanelSavePacket(o, now.save());
            // A fresh buffer is needed because the first one has already been read.
            buf = new FriendlyByteBuf(Unpooled.buffer());
            save.encode(buf);
            h.m_246336_(PanelSettings.load(PanelSavePacket.decode(buf).settings()).equals(now),
                    "the save packet round trips");
        } finally {
            level.m_7654_().m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        h.m_177412_();
    }
}
