/*
 * Game tests for the staff rooms tab. The first test builds rows by hand and checks how owners
 * rank against a room limit, and that the tab and edit packets survive an encode and decode. It
 * also checks the give code for each kind of room, the freed notice, and who may use the tab. The
 * second test runs only when Compact Machines is loaded: it creates real rooms, reads a second
 * server's row from an in-memory store and frees a room from end to end. That test swaps in a
 * static store, clock and settings, and resets each of them to null in its finally block.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.AdminRoomsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminRoomsPacket;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.rooms.RoomNotices;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.rooms.RoomSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomsAdmin;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tests are registered under the mod's namespace, and the prefix flag is turned off for their
 * template names.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomsAdminGameTests {

    /**
     * Shared value passed in both tests' GameTest annotations.
     */
    private static final String EMPTY = "empty";

    /**
     * Builds a row at the given x with the third argument always 0, so rows differ only by server,
     * x, owner, name, state and machine count.
     */
    private static RoomRow row(String server, int x, UUID owner, String name, String state, int machines) {
        // Rows with machines get a location string, and grace rows get the value 5000 and the
        // reason burnt; every other row gets 0 and an empty reason.
        return new RoomRow(server, x, 0, owner, 7, "", machines > 0 ? "minecraft:overworld 1 2 3" : "", machines, state,
                "grace".equals(state) ? 5000L : 0L, "grace".equals(state) ? "burnt" : "", false, name);
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_rooms_tab_orders_owners_crosses_the_wire_and_refuses_a_player(GameTestHelper h) {
        var ann = UUID.randomUUID();
        var bob = UUID.randomUUID();
        var cat = UUID.randomUUID();
        var dan = UUID.randomUUID();
        var eve = UUID.randomUUID();
        // Ann holds seven rooms on two servers, Bob five, Cat four on three servers, Dan (exempt) nine;
        // Eve's two are in grace, and one room has no owner.
        List<RoomRow> rows = new ArrayList<>();
        // Rooms 0 to 3 go to alpha and 4 to 6 to beta, giving Ann seven rooms on two servers.
        for (int i = 0; i < 7; i++) rows.add(row(i < 4 ? "alpha" : "beta", i, ann, "Ann", "active", 0));
        // Bob's first row has an empty name, yet the expected order lists Bob, so an owner's name
        // must come from a named row; each of his rooms has one machine.
        for (int i = 0; i < 5; i++) rows.add(row("alpha", 10 + i, bob, i == 0 ? "" : "Bob", "active", 1));
        // x 20 is on alpha, 21 on beta, and 22 and 23 on gamma, so Cat spans three servers.
        for (int i = 0; i < 4; i++) rows.add(row(i == 0 ? "alpha" : i == 1 ? "beta" : "gamma", 20 + i, cat, "Cat", "active", 0));
        for (int i = 0; i < 9; i++) rows.add(row("alpha", 30 + i, dan, "Dan", "active", 0));
        rows.add(row("alpha", 40, eve, "Eve", "grace", 0));
        rows.add(row("alpha", 41, eve, "Eve", "grace", 0));
        // The ownerless room yields no owner entry, because the expected order holds only the five
        // named owners.
        rows.add(row("alpha", 50, CompactMachines.NO_OWNER, "", "active", 0));
        // Limit 5, with only Dan exempt. Ann is 7 − 5 = 2 over. Dan has 9 rooms but counts as 0
        // over. Bob (5) and Cat (4) are within the limit, and Eve's two grace rooms count 0. So
        // Ann leads on overage, then the owners at 0 follow by count: 9, 5, 4, 0.
        List<AdminRoomsPacket.Owner> owners = RoomsAdmin.owners(rows, 5, id -> id.equals(dan));
        List<String> order = owners.stream().map(AdminRoomsPacket.Owner::name).toList();
        h.m_246336_(order.equals(List.of("Ann", "Dan", "Bob", "Cat", "Eve")),
                "most over the limit first, then most rooms (R4); exempt never over: " + order);
        // These indexes follow the expected order checked above; index 2, Bob, is not examined
        // further.
        var a = owners.get(0);
        var d = owners.get(1);
        var c = owners.get(3);
        var e = owners.get(4);
        h.m_246336_(a.over(5) == 2 && a.count() == 7 && a.servers() == 2, "Ann: seven on two servers, two over: " + a);
        h.m_246336_(d.exempt() && d.over(5) == 0 && d.count() == 9, "Dan exempt: " + d);
        h.m_246336_(c.servers() == 3 && c.over(5) == 0, "Cat on three servers: " + c);
        // Grace rooms are listed but do not count.
        h.m_246336_(e.count() == 0 && e.rooms() == 2, "Eve's rooms in grace are listed but do not count: " + e);
        // A limit of 0 means no limit: over(0) is 0 for everyone, so order falls back to count
        // alone (9, 7, 5, 4, 0), which puts Dan ahead of Ann.
        var fresh = RoomsAdmin.owners(rows, 0, id -> false);
        h.m_246336_(fresh.stream().allMatch(o -> o.over(0) == 0), "with no limit nobody is over");
        var none = RoomsAdmin.owners(rows, 0, id -> false).stream().map(AdminRoomsPacket.Owner::name).toList();
        h.m_246336_(none.equals(List.of("Dan", "Ann", "Bob", "Cat", "Eve")),
                "with no limit, most rooms first: " + none);

        // The whole packet, across the wire.
        List<RoomsViewPacket.Room> rooms = List.of(
                new RoomsViewPacket.Room("alpha", 1, 2, 9, "Base", "minecraft:overworld 1 2 3", 1, false, 0L, "", 1),
                new RoomsViewPacket.Room("beta", 3, 4, 3, "", "", 0, true, 86_400_000L, "freed", 4));
        // Every field is filled, including a stale entry, the owner list built above and a picked
        // owner with two rooms, so a round trip that drops or changes any field breaks the
        // equality.
        AdminRoomsPacket p = new AdminRoomsPacket(5, true, true, "alpha", 7, 2,
                List.of(new AdminRoomsPacket.Stale("gamma", 720_000L)), owners, ann, "Ann", rooms, "freed");
        // Each round trip writes into a fresh unpooled buffer and decodes from that same buffer.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        p.encode(buf);
        h.m_246336_(AdminRoomsPacket.decode(buf).equals(p), "the tab's data arrives as sent");

        // A negative x shows that signed coordinates come through the round trip intact.
        AdminRoomsEditPacket edit = new AdminRoomsEditPacket(AdminRoomsEditPacket.Action.FREE, ann, -7, 12);
        buf = new FriendlyByteBuf(Unpooled.buffer());
        edit.encode(buf);
        h.m_246336_(AdminRoomsEditPacket.decode(buf).equals(edit), "a FREE arrives as sent");

        RoomRow here = row("alpha", 1, ann, "Ann", "active", 0);
        // Give codes as seen from alpha: 0 for an empty active room on this server, 1 when a
        // machine is placed, 2 for a room on another server, and 4 for a room already in grace.
        h.m_246336_(roomGive(here, "alpha") == 0, "an empty room here can be freed");
        h.m_246336_(roomGive(row("alpha", 1, ann, "Ann", "active", 1), "alpha") == 1,
                "not with a placed machine");
        h.m_246336_(roomGive(row("beta", 1, ann, "Ann", "active", 0), "alpha") == 2,
                "another server's room is freed there (Z4)");
        h.m_246336_(roomGive(row("alpha", 1, ann, "Ann", "grace", 0), "alpha") == 4,
                "a room in grace is not freed again");
        // The notice must use a translation key ending in the reason passed and carry exactly two
        // arguments, matching the server name and the 9 passed here.
        Component lead = RoomNotices.lead("alpha", 9, "freed");
        h.m_246336_(lead.m_214077_() instanceof TranslatableContents shown
                        && shown.m_237508_().equals("message.bsp_server_utilities.rooms.freed")
                        && shown.m_237523_().length == 2,
                "the owner is told 'Staff freed your room' with the server and size only: " + lead);

        // Two mock players: admin is added to the op list at level 4, and player is not.
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // An op entry for a profile with no player lets the exempt check be tried on an operator
        // who is not online.
        var offlineOp = new GameProfile(UUID.randomUUID(), "su_test_op");
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(offlineOp, 4, false));
        server.m_6846_().m_11307_().m_11381_(
                new ServerOpListEntry(admin.m_36316_(), 4, false));
        // The op entries are removed in finally, so a failed check does not leave them on the
        // server's op list.
        try {
            // Exemption here comes from RoomsAdmin.exempt with an empty third argument, while a
            // random non-operator id with vip is expected not to be exempt.
            var named = RoomsAdmin.owners(List.of(row("alpha", 1, offlineOp.getId(), "op", "active", 0)), 5,
                    id -> RoomsAdmin.exempt(server, id, ""));
            h.m_246336_(named.get(0).exempt(), "an offline operator shows as exempt");
            h.m_246336_(!RoomsAdmin.exempt(server, UUID.randomUUID(), "vip"),
                    "an offline player who is not an operator is not");
            // The same REFRESH request is expected to be refused for the plain player and served
            // for the operator; the FREE built earlier is refused for the player too.
            h.m_277053_(RoomsAdmin.apply(player,
                    AdminRoomsEditPacket.of(AdminRoomsEditPacket.Action.REFRESH, AdminRoomsPacket.NONE)),
                    "a player who may not edit gets no data");
            h.m_277053_(RoomsAdmin.apply(player, edit), "nor can they FREE (R6)");
            h.m_246336_(RoomsAdmin.apply(admin,
                    AdminRoomsEditPacket.of(AdminRoomsEditPacket.Action.REFRESH, AdminRoomsPacket.NONE)),
                    "an operator gets the tab");
        } finally {
            server.m_6846_().m_11307_().m_11393_(offlineOp);
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        h.m_177412_();
    }

    /** The give code of a row as seen from the server named {@code self}. */
    private static int roomGive(RoomRow r, String self) {
        // Passes a fixed time of 0.
        return RoomsAdmin.room(r, self, 0L).give();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void with_compact_machines_staff_free_a_room_and_the_log_names_them(GameTestHelper h) {
        // Without Compact Machines the test ends at once and logs how to include the mod, so the
        // suite still completes.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info("BSP-Server Utilities test: Compact Machines is not loaded, no room is freed (add -PwithCm)");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        Block normal = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("compactmachines", "machine_normal"));
        BlockPos placedRel = new BlockPos(1, 1, 1);
        // One in-memory backend holds both servers: alpha's Storage writes to it and beta's row is
        // saved into it directly, so a reload sees both.
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha");
        // 900 days × 24 × 3600 × 1000 = 77,760,000,000 ms; the long literal keeps the product from
        // overflowing int.
        long now = 900L * 24 * 3600 * 1000;
        // Every room created is recorded here so finally can take it back out of grace.
        List<ChunkPos> made = new ArrayList<>();
        ServerPlayer staff = TestPlayers.mockServerPlayer(h);
        ServerPlayer bob = TestPlayers.mockServerPlayer(h);
        ServerPlayer ann = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_().m_11381_(
                new ServerOpListEntry(staff.m_36316_(), 4, false));
        try {
            // Static overrides fix the store, the clock and the settings. The settings give a
            // limit of 1 and the seven days of grace the checks below expect.
            Storage.useForTests(alpha);
            RoomList.resetForTests(() -> now);
            RoomLosses.useClockForTests(() -> now);
            RoomSettings.useForTests(new RoomSettings(1, true, "", 7));
            // Two rooms of Ann's, one empty and one with its machine placed, and one of Bob's.
            ChunkPos free = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos placed = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos bobs = CmTestBridge.newRoom(server, bob.m_20148_());
            made.addAll(List.of(free, placed, bobs));
            // A normal machine block is placed and bound to the second room, which gives that room
            // a placed machine.
            h.m_177245_(placedRel, normal);
            CmTestBridge.bind(h.m_177347_(placedRel), placed);
            // A row from beta, last saved twelve minutes ago.
            db.saveRooms("beta", now - 720_000L, List.of(
                    new RoomRow("beta", 40, 41, ann.m_20148_(), 13, "Base", "", 0, "active",
                            0L, "", false, "Ann")));
            // The reload must pick up beta's saved row, so beta has to appear among the servers
            // heard from.
            RoomList.reload(server);
            alpha.drain();
            h.m_246336_(RoomList.table().heard().containsKey("beta"), "beta's row was read: " + RoomList.table().heard());

            // Ann is the picked owner. Her count is 2 on alpha plus 1 on beta = 3, which is 2 over
            // the limit of 1 across two servers, and her name comes from beta's row.
            AdminRoomsPacket tab = RoomsAdmin.packet(server, ann.m_20148_(), "");
            AdminRoomsPacket.Owner annRow = tab.owners().stream()
                    .filter(o -> o.id().equals(ann.m_20148_())).findFirst().orElseThrow();
            h.m_246336_(annRow.count() == 3 && annRow.servers() == 2 && annRow.over(1) == 2
                            && annRow.name().equals("Ann"),
                    "her rooms here and on beta, two over, named by beta's row: " + annRow);
            // Owners come most over first, then most rooms.
            var all = tab.owners();
            // Checks each neighbouring pair instead of a fixed list. A pair passes if the first
            // owner is further over, or equally over with at least as many rooms.
            for (int i = 1; i < all.size(); i++) {
                var prev = all.get(i - 1);
                var next = all.get(i);
                h.m_246336_(prev.over(1) > next.over(1)
                                || prev.over(1) == next.over(1) && prev.count() >= next.count(),
                        "most over first, then most rooms (R4): " + prev + " before " + next);
            }
            int annAt = all.indexOf(annRow);
            int bobAt = all.indexOf(all.stream().filter(o -> o.id().equals(bob.m_20148_())).findFirst().orElseThrow());
            // Bob has one room, exactly the limit, so he is 0 over and must come after Ann.
            h.m_246336_(annAt < bobAt, "Ann, two over, before Bob, at the limit");
            h.m_246336_(tab.rooms().size() == 3 && tab.pickedName().equals("Ann"), "the picked owner's rooms: " + tab.rooms());
            Map<String, Integer> gives = new HashMap<>();
            // Keys are server, x and z joined by spaces, matching the chunk coordinates of the
            // rooms made above.
            tab.rooms().forEach(r -> gives.put(r.server() + " " + r.x() + " " + r.z(), r.give()));
            h.m_246336_(gives.get("alpha " + free.f_45578_ + " " + free.f_45579_) == 0
                            && gives.get("alpha " + placed.f_45578_ + " " + placed.f_45579_) == 1
                            && gives.get("beta 40 41") == 2,
                    "FREE here for the empty room, not with a machine, and beta's room there: " + gives);
            // Beta was saved 720,000 ms (twelve minutes) before the fixed now, and with the clock
            // fixed that exact age is reported.
            h.m_246336_(tab.stale().size() == 1 && tab.stale().get(0).server().equals("beta")
                            && tab.stale().get(0).ageMs() == 720_000L,
                    "beta, not heard from for 12 minutes, is named with its age (R5): " + tab.stale());

            AdminRoomsEditPacket freeIt = new AdminRoomsEditPacket(AdminRoomsEditPacket.Action.FREE, ann.m_20148_(), free.f_45578_, free.f_45579_);
            // Bob is not on the op list, so his FREE is refused and the room must stay out of
            // grace.
            h.m_277053_(RoomsAdmin.apply(bob, freeIt), "a player who may not edit cannot FREE");
            h.m_277053_(RoomGrace.get(server).contains(free), "and the room is untouched");
            // free reports an outcome: PLACED for the room with a machine, GONE when the named
            // owner does not own the room, and GRACE once the room is already in grace.
            h.m_246336_(RoomsAdmin.free(staff, ann.m_20148_(), placed) == RoomsAdmin.Free.PLACED,
                    "a room with a placed machine is not freed");
            h.m_246336_(RoomsAdmin.free(staff, bob.m_20148_(), free) == RoomsAdmin.Free.GONE,
                    "nor a room that is not the named owner's");
            // The operator frees Ann's empty room. The grace entry must record the reason freed,
            // owner Ann and an end of now + 7 × 86,400,000 ms.
            h.m_246336_(RoomsAdmin.apply(staff, freeIt), "staff free her empty room");
            var entry = RoomGrace.get(server).get(free).orElse(null);
            h.m_246336_(entry != null && entry.reason().equals("freed") && entry.owner().equals(ann.m_20148_())
                            && entry.until() == now + 7 * 86_400_000L,
                    "it is in grace for seven days, freed: " + entry);
            // Searches the 50 most recent room log entries for one starting with freed and
            // containing the room's x and z. Its actor must be the staff profile's name, with the
            // role label Operator.
            LogEntry logged = ActionLog.recent(server, 50, false, List.of("room")).stream()
                    .filter(e2 -> e2.text().contains(free.f_45578_ + ", " + free.f_45579_) && e2.text().startsWith("freed"))
                    .findFirst().orElse(null);
            h.m_246336_(logged != null && logged.actor().equals(staff.m_36316_().getName()) && logged.roleLabel().equals("Operator"),
                    "the action log names the staff member (D448): " + logged);
            // A second free finds the grace entry and returns GRACE.
            h.m_246336_(RoomsAdmin.free(staff, ann.m_20148_(), free) == RoomsAdmin.Free.GRACE, "freeing it twice does nothing more");
            // The freed room is still listed, in grace, but no longer counts as one of Ann's.
            AdminRoomsPacket after = RoomsAdmin.packet(server, ann.m_20148_(), "");
            AdminRoomsPacket.Owner annAfter = after.owners().stream()
                    .filter(o -> o.id().equals(ann.m_20148_())).findFirst().orElseThrow();
            // After freeing, Ann's count drops from 3 to 2 while her listed rooms stay at 3,
            // exactly one of them shown in grace.
            h.m_246336_(annAfter.count() == 2 && annAfter.rooms() == 3
                            && after.rooms().stream().filter(RoomsViewPacket.Room::grace).count() == 1,
                    "it no longer counts, and is listed in grace: " + annAfter);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the try are wrapped in an AssertionError, so the method
            // needs no throws clause; runtime exceptions pass through unchanged.
            throw new AssertionError(e);
        } finally {
            // Cleanup runs even when a check fails. It removes the op entry, resets the four
            // overrides, takes every made room out of grace and replaces the placed machine block.
            server.m_6846_().m_11307_().m_11393_(staff.m_36316_());
            Storage.useForTests(null);
            RoomList.resetForTests(null);
            RoomLosses.useClockForTests(null);
            RoomSettings.useForTests(null);
            made.forEach(r -> RoomGrace.get(server).remove(r));
            h.m_177245_(placedRel, Blocks.f_50016_);
        }
        h.m_177412_();
    }
}
