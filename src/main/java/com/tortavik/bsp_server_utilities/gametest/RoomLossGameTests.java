package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.despawn.DespawnData;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.rooms.RoomNotices;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The lost-room flow and the grace list that holds its state: a dropped Compact Machines
 * item being destroyed, a room stepping into and out of grace, the days-left countdown,
 * the login notice being sent exactly once.
 *
 * <p>The machine cases need the {@code compactmachines} mod; when it is absent that test
 * only logs that nothing happened. {@code -PwithCm} runs it with the mod.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomLossGameTests {

    private static final String EMPTY = "empty";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. Every deadline below is in these
     * units.
     */
    private static final long DAY = 24L * 60 * 60 * 1000L;

    /** Routing, reason mapping, the grace list and the login notice -- the parts that do not need Compact Machines. */
    @GameTest(m_177046_ = EMPTY)
    public void losses_go_to_the_rooms_server_and_owners_are_told_once(GameTestHelper h) {
        // Where a loss is acted on is decided by the server its machine is marked for, not
        // by where it happened to be dropped. Unmarked with BSP-InventorySync running the
        // room could be any server's, so it is not acted on anywhere.
        h.m_246336_(RoomLosses.route("alpha", true, "alpha") == RoomLosses.Route.HERE
                && RoomLosses.route("ALPHA", true, "alpha") == RoomLosses.Route.HERE,
                "a machine marked for this server is acted on here (case ignored)");
        h.m_246336_(RoomLosses.route("beta", false, "alpha") == RoomLosses.Route.FORWARD,
                "marked for another server: sent there");
        h.m_246336_(RoomLosses.route(null, true, "alpha") == RoomLosses.Route.IGNORE
                && RoomLosses.route(" ", true, "alpha") == RoomLosses.Route.IGNORE,
                "unmarked with BSP-InventorySync running: its room could be any server's, so nothing");
        h.m_246336_(RoomLosses.route(null, false, "alpha") == RoomLosses.Route.HERE,
                "unmarked without BSP-InventorySync: this server's");

        // Each kind of damage maps to a reason.
        ServerLevel level = h.m_177100_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        h.m_246336_(RoomLosses.reason(level.m_269111_().m_269387_()).equals("burnt")
                && RoomLosses.reason(level.m_269111_().m_269233_()).equals("burnt"),
                "fire and lava burn");
        h.m_246336_(RoomLosses.reason(level.m_269111_().m_269036_(null, null)).equals("exploded")
                && RoomLosses.reason(level.m_269111_().m_269325_()).equals("cactus")
                && RoomLosses.reason(level.m_269111_().m_269230_(player)).equals("crushed")
                && RoomLosses.reason(level.m_269111_().m_269264_()).equals("destroyed"),
                "an explosion, a cactus, an anvil, anything else");

        // The countdown is rounded up and never shows less than one day.
        long now = 50L * DAY;
        // Worked cases: 6 days plus 1 ms rounds up to 7, and a deadline a day in the past still
        // shows 1.
        h.m_246336_(RoomNotices.daysLeft(now + 7 * DAY, now) == 7
                        && RoomNotices.daysLeft(now + 1, now) == 1
                        && RoomNotices.daysLeft(now + 6 * DAY + 1, now) == 7
                        && RoomNotices.daysLeft(now - DAY, now) == 1,
                "days left rounded up, at least 1");

        // The grace list itself behaves -- a room enters grace, is marked told, and the
        // whole thing survives a save and a load.
        RoomGrace grace = new RoomGrace();
        // Both entries share one owner so that countFor returns 2 after the load.
        UUID ann = UUID.randomUUID();
        grace.put(new RoomGrace.Entry(new ChunkPos(3, 4), ann, 7, 10, 20, "burnt", false));
        grace.put(new RoomGrace.Entry(new ChunkPos(5, 6), ann, 13, 11, 21, "void", false));
        h.m_246336_(grace.markTold(new ChunkPos(5, 6)) && !grace.markTold(new ChunkPos(9, 9)),
                "a room in grace is marked told; one not in grace is not");
        RoomGrace back = RoomGrace.load(grace.m_7176_(new CompoundTag()));
        // Equality covers the told flag, so the mark on (5, 6) must survive the round trip.
        h.m_246336_(back.all().equals(grace.all()) && back.countFor(ann) == 2
                        && back.countFor(UUID.randomUUID()) == 0,
                "the grace list survives a save and a load: " + back.all());
        h.m_246336_(back.remove(new ChunkPos(3, 4)).isPresent() && back.countFor(ann) == 1
                        && !back.contains(new ChunkPos(3, 4)),
                "and a room leaves it");

        // Without Compact Machines no room is ever lost.
        MinecraftServer server = level.m_7654_();
        ItemEntity stick = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42398_));
        // The stick is never added to the level. The call only has to return without putting
        // anything in grace or throwing.
        RoomLosses.itemGone(stick, "burnt"); // not a machine
        // With the mod loaded, losing a room is covered by the other test.
        if (!ModList.get().isLoaded("compactmachines")) {
            h.m_246336_(!RoomLosses.lose(server, new ChunkPos(0, 0), "burnt"),
                    "without Compact Machines no room is ever lost");
        }

        // The login notice: a loss on another server is told to its owner once, and that
        // server is told back.
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        try {
            Storage.useForTests(alpha);
            RoomList.resetForTests(null);
            RoomNotices.resetForTests();
            // Three rows belonging to this player, as beta would write them: one not yet
            // told, one already told, one active.
            db.saveRooms("beta", 1, List.of(
                    new RoomRow("beta", 8, 9, player.m_20148_(), 9, "", "", 0, "grace", now + 3 * DAY,
                            "despawned", false, ""),
                    new RoomRow("beta", 10, 9, player.m_20148_(), 9, "", "", 0, "grace", now + 3 * DAY,
                            "void", true, ""),
                    new RoomRow("beta", 12, 9, player.m_20148_(), 9, "", "", 0, "active", 0, "", false, "")));
            RoomList.reload(server);
            alpha.drain();
            // At login: told about beta's loss nobody has been told about -- not the one
            // already told, not the active room.
            h.m_246336_(RoomNotices.deliver(server, player) == 1,
                    "told about the one room in grace on beta not yet told, not the told one nor the active one");
            // Beta is told back which room was told.
            alpha.drain();
            List<StorageBackend.Notice> told = db.fetchNoticesAfter(0, 100).stream()
                    .filter(n -> n.kind().equals("cm_told")).toList();
            // The payload is the room's server, x and z, one per line. Row 8, 9 on beta gives
            // "beta\n8\n9".
            h.m_246336_(told.size() == 1 && told.get(0).payload().equals("beta\n8\n9"),
                    "and beta is told back which room: " + told);
            // Told once: beta's row still says not told, yet nothing is sent twice.
            h.m_246336_(RoomNotices.deliver(server, player) == 0,
                    "not told twice while beta's row catches up");

            // Another server telling the owner of a room that is in grace here marks it told
            // here too.
            ChunkPos local = new ChunkPos(-77, 31);
            RoomGrace.get(server).put(new RoomGrace.Entry(local, player.m_20148_(), 5, 1, 2, "burnt", false));
            // The payload names this server and the room: "alpha\n-77\n31".
            alpha.deliverForTests(new StorageBackend.Notice(0, UUID.randomUUID().toString(), 1,
                    "beta", "cm_told", "alpha\n" + local.f_45578_ + "\n" + local.f_45579_));
            h.m_246336_(RoomGrace.get(server).get(local).map(RoomGrace.Entry::told).orElse(false),
                    "another server telling the owner marks this server's room told");
            // The entry is removed so it cannot add to later counts or deliveries.
            RoomGrace.get(server).remove(local);

            // The lines are shown three seconds (60 ticks) after login, to a player still online.
            RoomNotices.loggedInForTests(player.m_20148_());
            // The loop runs 59 ticks, from i = 1 to 59, so the notice must still be pending one
            // tick short of 60. The single tick that follows reaches 60 and shows it.
            for (int i = 1; i < 60; i++) RoomNotices.tick(server);
            h.m_246336_(RoomNotices.pending(player.m_20148_()),
                    "the lines wait three seconds after login");
            RoomNotices.tick(server);
            h.m_246336_(!RoomNotices.pending(player.m_20148_()),
                    "then they are shown (to a player still online)");
        } catch (RuntimeException e) {
            // Runtime failures, including the framework's own assertion failures, pass through
            // unchanged.
            throw e;
        } catch (Exception e) {
            // Checked exceptions from storage calls are wrapped so the test fails with them.
            throw new AssertionError(e);
        } finally {
            // The shared test hooks are reset even on failure, so later tests see no test storage
            // or leftover notices.
            Storage.useForTests(null);
            RoomList.resetForTests(null);
            RoomNotices.resetForTests();
        }
        h.m_177412_();
    }

    // ----- with Compact Machines ---------------------------------------------------

    /** Drops the stack as a motionless item at the given x in the test structure. */
    private static ItemEntity drop(GameTestHelper h, ItemStack stack, int x) {
        // The position is relative to the test structure. The 0.5 offsets put the item at the
        // centre of that block.
        BlockPos at = h.m_177449_(new BlockPos(x, 2, 6));
        ItemEntity e = new ItemEntity(
                h.m_177100_(), at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, stack);
        // With zero velocity the item stays at the position the test gave it.
        e.m_20334_(0, 0, 0);
        h.m_177100_().m_7967_(e);
        return e;
    }

    private static ItemStack bound(Block machine, ChunkPos room) {
        ItemStack stack = new ItemStack(machine.m_5456_());
        CmTestBridge.bindItem(stack, room);
        return stack;
    }

    /**
     * The timeout is 200 ticks.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void with_compact_machines_a_destroyed_machine_puts_its_room_in_grace_and_a_placed_one_revives_it(GameTestHelper h) {
        // Without the mod the test logs and passes, so the suite runs either way.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info("BSP-Server Utilities test: Compact Machines is not loaded, "
                    + "no machine is lost (add -PwithCm)");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel level = h.m_177100_();
        Block normal = ForgeRegistries.BLOCKS
                .getValue(new ResourceLocation("compactmachines", "machine_normal"));
        // The clock is pinned at day 100 so grace deadlines can be compared exactly against now +
        // 7 days.
        AtomicLong now = new AtomicLong(100L * DAY);
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        List<ChunkPos> rooms = new ArrayList<>();
        List<ItemEntity> made = new ArrayList<>();
        BlockPos placedRel = new BlockPos(1, 1, 1);
        // The settings are saved here and restored in the finally block, because this test
        // overwrites them.
        DespawnSettings despawnBefore = DespawnData.get(server).settings();
        try {
            Storage.useForTests(alpha);
            RoomList.resetForTests(now::get);
            RoomLosses.useClockForTests(now::get);
            RoomNotices.resetForTests();

            ServerPlayer ann = TestPlayers.mockServerPlayer(h);
            // There is one room per case below: 0 burnt, 1 copy with a placed machine, 2 picked
            // up, 3 void, 4 vanilla expiry, 5 this mod's timer, 6 marked for beta.
            for (int i = 0; i < 7; i++) {
                rooms.add(CmTestBridge.newRoom(server, ann.m_20148_()));
            }
            RoomGrace grace = RoomGrace.get(server);
            h.m_246336_(RoomList.count(server, ann.m_20148_()) == 7, "seven rooms count");

            // Destroyed by fire: the room is in grace for a week.
            ItemEntity burnt = drop(h, bound(normal, rooms.get(0)), 1);
            made.add(burnt);
            burnt.m_6469_(level.m_269111_().m_269387_(), 10);
            h.m_246336_(burnt.m_213877_(), "the machine item burnt up");
            RoomGrace.Entry e0 = grace.get(rooms.get(0)).orElse(null);
            h.m_246336_(e0 != null && e0.reason().equals("burnt") && e0.owner().equals(ann.m_20148_())
                            && e0.until() == now.get() + 7 * DAY && !e0.told(),
                    "its room is in grace for 7 days, its owner not told yet (not online here): " + e0);
            // The count drops from seven to six.
            h.m_246336_(RoomList.count(server, ann.m_20148_()) == 6 && RoomList.dirty(),
                    "it stops counting at once and the room list is read again");

            // A room already in grace is not put in again.
            h.m_246336_(!RoomLosses.lose(server, rooms.get(0), "burnt"),
                    "a room already in grace is not put in again");

            // A copy destroyed while a placed machine is still bound to the room is no loss.
            h.m_177245_(placedRel, normal);
            // The placed machine is bound to room 1 before its copy is destroyed, so the room
            // still has a machine in the world.
            CmTestBridge.bind(h.m_177347_(placedRel), rooms.get(1));
            ItemEntity copy = drop(h, bound(normal, rooms.get(1)), 2);
            made.add(copy);
            copy.m_6469_(level.m_269111_().m_269036_(null, null), 10);
            h.m_246336_(copy.m_213877_() && !grace.contains(rooms.get(1)),
                    "a copy blown up while a placed machine is still bound to the room: the room stays");
            // Removed like a pickup: nothing lost.
            ItemEntity picked = drop(h, bound(normal, rooms.get(2)), 3);
            made.add(picked);
            picked.m_146870_();
            h.m_246336_(!grace.contains(rooms.get(2)),
                    "an item removed as a pickup removes it: nothing");
            // Fallen into the void: gone from the world, and in grace for it.
            ItemEntity fell = drop(h, bound(normal, rooms.get(3)), 4);
            made.add(fell);
            // This moves the item 100 blocks below the level's minimum height before it is told it
            // has left the world.
            fell.m_6034_(fell.m_20185_(), level.m_141937_() - 100, fell.m_20189_());
            fell.m_146871_(); // it has left the world
            h.m_246336_(fell.m_213877_() && grace.get(rooms.get(3)).map(RoomGrace.Entry::reason)
                            .orElse("").equals("void"),
                    "fallen into the void: in grace");
            // Despawned by vanilla's age check, with nobody keeping the item.
            ItemEntity expired = drop(h, bound(normal, rooms.get(4)), 5);
            made.add(expired);
            // A negative result means no listener gave the item extra life, so it goes as vanilla
            // would remove it.
            h.m_246336_(ForgeEventFactory.onItemExpire(expired, expired.m_32055_()) < 0,
                    "vanilla's expiry, kept by nobody");
            h.m_246336_(grace.get(rooms.get(4)).map(RoomGrace.Entry::reason)
                            .orElse("").equals("despawned"),
                    "despawned by vanilla: in grace");

            // Despawned by this mod's own timer.
            DespawnService.useForTests(() -> 0L);
            DespawnData.get(server).setSettings(new DespawnSettings(true, 5, 15, true, List.of(), 0L).sanitised()
                    .withRevision(despawnBefore.revision()));
            ItemEntity timed = drop(h, bound(normal, rooms.get(5)), 6);
            made.add(timed);
            DespawnService.useForTests(() -> 6000L);
            DespawnService.check(server);
            h.m_246336_(timed.m_213877_()
                            && grace.get(rooms.get(5)).map(RoomGrace.Entry::reason)
                            .orElse("").equals("despawned"),
                    "despawned by this mod's timer: in grace");

            // Destroyed while marked for another server: this room is not lost here, and
            // the other server is sent the loss instead.
            ItemStack marked = bound(normal, rooms.get(6));
            // This marks the machine for beta. With that mark the loss is forwarded, never handled
            // here.
            marked.m_41784_().m_128359_("bsp_inventorysync:home", "beta");
            ItemEntity foreign = drop(h, marked, 7);
            made.add(foreign);
            foreign.m_6469_(level.m_269111_().m_269233_(), 10);
            // The queued notice is drained into the backend before the backend is read.
            alpha.drain();
            h.m_246336_(!grace.contains(rooms.get(6)),
                    "a machine marked for beta frees nothing here, though a room here has its position");
            h.m_246336_(db.fetchNoticesAfter(0, 100).stream()
                            .anyMatch(n -> n.kind().equals("cm_lost")
                                    && n.payload().equals("beta\n" + rooms.get(6).f_45578_ + "\n"
                                            + rooms.get(6).f_45579_ + "\nburnt")),
                    "beta is sent the loss");
            // A loss sent here from another server puts this server's room in grace.
            alpha.deliverForTests(new StorageBackend.Notice(0, UUID.randomUUID().toString(),
                    1, "beta", "cm_lost", "alpha\n" + rooms.get(6).f_45578_ + "\n" + rooms.get(6).f_45579_
                    + "\nburnt"));
            h.m_246336_(grace.contains(rooms.get(6)),
                    "a loss sent here from another server puts this server's room in grace");

            // The count: five in grace now (rooms 0, 3, 4, 5 and 6).
            h.m_246336_(RoomList.count(server, ann.m_20148_()) == 2,
                    "five rooms in grace: two count, got " + RoomList.count(server, ann.m_20148_()));

            // The shared row records it.
            RoomList.refresh(server);
            alpha.drain();
            RoomRow row = db.loadRooms().rows().stream()
                    .filter(r -> r.x() == rooms.get(3).f_45578_ && r.z() == rooms.get(3).f_45579_)
                    .findFirst().orElse(null);
            // A room in grace must not count, even though its row is still stored.
            h.m_246336_(row != null && row.state().equals("grace") && row.reason().equals("void")
                            && row.graceUntil() == now.get() + 7 * DAY && !row.told() && !row.counts(),
                    "the shared row says grace, why and until when: " + row);

            // At login the owner is told about all five, and each is marked told.
            h.m_246336_(RoomNotices.deliver(server, ann) == 5
                            && grace.all().stream().filter(x -> x.owner().equals(ann.m_20148_()))
                            .allMatch(RoomGrace.Entry::told),
                    "at login the owner is told about each of the five, and each is marked told");

            // Placed again before grace ends: the room is revived and counts again.
            h.m_177245_(placedRel, Blocks.f_50016_);
            h.m_177245_(placedRel, normal);
            CmTestBridge.bind(h.m_177347_(placedRel), rooms.get(0));
            RoomList.refresh(server);
            alpha.drain();
            // Rooms 1, 2 and the revived room 0 count, which makes three.
            h.m_246336_(!grace.contains(rooms.get(0)) && RoomList.count(server, ann.m_20148_()) == 3,
                    "a machine bound to a room in grace placed again: revived, it counts again");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            Storage.useForTests(null);
            RoomList.resetForTests(null);
            RoomLosses.useClockForTests(null);
            RoomNotices.resetForTests();
            DespawnService.useForTests(null);
            DespawnData.get(server).setSettings(despawnBefore);
            // Every item made is discarded, so none are left lying in the test structure.
            for (ItemEntity e : made) e.m_146870_();
            // Leave no grace entries behind for other tests.
            for (ChunkPos r : rooms) RoomGrace.get(server).remove(r);
            // The placed machine is cleared so the structure is left empty.
            h.m_177245_(placedRel, Blocks.f_50016_);
        }
        h.m_177412_();
    }
}
