/*
 * Game tests for clearing rooms whose grace has ended. The first test checks the pure selection in
 * RoomClearing.due and the cases that need no Compact Machines. The second builds real rooms
 * through CmTestBridge, fills one with things to follow, and pins every clock to one fixed
 * instant. It puts that room into ended grace and clears it in a scheduled step, then checks what
 * was destroyed, what was kept and what went into grace. Shared test hooks and grace entries are
 * restored by one cleanup, whether the checks pass, fail or setup throws.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.rooms.RoomClearing;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rooms.RoomLimit;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.rooms.RoomSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for clearing rooms whose grace has ended, against a real Compact Machines
 * where it is loaded.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomClearGameTests {
    private static final String EMPTY = "empty";

    /**
     * Builds a grace entry for the room at chunk (room, 0) with a random owner, a start of 0, the
     * given end and reason "burnt", so only the position and end time differ between entries.
     */
    private static RoomGrace.Entry entry(int room, long ends) {
        return new RoomGrace.Entry(new ChunkPos(room, 0), UUID.randomUUID(), 7, 0L, ends, "burnt",
                true);
    }

    /**
     * Due rooms are taken soonest first, a limited number at a time. Without Compact
     * Machines nothing is cleared.
     */
    @GameTest(m_177046_ = "empty")
    public void rooms_are_cleared_when_their_grace_ends_soonest_first_a_few_at_a_time(GameTestHelper h) {
        List<RoomGrace.Entry> entries = List.of(
                entry(1, 500L), entry(2, 100L), entry(3, 1001L), entry(4, 300L),
                entry(5, 1000L), entry(6, 200L), entry(7, 400L)
        );

        // Only entries ending at or before 1000 are due, and the end itself counts: ends 100, 200,
        // 300, 400, 500 and 1000 qualify, sorted ascending, and a limit of 4 keeps rooms 2, 6, 4
        // and 7.
        List<Integer> due = RoomClearing.due(entries, 1000L, 4).stream()
                .map(e -> e.room().f_45578_).toList();
        h.m_246336_(due.equals(List.of(2, 6, 4, 7)),
                "ended at 1000: soonest first, four at a time, got " + due);
        // With a limit of 10 all six due entries come back, room 3 ending at 1001 excluded; at
        // time 99 even the earliest end, 100, has not arrived.
        h.m_246336_(RoomClearing.due(entries, 1000L, 10).size() == 6 && RoomClearing.due(entries, 99L, 4).isEmpty(),
                "the one ending after 1000 waits; nothing is due before its time");

        MinecraftServer server = h.m_177100_().m_7654_();
        // The position lies in the test's own level, not the room dimension, so mustLeave must be
        // false there.
        h.m_246336_(!RoomClearing.mustLeave(server, h.m_177100_(), h.m_177449_(new BlockPos(1, 1, 1))),
                "nobody has to leave a place outside the room dimension");

        // Only checked when the mod is absent: clear must refuse and sweep must report zero rooms,
        // since there is nothing to clear through.
        if (!ModList.get().isLoaded("compactmachines")) {
            h.m_246336_(!RoomClearing.clear(server, new ChunkPos(0, 0)) && RoomClearing.sweep(server) == 0,
                    "without Compact Machines nothing is cleared");
        }

        h.m_177412_();
    }

    /**
     * A room whose grace ended is destroyed entirely and its slot kept for nobody; what
     * stood in it is followed into grace; a machine still bound to the cleared room makes
     * a fresh room when entered; a room with a placed machine is never cleared.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 400)
    public void with_compact_machines_a_room_is_cleared_its_slot_kept_for_nobody_and_what_was_inside_followed(GameTestHelper h) {
        // Without the mod this test passes at once after logging, instead of failing on the
        // missing blocks and dimension.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info("BSP-Server Utilities test: Compact Machines is not loaded, no room is cleared (add -PwithCm)");
            h.m_177412_();
            return;
        }

        MinecraftServer server = h.m_177100_().m_7654_();
        // Every block change and entity below goes into the room dimension, not the test
        // structure, except the machines at keptRel and freshRel.
        ServerLevel rooms = server.m_129880_(CompactMachines.ROOMS_LEVEL);
        // The machine blocks are looked up by registry name, which only resolves while the mod is
        // loaded; the earlier return guards that.
        Block normal = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("compactmachines", "machine_normal"));
        Block small = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("compactmachines", "machine_small"));
        Block tunnelWall = ForgeRegistries.BLOCKS.getValue(CompactMachines.TUNNEL_WALL);
        Block solidWall = ForgeRegistries.BLOCKS.getValue(CompactMachines.SOLID_WALL);
        BlockPos keptRel = new BlockPos(1, 1, 1);
        BlockPos freshRel = new BlockPos(3, 1, 1);
        // The fixed instant handed to every clock hook below, so grace ends and room counts are
        // judged against this value rather than real time.
        long now = 12L * 60 * 60 * 1000 * 1000; // 43_200_000_000 ms

        List<ChunkPos> graced = new ArrayList<>();
        RoomGrace grace = RoomGrace.get(server);
        // Undoes every test hook by passing null, drops each grace entry this test recorded in
        // graced, and clears the two machine positions in the test area. It is run once from
        // either the finally of the last step or the catch below.
        Runnable cleanup = () -> {
            RoomLosses.useClockForTests(null);
            RoomList.resetForTests(null);
            RoomLimit.resetForTests(null);
            RoomSettings.useForTests(null);
            graced.forEach(grace::remove);
            h.m_177245_(keptRel, Blocks.f_50016_);
            h.m_177245_(freshRel, Blocks.f_50016_);
        };

        try {
            RoomLosses.useClockForTests(() -> now);
            RoomList.resetForTests(() -> now);
            RoomLimit.resetForTests(() -> now);
            // Resets RoomClearing's own state so results from earlier tests do not carry over.
            RoomClearing.resetForTests();

            ServerPlayer ann = TestPlayers.mockServerPlayer(h);
            ServerPlayer bob = TestPlayers.mockServerPlayer(h);

            ChunkPos room = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos inner = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos lying = CmTestBridge.newRoom(server, ann.m_20148_());
            // Each room is recorded as soon as it exists, so cleanup can remove its grace entry
            // even if a later step fails.
            graced.add(room);
            graced.add(inner);
            graced.add(lying);

            BlockPos centre = CmTestBridge.centre(server, room);
            AABB inside = CompactMachines.roomBounds(server, room).orElseThrow();

            // Three things worth following: a chest, a machine standing inside (its room is
            // then in grace too) and a machine still lying where it was dropped.
            rooms.m_46597_(centre, Blocks.f_50087_.m_49966_());
            ((ChestBlockEntity) rooms.m_7702_(centre)).m_6836_(0, new ItemStack(Items.f_42415_, 64));
            // The machine next to the chest is bound to inner, so clearing must put inner into
            // grace; the machine on the other side stays unbound.
            rooms.m_46597_(centre.m_122012_(), small.m_49966_());
            CmTestBridge.bind(rooms.m_7702_(centre.m_122012_()), inner);
            rooms.m_46597_(centre.m_122019_(), small.m_49966_());
            // A machine item bound to lying is dropped as an entity inside the room; it is neither
            // a placed block nor in the chest, so it must be followed on its own.
            ItemStack lyingItem = new ItemStack(normal.m_5456_());
            CmTestBridge.bindItem(lyingItem, lying);
            rooms.m_7967_(new ItemEntity(
                    rooms, centre.m_123341_() + 0.5, centre.m_123342_() + 1, centre.m_123343_() + 2.5, lyingItem));

            // A tunnel in the room's east wall, just beyond the room's bounds, which clearing
            // must turn back into plain wall.
            BlockPos tunnelAt = new BlockPos(Mth.m_14165_(inside.f_82291_), centre.m_123342_(), centre.m_123343_());
            // Checked before the tunnel is placed, so the later check that this spot is solid wall
            // again proves clearing restored it, not that the tunnel was never there.
            h.m_246336_(rooms.m_8055_(tunnelAt).m_60713_(solidWall),
                    "the room's east wall is just outside its bounds: " + rooms.m_8055_(tunnelAt));
            rooms.m_46597_(tunnelAt, tunnelWall.m_49966_());

            // A chunkload upgrade, which clearing must remove.
            CmTestBridge.addChunkloadUpgrade(rooms, room);
            h.m_246336_(CmTestBridge.hasChunkloadUpgrade(rooms, room), "the upgrade is on");

            // Tunnels make Compact Machines force-load the room.
            CmTestBridge.forceForTunnels(rooms, room);
            // Both this check and the later one read the dimension's set of force-loaded chunks,
            // keyed by the room's chunk.
            h.m_246336_(rooms.m_8902_().contains(room.m_45588_()),
                    "Compact Machines force-loads a room with tunnels");

            // Snapshot of registered room positions, used later to prove no room was unregistered
            // and that the next room avoids them.
            Set<ChunkPos> before = CompactMachines.rooms(server).stream()
                    .map(CompactMachines.Room::pos).collect(Collectors.toSet());

            // Grace began 8 days (691,200,000 ms) before the fixed instant and ended 1 ms before
            // it, so the room is due.
            grace.put(new RoomGrace.Entry(room, ann.m_20148_(), 7, now - 8L * 24 * 60 * 60 * 1000, now - 1L, "burnt", true));
            // Test settings replace the current ones until cleanup passes null back.
            RoomSettings.useForTests(new RoomSettings(0, false, "", 7));

            // Clearing runs inside the scheduled sequence rather than at once, and the checks run
            // in the following step, after the clear has taken effect.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(RoomClearing.clear(server, room),
                            "the room whose grace ended is cleared once its entities have loaded"))
                    .m_177562_(() -> {
                        try {
                            h.m_246336_(rooms.m_8055_(centre).m_60795_() && rooms.m_8055_(centre.m_122012_()).m_60795_()
                                            && rooms.m_8055_(centre.m_122019_()).m_60795_(),
                                    "the chest and the machines inside are gone");
                            h.m_246336_(CompactMachines.present(),
                                    "an unbound machine inside did not stand the adapter aside");
                            h.m_246336_(!rooms.m_8902_().contains(room.m_45588_()), "the cleared room is no longer force-loaded");
                            // The bounds are grown by one block on every side, so an item pushed
                            // just past the walls still fails the check.
                            h.m_246336_(rooms.m_45976_(ItemEntity.class, inside.m_82400_(1.0)).isEmpty(),
                                    "nothing was dropped and nothing is left lying there (D449)");
                            h.m_246336_(rooms.m_8055_(tunnelAt).m_60713_(solidWall),
                                    "the tunnel in its wall is plain wall again");
                            h.m_246336_(!CmTestBridge.hasChunkloadUpgrade(rooms, room), "its upgrade is gone");

                            Optional<CompactMachines.Room> slot = CompactMachines.room(server, room);
                            h.m_246336_(slot.isPresent() && slot.get().freed() && slot.get().size() == 7,
                                    "the slot is kept, owned by nobody (D447): " + slot);
                            // containsAll rather than equality, because other tests running at the
                            // same time may register extra rooms.
                            h.m_246336_(CompactMachines.rooms(server).stream().map(CompactMachines.Room::pos).collect(Collectors.toSet()).containsAll(before),
                                    "every room registered before is still registered: the count never drops (7.1; other tests may add rooms meanwhile)");

                            h.m_246336_(!grace.contains(room), "and it has left the grace list");
                            // A missing entry maps to an empty reason and fails. The inner room
                            // must be in grace as "inside"; the lying machine's room may show
                            // either "inside" or "cleared".
                            h.m_246336_(grace.get(inner).map(RoomGrace.Entry::reason).orElse("").equals("inside")
                                            && grace.get(lying).map(RoomGrace.Entry::reason).filter(r -> r.equals("inside") || r.equals("cleared")).isPresent(),
                                    "the room of the machine that stood inside and of the machine item lying there are in grace (D450): inner "
                                            + grace.get(inner) + " machines " + CompactMachines.machinesFor(server, inner) + ", lying " + grace.get(lying));

                            // Nothing of Ann's rooms counts on the list any more, even though
                            // the cleared slot still exists.
                            h.m_246336_(RoomList.count(server, ann.m_20148_()) == 0, "none of ann's three rooms counts now");

                            // A player logging in inside the cleared room must leave; one in a
                            // room in grace need not.
                            h.m_246336_(RoomClearing.mustLeave(server, rooms, centre)
                                            && !RoomClearing.mustLeave(server, rooms, CmTestBridge.centre(server, inner)),
                                    "a player logging in where the cleared room is must leave; in a room in grace, not");

                            // A new room never reuses a cleared or already registered position.
                            ChunkPos next = CmTestBridge.newRoom(server, bob.m_20148_());
                            // The new room must be neither a position registered before nor the
                            // cleared slot, so cleared slots are never handed out again.
                            h.m_246336_(!before.contains(next) && !next.equals(room),
                                    "the next new room lands on a fresh position (7.1), got " + next);
                            h.m_246336_(CompactMachines.room(server, next).map(r -> r.owner().equals(bob.m_20148_())).orElse(false)
                                            && CompactMachines.room(server, room).map(CompactMachines.Room::freed).orElse(false),
                                    "it is its maker's, and the cleared slot is still nobody's");
                            // Added so cleanup drops any grace entry for Bob's room too.
                            graced.add(next);

                            // A machine still bound to the cleared room is a fresh machine when
                            // entered: it will make a new room.
                            h.m_177245_(freshRel, normal);
                            // The block at freshRel stays bound to the freed room; entering it
                            // must treat the machine as unbound.
                            CmTestBridge.bind(h.m_177347_(freshRel), room);
                            bob.m_21008_(InteractionHand.MAIN_HAND,
                                    new ItemStack(ForgeRegistries.ITEMS.getValue(CompactMachines.SHRINKING_DEVICE)));
                            // Holding the shrinking device makes the click count as entering;
                            // NEW_ALLOWED together with an empty connection shows the stale
                            // binding was dropped rather than followed into the cleared room.
                            h.m_246336_(RoomLimit.click(bob, h.m_177100_(), h.m_177449_(freshRel)) == RoomLimit.Outcome.NEW_ALLOWED
                                            && CompactMachines.connectedRoom(h.m_177347_(freshRel)).isEmpty(),
                                    "a machine still bound to the cleared room is a fresh machine when entered: it will make a new room (Z8)");

                            // A room with a placed machine bound to it is never cleared: it
                            // leaves grace instead and stays its owner's.
                            ChunkPos kept = CmTestBridge.newRoom(server, ann.m_20148_());
                            graced.add(kept);
                            h.m_177245_(keptRel, normal);
                            CmTestBridge.bind(h.m_177347_(keptRel), kept);
                            // Grace ended 1 ms ago exactly as for the cleared room, so only the
                            // placed machine bound to kept differs.
                            grace.put(new RoomGrace.Entry(kept, ann.m_20148_(), 7, 0L, now - 1L, "burnt", true));
                            // All three conditions must hold together: clear refuses, the grace
                            // entry is still removed, and the room is not freed, so it stays
                            // Ann's.
                            h.m_246336_(!RoomClearing.clear(server, kept) && !grace.contains(kept)
                                            && CompactMachines.room(server, kept).map(r -> !r.freed()).orElse(false),
                                    "a room with a placed machine bound to it is not cleared: it leaves grace, still its owner's");
                        } finally {
                            // In finally so hooks and test blocks are restored even when a check
                            // above throws.
                            cleanup.run();
                        }
                    })
                    .m_177543_();
        } catch (RuntimeException | Error e) {
            // Covers failures during setup before the sequence runs its own cleanup; rethrowing
            // keeps the test failing.
            cleanup.run();
            throw e;
        }
    }
}
