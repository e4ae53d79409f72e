/*
 * Game tests that run the despawn subsystem against a fake clock, real dropped items and orbs, the
 * clear countdown, settings sanitising and the admin drops tab. Each test that changes shared
 * state first reads the stored settings, and where needed the cleared-before time. It then
 * installs test hooks on DespawnService or ClearService and puts everything back in a finally
 * block, so a failing check does not leave its values behind for later tests. Items are placed
 * with drop, and settings come from settings(), which fixes the item time at 5 minutes and the
 * death time at 15, with orbs following the item time.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.despawn.ClearService;
import com.tortavik.bsp_server_utilities.despawn.DespawnData;
import com.tortavik.bsp_server_utilities.despawn.DespawnService;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.despawn.DropsAdmin;
import com.tortavik.bsp_server_utilities.network.AdminDropsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminDropsPacket;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The despawn subsystem, tested in the running game.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class DespawnGameTests {

    private static final String EMPTY = "empty";
    /**
     * One minute in ticks: 20 ticks a second times 60 seconds gives 1200, the step the fake clocks
     * below move by.
     */
    private static final long MIN = 20L * 60L;

    /**
     * Spawns one cobble-style test item at column dx, row 2, 3 of the test area; with death set it
     * also gets the bsp_su_death flag, which the tests treat as a death drop kept for the longer
     * death time.
     */
    private static ItemEntity drop(GameTestHelper h, Item item, int dx, boolean death) {
        var p = h.m_177449_(new BlockPos(dx, 2, 3));
        var e = new ItemEntity(h.m_177100_(), p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, new ItemStack(item));
        e.m_20334_(0, 0, 0);
        if (death) e.getPersistentData().m_128379_("bsp_su_death", true);
        h.m_177100_().m_7967_(e);
        return e;
    }

    /**
     * Sanitised settings with item time 5 minutes, death time 15, orbs following, the given
     * exceptions and revision 0; an exception of 0 minutes means never, as the dirt cases show.
     */
    private static DespawnSettings settings(List<DespawnSettings.ItemTime> exceptions) {
        return new DespawnSettings(true, 5, 15, true, exceptions, 0).sanitised();
    }

    @GameTest(m_177046_ = EMPTY)
    public void items_orbs_and_death_drops_go_by_running_time_and_exceptions_hold(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        // Running time that DespawnService reads through the hook installed below; it moves only
        // by addAndGet, so every step of the timeline is exact.
        AtomicLong now = new AtomicLong(1_000_000);
        var before = DespawnData.get(server).settings();
        DespawnService.useForTests(now::get);
        var made = new ArrayList<Entity>();
        try {
            // Dirt never goes (0) and sand goes after 1 minute; the revision of the settings being
            // replaced is carried over instead of the 0 from settings().
            DespawnData.get(server).setSettings(
                    settings(List.of(new DespawnSettings.ItemTime("minecraft:dirt", 0),
                            new DespawnSettings.ItemTime("minecraft:sand", 1)))
                            .withRevision(before.revision()));
            var cobble = drop(h, Items.f_42594_, 1, false);
            var dirt = drop(h, Items.f_42329_, 3, false);
            var sand = drop(h, Items.f_41830_, 5, false);
            var death = drop(h, Items.f_41905_, 7, true);
            var op = h.m_177449_(new BlockPos(9, 2, 3));
            var orb = new ExperienceOrb(h.m_177100_(), op.m_123341_() + 0.5, op.m_123342_(), op.m_123343_() + 0.5, 5);
            h.m_177100_().m_7967_(orb);
            made.addAll(List.of(cobble, dirt, sand, death, orb));

            // The stamp is the clock value at spawn, 1,000,000, written once under bsp_su_dropped.
            h.m_246336_(cobble.getPersistentData().m_128454_("bsp_su_dropped") == 1_000_000,
                    "stamped once with the running time");
            // 20 * 60 * 6 is 7200 ticks, six minutes, one more than the five-minute item time, so
            // the mod's check comes first; a never item gets Integer.MAX_VALUE instead.
            h.m_246336_(cobble.lifespan == 20 * 60 * 6 && dirt.lifespan == Integer.MAX_VALUE,
                    "vanilla's clock set a little longer than ours, never for never");

            // Timeline after the stamp: +1200 is sand's 1-minute exception, +5999 is one tick
            // short of 5 minutes, +6000 is 5 minutes, +18000 is the 15-minute death time.
            now.addAndGet(MIN);
            DespawnService.check(server);
            h.m_246336_(sand.m_213877_() && !cobble.m_213877_(),
                    "an exception of 1 minute goes at 1 minute (D105)");
            // 1200 + 4799 = 5999 ticks since the stamp.
            now.addAndGet(MIN * 4 - 1);
            DespawnService.check(server);
            h.m_246336_(!cobble.m_213877_() && !orb.m_213877_(),
                    "a tick short of 5 minutes: still there");
            // 6000 ticks: the item time, and the orb's too, since orbs follow it.
            now.addAndGet(1);
            DespawnService.check(server);
            h.m_246336_(cobble.m_213877_() && orb.m_213877_(),
                    "at 5 minutes the item and the orb go (D102, D104)");
            h.m_246336_(!death.m_213877_() && !dirt.m_213877_(),
                    "a death drop and a never item stay");
            // 6000 + 12000 = 18000 ticks, the 15-minute death time.
            now.addAndGet(MIN * 10);
            DespawnService.check(server);
            h.m_246336_(death.m_213877_() && !dirt.m_213877_(),
                    "the death drop goes at 15 minutes (D103); never is never");

            // gone[0] counts items and gone[1] orbs; this test removed sand, cobble and the death
            // drop plus one orb, and at least rather than exactly leaves room for other removals
            // in the same hour.
            var gone = DespawnService.removedLastHour(server);
            h.m_246336_(gone[0] >= 3 && gone[1] >= 1,
                    "counted for /su status (D109): " + gone[0] + " items, " + gone[1] + " orbs");

            // Takes the first registered item in the bsp_core namespace; when there is none the
            // check below is skipped.
            var modTimed = BuiltInRegistries.f_257033_.m_123024_()
                    .filter(i -> BuiltInRegistries.f_257033_.m_7981_(i).m_135827_()
                            .equals("bsp_core"))
                    .findFirst()
                    .orElse(null);
            if (modTimed != null) {
                var core = new ItemEntity(h.m_177100_(), 0, 0, 0, new ItemStack(modTimed));
                var s = DespawnService.settings(server);
                // A negative limitTicks is read as no time limit, and clearKeeps true as a clear
                // leaving the item.
                h.m_246336_(DespawnService.modTimed(core) && DespawnService.limitTicks(core, s) < 0
                        && DespawnService.clearKeeps(core, s),
                        "BSP-Core's items are never timed or cleared (D106): "
                                + BuiltInRegistries.f_257033_.m_7981_(modTimed));
            }
        } finally {
            // Cleanup runs even when a check above fails: the entities made here, the saved
            // settings and the clock hook are all handled.
            made.forEach(Entity::m_146870_);
            DespawnData.get(server).setSettings(before);
            DespawnService.useForTests(null);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void items_loaded_from_disk_that_ran_out_or_lay_before_a_clear_are_turned_away(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        var level = h.m_177100_();
        AtomicLong now = new AtomicLong(5_000_000);
        var before = DespawnData.get(server).settings();
        // Saved so the clear time set later in this test can be put back.
        long clearedBefore = DespawnData.get(server).clearedBefore();
        DespawnService.useForTests(now::get);
        try {
            DespawnData.get(server).setSettings(
                    settings(List.of(new DespawnSettings.ItemTime("minecraft:dirt", 0)))
                            .withRevision(before.revision()));

            // Stamped six minutes back against a five-minute item time, so it has run out; true
            // marks a load from disk, and onJoin is expected to refuse it.
            var old = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42594_));
            old.getPersistentData().m_128356_("bsp_su_dropped", now.get() - 6 * MIN);
            h.m_277053_(DespawnService.onJoin(old, true),
                    "it ran out while its chunk was unloaded: it never comes back");

            var fresh = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42594_));
            // Two minutes old, inside the five, so onJoin takes it; onLeave is then called as for
            // an item leaving the level.
            fresh.getPersistentData().m_128356_("bsp_su_dropped", now.get() - 2 * MIN);
            h.m_246336_(DespawnService.onJoin(fresh, true), "two minutes old: it comes back with its stamp");
            DespawnService.onLeave(fresh);

            // A clear has happened: an item whose past is unknown lay on the ground through it
            DespawnData.get(server).setClearedBefore(now.get());
            // No bsp_su_dropped stamp: with the clear time now set, an unstamped item loaded from
            // disk counts as having lain through the clear.
            var unstamped = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42594_));
            h.m_277053_(DespawnService.onJoin(unstamped, true),
                    "on the ground before the clear (no stamp: older than this mod): turned away (D114)");
            var never = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42329_));
            // Stamped one tick before the clear, so only its never exception (dirt, 0) can keep
            // it.
            never.getPersistentData().m_128356_("bsp_su_dropped", now.get() - 1);
            h.m_246336_(DespawnService.onJoin(never, true), "a never item survives the clear (D118)");
            DespawnService.onLeave(never);
            // false, as for a fresh drop rather than a load from disk, keeps an unstamped item
            // even though the clear time is now.
            var after = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.f_42594_));
            h.m_246336_(DespawnService.onJoin(after, false), "dropped after the clear: kept");
            DespawnService.onLeave(after);
        } finally {
            DespawnData.get(server).setSettings(before);
            DespawnData.get(server).setClearedBefore(clearedBefore);
            DespawnService.useForTests(null);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_clear_warns_then_takes_items_and_orbs_and_reports_counts(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        var before = DespawnData.get(server).settings();
        long clearedBefore = DespawnData.get(server).clearedBefore();
        // Collects the report components ClearService would send, so the count message can be read
        // back.
        var reports = new ArrayList<Component>();
        ClearService.useForTests(reports::add);
        var made = new ArrayList<Entity>();
        try {
            DespawnData.get(server).setSettings(
                    settings(List.of(new DespawnSettings.ItemTime("minecraft:dirt", 0)))
                            .withRevision(before.revision()));
            var cobble = drop(h, Items.f_42594_, 2, false);
            var dirt = drop(h, Items.f_42329_, 4, false);
            var op = h.m_177449_(new BlockPos(6, 2, 3));
            var orb = new ExperienceOrb(h.m_177100_(), op.m_123341_() + 0.5, op.m_123342_(), op.m_123343_() + 0.5, 3);
            h.m_177100_().m_7967_(orb);
            made.addAll(List.of(cobble, dirt, orb));

            // "here" names the server this runs on: start must return its id, equal to
            // Storage.currentServerId(), and begin a countdown.
            h.m_246336_(ClearService.start(server, "here", null).equals(Storage.currentServerId())
                            && ClearService.counting(),
                    "a clear of this server starts its countdown");
            // Half way through the countdown: warned, nothing cleared yet
            for (int i = 0; i < 600; i++) ClearService.tick(server);
            // 600 ticks is 30 seconds, half of the 1200-tick countdown that the later steps show.
            h.m_246336_(ClearService.counting() && !cobble.m_213877_(),
                    "30 seconds left: warned twice, nothing cleared yet (D113)");

            // A second one replaces the first
            ClearService.start(server, "here", null);
            // The second start counts from 1200 again: had the first countdown gone on, it would
            // have ended 600 ticks into this loop and taken the cobble; 1199 ticks stop one short.
            for (int i = 0; i < 1199; i++) ClearService.tick(server);
            h.m_246336_(ClearService.counting() && !cobble.m_213877_(),
                    "a second clear replaced the first and started again (D116)");
            // Tick 1200 of the second countdown, when the clear runs.
            ClearService.tick(server);

            h.m_246336_(!ClearService.counting()
                            && cobble.m_213877_() && orb.m_213877_() && !dirt.m_213877_(),
                    "cleared: the item and the orb, not the never item (D112, D118)");
            // Exactly one report also shows the replaced countdown never finished.
            h.m_246336_(reports.size() == 1 && reports.get(0).getString().contains(Storage.currentServerId()),
                    "the admin gets this server's count: " + reports);
            // The saved time is what the disk-load test above checks unstamped items against.
            h.m_246336_(DespawnData.get(server).clearedBefore() > 0,
                    "the time is kept for chunks not loaded (D114)");

            // Clearing again finds nothing but the never item
            int[] again = ClearService.clearNow(server, UUID.randomUUID().toString(),
                    Storage.currentServerId(), "");
            // clearNow returns item and orb counts as again[0] and again[1]; only dirt is left,
            // and its never exception keeps it.
            h.m_246336_(again[0] == 0 && again[1] == 0, "nothing left to clear but the never item");
        } finally {
            made.forEach(Entity::m_146870_);
            // Stops any countdown still running so it cannot clear items during later tests.
            ClearService.cancelForTests();
            ClearService.useForTests(null);
            DespawnData.get(server).setSettings(before);
            DespawnData.get(server).setClearedBefore(clearedBefore);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_check_over_five_thousand_items_takes_a_few_milliseconds(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        // Every item is stamped at this value and the clock never moves, so none runs out and each
        // check walks all 5000 without removing any.
        AtomicLong now = new AtomicLong(9_000_000);
        DespawnService.useForTests(now::get);
        var many = new ArrayList<ItemEntity>();
        try {
            // 5000 dropped items of two kinds, all stamped now so nothing runs out while timing
            for (int i = 0; i < 5000; i++) {
                // Alternates two kinds by even and odd index; the item is not added to the level,
                // only handed to the service by trackForTests.
                var e = new ItemEntity(h.m_177100_(), 0, 0, 0,
                        new ItemStack(i % 2 == 0 ? Items.f_42594_ : Items.f_42583_));
                e.getPersistentData().m_128356_("bsp_su_dropped", now.get());
                DespawnService.trackForTests(e);
                many.add(e);
            }
            // Left out of the timing so first-run costs do not count.
            DespawnService.check(server); // a first, untimed run
            long best = Long.MAX_VALUE;
            // Keeps the best of five runs, so one slow run caused by other server work does not
            // fail the test.
            for (int run = 0; run < 5; run++) {
                long t0 = System.nanoTime();
                DespawnService.check(server);
                best = Math.min(best, System.nanoTime() - t0);
            }
            // Nanoseconds to milliseconds: 3,500,000 ns becomes 3.5 ms.
            double ms = best / 1_000_000.0;
            // Logged whatever the outcome, so the time on this machine can be read
            BSPServerUtilities.LOGGER.info(
                    "Despawn check over 5000 dropped items: {} ms",
                    String.format(Locale.ROOT, "%.2f", ms));
            h.m_246336_(ms < 25,
                    "a check over 5000 items, run every 5 seconds, takes " + ms
                            + " ms (vanilla spends more than that on them every tick)");
        } finally {
            // Undoes each trackForTests, since these items were never in the level to be removed.
            many.forEach(DespawnService::forgetForTests);
            DespawnService.useForTests(null);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void despawn_settings_keep_to_their_limits(GameTestHelper h) {
        // Each input breaks a limit: item minutes 0, death minutes 999, a negative exception, a
        // mixed-case id, 500 minutes, a malformed id and a second dirt entry.
        var odd = new DespawnSettings(true, 0, 999, false,
                List.of(new DespawnSettings.ItemTime("minecraft:dirt", -3),
                        new DespawnSettings.ItemTime("Minecraft:Sand", 500),
                        new DespawnSettings.ItemTime("not an id", 5),
                        new DespawnSettings.ItemTime("minecraft:dirt", 9)),
                4).sanitised();
        // 0 is raised to 1 and 999 lowered to 60.
        h.m_246336_(odd.itemMinutes() == 1 && odd.deathMinutes() == 60, "minutes 1 to 60 (D102, D103)");
        // Dirt -3 becomes 0 (never), Minecraft:Sand is lowercased with 500 capped at 120, "not an
        // id" is dropped, and the second dirt entry is dropped so the first stands.
        h.m_246336_(odd.exceptions().equals(List.of(
                        new DespawnSettings.ItemTime("minecraft:dirt", 0),
                        new DespawnSettings.ItemTime("minecraft:sand", 120))),
                "exceptions: never, at most 120 minutes (D117), ids well formed, one each: "
                        + odd.exceptions());
        // Both the encode/decode pair and the save/load pair must give back equal settings.
        h.m_246336_(DespawnSettings.decode(odd.encode()).equals(odd)
                        && DespawnSettings.load(odd.save()).equals(odd),
                "round trip");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_drops_tab_sets_the_times_and_starts_a_clear_for_admins_only(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        // Only the first mock player is added to the op list, at level 4; the checks below expect
        // its edits taken and the other's refused.
        var admin = TestPlayers.mockServerPlayer(h);
        var player = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_()
                .m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        var before = DespawnData.get(server).settings();
        try {
            var tab = DropsAdmin.packet(server);
            // Packets are written into an unpooled Netty buffer and decoded back for an equality
            // check.
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            tab.encode(buf);
            h.m_246336_(AdminDropsPacket.decode(buf).equals(tab)
                            && tab.here().equals(Storage.currentServerId()),
                    "the tab's data round trips");

            // An edit with item time 8, death time 20, orbs not following and elytra never.
            var edit = new AdminDropsEditPacket(AdminDropsEditPacket.Action.SETTINGS, "",
                    new DespawnSettings(true, 8, 20, false,
                            List.of(new DespawnSettings.ItemTime("minecraft:elytra", 0)), 0));
            buf = new FriendlyByteBuf(Unpooled.buffer());
            edit.encode(buf);
            h.m_246336_(AdminDropsEditPacket.decode(buf).equals(edit), "an edit round trips");

            // The non-admin's apply returns false and the stored settings stay equal to those
            // saved at the start.
            h.m_277053_(DropsAdmin.apply(player, edit), "a player who may not edit changes nothing");
            h.m_246336_(DespawnService.settings(server).equals(before), "unchanged");

            h.m_246336_(DropsAdmin.apply(admin, edit), "an admin's edit is taken");
            var now = DespawnService.settings(server);
            // The admin's edit is stored with a revision above the saved one.
            h.m_246336_(now.itemMinutes() == 8 && now.deathMinutes() == 20 && !now.orbsFollow()
                            && now.exception("minecraft:elytra") != null
                            && now.revision() > before.revision(),
                    "and is the network's: " + now);

            // Only an admin may clear, and only a known server
            h.m_277053_(DropsAdmin.apply(player,
                            AdminDropsEditPacket.of(AdminDropsEditPacket.Action.CLEAR, "here"))
                    || ClearService.counting(), "a player cannot clear");
            // "nowhere-" plus a random UUID names no known server, so this CLEAR must start no
            // countdown.
            DropsAdmin.apply(admin, AdminDropsEditPacket.of(AdminDropsEditPacket.Action.CLEAR,
                    "nowhere-" + UUID.randomUUID()));
            h.m_277053_(ClearService.counting(), "an unknown server starts nothing");
            // "here" names this server, so this CLEAR starts the countdown that the finally block
            // cancels.
            DropsAdmin.apply(admin, AdminDropsEditPacket.of(AdminDropsEditPacket.Action.CLEAR, "here"));
            h.m_246336_(ClearService.counting() && DropsAdmin.packet(server).counting(),
                    "CLEAR ITEMS for this server starts the countdown, and the tab shows it");
        } finally {
            ClearService.cancelForTests();
            // The admin is taken off the op list so later tests do not inherit it.
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            DespawnData.get(server).setSettings(before);
        }
        h.m_177412_();
    }
}
