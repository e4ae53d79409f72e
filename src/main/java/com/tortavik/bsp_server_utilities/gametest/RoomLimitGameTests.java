package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.rooms.RoomLimit;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.rooms.RoomSettings;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** {@link RoomLimit}, and the clicks Compact Machines listens to. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomLimitGameTests {

    /**
     * Every test here runs on the template of this name and leaves the blocks it placed as it
     * found them.
     */
    private static final String EMPTY = "empty";

    @GameTest(m_177046_ = EMPTY)
    public void the_limit_refuses_at_or_over_it_and_says_how_many_to_give_back(GameTestHelper h) {
        // The arithmetic.
        h.m_246336_(!RoomLimit.refuses(false, false, 50, 0), "no limit set: never refused");
        // The limit is inclusive: 5 rooms of 5 is already refused, because a click here would make
        // a sixth.
        h.m_246336_(!RoomLimit.refuses(true, false, 4, 5)
                && RoomLimit.refuses(true, false, 5, 5)
                && RoomLimit.refuses(true, false, 7, 5),
                "refused at the limit and over it, not under");
        // Exemption wins over any count: 9 of 5 still passes.
        h.m_246336_(!RoomLimit.refuses(true, true, 9, 5), "an exempt player never");
        // Give back down to one under the limit: 7 of 5 keeps 4, so 3; 5 of 5 gives back 1; under
        // the limit, 0.
        h.m_246336_(RoomLimit.toGiveBack(5, 5) == 1 && RoomLimit.toGiveBack(7, 5) == 3
                && RoomLimit.toGiveBack(2, 5) == 0, "give back down to one under the limit");

        h.m_246336_(RoomLimit.exempt(true, Set.of(), ""), "operators are exempt");
        // The player's groups are matched against the configured one, case ignored; an empty
        // configured group exempts nobody.
        h.m_246336_(RoomLimit.exempt(false, Set.of("builders", "vip"), "VIP")
                        && !RoomLimit.exempt(false, Set.of("vip"), "")
                        && !RoomLimit.exempt(false, Set.of("default"), "vip"),
                "the configured group, case ignored; none configured, nobody by group");

        // What the player is told: at the limit, give one back; over it, how many.
        TranslatableContents full =
                (TranslatableContents)
                        RoomLimit.refusal(5, 5).m_214077_();
        TranslatableContents over =
                (TranslatableContents)
                        RoomLimit.refusal(7, 5).m_214077_();
        // The third argument of the over-limit message is the number to give back.
        h.m_246336_(full.m_237508_().equals("message.bsp_server_utilities.rooms.refused_full")
                        && over.m_237508_().equals("message.bsp_server_utilities.rooms.refused_over")
                        && over.m_237523_()[2].equals(3),
                "at the limit: give one back; over it: how many (3 for 7 of 5)");

        // The click itself: a chest is no machine, so there is nothing to do.
        h.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50087_);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
        // Only a click that would make a new room is the limit's business, so a non-machine block
        // gives NONE rather than a pass.
        h.m_246336_(RoomLimit.click(p, h.m_177100_(),
                        h.m_177449_(new BlockPos(1, 1, 1)))
                == RoomLimit.Outcome.NONE, "a chest is no machine: nothing to do");

        // The chest is removed so the template is left empty for the next test.
        h.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50016_);
        h.m_177412_();
    }

    /** Fires the right-click event a player's click on the block would, with the given hand. */
    private static PlayerInteractEvent.RightClickBlock click(GameTestHelper h,
            ServerPlayer p, InteractionHand hand, BlockPos rel) {
        // Positions in tests are relative to the structure; the event needs the absolute one, hit
        // at its centre from above.
        BlockPos pos = h.m_177449_(rel);
        return ForgeHooks.onRightClickBlock(p, hand, pos,
                new BlockHitResult(
                        Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void with_compact_machines_a_new_room_is_refused_at_the_limit_but_entering_never_is(
            GameTestHelper h) {
        // Without Compact Machines there is no machine to click, so the test passes without
        // checking anything.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info("BSP-Server Utilities test: "
                    + "Compact Machines is not loaded, no click is made (add -PwithCm)");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        Block normal = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("compactmachines", "machine_normal"));
        ItemStack device = new ItemStack(ForgeRegistries.ITEMS.getValue(CompactMachines.SHRINKING_DEVICE));

        BlockPos loose = new BlockPos(1, 1, 1);
        BlockPos bound = new BlockPos(3, 1, 1);
        BlockPos othersRoom = new BlockPos(5, 1, 1);

        // The clock starts at 1_000_000 so the refusal time below can be compared exactly.
        AtomicLong now = new AtomicLong(1_000_000L);
        ServerPlayer ann = TestPlayers.mockServerPlayer(h);
        ServerPlayer op = TestPlayers.mockServerPlayer(h);
        ServerPlayer cat = TestPlayers.mockServerPlayer(h);
        for (ServerPlayer p : List.of(ann, op, cat)) {
            p.m_21008_(InteractionHand.MAIN_HAND, device.m_41777_());
        }

        // A fresh in-memory database, so rows from other tests never count here.
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        try {
            // Both take the test clock so the once-a-second and once-a-minute limits can be
            // stepped through without waiting.
            RoomLimit.resetForTests(now::get);
            RoomList.resetForTests(now::get);
            // Limit 1, this server only.
            RoomSettings.useForTests(new RoomSettings(1, false, "", 7));
            h.m_177245_(loose, normal);
            h.m_177245_(bound, normal);
            h.m_177245_(othersRoom, normal);

            // Ann has no room yet: the new room passes, and the room list is
            // marked to be read again.
            PlayerInteractEvent.RightClickBlock e = click(h, ann, InteractionHand.MAIN_HAND, loose);
            h.m_246336_(!e.isCanceled() && RoomList.dirty(),
                    "no room yet, limit 1: the new room passes and the room list is read again at the next tick");

            // A room made for Ann, as Compact Machines would make it.
            ChunkPos annRoom = CmTestBridge.newRoom(server, ann.m_20148_());

            // Using the device on a loose machine would now make a second
            // room. Refused, and nothing was made.
            e = click(h, ann, InteractionHand.MAIN_HAND, loose);
            // FAIL on a cancelled event means Compact Machines never handles the click.
            h.m_246336_(e.isCanceled() && e.getCancellationResult() == InteractionResult.FAIL,
                    "one room, limit 1: the next new room is refused before Compact Machines sees it");
            // The machine has no room and Ann still owns exactly the one room made above.
            h.m_246336_(CompactMachines.connectedRoom(h.m_177347_(loose)).isEmpty()
                            && CompactMachines.countOwnedBy(server, ann.m_20148_()) == 1,
                    "nothing was made, the machine is still unbound");
            h.m_246336_(RoomLimit.refusedAt(ann.m_20148_()) == 1_000_000L, "the player was told");

            // The player is told at most once a second.
            now.addAndGet(500);
            click(h, ann, InteractionHand.MAIN_HAND, loose);
            // 500 ms after the refusal: the time told is unchanged.
            h.m_246336_(RoomLimit.refusedAt(ann.m_20148_()) == 1_000_000L, "not again within a second");
            now.addAndGet(600);
            click(h, ann, InteractionHand.MAIN_HAND, loose);
            // 1_000_000 + 500 + 600 = 1_001_100, past one second, so the refusal is told again.
            h.m_246336_(RoomLimit.refusedAt(ann.m_20148_()) == 1_001_100L, "again after a second");

            // Compact Machines reads the main hand whichever hand clicks, so
            // the off hand's event is refused too.
            h.m_246336_(click(h, ann, InteractionHand.OFF_HAND, loose).isCanceled(),
                    "the off hand's event is refused too: Compact Machines reads the main hand whichever hand clicks");
            // ...but the device in the off hand makes no room, so nothing is
            // refused.
            ItemStack held = ann.m_21205_();
            // The device moves to the off hand; it goes back afterwards so the later clicks still
            // hold it in the main hand.
            ann.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ann.m_21008_(InteractionHand.OFF_HAND, held);
            h.m_246336_(!click(h, ann, InteractionHand.OFF_HAND, loose).isCanceled(),
                    "the device in the off hand makes no room, so nothing is refused");
            ann.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            ann.m_21008_(InteractionHand.MAIN_HAND, held);

            // Entering a machine that already has a room is never refused,
            // however many rooms are taken — and at the limit it says nothing.
            CmTestBridge.bind(h.m_177347_(bound), annRoom);
            h.m_246336_(!click(h, ann, InteractionHand.MAIN_HAND, bound).isCanceled(),
                    "entering a machine that has a room is never refused");
            // One room at limit 1 is at the limit, not over it, so there is no warning.
            h.m_246336_(RoomLimit.warnedAt(ann.m_20148_()) == null, "at the limit, not over it: no warning");

            // Over the limit with a second room: entering their own room is
            // still allowed, with a warning.
            CmTestBridge.newRoom(server, ann.m_20148_());
            h.m_246336_(!click(h, ann, InteractionHand.MAIN_HAND, bound).isCanceled()
                            && RoomLimit.warnedAt(ann.m_20148_()) == now.get(),
                    "over the limit, entering their own room: still allowed, and warned");

            // The warning is repeated at most once a minute.
            long warned = now.get();
            now.addAndGet(30_000);
            click(h, ann, InteractionHand.MAIN_HAND, bound);
            // 30 s after the warning: not repeated.
            h.m_246336_(RoomLimit.warnedAt(ann.m_20148_()) == warned, "not again within a minute");
            now.addAndGet(31_000);
            click(h, ann, InteractionHand.MAIN_HAND, bound);
            // 61 s after it, past a minute: warned again at the current time.
            h.m_246336_(RoomLimit.warnedAt(ann.m_20148_()) == now.get(), "again after a minute");

            // At the limit, entering one's own room gives no warning.
            ChunkPos catRoom = CmTestBridge.newRoom(server, cat.m_20148_());
            CmTestBridge.bind(h.m_177347_(othersRoom), catRoom);
            // Cat has one room at limit 1: at the limit, so no warning.
            h.m_246336_(!click(h, cat, InteractionHand.MAIN_HAND, othersRoom).isCanceled()
                            && RoomLimit.warnedAt(cat.m_20148_()) == null,
                    "a player at the limit entering their room: no warning");

            // Entering someone else's room says nothing about one's own count.
            RoomLimit.resetForTests(now::get);
            // Ann is still over her limit, but the room entered is Cat's.
            click(h, ann, InteractionHand.MAIN_HAND, othersRoom);
            h.m_246336_(RoomLimit.warnedAt(ann.m_20148_()) == null,
                    "entering someone else's room says nothing about one's own count");

            // Cat is refused; an operator with a room is not.
            h.m_246336_(click(h, cat, InteractionHand.MAIN_HAND, loose).isCanceled(),
                    "cat has one room too: refused");
            // Ann's and Cat's refusals show the count alone refuses; an operator with one room
            // passes because operators are exempt.
            server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(
                    op.m_36316_(), 2, false));
            CmTestBridge.newRoom(server, op.m_20148_());
            h.m_246336_(!click(h, op, InteractionHand.MAIN_HAND, loose).isCanceled(),
                    "an operator with a room is not refused");
            // The operator is removed here and again in finally, so a failed check still leaves
            // the op list as it was.
            server.m_6846_().m_11307_().m_11393_(op.m_36316_());

            // The count is per player: somebody else's rooms are not Dan's.
            ServerPlayer dan = TestPlayers.mockServerPlayer(h);
            dan.m_21008_(InteractionHand.MAIN_HAND, device.m_41777_());
            // Dan has no room of his own, though Ann, Cat and the operator do.
            h.m_246336_(!click(h, dan, InteractionHand.MAIN_HAND, loose).isCanceled(),
                    "a player with no room is not refused because of anyone else's");

            // Per server: a room saved by another server does not count here.
            Storage.useForTests(alpha);
            // Dan's one room is written under beta only.
            db.saveRooms("beta", 1L, List.of(new RoomRow("beta", 0, 0,
                    dan.m_20148_(), 7, "", "", 0, "active", 0L, "", false, "")));
            RoomList.reload(server);
            // Drained before the click so the table read back is in place.
            alpha.drain();
            h.m_246336_(!click(h, dan, InteractionHand.MAIN_HAND, loose).isCanceled(),
                    "per server: a room on another server does not count here");

            // In network scope the room on beta counts, so the limit is reached.
            RoomSettings.useForTests(new RoomSettings(1, true, "", 7));
            // With network scope, Dan's room on beta makes 1 of 1, so the limit is reached.
            h.m_246336_(click(h, dan, InteractionHand.MAIN_HAND, loose).isCanceled(),
                    "network: the room on beta counts, so the limit is reached");

            // Without a limit nothing is refused.
            RoomSettings.useForTests(new RoomSettings(0, true, "", 7));
            // A limit of 0 means no limit: Ann at 2 rooms passes.
            h.m_246336_(!click(h, ann, InteractionHand.MAIN_HAND, loose).isCanceled(),
                    "with no limit nothing is refused");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the test fails with the cause attached.
            throw new AssertionError(e);
        } finally {
            // Every test hook goes back to null, even on failure; a leftover setting would break
            // the tests that expect the defaults.
            Storage.useForTests(null);
            RoomSettings.useForTests(null);
            RoomLimit.resetForTests(null);
            RoomList.resetForTests(null);
            server.m_6846_().m_11307_().m_11393_(op.m_36316_());
            h.m_177245_(loose, Blocks.f_50016_);
            h.m_177245_(bound, Blocks.f_50016_);
            h.m_177245_(othersRoom, Blocks.f_50016_);
        }
        h.m_177412_();
    }
}
