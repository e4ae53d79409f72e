package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.network.AdminRoomsPacket;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rooms.RoomList;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.rooms.RoomNotices;
import com.tortavik.bsp_server_utilities.rooms.RoomOutbox;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.rooms.RoomSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomTable;
import com.tortavik.bsp_server_utilities.rooms.RoomsAdmin;
import com.tortavik.bsp_server_utilities.rooms.RoomsPage;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The owner's decisions after the audit, as the code holds them: notices re-sent until a server's rooms
 * show them, long strings kept in bounds on the wire, list rewrites spaced, the revive limit, and
 * forgetting a stale server's rooms.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RoomAuditGameTests {
    /**
     * With prefixing turned off by the annotation above, each test loads the structure named
     * exactly "empty", not one prefixed by the class name.
     */
    private static final String EMPTY = "empty";

    private static RoomRow row(String server, int x, String state, int machines, boolean told) {
        // Each call draws a fresh random owner, so rows from separate calls never share one. Only
        // server, x, state, machine count and the told flag vary between rows.
        return new RoomRow(server, x, 0, UUID.randomUUID(), 7, "", "", machines, state, 0, "", told, "");
    }

    // a notice about a room on another server is sent again until that server's own rows show the outcome
    @GameTest(m_177046_ = EMPTY)
    public void notices_about_another_servers_room_are_sent_again_until_its_rows_show_them(GameTestHelper h) {
        // Both items carry t0 as their times and have been sent once. "later" is two minutes on
        // and serves as the current time.
        long t0 = 1_000_000;
        RoomOutbox.Item lost = new RoomOutbox.Item("cm_lost", "Alpha", 3, 0, "Alpha\n3\n0\nburnt", t0, t0, 1);
        RoomOutbox.Item told = new RoomOutbox.Item("cm_told", "alpha", 3, 0, "alpha\n3\n0", t0, t0, 1);
        Optional<RoomRow> active = Optional.of(row("alpha", 3, "active", 0, false));
        Optional<RoomRow> grace = Optional.of(row("alpha", 3, "grace", 0, false));
        Optional<RoomRow> graceTold = Optional.of(row("alpha", 3, "grace", 0, true));
        Optional<RoomRow> placed = Optional.of(row("alpha", 3, "active", 1, false));
        long later = t0 + 120_000;

        // a loss is judged from when the room's server last wrote, not the clock: if it has not been
        // back since, its rows cannot show the outcome, so waiting is all there is to do
        h.m_246336_(RoomOutbox.verdict(lost, active, t0 + 10_000, true, later) == RoomOutbox.Verdict.WAIT,
                "the room's server has not written since: wait");
        // one never heard from at all is the same
        h.m_246336_(RoomOutbox.verdict(lost, active, null, true, later) == RoomOutbox.Verdict.WAIT,
                "a server never heard from: wait");
        // it has written since (a minute after), and the room is still not in grace: it missed the
        // notice -- send again
        h.m_246336_(RoomOutbox.verdict(lost, active, t0 + 60_000, true, later) == RoomOutbox.Verdict.AGAIN,
                "it wrote a minute after and the room is not in grace: missed, sent again");
        // ...and once the room shows the outcome, it is done
        h.m_246336_(RoomOutbox.verdict(lost, grace, t0 + 60_000, true, later) == RoomOutbox.Verdict.DONE,
                "the room is in grace: done");
        // a placed machine: the room's server refuses on it, so it is never sent again
        h.m_246336_(RoomOutbox.verdict(lost, placed, t0 + 60_000, true, later) == RoomOutbox.Verdict.DONE,
                "a placed machine (the room's server refuses on it): done, never sent again");
        // no row at all, but only once the table was actually read
        h.m_246336_(RoomOutbox.verdict(lost, Optional.empty(), null, true, later) == RoomOutbox.Verdict.DONE
                        && RoomOutbox.verdict(lost, Optional.empty(), null, false, later) == RoomOutbox.Verdict.WAIT,
                "no row: done once the table was read, else wait");
        // retrying stops after ten sends, or a day
        RoomOutbox.Item tenth = new RoomOutbox.Item(lost.kind(), lost.server(), 3, 0, lost.payload(), t0, t0, 10);
        // t0 - 90_000_000 is 25 hours before t0, past the one-day limit of 86_400_000 ms. This
        // holds even though only two sends were made.
        RoomOutbox.Item old = new RoomOutbox.Item(lost.kind(), lost.server(), 3, 0, lost.payload(), t0 - 90_000_000, t0, 2);
        h.m_246336_(RoomOutbox.verdict(tenth, active, t0 + 60_000, true, later) == RoomOutbox.Verdict.DONE
                        && RoomOutbox.verdict(old, active, t0 + 60_000, true, later) == RoomOutbox.Verdict.DONE,
                "given up after ten sends or a day");

        // "told" means the stored room row is marked
        h.m_246336_(RoomOutbox.verdict(told, grace, t0 + 60_000, true, later) == RoomOutbox.Verdict.AGAIN,
                "told: not marked told after a write: sent again");
        // A told item is done only when the row is marked told or has left grace. A grace row
        // still unmarked after a write goes out again, as the line above shows.
        h.m_246336_(RoomOutbox.verdict(told, graceTold, t0 + 60_000, true, later) == RoomOutbox.Verdict.DONE
                        && RoomOutbox.verdict(told, active, t0 + 60_000, true, later) == RoomOutbox.Verdict.DONE,
                "told: marked told, or no longer in grace: done");

        h.m_177412_();
    }

    // reasons, server names and other strings are kept in bounds on the wire
    @GameTest(m_177046_ = EMPTY)
    public void reasons_server_names_and_long_strings_are_kept_in_bounds(GameTestHelper h) {
        // an unknown or overlong reason becomes "destroyed"
        h.m_246336_(RoomLosses.known("burnt").equals("burnt") && RoomLosses.known("freed").equals("freed"),
                "known reasons are kept");
        // Forty characters is too long for any known reason. Null also falls back to "destroyed"
        // rather than failing.
        h.m_246336_(RoomLosses.known("x".repeat(40)).equals("destroyed") && RoomLosses.known(null).equals("destroyed"),
                "an unknown or overlong one is 'destroyed'");
        // an unknown reason in a lead becomes the "destroyed" phrasing, which is a translation key
        Component lead = RoomNotices.lead("alpha", 7, "made_up");
        // The third argument of the lead is the reason. It must itself be a translation, so an
        // unknown reason never shows as raw text.
        h.m_246336_(lead.m_214077_() instanceof TranslatableContents t && t.m_237523_().length == 3
                        && t.m_237523_()[2] instanceof Component c
                        && c.m_214077_() instanceof TranslatableContents r
                        && r.m_237508_().endsWith(".reason.destroyed"),
                "the owner never reads a raw key: " + lead);

        // a server's name differs in case only: it is this server's own, counted once
        UUID ann = UUID.randomUUID();
        // Both heard times are 0, far older than any cut-off. So only the case-insensitive match
        // to "alpha" keeps Alpha out of the stale list and out of a second count.
        RoomTable t = new RoomTable(Map.of("Alpha", 0L, "beta", 0L),
                List.of(new RoomRow("Alpha", 1, 0, ann, 7, "", "", 0, "active", 0, "", false, ""),
                        new RoomRow("beta", 2, 0, ann, 7, "", "", 0, "active", 0, "", false, "")));
        // The expected 2 means Alpha's row is counted once as this server's own and not added
        // again.
        h.m_246336_(RoomList.count(1, ann, true, t, "alpha") == 2,
                "this server's own rows under another spelling are not counted twice");
        // The cut-off here is 300_000 ms, five minutes.
        h.m_246336_(RoomList.stale(t, "alpha", 300_000).equals(List.of("beta")), "nor named as a stale server");

        // the strings that travel: over the limit they are cut, never rejected.
        // The machine field is wider.
        String longName = "s".repeat(80);
        RoomsViewPacket.Room room = new RoomsViewPacket.Room(longName, 1, 2, 7, "n".repeat(90),
                "m".repeat(200), 1, false, 0, "r".repeat(40), 0);
        RoomsViewPacket p = new RoomsViewPacket(5, 1, true, false, longName, 7, List.of(room));
        // Encode and decode share one buffer. Decoding reads from the start, exactly what encoding
        // wrote.
        io.netty.buffer.ByteBuf buf = Unpooled.buffer();
        p.encode(new FriendlyByteBuf(buf));
        RoomsViewPacket back = RoomsViewPacket.decode(new FriendlyByteBuf(buf));
        // Inputs of 80, 200 and 40 characters come back at the limits 64, 160 and 32. Decoding
        // them must succeed.
        h.m_246336_(back.server().length() == 64 && back.rooms().get(0).machine().length() == 160
                        && back.rooms().get(0).reason().length() == 32,
                "a server id over 64 characters and other long strings are cut, never an error");

        // the tab's packet does the same
        AdminRoomsPacket a = new AdminRoomsPacket(0, true, false, longName, 7, 0,
                List.of(new AdminRoomsPacket.Stale(longName, 1)),
                List.of(new AdminRoomsPacket.Owner(ann, "o".repeat(30), 1, 1, 1, false)),
                ann, "p".repeat(30), List.of(room), "n".repeat(30));
        io.netty.buffer.ByteBuf abuf = Unpooled.buffer();
        a.encode(new FriendlyByteBuf(abuf));
        AdminRoomsPacket aback = AdminRoomsPacket.decode(new FriendlyByteBuf(abuf));
        // The owner name and the picked name, both 30 characters, come back cut to 16.
        h.m_246336_(aback.server().length() == 64
                        && aback.owners().get(0).name().length() == 16
                        && aback.pickedName().length() == 16,
                "the tab's packet too");
        h.m_177412_();
    }

    // list rewrites are spaced; the picked owner is kept even off the capped list; players in a room are seen
    @GameTest(m_177046_ = EMPTY)
    public void list_rewrites_are_spaced_the_picked_owner_is_kept_and_players_are_seen(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The list keeps static state, so it is reset before and in the finally block; otherwise a
        // leftover change would leak into other tests.
        try {
            // a change right after a refresh waits 100 ticks
            RoomList.resetForTests(null);
            RoomList.changed();
            // At 20 ticks a second, 100 ticks is five seconds. After 99 the change must still be
            // pending, and the 100th tick clears it.
            for (int i = 0; i < 99; i++) RoomList.tick(server);
            h.m_246336_(RoomList.dirty(), "a change waits up to five seconds after the last refresh");
            RoomList.tick(server);
            h.m_246336_(!RoomList.dirty(), "then it is read and shared");
            // ...and even then it is not done again at once
            RoomList.changed();
            // One tick after a refresh is far short of the 100-tick spacing, so the new change
            // stays pending.
            RoomList.tick(server);
            h.m_246336_(RoomList.dirty(), "another change right after waits again: placing machines over and over"
                    + " rewrites the rows at most every five seconds");
        } finally {
            RoomList.resetForTests(null);
        }

        // the owner list is shared capped at 1000 owners; an owner picked from beyond them is moved
        // among them
        List<AdminRoomsPacket.Owner> many = new ArrayList<>();
        // 1005 owners is five past the cap of 1000, so the last one starts outside the shared
        // part.
        for (int i = 0; i < 1005; i++) {
            many.add(new AdminRoomsPacket.Owner(UUID.randomUUID(), "o" + i, 1, 1, 1, false));
        }
        UUID last = many.get(many.size() - 1).id();
        List<AdminRoomsPacket.Owner> kept = RoomsAdmin.keepPicked(many, last);
        // The size stays 1005. The picked owner lands at index 999, the last place inside the cap.
        h.m_246336_(kept.size() == many.size() && kept.get(999).id().equals(last),
                "an owner picked past the first 1000 is moved among them");
        List<AdminRoomsPacket.Owner> already = RoomsAdmin.keepPicked(many, many.get(3).id());
        // Identity, not equality: a pick already inside the cap returns the very same list, no
        // copy.
        h.m_246336_(already == many, "one already among them: unchanged");

        // a player inside the room's chunk counts as inside, one in the next chunk does not
        ServerPlayer inside = TestPlayers.mockServerPlayer(h);
        ServerPlayer outside = TestPlayers.mockServerPlayer(h);
        // Chunk (5, 7) spans x 80..95 and z 112..127. x 88 is inside it; x 104 is in chunk 6.
        inside.m_6034_(5 * 16 + 8, 40, 7 * 16 + 8);
        outside.m_6034_(6 * 16 + 8, 40, 7 * 16 + 8);
        h.m_246336_(RoomsPage.occupied(List.of(outside, inside), new ChunkPos(5, 7))
                        && !RoomsPage.occupied(List.of(outside), new ChunkPos(5, 7)),
                "a player standing in the room's chunk is inside; one next door is not");
        // a second action in the same tick is ignored; half a second later it is taken
        ServerPlayer clicker = TestPlayers.mockServerPlayer(h);
        // The left call runs first and takes the action. The right call in the same tick must be
        // refused.
        h.m_246336_(RoomsPage.mayAct(clicker) && !RoomsPage.mayAct(clicker),
                "a second give-back in the same tick is ignored");
        // Ten ticks is half a second at 20 ticks a second.
        clicker.f_19797_ += 10;
        h.m_246336_(RoomsPage.mayAct(clicker), "half a second later it is taken");
        h.m_177412_();
    }

    // the revive limit, a machine's coordinates kept off the player's page, and forgetting a stale
    // server's rooms
    @GameTest(m_177046_ = EMPTY)
    public void owners_decisions_after_the_audit_d455_to_d457(GameTestHelper h) throws Exception {
        // the revive limit
        h.m_246336_(RoomLosses.reviveRefused(true, false, 5, 5) && RoomLosses.reviveRefused(true, false, 6, 5),
                "at or over the limit: placing the old machine is refused");
        // Refused at 5 of 5 and 6 of 5. Allowed at 4 of 5, for an exempt owner at 9, and with no
        // limit at 9.
        h.m_246336_(!RoomLosses.reviveRefused(true, false, 4, 5) && !RoomLosses.reviveRefused(true, true, 9, 5)
                        && !RoomLosses.reviveRefused(false, false, 9, 0),
                "under the limit, exempt, or no limit: it comes back");
        // nothing past the dimension travels back with a machine
        h.m_246336_(RoomsPage.dimensionOnly("minecraft:overworld 1204 64 -388").equals("minecraft:overworld")
                        && RoomsPage.dimensionOnly("").isEmpty()
                        && RoomsPage.dimensionOnly("minecraft:the_nether").equals("minecraft:the_nether"),
                "a machine's coordinates never reach the player's page");

        // forgetting a stale server
        long now = 10_000_000;
        // this server's own, one heard from 5 minutes before (the cut-off), one heard a minute ago, and
        // one with rows that was never heard
        RoomTable t = new RoomTable(Map.of("alpha", now, "Beta", now - 300_000, "gamma", now - 60_000),
                List.of(row("Beta", 1, "active", 0, false), row("delta", 2, "active", 0, false)));
        // The name is compared ignoring case, so "ALPHA" is still this server.
        h.m_246336_(RoomsAdmin.mayForget("ALPHA", "alpha", t, now) == RoomsAdmin.Forget.SELF,
                "never this server's");
        h.m_246336_(RoomsAdmin.mayForget("gamma", "alpha", t, now) == RoomsAdmin.Forget.HEARD,
                "nor one heard from in the last 5 minutes");
        // A name with neither a heard time nor rows is refused rather than treated as stale.
        h.m_246336_(RoomsAdmin.mayForget("nowhere", "alpha", t, now) == RoomsAdmin.Forget.UNKNOWN,
                "nor a name the list does not have");
        // a full 5 minutes quiet, with rows to act on; and another with no heard record but rows
        h.m_246336_(RoomsAdmin.mayForget("beta", "alpha", t, now) == RoomsAdmin.Forget.OK
                        && RoomsAdmin.mayForget("delta", "alpha", t, now) == RoomsAdmin.Forget.OK,
                "a server stale for 5 minutes, or with rows and never heard, can be forgotten");

        // the database ignores case in a server name, where Java does not: both spellings go
        MemoryBackend db = new MemoryBackend();
        // Both rows are saved as "Beta"; forgetting by "beta" must still match them and report 2.
        db.saveRooms("Beta", now, List.of(row("Beta", 1, "active", 0, false), row("Beta", 2, "grace", 0, false)));
        db.saveRooms("alpha", now, List.of(row("alpha", 3, "active", 0, false)));
        h.m_246336_(db.forgetRooms("beta") == 2, "both of Beta's rooms are dropped, the name compared"
                + " ignoring case as MySQL does");
        RoomTable left = db.loadRooms();
        h.m_246336_(left.rows().size() == 1 && left.rows().get(0).server().equals("alpha")
                        && !left.heard().containsKey("Beta"),
                "and its heard time; alpha's stay: " + left);

        // through the console: the rows go and the other servers are told
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryBackend shared = new MemoryBackend();
        // Storage runs as "alpha" against a shared in-memory backend. It is installed and removed
        // around the body so no other test writes through it.
        Storage alpha = Storage.startWith(server, shared, "alpha");
        try {
            Storage.useForTests(alpha);
            // The clock is fixed, so the ages below are exact. Beta at 900_000 ms, 15 minutes, is
            // past the five-minute cut-off; gamma at 60_000 ms is not.
            RoomLosses.useClockForTests(() -> now);
            // beta last wrote a quarter of an hour ago, gamma a minute ago
            shared.saveRooms("beta", now - 900_000, List.of(row("beta", 1, "active", 0, false)));
            shared.saveRooms("gamma", now - 60_000, List.of(row("gamma", 2, "active", 0, false)));
            // this server's own rows are refused at once
            h.m_246336_(RoomsAdmin.forget(server.m_129893_(), "alpha") == 0,
                    "this server's own rows are refused at once");
            // both are asked for; only beta is forgotten
            h.m_246336_(RoomsAdmin.forget(server.m_129893_(), "gamma") == 1
                            && RoomsAdmin.forget(server.m_129893_(), "beta") == 1,
                    "the console asks for two");
            // write the queued changes now rather than waiting for the interval
            alpha.drain();
            // Both forget calls returned 1, so the ages decide what goes. Afterwards only gamma's
            // row may remain, and a single list notice covers both names.
            RoomTable after = shared.loadRooms();
            h.m_246336_(after.rows().size() == 1 && after.rows().get(0).server().equals("gamma"),
                    "beta's rows are gone; gamma, heard a minute ago, is kept: " + after.rows());
            // ...and the other servers read the list again: one notice for the two names, not two
            h.m_246336_(shared.fetchNoticesAfter(0, 100).stream().filter(n -> n.kind().equals("cm_rooms")).count() == 1,
                    "and the other servers are told once to read the list again");
        } finally {
            Storage.useForTests(null);
            RoomLosses.useClockForTests(null);
        }
        h.m_177412_();
    }

    // end to end with Compact Machines: a machine bound to a given-back room is refused past the limit
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public void with_compact_machines_a_given_back_room_is_not_placed_back_past_the_limit(GameTestHelper h) {
        // Without the mod there is nothing to place. The test passes with no checks rather than
        // failing.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info("BSP-Server Utilities test: Compact Machines is not loaded, no"
                    + " machine is placed (add -PwithCm)");
            h.m_177412_();
            return;
        }

        MinecraftServer server = h.m_177100_().m_7654_();
        Block normal = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("compactmachines", "machine_normal"));
        BlockPos at = new BlockPos(2, 1, 2);
        BlockPos other = new BlockPos(4, 1, 2);
        // 60_480_000_000 ms is exactly 100 weeks. With the clocks fixed to it, the grace entry's
        // seven-day window is computed from this value.
        long now = 60_480_000_000L;
        ServerPlayer ann = TestPlayers.mockServerPlayer(h);
        RoomGrace grace = RoomGrace.get(server);
        // Rooms are recorded as soon as they are made. The finally block then removes from grace
        // exactly the ones this test created, even after a failure partway.
        List<ChunkPos> made = new ArrayList<>();
        try {
            RoomList.resetForTests(() -> now);
            RoomLosses.useClockForTests(() -> now);

            // one of ann's rooms goes to grace; the limit is 1
            ChunkPos kept = CmTestBridge.newRoom(server, ann.m_20148_());
            ChunkPos given = CmTestBridge.newRoom(server, ann.m_20148_());
            made.add(kept);
            made.add(given);
            // 604_800_000 ms is seven days, so the grace entry ends a week after now.
            grace.put(new RoomGrace.Entry(given, ann.m_20148_(), 7, now, now + 604_800_000L, "given_back", true));
            RoomSettings.useForTests(new RoomSettings(1, false, "", 7));
            // The given-back room is in grace and is not counted, leaving 1, which is already at
            // the limit of 1.
            h.m_246336_(RoomList.count(server, ann.m_20148_()) == 1, "one room counts, the given-back one does not");

            // a machine of the given-back room is placed and bound here
            h.m_177245_(at, normal);
            CmTestBridge.bind(h.m_177347_(at), given);
            // at the limit it is refused
            h.m_246336_(RoomLosses.refusesRevive(h.m_177100_(), h.m_177449_(at), ann),
                    "at the limit, placing the given-back room's machine is refused");
            // the machine is unbound again and the room stays in grace
            h.m_246336_(CompactMachines.machinesFor(server, given).isEmpty() && grace.contains(given),
                    "the machine is unbound again and the room stays in grace");

            // with one slot left, placing it goes through; the room leaves grace at the next refresh
            RoomSettings.useForTests(new RoomSettings(2, false, "", 7));
            // The refusal above unbound the machine, so it is bound again before the check at the
            // raised limit of 2.
            CmTestBridge.bind(h.m_177347_(at), given);
            h.m_246336_(!RoomLosses.refusesRevive(h.m_177100_(), h.m_177449_(at), ann),
                    "under the limit it is placed, and the room comes back at the next refresh");

            // a room in use is never refused, however many there are
            h.m_177245_(other, normal);
            CmTestBridge.bind(h.m_177347_(other), kept);
            // Back at limit 1, the kept room is not in grace. Its machine must pass even though
            // the owner is at the limit.
            RoomSettings.useForTests(new RoomSettings(1, false, "", 7));
            h.m_246336_(!RoomLosses.refusesRevive(h.m_177100_(), h.m_177449_(other), ann),
                    "a machine of a room in use is never refused");
        } finally {
            RoomList.resetForTests(null);
            RoomLosses.useClockForTests(null);
            RoomSettings.useForTests(null);
            made.forEach(grace::remove);
            // The placed machines are cleared so the structure is left as it was loaded.
            h.m_177245_(at, Blocks.f_50016_);
            h.m_177245_(other, Blocks.f_50016_);
        }
        h.m_177412_();
    }
}
