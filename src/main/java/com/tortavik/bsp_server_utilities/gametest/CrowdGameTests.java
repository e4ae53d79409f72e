/*
 * Game tests for per-chunk drop limits, which drive Crowding with a hand-moved clock and count
 * what survives in one chunk of the test level. Each test saves the current MobSettings and sets
 * its own drop numbers through with. It spawns items and arrows at one spot so they share a chunk,
 * then runs Crowding.check or a CLEAR packet through MobsAdmin.apply and counts the entities left
 * in chunkBox. In finally, each test tidies the chunk and restores the saved settings and any
 * operator grant. Where the clock was swapped, it first runs a check so the chunk is seen back
 * under before the real clock returns. Items are ordered oldest first by their bsp_su_dropped
 * stamp, arrows by the age field arrow sets.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.mobs.Crowding;
import com.tortavik.bsp_server_utilities.mobs.MobData;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.mobs.MobsAdmin;
import com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Drop limits: the numbers start on (256/128/5), 0 turns a type off,
 * 9 items over a limit of 5 for a minute clear the oldest down to 5,
 * death drops are kept, arrows and items count separately, tridents are
 * never counted, going back under drops the clock, the admin's CLEAR NOW
 * takes an admin's on this server and no one's elsewhere, and the fullest
 * chunks list shows this server's and the network's crowded chunks.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class CrowdGameTests {

    /**
     * Template name every test here passes to its GameTest annotation.
     */
    private static final String EMPTY = "empty";
    /**
     * Dimension id compared against Crowding.Row.dim() and sent in CLEAR packets, so the rows and
     * packets match the level these tests spawn into.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * One minute in milliseconds, the unit the test clock advances in (59_000 is read as 59 s).
     */
    private static final long MIN = 60_000L;

    /**
     * The one position every entity in a test is spawned at, so all of them fall in a single chunk
     * whose counts can be checked.
     */
    private static BlockPos spot(GameTestHelper helper) {
        return helper.m_177449_(new BlockPos(1, 2, 1));
    }

    /**
     * Box over the whole chunk c, used by every count and tidy here so they look at the same
     * entities a per-chunk check would.
     */
    private static AABB chunkBox(ServerLevel level, ChunkPos c) {
        return new AABB(c.m_45604_(), level.m_141937_(), c.m_45605_(),
                c.m_45608_() + 1, level.m_151558_(), c.m_45609_() + 1);
    }

    /** Take this chunk's items and arrows out, so each test counts from a clean chunk. */
    private static void tidy(ServerLevel level, ChunkPos c) {
        // The null first argument means no entity is excluded; only items and arrows go, so other
        // entities in the chunk stay.
        for (Entity e : level.m_6249_((Entity) null, chunkBox(level, c),
                entity -> entity instanceof ItemEntity || entity instanceof AbstractArrow)) {
            e.m_146870_();
        }
    }

    /**
     * The stamp is written into persistent data after the entity is added, and it is what the
     * clearing orders by: a lower stamp counts as older, so stamp 1000 goes before 1007.
     */
    private static ItemEntity item(GameTestHelper helper, BlockPos at, long stamp) {
        ItemEntity i = new ItemEntity(helper.m_177100_(), at.m_123341_() + 0.5, at.m_123342_(),
                at.m_123343_() + 0.5, new ItemStack(Items.f_42594_));
        i.m_32061_();
        helper.m_177100_().m_7967_(i);
        i.getPersistentData().m_128356_("bsp_su_dropped", stamp);
        return i;
    }

    /**
     * The age is set after the arrow is added; a larger value counts as older, so of ages 100 to
     * 500 the 500 and 400 arrows are the ones cleared.
     */
    private static Arrow arrow(GameTestHelper helper, BlockPos at, int age) {
        Arrow a = new Arrow(helper.m_177100_(), at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        helper.m_177100_().m_7967_(a);
        // Written straight to the field so the test can pick each arrow's age without waiting
        // ticks.
        a.f_19797_ = age;
        return a;
    }

    /** The given settings with these drop numbers, sanitised. */
    private static MobSettings with(MobSettings s, int items, int arrows, int minutes) {
        // Sanitising here means every test runs on numbers already kept to their limits, the same
        // as the settings the server would hold.
        return s.withDrops(new MobSettings.Drops(items, arrows, minutes)).sanitised();
    }

    @GameTest(m_177046_ = EMPTY)
    public void drop_numbers_start_on_keep_to_their_limits_and_round_trip(GameTestHelper helper) {
        helper.m_246336_(MobSettings.DEFAULTS.drops().equals(
                        new MobSettings.Drops(256, 128, 5)),
                "on from the start: 256 items, 128 arrows, 5 minutes (D488, D489)");

        // below 0 is off, and the numbers are kept to their limits whatever is typed
        MobSettings odd = with(MobSettings.DEFAULTS, -4, 99_999, 0);
        // Worked through: -4 items becomes 0 (off), 99_999 arrows is capped at 10_000, and 0
        // minutes is raised to 1.
        helper.m_246336_(odd.drops().equals(new MobSettings.Drops(0, 10_000, 1)),
                "below 0 is OFF (D497), numbers and minutes kept to their limits: "
                        + odd.drops());

        // the Drops numbers ride with the mob limits: encode, saved file,
        // and changing a mob limit keeps them
        MobSettings s = with(
                MobSettings.DEFAULTS.withEvery(40).withDim("minecraft:the_nether", 60)
                        .sanitised(), 300, 0, 7);
        // Both the wire form (encode/decode) and the saved form (save/load) must give back
        // settings equal to s, drops included.
        helper.m_246336_(MobSettings.decode(s.encode()).equals(s)
                        && MobSettings.load(s.save()).equals(s),
                "they round trip with the mob limits");
        // withEvery and withDim build new settings, and these checks require that they carry the
        // same Drops along.
        helper.m_246336_(s.withEvery(10).drops().equals(s.drops())
                        && s.withDim(OVERWORLD, 3).drops().equals(s.drops()),
                "changing a mob limit keeps them");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_chunk_over_its_numbers_for_the_minutes_is_cleared_down_to_them_oldest_first(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = helper.m_177100_();
        BlockPos at = spot(helper);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        // A fixed starting time that the test moves forward by hand, so a minute passes exactly
        // when addAndGet adds it and never on its own.
        AtomicLong now = new AtomicLong(30_000_000_000L);
        // Crowding reads time from this supplier until useReal is called in finally; leaving it
        // set would freeze time for later tests.
        Crowding.useForTests(now::get);
        List<Entity> made = new ArrayList<>();
        try {
            tidy(level, c);
            // a check on the empty chunk first
            Crowding.check(server);

            // items limit 5 for 1 minute, arrows limit 3 for 1 minute
            MobData.get(server).setSettings(with(before, 5, 3, 1));
            // Stamps 1000 to 1007: made indexes 0 to 3 hold the four oldest of these, which are
            // the ones expected to go.
            for (int i = 0; i < 8; i++) {
                made.add(item(helper, at, 1_000 + i));
            }
            // a death drop, which is never cleared
            ItemEntity death = item(helper, at, 1L);
            death.getPersistentData().m_128379_("bsp_su_death", true);
            // With the 8 stamped items this makes 9 against a limit of 5; since the death drop is
            // exempt, 4 others must go to reach 5.
            made.add(death); // 9 items, this one stamped oldest
            for (int i = 0; i < 5; i++) {
                made.add(arrow(helper, at, 100 * (i + 1)));
            }
            // a thrown trident: lying in the chunk, but never counted
            ThrownTrident trident = new ThrownTrident(level, new Zombie(level),
                    new ItemStack(Items.f_42713_));
            trident.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            level.m_7967_(trident);
            // Kept in made so the allMatch checks also require the trident to survive every check.
            made.add(trident);

            // the check that finds it over records the moment and clears nothing
            Crowding.check(server);
            // The first check that sees the chunk over only starts the clock, so every entity,
            // arrows included, must still be alive.
            helper.m_246336_(made.stream().allMatch(Entity::m_6084_),
                    "over the numbers, nothing goes at once");

            // 59 s over is not yet the minute
            now.addAndGet(59_000L);
            Crowding.check(server);
            helper.m_246336_(made.stream().allMatch(Entity::m_6084_),
                    "nor a second before the minute (D489)");
            // Together with the 59 s this reaches exactly 60 s over, the 1 minute set above.
            now.addAndGet(1_000L);

            Crowding.check(server);
            long items = level.m_6249_((Entity) null, chunkBox(level, c),
                    e -> e instanceof ItemEntity && e.m_6084_()).size();
            // 5 left means the 4 lowest stamps were removed while the death drop, stamped lowest
            // of all, stayed.
            helper.m_246336_(items == 5L && death.m_6084_(),
                    "9 items over 5 for a minute: down to 5, the death drop kept (D490, D491): "
                            + items);
            // and the oldest of them, not the newest
            helper.m_246336_(!made.get(0).m_6084_() && !made.get(1).m_6084_()
                            && !made.get(2).m_6084_() && !made.get(3).m_6084_()
                            && made.get(4).m_6084_() && made.get(7).m_6084_(),
                    "the oldest four of the others went");
            // Indexes 9 to 13 are the five arrows with ages 100 to 500; against a limit of 3, the
            // two largest ages must be gone.
            List<Entity> arrows = made.subList(9, 14);
            helper.m_246336_(!arrows.get(4).m_6084_() && !arrows.get(3).m_6084_()
                            && arrows.get(0).m_6084_() && arrows.get(2).m_6084_()
                            && trident.m_6084_(),
                    "5 arrows over 3: the two oldest go, the trident is never counted (D487)");

            // Only the 20 newest drops entries are read, and the actor text identifies the
            // automatic check as opposed to an admin.
            List<LogEntry> log = ActionLog.recent(server, 20, false, List.of("drops"));
            helper.m_246336_(log.stream().anyMatch(e -> e.text().startsWith("4 items cleared on ")
                            && e.text().endsWith("(9 for 1 min, limit 5)")
                            && e.actor().equals("Drops check"))
                            && log.stream().anyMatch(e -> e.text().startsWith("2 arrows cleared on ")),
                    "each clear is in the Action Log (D492): " + log);
            // Drops entries must stay out of the publicly shown kinds.
            helper.m_277053_(LogEntry.PUBLIC_KINDS.contains("drops"), "for staff only");
            // Index 1 must hold at least the 4 items and index 2 at least the 2 arrows; the check
            // is at least, not equal, because other clears within the hour add to the totals.
            helper.m_246336_(Crowding.lastHour()[1] >= 4L && Crowding.lastHour()[2] >= 2L,
                    "and counted for the last hour (D501)");

            // going back under drops the clock, so going over again starts
            // the minute again
            ItemEntity sixth = item(helper, at, 5_000L);
            // Makes 6 items against the limit of 5, so the chunk is over again.
            made.add(sixth);
            Crowding.check(server);     // over from now
            now.addAndGet(50_000L);
            Crowding.check(server);
            // Only 50 s of the 60 have passed, so the sixth item survives.
            helper.m_246336_(sixth.m_6084_(), "over for 50 s: nothing yet");
            // back under: the clock is dropped
            sixth.m_146870_();
            Crowding.check(server);
            ItemEntity again = item(helper, at, 5_001L);
            made.add(again);
            Crowding.check(server);     // over again from now
            now.addAndGet(50_000L);
            // If the clock had been kept from the first time over, 100 s would have passed and the
            // chunk would be cleared; it must not be.
            Crowding.check(server);     // 100 s since the first time over, 50 s since the second
            helper.m_246336_(again.m_6084_() && level.m_6249_((Entity) null,
                            chunkBox(level, c), e -> e instanceof ItemEntity && e.m_6084_()).size() == 6,
                    "100 s after it first went over, but only 50 s since it went over again: nothing goes (D489)");
            // Now 60 s since going over again, so the chunk is cleared back to 5.
            now.addAndGet(10_000L);
            Crowding.check(server);     // a minute since it went over again
            helper.m_246336_(level.m_6249_((Entity) null, chunkBox(level, c),
                            e -> e instanceof ItemEntity && e.m_6084_()).size() == 5,
                    "a minute after going over again, it is cleared");

            // a limit of 0 is off: no clear, whatever the chunk holds
            MobData.get(server).setSettings(with(before, 0, 3, 1));
            // 5 already there plus these 20 gives the 25 expected to survive with items set to 0.
            for (int i = 0; i < 20; i++) {
                made.add(item(helper, at, 6_000 + i));
            }
            Crowding.check(server);
            // Two minutes is past the 1-minute wait, so only the off setting can explain why
            // nothing is cleared.
            now.addAndGet(2 * MIN);
            Crowding.check(server);
            helper.m_246336_(level.m_6249_((Entity) null, chunkBox(level, c),
                            e -> e instanceof ItemEntity && e.m_6084_()).size() == 25,
                    "items at OFF are left alone (D497)");
        } finally {
            tidy(level, c);
            // Also removes thrown tridents; the tidy call just before handles items and arrows.
            trident(level, c);
            // Run under the test clock so the chunk is seen empty and its clock dropped before the
            // real clock returns.
            Crowding.check(server); // let the check see the chunk back under
            Crowding.useReal();
            MobData.get(server).setSettings(before);
        }
        helper.m_177412_();
    }

    /**
     * Removes every thrown trident in chunk c.
     */
    private static void trident(ServerLevel level, ChunkPos c) {
        for (Entity e : level.m_6249_((Entity) null, chunkBox(level, c),
                entity -> entity instanceof ThrownTrident)) {
            e.m_146870_();
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public void clear_now_is_an_admin_s_on_this_server_and_the_list_shows_and_shares_crowded_chunks(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = helper.m_177100_();
        BlockPos at = spot(helper);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        // A different start than the other test, and again moved only by hand.
        AtomicLong now = new AtomicLong(40_000_000_000L);
        Crowding.useForTests(now::get);
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        // Level 4 operator status is what lets the admin's packets be taken; it is removed again
        // in finally.
        server.m_6846_().m_11307_()
                .m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        try {
            tidy(level, c);
            // a check on the empty chunk first
            Crowding.check(server);
            // Limit 8 items, so 12 items is 4 over, and the 5-minute wait is never reached in this
            // test.
            MobData.get(server).setSettings(with(before, 8, 64, 5));
            for (int i = 0; i < 12; i++) {
                item(helper, at, 2_000 + i);
            }
            // orElse(null) makes a missing row fail the check with its message instead of
            // throwing.
            Crowding.Row row = Crowding.localFullest(server).stream()
                    .filter(r -> r.dim().equals(OVERWORLD) && r.x() == c.f_45578_ && r.z() == c.f_45579_)
                    .findFirst().orElse(null);
            // itemsOverMs stays 0 until a check has seen the chunk over, even though 12 exceeds 8
            // already.
            helper.m_246336_(row != null && row.items() == 12 && row.itemsOverMs() == 0L,
                    "a chunk with a quarter of a number or more is listed, not yet over: " + row);
            Crowding.check(server); // the check sees it over
            now.addAndGet(90_000L);
            row = Crowding.localFullest(server).stream()
                    .filter(r -> r.dim().equals(OVERWORLD) && r.x() == c.f_45578_ && r.z() == c.f_45579_)
                    .findFirst().orElseThrow();
            // The check ran at the start time and 90_000 ms were added since, so the reported time
            // over must match exactly.
            helper.m_246336_(row.itemsOverMs() == 90_000L,
                    "and once over, how long (D496): " + row.itemsOverMs());

            // Built once with this server's id and reused below, first by the player without
            // rights and then by the admin.
            AdminMobsEditPacket clear = AdminMobsEditPacket.chunk(AdminMobsEditPacket.Action.CLEAR,
                    Storage.currentServerId(), OVERWORLD, c.f_45578_, c.f_45579_, 0);
            // may not edit: nothing happens
            helper.m_246336_(MobsAdmin.apply(player, clear) == false, "a player who may not edit clears nothing");
            // Still 12 means the refused packet removed nothing at all.
            helper.m_246336_(level.m_6249_((Entity) null, chunkBox(level, c),
                    e -> e instanceof ItemEntity).size() == 12, "nothing gone");

            // an admin's, but carrying another server's id
            MobsAdmin.apply(admin, AdminMobsEditPacket.chunk(AdminMobsEditPacket.Action.CLEAR,
                    "another-server", OVERWORLD, c.f_45578_, c.f_45579_, 0));
            // The packet carries another server's id, so the local chunk must keep all 12 even
            // though the sender is an operator.
            helper.m_246336_(level.m_6249_((Entity) null, chunkBox(level, c),
                    e -> e instanceof ItemEntity).size() == 12,
                    "another server's chunk is cleared there, not here");

            helper.m_246336_(MobsAdmin.apply(admin, clear), "an admin's CLEAR NOW is taken");
            long left = level.m_6249_((Entity) null, chunkBox(level, c),
                    e -> e instanceof ItemEntity && e.m_6084_()).size();
            // 12 down to 8 with no waiting, although the 5-minute wait has not passed.
            helper.m_246336_(left == 8, "at once, down to the number (D499)");
            // The log entry's actor must match this name, not the automatic check's.
            String name = admin.m_36316_().getName();
            helper.m_246336_(ActionLog.recent(server, 20, false, List.of("drops")).stream()
                    .anyMatch(e -> e.text().startsWith("4 items cleared on ")
                            && e.text().endsWith("with CLEAR NOW") && e.actor().equals(name)),
                    "the log names the admin");

            // another server's crowded chunk comes into the network list,
            // and drops out once it is stale
            Crowding.Row remote = new Crowding.Row("crowdtest-beta",
                    "minecraft:the_nether", 14, 9, 2, 311, 0, 0L, 60_000L, "Rin");
            // Goes through encode and applyFullest, so the check covers the encoded form being
            // decoded back whole.
            Crowding.applyFullest(Crowding.encode("crowdtest-beta", List.of(remote)));
            List<Crowding.Seen> seen = Crowding.networkFullest(server);
            helper.m_246336_(!seen.isEmpty() && seen.get(0).row().equals(remote),
                    "another server's crowded chunk comes first, decoded whole: " + seen);
            // 121 s is past two minutes, after which the remote row must no longer be listed.
            now.addAndGet(121_000L);
            helper.m_246336_(Crowding.networkFullest(server).stream()
                    .noneMatch(s -> s.row().server().equals("crowdtest-beta")),
                    "and is left out after 2 minutes");
        } finally {
            tidy(level, c);
            Crowding.check(server); // let the check see the chunk back under
            Crowding.useReal();
            MobData.get(server).setSettings(before);
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void oldest_first_holds_for_items_never_stamped(GameTestHelper helper) {
        // None of these carry a stamp, so the item lying longest by its own
        // age goes first.
        MinecraftServer server = helper.m_177100_().m_7654_();
        // No clock swap here: a CLEAR acts at once, so no waiting is timed.
        ServerLevel level = helper.m_177100_();
        BlockPos at = spot(helper);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        server.m_6846_().m_11307_()
                .m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        try {
            tidy(level, c);
            // Keeping 2 of 3 items means exactly one goes, and which one shows the ordering used.
            MobData.get(server).setSettings(with(before, 2, 64, 5)); // keep 2
            // three items aged 10, 2000 and 500 ticks: one goes
            List<ItemEntity> made = new ArrayList<>();
            for (int age : new int[]{10, 2000, 500}) {
                ItemEntity i = item(helper, at, 0L);
                // With the stamp removed, only each item's own age is left to order by.
                i.getPersistentData().m_128473_("bsp_su_dropped"); // never stamped
                CompoundTag t = new CompoundTag();
                i.m_20240_(t);
                t.m_128376_("Age", (short) age);
                // Writing the entity's data to a tag, setting Age and reading it back is how the
                // age is set; the check after the loop confirms it took.
                i.m_20258_(t);
                made.add(i);
            }
            // Confirms the age 2000 reached the item before the clear relies on it.
            helper.m_246336_(made.get(1).m_32059_() == 2000, "ages set: " + made.get(1).m_32059_());

            // CLEAR NOW acts at once
            MobsAdmin.apply(admin, AdminMobsEditPacket.chunk(AdminMobsEditPacket.Action.CLEAR,
                    Storage.currentServerId(), OVERWORLD, c.f_45578_, c.f_45579_, 0));
            // Only the item aged 2000 goes; those aged 10 and 500 are newer and stay.
            helper.m_246336_(!made.get(1).m_6084_() // the 2000-age one, lying longest
                            && made.get(0).m_6084_() && made.get(2).m_6084_(),
                    "the item lying longest goes first, stamped or not (audit)");
        } finally {
            tidy(level, c);
            MobData.get(server).setSettings(before);
            // Removes the operator entry granted above so later tests do not inherit it.
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        helper.m_177412_();
    }
}
