/*
 * Game tests for the mob limit feature, each run in an empty structure. They build MobSettings
 * values, install them through MobData or MobLimits, then spawn, breed or remove mobs in the chunk
 * under the test spot and check counts, refusal tallies, admin edits and packets. Each test that
 * changes shared server state saves the live settings first and restores them in a finally block,
 * along with any op entry, storage backend or test clock it installed, so later tests see the
 * server as it was. Limits are set relative to the chunk's current count, base, because the chunk
 * may already hold mobs when a test starts.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.mobs.MobData;
import com.tortavik.bsp_server_utilities.mobs.MobLimits;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.storage.Storage;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Mob and chunk limits: the settings and which limit applies, refusals in a
 * full chunk and what is always let in, the fullest list with REMOVE EXTRAS,
 * HERE and LIMIT, and the network list with the tab's packets.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class MobGameTests {

    /**
     * Structure name passed to every test here, so each runs in a structure with nothing in it.
     */
    private static final String EMPTY = "empty";
    /**
     * Dimension id of the test level; chunk limits and fullest-list rows are matched against it.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * Builds a mob of the given type in the test level and moves it to the centre of the block at
     * its y. The mob is not added to the level here: callers add it through spawnAs or the level,
     * so they can check whether the add was refused.
     */
    private static Mob mob(GameTestHelper h, EntityType<? extends Mob> type, BlockPos at) {
        Mob m = type.m_20615_(h.m_177100_());
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        return m;
    }

    /**
     * Converts the position (1, 2, 1) inside the test structure to an absolute world position, so
     * every test places mobs in the same chunk relative to its structure.
     */
    private static BlockPos spot(GameTestHelper h) {
        return h.m_177449_(new BlockPos(1, 2, 1));
    }

    /** A settings object with {@code limit} on that one chunk here, too. */
    private static MobSettings limitHere(MobSettings s, ChunkPos c, int limit) {
        // The chunk entry is keyed by this server's id and the overworld, so limitFor on this
        // server resolves to it. Sanitising runs after adding it, which keeps the number within
        // the ranges the settings enforce.
        return s.withChunk(Storage.currentServerId(), OVERWORLD, c.f_45578_, c.f_45579_, limit).sanitised();
    }

    /**
     * Discards every entity a test made, whatever state it ended in. The finally blocks call this
     * so a failed check does not leave mobs that change the next test's base count.
     */
    private static void clean(java.util.List<? extends net.minecraft.world.entity.Entity> made) {
        for (var e : made) e.m_146870_();
    }

    /**
     * Checks MobSettings on its own first (sanitising, encoding, precedence), then saves through
     * MobLimits against an in-memory store to check revisions and announcements.
     */
    @GameTest(m_177046_ = EMPTY)
    public void mob_limits_keep_to_their_limits_round_trip_are_shared_and_the_most_specific_wins(
            GameTestHelper h) throws Exception {
        // Needed later to read and restore the live settings held by MobData.
        MinecraftServer server = h.m_177100_().m_7654_();

        // Out-of-range numbers, bad ids and doubles are cleaned.
        MobSettings odd = new MobSettings(5000,
                java.util.List.of(
                        new MobSettings.DimLimit(" Minecraft:The_Nether ", 60),
                        new MobSettings.DimLimit("minecraft:the_nether", 9),
                        new MobSettings.DimLimit("bad id", 3)),
                java.util.List.of(
                        new MobSettings.ChunkLimit("Frostwarf", OVERWORLD, 120, -45, -7),
                        new MobSettings.ChunkLimit("bad|server", OVERWORLD, 1, 1, 3)),
                java.util.List.of("Minecraft:Villager", "minecraft:villager", "nonsense"), 4L)
                .sanitised();
        // The every-chunk number 5000 is clamped to 1000. The two nether entries differ only by
        // case and surrounding spaces, so they clean to one id; the first, 60, is kept, the 9 is
        // dropped, and "bad id" goes as an invalid id.
        h.m_246336_(odd.every() == 1000
                        && odd.dims().equals(java.util.List.of(
                        new MobSettings.DimLimit("minecraft:the_nether", 60))),
                "numbers kept to 0 to 1000, ids cleaned, no doubles: " + odd);
        // The chunk limit of -7 becomes 0, which the message calls OFF, rather than being dropped.
        // The entry with a bad server name and the "nonsense" mob id are removed, and the two
        // villager spellings collapse to one lower-case id.
        h.m_246336_(odd.chunks().equals(java.util.List.of(
                        new MobSettings.ChunkLimit("Frostwarf", OVERWORLD, 120, -45, 0)))
                        && odd.never().equals(java.util.List.of("minecraft:villager")),
                "a chunk below 0 is OFF, a bad server name and a bad mob id are dropped: " + odd);
        // Two separate forms are checked, the string encoding and the saved form. An unparseable
        // string decodes to null instead of throwing.
        h.m_246336_(MobSettings.decode(odd.encode()).equals(odd)
                        && MobSettings.load(odd.save()).equals(odd)
                        && MobSettings.decode("nonsense") == null,
                "encoded and saved, they round trip");
        // The shared DEFAULTS value must have every limit off, since other tests start from it and
        // expect no chunk limited.
        h.m_246336_(!MobSettings.DEFAULTS.anyOn()
                        && MobSettings.DEFAULTS.every() == 0,
                "every number starts OFF (D484)");

        // And the most specific wins: the chunk, then its dimension, then every.
        MobSettings s = new MobSettings(40,
                java.util.List.of(
                        new MobSettings.DimLimit("compactmachines:compact_world", 25),
                        new MobSettings.DimLimit("minecraft:the_end", 0)),
                java.util.List.of(
                        new MobSettings.ChunkLimit("Frostwarf", "compactmachines:compact_world", 3, 4, 80)),
                java.util.List.of(), 1L).sanitised();
        // The chunk entry is keyed by server, dimension and x/z. A query on the same server,
        // dimension and coordinates returns that entry's 80 and reports CHUNK as its source.
        h.m_246336_(s.limitFor("Frostwarf", "compactmachines:compact_world", 3, 4)
                        .equals(new MobSettings.Limit(80, MobSettings.From.CHUNK)),
                "a chunk's own number wins (D472)");
        // Same dimension and coordinates but a different server id do not match the chunk entry,
        // so lookup falls back to the dimension's 25.
        h.m_246336_(s.limitFor("Moongrove", "compactmachines:compact_world", 3, 4)
                        .equals(new MobSettings.Limit(25, MobSettings.From.DIMENSION)),
                "the same chunk on another server is another place: its dimension's (D476)");
        // No chunk or dimension entry matches, so the every-chunk 40 applies.
        h.m_246336_(s.limitFor("Moongrove", OVERWORLD, 3, 4)
                        .equals(new MobSettings.Limit(40, MobSettings.From.EVERY)),
                "elsewhere every chunk's");
        // The end's entry of 0 means off, and it overrides the every-chunk 40 instead of falling
        // through to it.
        h.m_246336_(!s.limitFor("Moongrove", "minecraft:the_end", 0, 0).on(),
                "a dimension set to OFF has no limit whatever every chunk's number says");
        // Passing null for a dimension's limit removes its entry, so lookup in that dimension
        // falls back to the every-chunk 40.
        h.m_246336_(s.withDim("compactmachines:compact_world", null)
                        .limitFor("Moongrove", "compactmachines:compact_world", 0, 0).limit() == 40,
                "\u00d7 takes a dimension away");

        // Keep the settings to put back afterwards.
        MobSettings before = MobData.get(server).settings();
        // Saving publishes the settings to the store and announces them.
        var db = new com.tortavik.bsp_server_utilities.storage.MemoryBackend();
        // An in-memory backend started under the server id "alpha". The drain calls flush queued
        // storage work, so the checks below read what has actually been written.
        var alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        // Routes Storage calls to this backend for the rest of the test. The finally block unsets
        // it before closing, so no later code writes to a closed backend.
        Storage.useForTests(alpha);
        try {
            // setSettings returns the settings as stored, with a new revision. The checks compare
            // against that value, not against s.
            MobSettings saved = MobLimits.setSettings(server, s);
            alpha.drain();
            // The revision must exceed the one in force before, so other servers can tell this
            // copy is newer.
            h.m_246336_(saved.revision() > before.revision()
                            && db.loadMobSettings().equals(saved),
                    "saved for the network with a rising revision");
            // Reads up to 20 notices after id 0 and looks for one of kind mob_settings whose
            // payload decodes to the saved settings.
            h.m_246336_(db.fetchNoticesAfter(0L, 20).stream().anyMatch(n -> n.kind()
                            .equals("mob_settings")
                            && MobSettings.decode(n.payload()).equals(saved)),
                    "and announced");
            // an older copy never takes the live one back
            MobLimits.apply(server, s.withEvery(3).withRevision(saved.revision() - 1));
            h.m_246336_(MobLimits.settings(server).equals(saved),
                    "an older copy changes nothing");
            // a newer one from another server is taken
            MobSettings newer = s.withEvery(7).withRevision(saved.revision() + 1);
            // One revision above the live one is adopted in full, which is how settings published
            // by another server take effect here.
            MobLimits.apply(server, newer);
            h.m_246336_(MobLimits.settings(server).equals(newer),
                    "a newer copy from another server is taken");
        } finally {
            // Order matters: unset the test backend, close it, then put back the settings read
            // before the test.
            Storage.useForTests(null);
            alpha.close();
            MobData.get(server).setSettings(before);
        }
        h.m_177412_();
    }

    /** Spawns a mob as the game does: finalised with the given reason, then added. */
    private static boolean spawnAs(GameTestHelper h, Mob m,
            net.minecraft.world.entity.MobSpawnType why) {
        ServerLevel level = h.m_177100_();
        net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(m, level,
                level.m_6436_(m.m_20183_()), why, null, null);
        return level.m_7967_(m);
    }

    /**
     * Fills the chunk to a limit of base + 2 and checks which spawn reasons are refused and which
     * are always let in, that /summon is refused, and that lifting the limit or listing a type as
     * never counted lets mobs in again.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_full_chunk_refuses_new_spawns_but_never_conversions_buckets_jockeys_raiders_or_mobs_never_counted(
            GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel level = h.m_177100_();
        BlockPos at = spot(h);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        java.util.List<net.minecraft.world.entity.Entity> made = new java.util.ArrayList<>();

        try {
            // base is what the chunk already holds, so the limit base + 2 leaves room for exactly
            // the two mobs below.
            int base = MobLimits.count(level, c);
            // Room for two more.
            MobData.get(server).setSettings(limitHere(before, c, base + 2));
            // Under it, a new mob comes.
            Mob skeleton = mob(h, EntityType.f_20524_, at);
            // Both spawns go through spawnAs with different reasons, so the check covers natural
            // and spawner spawns under the limit.
            Mob mite = mob(h, EntityType.f_20567_, at);
            h.m_246336_(spawnAs(h, skeleton, net.minecraft.world.entity.MobSpawnType.NATURAL)
                            && spawnAs(h, mite, net.minecraft.world.entity.MobSpawnType.SPAWNER),
                    "under the limit new mobs come");
            made.add(skeleton);
            made.add(mite);
            // An armour stand is not a mob: it is let in and not counted.
            ArmorStand stand = EntityType.f_20529_.m_20615_(level);
            stand.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            // An armour stand is not a Mob. It is added to the level, but the count stays at base
            // + 2 (the skeleton and the endermite), so the chunk is now exactly full.
            h.m_246336_(level.m_7967_(stand) && MobLimits.count(level, c) == base + 2,
                    "an armour stand is not a mob: it is let in and not counted (D471)");
            made.add(stand);
            // At the limit, every new mob is refused, whatever the door, and
            // each counts once.
            long refusedBefore = MobLimits.refused();
            for (var why : java.util.List.of(net.minecraft.world.entity.MobSpawnType.NATURAL,
                    net.minecraft.world.entity.MobSpawnType.SPAWNER,
                    net.minecraft.world.entity.MobSpawnType.SPAWN_EGG,
                    net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED,
                    net.minecraft.world.entity.MobSpawnType.REINFORCEMENT,
                    net.minecraft.world.entity.MobSpawnType.PATROL,
                    net.minecraft.world.entity.MobSpawnType.DISPENSER)) {
                // Each refused endermite is never added to the level, so it needs no cleanup and
                // is not put in made.
                Mob m = mob(h, EntityType.f_20567_, at);
                h.m_277053_(spawnAs(h, m, why),
                        "at the limit a new mob is refused: " + why + " (D474)");
            }
            // /summon is refused too.
            server.m_129892_().m_230957_(server.m_129893_()
                            .m_81324_(), "summon minecraft:endermite "
                            + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
            // Seven refused spawn reasons plus the refused summon give 8 new refusals, and the
            // count stays at base + 2.
            h.m_246336_(MobLimits.count(level, c) == base + 2
                            && MobLimits.refused() == refusedBefore + 8,
                    "and /summon too: " + MobLimits.count(level, c) + ", refused "
                            + (MobLimits.refused() - refusedBefore));
            // But these are always let in: a bucket, a jockey, a raider, a convert.
            for (var why : java.util.List.of(
                    net.minecraft.world.entity.MobSpawnType.BUCKET,
                    net.minecraft.world.entity.MobSpawnType.JOCKEY,
                    net.minecraft.world.entity.MobSpawnType.EVENT,
                    net.minecraft.world.entity.MobSpawnType.CONVERSION,
                    net.minecraft.world.entity.MobSpawnType.TRIGGERED)) {
                Mob m = mob(h, EntityType.f_20567_, at);
                h.m_246336_(spawnAs(h, m, why),
                        "never refused: " + why + " (the game adds them whatever the answer, audit)");
                made.add(m);
            }
            // A skeleton freezing into a stray inside a chunk at its limit does
            // not vanish: it finishes as a stray.
            Mob stray = skeleton.m_21406_(EntityType.f_20481_, true);
            h.m_246336_(stray != null && stray.isAddedToWorld() && stray.m_6084_()
                            && !skeleton.m_6084_(),
                    "a skeleton freezing into a stray in a full chunk becomes a stray, it does not vanish (audit)");
            made.add(stray);

            // A type never counted comes whatever the chunk holds.
            MobData.get(server).setSettings(MobData.get(server).settings()
                    .withNever("minecraft:silverfish", true).sanitised());
            Mob never = mob(h, EntityType.f_20523_, at);
            h.m_246336_(spawnAs(h, never, net.minecraft.world.entity.MobSpawnType.NATURAL),
                    "a mob type never counted is never refused (D477)");
            made.add(never);

            // With the limit taken away, mobs come again.
            MobData.get(server).setSettings(before);
            Mob free = mob(h, EntityType.f_20567_, at);
            h.m_246336_(spawnAs(h, free, net.minecraft.world.entity.MobSpawnType.NATURAL),
                    "with the limit taken away, mobs come again");
            made.add(free);
        } finally {
            // Removes endermites and strays within 2 blocks of the spot, including any the summon
            // command or a conversion added that are not in made.
            for (var e : level.m_6249_((net.minecraft.world.entity.Entity) null,
                    new net.minecraft.world.phys.AABB(at).m_82400_(2.0),
                    e -> e.m_6095_() == EntityType.f_20567_
                            || e.m_6095_() == EntityType.f_20481_)) e.m_146870_();
            clean(made);
            MobData.get(server).setSettings(before);
        }
        h.m_177412_();
    }

    /**
     * Checks that breeding, a spawn egg on a block, an egg used with no target block and an item
     * used on a cow are all cancelled in a full chunk, and that they work again once cows are
     * never counted or the limit leaves room.
     */
    @GameTest(m_177046_ = EMPTY)
    public void breeding_and_spawn_eggs_are_refused_in_a_full_chunk(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel level = h.m_177100_();
        BlockPos at = spot(h);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        java.util.List<net.minecraft.world.entity.Entity> made = new java.util.ArrayList<>();
        // A mock player supplies the hand and position for the interaction events posted below.
        net.minecraft.server.level.ServerPlayer p = TestPlayers.mockServerPlayer(h);

        try {
            int base = MobLimits.count(level, c);
            net.minecraft.world.entity.animal.Cow a =
                    (net.minecraft.world.entity.animal.Cow) mob(h, EntityType.f_20557_, at);
            net.minecraft.world.entity.animal.Cow b =
                    (net.minecraft.world.entity.animal.Cow) mob(h, EntityType.f_20557_, at);
            // Both cows are added before the limit is set, so neither is refused. Setting the
            // limit to base + 2 then makes the chunk exactly full.
            level.m_7967_(a);
            level.m_7967_(b);
            made.add(a);
            made.add(b);
            // the two cows fill the chunk to its limit
            MobData.get(server).setSettings(limitHere(before, c, base + 2));
            // Breeding in a FULL chunk gives no calf ...
            int cows = level.m_142425_(net.minecraft.world.entity.EntityType.f_20557_,
                    new net.minecraft.world.phys.AABB(at).m_82400_(4.0), e -> true).size();
            // Cows within 4 blocks are counted before and after breeding. An unchanged count, with
            // the chunk count still base + 2, shows no calf was added.
            a.m_27563_(level, b);
            int after = level.m_142425_(net.minecraft.world.entity.EntityType.f_20557_,
                    new net.minecraft.world.phys.AABB(at).m_82400_(4.0), e -> true).size();
            h.m_246336_(after == cows && MobLimits.count(level, c) == base + 2,
                    "two cows bred in a full chunk give no calf (D474): " + cows + " then " + after);
            // ... and a spawn egg used in it does nothing, and is kept.
            p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42608_));
            var egg = new net.minecraftforge.event.entity.player.PlayerInteractEvent
                    .RightClickBlock(p, net.minecraft.world.InteractionHand.MAIN_HAND, at,
                            new net.minecraft.world.phys.BlockHitResult(
                                    net.minecraft.world.phys.Vec3.m_82512_(at),
                                    net.minecraft.core.Direction.UP, at, false));
            // The spawn egg use is posted as a block right-click. A cancelled event is what keeps
            // the egg in the hand.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(egg);
            h.m_246336_(egg.isCanceled(),
                    "a spawn egg used in a full chunk does nothing, and is kept (D474)");
            // An egg used on water there is refused before use, so it is kept.
            p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            // A plain right-click with no block is posted after moving the player onto the spot,
            // so the refusal must come from the player's chunk, not a clicked block.
            var water = new net.minecraftforge.event.entity.player.PlayerInteractEvent
                    .RightClickItem(p, net.minecraft.world.InteractionHand.MAIN_HAND);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(water);
            h.m_246336_(water.isCanceled(),
                    "an egg used on water there is refused before use, so it is kept (audit)");
            // An egg used on a cow, to make a calf, is refused too.
            p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42554_));
            // The item used on cow a is checked through the entity-interact event, which must be
            // cancelled while the chunk is full.
            var feed = new net.minecraftforge.event.entity.player.PlayerInteractEvent
                    .EntityInteract(p, net.minecraft.world.InteractionHand.MAIN_HAND, a);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(feed);
            h.m_246336_(feed.isCanceled(),
                    "and one used on a cow to make a calf (audit)");
            // With cows never counted, a cow egg is not refused and cows breed.
            MobData.get(server).setSettings(limitHere(before, c, base + 2)
                    .withNever("minecraft:cow", true).sanitised());
            var freeFeed = new net.minecraftforge.event.entity.player.PlayerInteractEvent
                    .EntityInteract(p, net.minecraft.world.InteractionHand.MAIN_HAND, a);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(freeFeed);
            h.m_277053_(freeFeed.isCanceled(),
                    "a cow egg is never refused when cows are never counted (audit)");
            a.m_146762_(0);
            b.m_146762_(0);
            a.m_27563_(level, b);
            int calves = level.m_142425_(net.minecraft.world.entity.EntityType.f_20557_,
                    new net.minecraft.world.phys.AABB(at).m_82400_(4.0), e -> true).size();
            // With cows exempt, breeding adds one cow within the 4-block box.
            h.m_246336_(calves == cows + 1,
                    "and cows breed (audit): " + calves);
            // Clear the calf; the egg now works: there is room at base+5.
            level.m_142425_(net.minecraft.world.entity.EntityType.f_20557_,
                    new net.minecraft.world.phys.AABB(at).m_82400_(4.0),
                    e -> !made.contains(e)).forEach(net.minecraft.world.entity.Entity::m_146870_);
            p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42608_));
            // With the limit at base + 5 and base + 2 counted, there is room for three more, so
            // the same spawn egg event must not be cancelled.
            MobData.get(server).setSettings(limitHere(before, c, base + 5));
            var room = new net.minecraftforge.event.entity.player.PlayerInteractEvent
                    .RightClickBlock(p, net.minecraft.world.InteractionHand.MAIN_HAND, at,
                            new net.minecraft.world.phys.BlockHitResult(
                                    net.minecraft.world.phys.Vec3.m_82512_(at),
                                    net.minecraft.core.Direction.UP, at, false));
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(room);
            h.m_277053_(room.isCanceled(), "with room under the limit the egg works");
        } finally {
            clean(made);
            MobData.get(server).setSettings(before);
        }
        h.m_177412_();
    }

    /**
     * Checks the planner that picks which mobs REMOVE EXTRAS takes, then the fullest list and an
     * actual removal by an admin and by a player without rights, with the result written to the
     * action log.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_fullest_list_names_its_chunks_and_remove_extras_takes_the_most_numerous_kind_first(
            GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel level = h.m_177100_();
        BlockPos at = spot(h);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        java.util.List<Mob> made = new java.util.ArrayList<>();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        net.minecraft.server.level.ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // Gives the admin op level 4 so MobsAdmin accepts its edits; the finally block takes the
        // entry away again.
        server.m_6846_().m_11307_().m_11381_(new net.minecraft.server.players.ServerOpListEntry(
                admin.m_36316_(), 4, false));

        try {
            // The pure plan first
            // 71 zombies go.
            var plan = com.tortavik.bsp_server_utilities.mobs.MobPlan.plan(java.util.List.of(
                    new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                            "minecraft:zombie", 71, 0),
                    new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                            "minecraft:skeleton", 18, 2),
                    new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                            "minecraft:spider", 7, 0)), 96, 25);
            h.m_246336_(plan.equals(java.util.List.of(
                            new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                                    "minecraft:zombie", 71, 0)))
                            && com.tortavik.bsp_server_utilities.mobs.MobPlan.describe(plan)
                            .equals("71 zombie"),
                    "the refined page's room: 71 zombies go (D485): " + plan);
            // Eight mobs and a limit of 2 mean six should go. Cows are the most numerous, but 4 of
            // 5 are kept, so only 1 cow is removable; pigs give all 3. The plan removes the 4 it
            // can, not 6.
            var named = com.tortavik.bsp_server_utilities.mobs.MobPlan.plan(java.util.List.of(
                    new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                            "minecraft:cow", 5, 4),
                    new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                            "minecraft:pig", 3, 0)), 8, 2);
            h.m_246336_(named.equals(java.util.List.of(
                            new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                                    "minecraft:cow", 1, 0),
                            new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                                    "minecraft:pig", 3, 0))),
                    "named or tamed ones never: the next kind gives the rest: " + named);
            int base = MobLimits.count(level, c);
            // Twelve endermites and three silverfish are added without any limit in force, so none
            // are refused and the chunk holds base + 15.
            for (int i = 0; i < 12; i++) {
                Mob m = mob(h, EntityType.f_20567_, at);
                level.m_7967_(m);
                made.add(m);
            }
            for (int i = 0; i < 3; i++) {
                Mob m = mob(h, EntityType.f_20523_, at);
                // Only the first silverfish is named, so the fullest list should count exactly one
                // of the three as kept.
                if (i == 0) m.m_6593_(net.minecraft.network.chat.Component.m_237113_("Silvy"));
                level.m_7967_(m);
                made.add(m);
            }
            // The fullest list names the chunk and its count ...
            MobLimits.Row row = MobLimits.localFullest(server).stream()
                    .filter(r -> r.dim().equals(OVERWORLD) && r.x() == c.f_45578_ && r.z() == c.f_45579_)
                    .findFirst().orElse(null);
            h.m_246336_(row != null && row.count() == base + 15,
                    "the chunk is in the fullest list with its count: " + row);
            // ... with what is in it, and a named or tamed one is marked kept.
            var mites = row.types().stream().filter(t -> t.type().equals("minecraft:endermite"))
                    .findFirst().orElseThrow();
            var fish = row.types().stream().filter(t -> t.type().equals("minecraft:silverfish"))
                    .findFirst().orElseThrow();
            h.m_246336_(mites.count() == 12 && fish.count() == 3 && fish.kept() == 1,
                    "with what is in it, the named one marked kept: " + row.types());
            // A limit to remove the extras of.
            MobData.get(server).setSettings(limitHere(before, c, base + 5));
            // The permission stands: a player who may not edit removes nothing.
            var remove = com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.chunk(
                    com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.Action.REMOVE,
                    com.tortavik.bsp_server_utilities.storage.Storage.currentServerId(),
                    OVERWORLD, c.f_45578_, c.f_45579_, base + 15);
            // The player was not given op, so the edit is refused and every mob in made stays
            // alive.
            h.m_277053_(com.tortavik.bsp_server_utilities.mobs.MobsAdmin.apply(player, remove),
                    "a player who may not edit removes nothing");
            h.m_246336_(made.stream().allMatch(net.minecraft.world.entity.Entity::m_6084_),
                    "nothing gone");
            // An admin goes, and it takes the most numerous kind FIRST.
            h.m_246336_(com.tortavik.bsp_server_utilities.mobs.MobsAdmin.apply(admin, remove),
                    "an admin's REMOVE EXTRAS is taken");
            // Endermites are the most numerous kind, with 12, and cover all 10 extras, so 2
            // remain. All three silverfish stay, including the named one at index 12.
            long mitesLeft = made.stream()
                    .filter(m -> m.m_6084_() && m.m_6095_() == EntityType.f_20567_).count();
            long fishLeft = made.stream()
                    .filter(m -> m.m_6084_() && m.m_6095_() == EntityType.f_20523_).count();
            h.m_246336_(mitesLeft == 2 && fishLeft == 3 && made.get(12).m_6084_(),
                    "10 endermites (the most numerous) go, the silverfish and the named one stay (D485): "
                            + mitesLeft + ", " + fishLeft);
            h.m_246336_(MobLimits.count(level, c) == base + 5, "the chunk is at its limit");
            // Named who removed how many, where, which mobs, to the Action Log,
            // kind mob.
            String name = admin.m_36316_().getName();
            // Checks the newest 20 entries of kind mob for text naming the admin, the 10 removed
            // and the endermite breakdown.
            h.m_246336_(com.tortavik.bsp_server_utilities.log.ActionLog.recent(
                            server, 20, false, java.util.List.of("mob")).stream().anyMatch(ev ->
                            ev.text().startsWith(name + " removed 10 mobs from ")
                                    && ev.text().endsWith("): 10 endermite")),
                    "written to the Action Log, kind mob (D475)");
            h.m_246336_(!com.tortavik.bsp_server_utilities.log.LogEntry.PUBLIC_KINDS.contains("mob"),
                    "for staff only");
            // At the limit there is nothing more to remove.
            h.m_246336_(MobLimits.removeExtras(admin, OVERWORLD, c.f_45578_, c.f_45579_) == 0,
                    "at the limit there is nothing more to remove");
        } finally {
            for (Mob m : made) m.m_146870_();
            MobData.get(server).setSettings(before);
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        h.m_177412_();
    }

    /**
     * Checks the HERE action, which adds the admin's current chunk, and the LIMIT action, which
     * adds a chunk on a named server.
     */
    @GameTest(m_177046_ = EMPTY)
    public void here_and_limit_add_a_single_chunk_at_its_current_number(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel level = h.m_177100_();
        BlockPos at = spot(h);
        ChunkPos c = new ChunkPos(at);
        MobSettings before = MobData.get(server).settings();
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        server.m_6846_().m_11307_().m_11381_(new net.minecraft.server.players.ServerOpListEntry(
                admin.m_36316_(), 4, false));
        String here = com.tortavik.bsp_server_utilities.storage.Storage.currentServerId();

        try {
            // Starts from DEFAULTS so no chunk entry exists yet and the size check below can
            // expect exactly one.
            MobData.get(server).setSettings(MobSettings.DEFAULTS);
            // HERE uses the admin's position, so the admin is moved into the test chunk first.
            admin.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            int base = MobLimits.count(level, c);
            // HERE with no number set takes the chunk at what it holds.
            com.tortavik.bsp_server_utilities.mobs.MobsAdmin.apply(admin,
                    com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.of(
                            com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.Action.HERE));
            var added = MobLimits.settings(server).chunks().stream()
                    .filter(x -> x.is(here, OVERWORLD, c.f_45578_, c.f_45579_)).findFirst().orElse(null);
            // The new entry takes the chunk's current count, but at least 1; an empty chunk with
            // base 0 gets 1.
            h.m_246336_(added != null && added.limit() == Math.max(1, base),
                    "HERE adds the chunk the admin stands in; with no number set, at what it holds (D481): " + added);
            // Twice adds it once: the edit changes nothing.
            com.tortavik.bsp_server_utilities.mobs.MobsAdmin.apply(admin,
                    com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.of(
                            com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.Action.HERE));
            // A second HERE on the same chunk must not add a duplicate entry.
            h.m_246336_(MobLimits.settings(server).chunks().size() == 1,
                    "twice adds it once");
            // LIMIT adds a chunk on its own server at the number that applies to it.
            MobData.get(server).setSettings(MobSettings.DEFAULTS
                    .withDim("compactmachines:compact_world", 25).sanitised());
            com.tortavik.bsp_server_utilities.mobs.MobsAdmin.apply(admin,
                    com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.chunk(
                            com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.Action.LIMIT,
                            "mobtest-beta", "compactmachines:compact_world", 7, 9, 96));
            // The edit carried 96, but the stored entry holds 25, the dimension's number that
            // applied to that chunk when it was added.
            h.m_246336_(MobLimits.settings(server).chunks().equals(java.util.List.of(
                            new MobSettings.ChunkLimit("mobtest-beta", "compactmachines:compact_world",
                                    7, 9, 25))),
                    "LIMIT adds a listed chunk on its own server at the number that applies to it: "
                            + MobLimits.settings(server).chunks());
        } finally {
            MobData.get(server).setSettings(before);
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
        }
        h.m_177412_();
    }

    /**
     * Drives the network view of other servers' fullest chunks with a controllable clock, then
     * checks that the admin tab packet and an edit packet survive encoding and decoding.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_network_list_dims_old_servers_and_drops_them_and_the_tab_s_data_round_trips(
            GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Start time of the fake clock that MobLimits reads. The additions below are in
        // milliseconds, and the finally block puts the real clock back.
        java.util.concurrent.atomic.AtomicLong now = new java.util.concurrent.atomic.AtomicLong(20_000_000_000L);
        MobLimits.useForTests(now::get);
        try {
            // Another server's full chunk reaches this one whole, worst first.
            MobLimits.Row big = new MobLimits.Row("mobtest-beta", "compactmachines:compact_world",
                    7, 9, 960, 25, MobSettings.From.DIMENSION, "Steve_42",
                    java.util.List.of(new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                            "minecraft:zombie", 900, 0),
                            new com.tortavik.bsp_server_utilities.mobs.MobPlan.TypeCount(
                                    "minecraft:skeleton", 60, 2)));
            // Encodes a report as another server would send it, with its dimensions and one row,
            // then applies it as if received.
            MobLimits.applyFullest(MobLimits.encode("mobtest-beta",
                    java.util.List.of(OVERWORLD, "mobtest:far_lands"), java.util.List.of(big)));
            var seen = MobLimits.networkFullest(server);
            // The first entry must be the received row, equal to what was sent and not yet stale.
            h.m_246336_(!seen.isEmpty() && seen.get(0).row().equals(big)
                            && !seen.get(0).stale(),
                    "another server's chunk, decoded whole, worst first: " + seen);
            // Its dimensions are offered by ADD.
            h.m_246336_(MobLimits.networkDims(server).contains("mobtest:far_lands"),
                    "its dimensions are offered by ADD (D483)");
            // Going quiet dims it; two minutes drops it and its dimensions.
            now.addAndGet(30001L);
            h.m_246336_(MobLimits.networkFullest(server).get(0).stale(),
                    "not heard from for 30 s: dimmed (D486)");
            // A further 120000 ms, 150001 ms in all, drops the server's rows and the dimensions it
            // reported.
            now.addAndGet(120000L);
            h.m_246336_(MobLimits.networkFullest(server).stream()
                            .noneMatch(s -> s.row().server().equals("mobtest-beta"))
                            && !MobLimits.networkDims(server).contains("mobtest:far_lands"),
                    "after 2 minutes: left out");
            // The tab's data survives its packet.
            var tab = new com.tortavik.bsp_server_utilities.network.AdminMobsPacket(
                    MobSettings.DEFAULTS.withEvery(40)
                            .withDim("minecraft:the_nether", 60).sanitised(),
                    "s".repeat(80), java.util.List.of(new com.tortavik.bsp_server_utilities
                    .network.AdminMobsPacket.Row("mobtest-beta",
                    "compactmachines:compact_world", 7, 9, 960, 25, MobSettings.From.DIMENSION,
                    "Steve_42", big.types(), 31_000L)), java.util.List.of(OVERWORLD), 71,
                    java.util.List.of(new com.tortavik.bsp_server_utilities.network
                            .AdminMobsPacket.DropRow("mobtest-beta", OVERWORLD, 120, -45,
                            1204, 3, 41, 204_000L, 0L, "", 2000L)),
                    3L, 2914L, 311L, 948);
            // Encodes into a fresh heap buffer and decodes from the same buffer, so decode must
            // read the fields in the order encode writes them.
            var buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            tab.encode(buf);
            var back = com.tortavik.bsp_server_utilities.network.AdminMobsPacket.decode(buf);
            // Every field must come back equal except the server name, which is cut from 80
            // characters to 64.
            h.m_246336_(back.settings().equals(tab.settings()) && back.rows().equals(tab.rows())
                            && back.dims().equals(tab.dims()) && back.removed() == 71
                            && back.here().length() == 64  // 80 cut to 64
                            && back.drops().equals(tab.drops()) && back.clears() == 3
                            && back.clearedItems() == 2914 && back.clearedArrows() == 311
                            && back.cleared() == 948,
                    "the tab's data round trips, a long server name cut");
            var edit = com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.chunk(
                    com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.Action.LIMIT,
                    "mobtest-beta", OVERWORLD, -3, 4, 12);
            // A new buffer is used so leftover bytes from the tab packet cannot affect decoding
            // the edit.
            buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            edit.encode(buf);
            h.m_246336_(com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket.decode(buf)
                            .equals(edit),
                    "and an edit");
        } finally {
            // Restores the real clock even if a check throws, so the network list in later tests
            // uses real time.
            MobLimits.useReal();
        }
        h.m_177412_();
    }
}
