/*
 * Game tests for the rooms page. The first test checks the ordering comparator, a packet round
 * trip through a byte buffer, and which /su commands a non-staff player's command source can fully
 * parse. The second runs only with Compact Machines loaded. It swaps in test hooks for Storage,
 * RoomList, RoomLosses and RoomSettings, builds one player's page, and walks every give-back
 * outcome. The finally block resets each hook to null and removes grace entries, so the shared
 * statics do not leak into other tests.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.brigadier.ParseResults;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.rooms.RoomSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomsPage;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomsPageGameTests {

    /**
     * Structure name both tests use; with the class prefix turned off, it is used as written.
     */
    private static final String EMPTY = "empty";

    /**
     * Only server, x, size, name and grace vary; grace rooms also get a nonzero time left and the
     * reason "burnt", and all other fields stay fixed.
     */
    private static RoomsViewPacket.Room room(String server, int x, int size, String name, boolean grace) {
        return new RoomsViewPacket.Room(server, x, 0, size, name, "", 0, grace, grace ? 1000L : 0L,
                grace ? "burnt" : "", 0);
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_page_is_ordered_and_crosses_the_wire_and_only_rooms_is_open_to_players(GameTestHelper h) {
        List<RoomsViewPacket.Room> rooms = new ArrayList<>(List.of(
                room("beta", 1, 13, "Far", false),
                room("alpha", 2, 7, "Farm", false),
                room("alpha", 3, 3, "", true),
                room("alpha", 4, 11, "Ore", false),
                room("beta", 5, 9, "", true),
                room("alpha", 6, 7, "Bees", false)));
        // Expected order traced: alpha's live rooms come first, Ore (11, x4), then the size-7 tie
        // broken by name, Bees (x6) before Farm (x2). Beta's live Far (x1) follows. Grace rooms
        // come last, biggest first, so beta's 9 (x5) precedes alpha's 3 (x3), giving 4, 6, 2, 1,
        // 5, 3.
        rooms.sort(RoomsPage.order("alpha"));
        List<Integer> xs = rooms.stream().map(RoomsViewPacket.Room::x).toList();
        h.m_246336_(xs.equals(List.of(4, 6, 2, 1, 5, 3)),
                "this server's rooms, then other servers', then rooms in grace; biggest first, "
                + "then by name: got " + xs);

        // The list is copied into an unmodifiable snapshot, so the packet compared after decoding
        // cannot see later changes to rooms.
        RoomsViewPacket p = new RoomsViewPacket(5, 4, true, false, "alpha", 7, List.copyOf(rooms));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        p.encode(buf);
        // Decoding reads the same buffer from its start, so any field encode writes but decode
        // skips, or reads in another order, breaks the equality check below.
        RoomsViewPacket back = RoomsViewPacket.decode(buf);
        h.m_246336_(back.equals(p), "the page arrives as sent");

        // A player who is not staff: the command is reached when the whole input
        // parses without errors.
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        ParseResults<CommandSourceStack> parse =
                server.m_129892_().m_82094_().parse("su rooms", player.m_20203_());
        // Brigadier stops at a literal whose requirement the source fails, which leaves input
        // unread; reaching the command therefore means the reader is exhausted and no exceptions
        // were recorded.
        boolean reached = !parse.getReader().canRead() && parse.getExceptions().isEmpty();
        boolean cm = CompactMachines.present();
        // The expected result follows CompactMachines.present(), so this holds whether or not that
        // mod is loaded.
        h.m_246336_(reached == cm,
                "a player who is not staff reaches /su rooms exactly where Compact Machines runs ("
                + cm + "), got " + reached);
        // ...and the staff commands stay out of that player's reach.
        for (String staff : List.of("su status", "su clearitems", "su rules", "su players",
                "su setup", "su icons", "su serverimages", "su clientcheck", "su client", "su away")) {
            ParseResults<CommandSourceStack> panel =
                    server.m_129892_().m_82094_().parse(staff, player.m_20203_());
            // Each staff command must stop short, with either input left unread or an error
            // recorded.
            h.m_246336_(panel.getReader().canRead() || !panel.getExceptions().isEmpty(),
                    "and never the staff commands: /" + staff + " was reached");
        }
        h.m_177412_();
    }

    /** Days since the epoch that the test clock is set to. */
    private static final long ESTABLISHED_DAYS = 900;

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void with_compact_machines_the_page_shows_a_players_rooms_and_one_is_given_back(GameTestHelper h) {
        // Without the mod there are no machine blocks or rooms to make, so the test passes early
        // instead of failing.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info(
                    "BSP-Server Utilities test: Compact Machines is not loaded, no page is made (add -PwithCm)");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        Block normal = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("compactmachines", "machine_normal"));
        BlockPos placedRel = new BlockPos(1, 1, 1);

        // One in-memory backend serves both servers: alpha works through Storage, and beta's row
        // is written straight into db below.
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        // A frozen clock of 900 days in milliseconds (77,760,000,000). Because it never advances,
        // a fresh loss still shows its full grace time.
        long now = ESTABLISHED_DAYS * 86_400_000L;
        List<ChunkPos> made = new ArrayList<>();
        try {
            Storage.useForTests(alpha);
            RoomList.resetForTests(() -> now);
            RoomLosses.useClockForTests(() -> now);
            // These are the values the page must echo: limit 5, network on, 7 grace days.
            RoomSettings.useForTests(new RoomSettings(5, true, "", 7));
            ServerPlayer ann = TestPlayers.mockServerPlayer(h);
            ServerPlayer bob = TestPlayers.mockServerPlayer(h);

            // Ann gets three rooms (free, placed and lost) and Bob one, so ownership can be
            // checked; each room is recorded in made for cleanup.
            ChunkPos free = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos placed = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos lost = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos bobs = CmTestBridge.newRoom(server, bob.m_20148_());
            made.addAll(List.of(free, placed, lost, bobs));
            // A machine standing in her second room.
            h.m_177245_(placedRel, normal);
            // The machine block is bound to the placed room at its absolute position, which is
            // what later blocks its give-back.
            CmTestBridge.bind(h.m_177347_(placedRel), placed);
            // One she lost.
            RoomLosses.lose(server, lost, "burnt");
            // ...and one of hers on beta.
            db.saveRooms("beta", 1L, List.of(new RoomRow("beta", 40, 41,
                    ann.m_20148_(), 13, "Base", "minecraft:overworld 1 2 3", 1, "active", 0L, "", false, "")));
            // The loss and beta's row are recorded before the reload so the room list includes
            // both.
            RoomList.reload(server);
            alpha.drain();

            RoomsViewPacket page = RoomsPage.view(ann);
            h.m_246336_(page.limit() == 5 && page.network() && !page.exempt()
                    && page.server().equals("alpha") && page.graceDays() == 7, "the settings: " + page);
            // The room on beta counts; the one in grace does not.
            h.m_246336_(page.count() == 3, "two rooms here count and one on beta; the lost one does not: " + page.count());
            // But the page lists every room of hers.
            h.m_246336_(page.rooms().size() == 4, "every room of hers on the page: " + page.rooms());
            // The lost room is at index 3, last. Its time left is 7 × 86,400,000 = 604,800,000 ms,
            // because the clock has not moved since the loss.
            h.m_246336_(page.rooms().get(3).grace() && page.rooms().get(3).x() == lost.f_45578_
                    && page.rooms().get(3).reason().equals("burnt")
                    && page.rooms().get(3).graceLeftMs() == 7 * 86_400_000L,
                    "the lost room comes last, with why and how long is left");
            // The other server's room: listed, and given back only there.
            h.m_246336_(page.rooms().get(2).server().equals("beta")
                    && page.rooms().get(2).give() == 2
                    && page.rooms().get(2).machine().equals("minecraft:overworld"),
                    "beta's room after this server's, given back only on beta (Z4), with the dimension its machine stands in and never the coordinates (D457)");
            // The two local rooms are found by chunk position because this test does not fix their
            // order relative to each other.
            RoomsViewPacket.Room withMachine = page.rooms().stream()
                    .filter(r -> r.x() == placed.f_45578_ && r.z() == placed.f_45579_)
                    .findFirst().orElseThrow();
            RoomsViewPacket.Room empty = page.rooms().stream()
                    .filter(r -> r.x() == free.f_45578_ && r.z() == free.f_45579_)
                    .findFirst().orElseThrow();
            // Code 1 means the machine must be picked up first; a value with no space shows the
            // coordinates were dropped.
            h.m_246336_(withMachine.give() == 1 && withMachine.machines() == 1
                    && !withMachine.machine().isEmpty() && !withMachine.machine().contains(" "),
                    "a room with a placed machine: pick it up first (R3); its dimension only (D457): "
                    + withMachine.machine());
            h.m_246336_(empty.give() == 0 && empty.machine().isEmpty(),
                    "an empty room with no machine placed can be given back");

            // Bob cannot give back her room.
            h.m_246336_(RoomsPage.giveBack(bob, free) == RoomsPage.GiveBack.NOT_YOURS,
                    "nobody gives back someone else's room");
            // The refusals are checked before the successful give-back so that free is still an
            // ordinary room when Bob tries it.
            h.m_246336_(RoomsPage.giveBack(ann, placed) == RoomsPage.GiveBack.PLACED,
                    "nor one with a placed machine");
            h.m_246336_(RoomsPage.giveBack(ann, lost) == RoomsPage.GiveBack.GRACE,
                    "nor one already in grace");

            h.m_246336_(RoomsPage.giveBack(ann, free) == RoomsPage.GiveBack.GIVEN,
                    "her empty room is given back");
            // orElse("") makes a missing grace entry fail the assertion instead of throwing.
            h.m_246336_(RoomGrace.get(server).get(free).map(RoomGrace.Entry::reason).orElse("")
                            .equals("given_back"),
                    "it is in grace, given back");
            // The count drops from 3 to 2 because a given-back room is in grace.
            h.m_246336_(RoomsPage.view(ann).count() == 2, "and no longer counts");

            // The give-back is in the action log.
            boolean logged = ActionLog.recent(server, 50, false, List.of("room")).stream()
                    .anyMatch(e -> e.actor().equals(ann.m_36316_().getName())
                            && e.text().contains(free.f_45578_ + ", " + free.f_45579_)
                            && e.roleLabel().equals("Player"));
            // The check looks through the last 50 "room" log entries for one naming Ann as a
            // Player, with the room's "x, z".
            h.m_246336_(logged, "the action log says she gave it back (D448)");

            // A second attempt does nothing more than the page already said.
            h.m_246336_(RoomsPage.giveBack(ann, free) == RoomsPage.GiveBack.GRACE,
                    "giving it back twice does nothing more");
        } catch (RuntimeException e) {
            // Runtime exceptions and assertion failures propagate unchanged.
            throw e;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the test fails with the original cause attached.
            throw new AssertionError(e);
        } finally {
            // Every hook is reset even on failure, so later tests see the normal storage, clock
            // and settings.
            Storage.useForTests(null);
            RoomList.resetForTests(null);
            RoomLosses.useClockForTests(null);
            RoomSettings.useForTests(null);
            // This removes the grace entries added by the loss and the give-back, which would
            // otherwise outlive the test.
            made.forEach(r -> RoomGrace.get(server).remove(r));
            // Replacing the machine block leaves the structure as it was before the test.
            h.m_177245_(placedRel, Blocks.f_50016_);
        }
        h.m_177412_();
    }
}
