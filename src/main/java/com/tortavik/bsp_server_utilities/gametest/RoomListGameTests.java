/*
 * These game tests check the room list that shares each server's Compact Machines rooms through
 * storage, and the per-player room count drawn from it. The first test checks the pure counting
 * and liveness rules on hand-built tables, then how an in-memory backend keeps rows and heard
 * times and how a reload or a notice refills the list. The second, which needs Compact Machines,
 * creates a real room, refreshes, and checks what is written, when other servers are told, and how
 * a broken machine is written on the next refresh. Both install an in-memory storage named alpha
 * and reset the storage and room list in their finally blocks.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.rooms.RoomSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomTable;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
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

/** {@link RoomList}. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomListGameTests {

    private static final String EMPTY = "empty";

    /**
     * Only server, x, owner and state vary; every other field is a fixed constant, so rows built
     * here differ only where a case needs them to.
     */
    private static RoomRow row(String server, int x, UUID owner, String state) {
        return new RoomRow(server, x, 0, owner, 7, "", "", 0, state, 0, "", false, "");
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_count_adds_other_servers_rooms_in_network_scope_and_the_table_is_replaced_per_server(
            GameTestHelper h) {
        // This expects the current settings to be the defaults, so it fails if an earlier test
        // left its own settings installed.
        h.m_246336_(RoomSettings.current().equals(RoomSettings.DEFAULTS)
                        && !RoomSettings.DEFAULTS.limited()
                        && RoomSettings.DEFAULTS.network()
                        && RoomSettings.DEFAULTS.graceDays() == 7
                        && RoomSettings.DEFAULTS.exemptGroup().isEmpty(),
                "by default nothing is limited, rooms count across the network, "
                        + "7 days' grace, no group exempt: got " + RoomSettings.current());

        UUID ann = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        RoomTable t = new RoomTable(Map.of(), List.of(
                row("alpha", 0, ann, "active"),   // this server's own row: does not count
                row("beta", 0, ann, "active"),
                row("beta", 1, bob, "active"),
                row("beta", 2, ann, "grace"),     // in grace: does not count
                row("gamma", 0, ann, "active"),
                row("gamma", 1, CompactMachines.NO_OWNER, "active")));
        // Worked count for ann: the local count 2, plus beta's active row and gamma's active row,
        // gives 4. Alpha's own row is skipped because the local count already covers this server,
        // beta's grace row is not in use, and gamma's second row has no owner.
        h.m_246336_(RoomList.count(2, ann, true, t, "alpha") == 4,
                "network: this server's 2 and one on each other server; "
                        + "the room in grace and this server's own row do not count");
        // With network scope off, the table is ignored and the local count of 2 comes back as it
        // was passed.
        h.m_246336_(RoomList.count(2, ann, false, t, "alpha") == 2,
                "per server: this server's rooms only");
        // Bob has no local rooms and one active row on beta, so his count is 1. A player with no
        // rows counts 0.
        h.m_246336_(RoomList.count(0, bob, true, t, "alpha") == 1
                        && RoomList.count(0, UUID.randomUUID(), true, t, "alpha") == 0,
                "each player's own rooms");
        h.m_246336_(!row("beta", 0, CompactMachines.NO_OWNER, "active").counts()
                        && !row("beta", 0, ann, "grace").counts()
                        && row("beta", 0, ann, "active").counts(),
                "a room counts when it is in use and owned by someone");

        // Liveness: a server not heard from for five minutes is stale, this
        // one never.
        long now = 10_000_000L;
        // The ages are 600, 240, 360 and exactly 300 seconds, so this covers the five-minute
        // boundary itself.
        RoomTable heard = new RoomTable(Map.of(
                "alpha", now - 600_000,  // mine: never stale
                "beta", now - 240_000,
                "gamma", now - 360_000,
                "delta", now - 300_000), List.of());
        // Delta, at exactly 300 seconds, is stale, so the boundary is inclusive. Alpha is older
        // than any of them but is this server, so it is never listed. The equals check also fixes
        // the order as delta then gamma.
        h.m_246336_(RoomList.stale(heard, "alpha", now).equals(List.of("delta", "gamma")),
                "servers not heard from for 5 minutes are stale, this one never: got "
                        + RoomList.stale(heard, "alpha", now));

        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        try {
            Storage.useForTests(alpha);
            // Passing null clears any clock and table left by another test before the backend is
            // used.
            RoomList.resetForTests(null);
            // Beta's rows are saved straight into the database, as another
            // server would. Each server's heard time is what it said last.
            db.saveRooms("beta", 1000, List.of(row("beta", 0, ann, "active"),
                    row("beta", 1, ann, "active")));
            // The save at 2000 replaces beta's two rows with one, and beta's heard time moves from
            // 1000 to 2000.
            db.saveRooms("beta", 2000, List.of(row("beta", 1, ann, "active")));
            // Gamma only touches its heard time, so it appears in the heard map with no rows at
            // all.
            db.touchRooms("gamma", 3000);
            RoomTable read = db.loadRooms();
            h.m_246336_(read.rows().size() == 1 && read.rows().get(0).x() == 1,
                    "a server's rows are replaced as a whole, got " + read.rows());
            h.m_246336_(read.heard().equals(Map.of("beta", 2000L, "gamma", 3000L)),
                    "each server's last word is kept, rows or not: got " + read.heard());

            RoomList.reload(server);
            alpha.drain();
            // With a local count of 0, beta's single active row gives ann a count of 1.
            h.m_246336_(RoomList.table().rows().size() == 1
                            && RoomList.count(0, ann, true, RoomList.table(), "alpha") == 1,
                    "the table read back counts beta's room");

            // A notice about beta reads the table again.
            db.saveRooms("beta", 4000, List.of(row("beta", 1, ann, "active"),
                    row("beta", 2, ann, "active")));
            // This hands alpha a cm_rooms notice for beta, as another server would send, after
            // beta now holds two active rooms for ann.
            alpha.deliverForTests(new StorageBackend.Notice(0, UUID.randomUUID().toString(),
                    4000, "beta", "cm_rooms", "beta"));
            alpha.drain();
            // The count is 2 only if the notice made the list read the table again.
            h.m_246336_(RoomList.count(0, ann, true, RoomList.table(), "alpha") == 2,
                    "a notice from another server reads the table again");

            // Without Compact Machines there is no room to name or count:
            // nothing is written.
            if (!ModList.get().isLoaded("compactmachines")) {
                // The refresh should leave no heard time under alpha in the database.
                RoomList.refresh(server);
                alpha.drain();
                h.m_246336_(!db.loadRooms().heard().containsKey("alpha"),
                        "without Compact Machines this server writes nothing");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the backend calls fail the test as an AssertionError, while
            // runtime failures pass through unchanged.
            throw new AssertionError(e);
        } finally {
            // Clearing these keeps the storage and list state from reaching tests that run later
            // on the same server.
            Storage.useForTests(null);
            RoomList.resetForTests(null);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void with_compact_machines_this_servers_rooms_are_written_shared_when_changed_and_counted(
            GameTestHelper h) {
        // Without the mod the test passes at once and only logs why, instead of failing.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info("BSP-Server Utilities test: Compact Machines is not loaded, no room is shared (add -PwithCm)");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        // This fake clock is handed to the room list, so every heard time written below is a known
        // number of milliseconds.
        AtomicLong now = new AtomicLong(5_000_000L);
        Block normal = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("compactmachines", "machine_normal"));
        BlockPos rel = new BlockPos(1, 1, 1);
        try {
            Storage.useForTests(alpha);
            RoomList.resetForTests(now::get);

            ServerPlayer owner = TestPlayers.mockServerPlayer(h);
            h.m_177245_(rel, normal);
            ChunkPos room = CmTestBridge.newRoom(server, owner.m_20148_());
            CmTestBridge.bind(h.m_177347_(rel), room);
            // The room is created and bound to the placed machine before this refresh, so the
            // first write already includes the machine.
            RoomList.refresh(server);
            alpha.drain();

            // Written under this server, with its time and its placed machine.
            RoomTable t = db.loadRooms();
            // The machine is written in absolute world coordinates, so the expected string is
            // built from the helper's absolute position, not from rel.
            BlockPos at = h.m_177449_(rel);
            Optional<RoomRow> mine = t.rows().stream()
                    .filter(r -> r.owner().equals(owner.m_20148_())).findFirst();
            h.m_246336_(mine.isPresent() && mine.get().server().equals("alpha")
                            && mine.get().x() == room.f_45578_ && mine.get().z() == room.f_45579_
                            && mine.get().size() == 7
                            && mine.get().machines() == 1
                            && mine.get().machine().equals(
                                    "minecraft:overworld " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_())
                            && mine.get().counts(),
                    "the room is written under this server with its placed machine, got " + mine);
            h.m_246336_(t.heard().get("alpha") == 5_000_000L,
                    "with the time it was written");
            long notices = db.fetchNoticesAfter(0, 1000).stream()
                    .filter(n -> n.kind().equals("cm_rooms") && n.source().equals("alpha")).count();
            // Only cm_rooms notices with alpha as their source are counted, so exactly one means
            // the first write told the others once.
            h.m_246336_(notices == 1, "and the other servers are told once, got " + notices);

            // Nothing changed: only the time heard is written, and nobody is
            // told.
            now.set(5_060_000L);
            // Sixty seconds later, with nothing changed, the refresh should only move the heard
            // time to 5,060,000.
            RoomList.refresh(server);
            alpha.drain();
            h.m_246336_(db.loadRooms().heard().get("alpha") == 5_060_000L,
                    "unchanged rooms: only the time heard is written");
            h.m_246336_(db.fetchNoticesAfter(0, 1000).stream()
                            .filter(n -> n.kind().equals("cm_rooms")).count() == 1,
                    "and nobody is told");

            // Network scope: another server's room, read again on reload,
            // counts here too.
            db.saveRooms("beta", 1, List.of(row("beta", 0, owner.m_20148_(), "active")));
            RoomList.reload(server);
            alpha.drain();
            // Expected count: one room here plus beta's active row for the same owner gives 2,
            // since the default scope is network.
            h.m_246336_(RoomList.count(server, owner.m_20148_()) == 2,
                    "network scope: the room here and the one on beta, got "
                            + RoomList.count(server, owner.m_20148_()));

            // Breaking the machine is a change: it waits for the next tick,
            // then the room is written with no machine placed.
            h.m_177245_(rel, Blocks.f_50016_);
            // This marks the list dirty. The row is rewritten only when refresh runs, which stands
            // in for the next tick.
            RoomList.changed();
            h.m_246336_(RoomList.dirty(), "a change waits for the next tick");
            RoomList.refresh(server);
            alpha.drain();
            Optional<RoomRow> after = db.loadRooms().rows().stream()
                    .filter(r -> r.owner().equals(owner.m_20148_()) && r.server().equals("alpha")).findFirst();
            h.m_246336_(after.isPresent() && after.get().machines() == 0
                            && after.get().machine().isEmpty(),
                    "with its machine broken the room is written with none placed, got " + after);
            // The cm_rooms notice total goes from 1 to 2, one for the first write and one for this
            // change.
            h.m_246336_(db.fetchNoticesAfter(0, 1000).stream()
                            .filter(n -> n.kind().equals("cm_rooms")).count() == 2,
                    "and the others are told again");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            Storage.useForTests(null);
            RoomList.resetForTests(null);
            // The block is cleared even when a check fails, so the test leaves no machine in the
            // structure.
            h.m_177245_(rel, Blocks.f_50016_);
        }
        h.m_177412_();
    }
}
