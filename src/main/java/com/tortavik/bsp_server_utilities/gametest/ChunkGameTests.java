/*
 * Game tests for chunkloader auto-suspend and the admin chunks tab, run against real Forge forced
 * chunks and mock players. Each test builds a Rig: it places a block, forces that block's chunk
 * through ForgeChunkManager, may record a placer, and points ChunkService at a clock and an online
 * list that the test owns. The test then drives ChunkService's logout, login, sweep, restore and
 * admin calls, moving time by adding to the AtomicLong. After each step it checks whether the
 * ticket is live in the level or held in ChunkData's suspended map. Every Rig is closed in a
 * finally block, so the forced chunk, the suspended record, the placer and the settings are undone
 * even when a check throws.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkAdmin;
import com.tortavik.bsp_server_utilities.chunks.ChunkData;
import com.tortavik.bsp_server_utilities.chunks.ChunkOwners;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.chunks.ChunkTickets;
import com.tortavik.bsp_server_utilities.network.AdminChunksEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminChunksPacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Chunkloader auto-suspend, and the admin chunks tab. They make real
 * tickets on a real chunk for a mock player, suspend on the owner's
 * logout or AFK, and restore on their login or return.
 */

@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class ChunkGameTests {

    /**
     * Every test names this structure template, and with PrefixGameTestTemplate(false) the name is
     * used without a class prefix.
     */
    private static final String EMPTY = "empty";
    /**
     * One minute in milliseconds, so 5 * MIN = 300000 matches the five-minute setting that rig()
     * installs.
     */
    private static final long MIN = 60_000L;

    /** A test's forced chunk through the real door. */
    private record Rig(MinecraftServer server, ServerLevel level,
                       BlockPos pos, ChunkTickets.Ticket ticket,
                       ChunkSettings before,
                       AtomicLong now, List<ServerPlayer> online) {

        /**
         * Matches on the ticket key rather than on object identity, so a ticket that forceChunk
         * adds again still counts as live.
         */
        boolean live() {
            return ChunkTickets.live(level).stream()
                    .anyMatch(t -> t.key().equals(ticket.key()));
        }

        /**
         * True while ChunkData holds a suspended record under this ticket's key, whether or not
         * the chunk is forced at the moment.
         */
        boolean suspended() {
            return ChunkData.get(server).suspended().containsKey(ticket.key());
        }

        /**
         * Writes straight to ChunkData and sanitises first, so nothing reacts to the change until
         * the next sweep; ChunkService.setSettings is the path the tests use when they expect
         * restores to follow.
         */
        void settings(ChunkSettings s) {
            // Keep the revision of the settings the test started with.
            ChunkData.get(server)
                    .setSettings(s.withRevision(before.revision()).sanitised());
        }

        /** Put everything back, whatever the test left behind. */
        void close() {
            // Forge's forceChunk with add false removes the forced chunk this rig made, even if
            // the service already took it.
            ForgeChunkManager.forceChunk(level, ticket.modId(), pos,
                    ticket.chunkPos().f_45578_, ticket.chunkPos().f_45579_,
                    false, false);
            // Discards any suspended record the test left, so a later drain cannot restore this
            // ticket.
            ChunkData.get(server).takeSuspended(ticket.key());
            // A null placer clears the owner mapping for this block position.
            ChunkData.get(server).putPlacer(
                    ChunkOwners.posKey(level, pos), null);
            // Writes back the settings captured in rig(), revision included.
            ChunkData.get(server).setSettings(before);
            // Runs any pending restores while the test hooks are still in place, before useReal
            // switches them back.
            ChunkService.drainRestores(server, 1000);
            // Later tests get fresh hooks from their own rig() call.
            ChunkService.useReal();
        }
    }

    /**
     * A machine, a chunk forced through the real door, and a placer.
     * The defaults are switched on and the clock and the roster are
     * driven by the test itself.
     */
    private static Rig rig(GameTestHelper helper, String modId, BlockPos rel,
                           ServerPlayer placer) {
        // The level and server come from the helper; pos is the absolute position of the relative
        // spot the test chose.
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(rel);
        // The machine block goes in before the chunk is forced, so the forced position always has
        // a block behind it.
        helper.m_177245_(rel, Blocks.f_50087_);
        ChunkPos chunk = new ChunkPos(pos);

        // Forced with add true and the non-ticking flag, owned by the block position under the
        // given mod id.
        ForgeChunkManager.forceChunk(level, modId, pos,
                                     chunk.f_45578_, chunk.f_45579_, true, false);
        // A null placer leaves no placer record, and the ownerless-machine tests rely on exactly
        // that.
        if (placer != null)
            ChunkData.get(server).putPlacer(
                    ChunkOwners.posKey(level, pos), placer.m_20148_());

        // The clock starts at wall time and moves only when a test adds to it, so away times are
        // exact multiples of MIN.
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        List<ServerPlayer> online = new ArrayList<>();
        // Both lambdas read the rig's objects on every call, so later addAndGet and online.add
        // calls are seen at once. Each rig() call replaces the hooks, so tests that build two rigs
        // point them back at the first one.
        ChunkService.useForTests(now::get, () -> online);

        // The Ticket built here must carry the same key that ChunkTickets.live reports. The before
        // settings are read before the line below overwrites them.
        Rig rig = new Rig(server, level, pos,
                ChunkTickets.Ticket.ofBlock(level, modId, pos, chunk.m_45588_(), false),
                ChunkData.get(server).settings(), now, online);

        // Five minutes by default; remember what was there so close() can
        // put it back.
        rig.settings(new ChunkSettings(true, 5, List.of(), List.of(), 0));
        return rig;
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_machines_chunks_unload_when_its_owner_is_away_and_come_back_when_they_join(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.mockServerPlayer(helper);
        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(2, 2, 2), owner);
        try {
            helper.m_246336_(rig.live(), "the machine's ticket is there");

            // They log out, and four minutes later: still loaded.
            ChunkService.onLogout(owner);
            // Four minutes is under the five-minute setting, so the sweep must leave the ticket
            // alone.
            rig.now().addAndGet(4 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live() && !rig.suspended(),
                "four minutes away: still loaded");

            // Five minutes: taken, and kept as the owner's.
            rig.now().addAndGet(1 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(!rig.live() && rig.suspended(),
                "five minutes away: the ticket is taken and kept (D88)");
            // The suspended record stores the owner's UUID, and the restore on login is matched
            // against it.
            helper.m_246336_(owner.m_20148_().equals(
                ChunkData.get(rig.server()).suspended()
                        .get(rig.ticket().key()).player()),
                "kept as the owner's");

            // A ticket the mod adds back while the owner is away is taken again.
            ForgeChunkManager.forceChunk(rig.level(), rig.ticket().modId(),
                    rig.pos(), rig.ticket().chunkPos().f_45578_,
                    rig.ticket().chunkPos().f_45579_, true, false);
            // While the owner is away, a sweep removes a ticket the mod forced again and keeps the
            // suspended record.
            ChunkService.sweep(rig.server());
            helper.m_246336_(!rig.live() && rig.suspended(),
                "a ticket the mod adds back while the owner is away is taken again");

            // They join: back to loaded exactly as it was.
            rig.online().add(owner);
            ChunkService.onLogin(owner);
            // The ticket only shows as live again after the pending restores are drained.
            ChunkService.drainRestores(rig.server(), 1000);
            helper.m_246336_(rig.live() && !rig.suspended(),
                "back as it was when the owner joins (D89)");

            // And kept while they are here.
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live(), "and kept while they are here");
        } finally {
            rig.close();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void an_afk_players_chunks_unload_while_they_stay_online_and_come_back_when_they_are_active(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.mockServerPlayer(helper);
        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(4, 2, 2), owner);
        // Unlike the logout test, the owner stays on the roster, so only AFK state can make them
        // away.
        rig.online().add(owner); // they stay online throughout

        // AfkService shares the rig's clock and roster, so both services measure the same minutes;
        // the third argument is a callback that does nothing here.
        AfkService.useForTests(rig.now()::get, rig::online, (p, why) -> {});
        // The mock has no connection to send the question down; the answer
        // is made by hand below.
        AfkService.sendChecksForTests((p, packet) -> {});

        try {
            // Logging in marks them active, so 30 minutes later awayMs is still 0.
            AfkService.onLogin(owner);          // active now
            rig.now().addAndGet(30 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live()
                        && ChunkService.awayMs(rig.server(), owner.m_20148_()) == 0,
                "online and not AFK: never away, however long");

            // AFK starts at the current clock value; after 4 * MIN the away time is exactly
            // 240000.
            AfkService.markAfk(owner);
            rig.now().addAndGet(4 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live()
                        && ChunkService.awayMs(rig.server(), owner.m_20148_()) == 4 * MIN,
                "AFK four minutes: away four minutes, still loaded");

            // 4 + 1 = 5 minutes reaches the setting, so this sweep takes the ticket.
            rig.now().addAndGet(1 * MIN);       // five: the minutes the setting names
            ChunkService.sweep(rig.server());
            helper.m_246336_(!rig.live() && rig.suspended(),
                "AFK for the chunk minutes, online: the ticket is taken (D210)");

            AfkService.active(owner);           // back to the keyboard
            // The test expects the ticket back after this drain, with no login in between.
            ChunkService.drainRestores(rig.server(), 1000);
            helper.m_246336_(rig.live() && !rig.suspended(),
                "active again: the ticket comes back at once, as on joining");

            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live(), "and stays while they are active");
        } finally {
            // AFK state and hooks are reset before rig.close so the next test starts clean.
            AfkService.forget(owner.m_20148_());
            AfkService.useReal();
            rig.close();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void bsp_core_and_exempt_mods_are_never_unloaded(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.mockServerPlayer(helper);
        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(3, 2, 3), owner);
        // BSP-Core only when it is loaded.
        Rig core = ModList.get().isLoaded("bsp_core")
                ? rig(helper, "bsp_core", new BlockPos(5, 2, 5), owner) : null;
        try {
            // Points the hooks back at the first rig's clock and roster, which the rest of the
            // test advances.
            ChunkService.useForTests(rig.now()::get, rig::online);
            ChunkService.onLogout(owner);
            // Thirty minutes is well past five, so only exemption can keep the ticket.
            rig.now().addAndGet(30 * MIN);

            // Exempt the machine's mod: it stays loaded.
            rig.settings(new ChunkSettings(true, 5,
                    List.of("bsp_server_utilities"), List.of(), 0));
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live(), "a mod the admins exempt stays loaded");
            if (core != null)
                helper.m_246336_(core.live(),
                    "BSP-Core's tickets are never touched (the brief)");

            // BSP-Core is dropped from the exempt list, and ids are sanitised.
            helper.m_246336_(new ChunkSettings(true, 5,
                            List.of("bsp_core", "Mekanism", "bad id!"), List.of(), 0)
                            .sanitised().exemptMods().equals(List.of("mekanism")),
                    "BSP-Core is not a choice; ids are kept lower case and well formed");

            // No longer exempt: taken.
            rig.settings(new ChunkSettings(true, 5, List.of(), List.of(), 0));
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.suspended(), "not exempt any more: taken");

            // And exempting a mod gives its tickets back.
            ChunkService.setSettings(rig.server(), new ChunkSettings(true, 5,
                    List.of("bsp_server_utilities"), List.of(), 0));
            ChunkService.drainRestores(rig.server(), 1000);
            helper.m_246336_(rig.live() && !rig.suspended(),
                "exempting a mod gives its tickets back");
        } finally {
            if (core != null) core.close();
            rig.close();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void a_machine_broken_while_unloaded_is_forgotten(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.mockServerPlayer(helper);
        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(4, 2, 2), owner);
        try {
            ChunkService.onLogout(owner);
            // Six minutes is past the five-minute setting.
            rig.now().addAndGet(6 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.suspended(), "taken");

            // Broken while nobody is watching.
            helper.m_177245_(new BlockPos(4, 2, 2), Blocks.f_50016_);

            rig.online().add(owner);
            ChunkService.onLogin(owner);
            // The drain finds no machine, so the check expects neither a live ticket nor a
            // suspended record.
            ChunkService.drainRestores(rig.server(), 1000);

            helper.m_246336_(!rig.live() && !rig.suspended(),
                "the machine is gone: nothing comes back and nothing is kept (D98)");
            helper.m_246336_(ChunkData.get(rig.server())
                    .placer(ChunkOwners.posKey(rig.level(), rig.pos())) == null,
                "its placer record goes too");
        } finally {
            rig.close();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void always_loaded_players_restore_now_and_unload_now(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.mockServerPlayer(helper);
        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(2, 2, 5), owner);
        try {
            // The always-loaded entry holds the owner's UUID and their profile name.
            var me = new ChunkSettings.Player(owner.m_20148_(),
                                              owner.m_36316_().getName());
            rig.settings(new ChunkSettings(true, 5, List.of(), List.of(me), 0));

            // Marked always loaded: their machines are never taken, even
            // after a long time away.
            ChunkService.onLogout(owner);
            rig.now().addAndGet(30 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live(), "an always loaded player's machines stay loaded (D90)");

            // UNLOAD NOW takes them at once.
            rig.settings(new ChunkSettings(true, 5, List.of(), List.of(), 0));
            ChunkService.unloadNow(rig.server(), owner.m_20148_());
            helper.m_246336_(rig.suspended(), "UNLOAD NOW takes them at once (D94)");

            // Marking them always loaded gives theirs back at once.
            ChunkService.setSettings(rig.server(), new ChunkSettings(
                    true, 5, List.of(),
                    List.of(me), 0));
            ChunkService.drainRestores(rig.server(), 1000);
            helper.m_246336_(rig.live() && !rig.suspended(),
                "marking a player always loaded gives theirs back at once (D99)");

            // Not always loaded any more: taken.
            rig.settings(new ChunkSettings(true, 5, List.of(), List.of(), 0));
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.suspended(), "not always loaded any more: taken");

            // RESTORE NOW: kept loaded until they come home.
            ChunkService.restoreNow(rig.server(), owner.m_20148_());
            ChunkService.drainRestores(rig.server(), 1000);
            rig.now().addAndGet(30 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.live(), "RESTORE NOW holds while the player is still away (D97)");

            // They come home, once: the setting stands on its own again.
            rig.online().add(owner);
            ChunkService.onLogin(owner);
            rig.online().remove(owner);
            ChunkService.onLogout(owner);
            rig.now().addAndGet(6 * MIN);
            ChunkService.sweep(rig.server());
            helper.m_246336_(rig.suspended(), "until they join and leave again");
        } finally {
            rig.close();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void owners_are_read_from_saved_data_and_machines_with_none_are_unloaded_by_hand(GameTestHelper helper) {
        // Wherever the mod files it, that is where we look.
        var id = UUID.randomUUID();
        var mek = new CompoundTag();
        var security = new CompoundTag();
        // The UUID is written with NbtUtils' UUID form under ownerUUID, nested inside another
        // compound.
        security.m_128365_("ownerUUID", NbtUtils.m_129226_(id));
        mek.m_128365_("securityComponent", security);
        helper.m_246336_(id.equals(ChunkOwners.savedOwner(mek)),
                "an ownerUUID a few levels down");

        // A skull's owner is a profile, an id inside a compound under it.
        var skull = new CompoundTag();
        var profile = new CompoundTag();
        profile.m_128365_("Id", NbtUtils.m_129226_(id));
        profile.m_128359_("Name", "Pip");
        skull.m_128365_("SkullOwner", profile);
        helper.m_246336_(id.equals(ChunkOwners.savedOwner(skull)),
                "anything inside a compound under an owner key");

        // A pair of longs somewhere in it.
        var pair = new CompoundTag();
        // The UUID is split into its most and least significant 64-bit halves.
        pair.m_128356_("PlayerUUIDMost", id.getMostSignificantBits());
        pair.m_128356_("PlayerUUIDLeast", id.getLeastSignificantBits());
        helper.m_246336_(id.equals(ChunkOwners.savedOwner(pair)),
                "a Most / Least pair");

        // A string form from a mod that does not use an int array.
        var flux = new CompoundTag();
        // The UUID is stored as its canonical string.
        flux.m_128359_("playerUUID", id.toString());
        helper.m_246336_(id.equals(ChunkOwners.savedOwner(flux)),
                "a UUID string");

        // And no uuid anywhere: no owner, not a guess by name.
        var none = new CompoundTag();
        // The compound holds a name but no UUID, so savedOwner must return null instead of
        // matching by name.
        none.m_128405_("energy", 5);
        none.m_128365_("Items", new CompoundTag());
        none.m_128359_("ownerName", "Pip");
        helper.m_246336_(ChunkOwners.savedOwner(none) == null,
                "no UUID, no owner");

        // A machine with no owner found on it stays loaded: there is
        // nobody to notice it be gone.
        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(6, 2, 2), null);
        try {
            // A full hour passes, and a sweep still leaves the ticket because there is no owner to
            // be away.
            rig.now().addAndGet(60 * MIN);
            ChunkService.sweep(rig.server());
            // ChunkService.live lists the ticket with a null player.
            var found = ChunkService.live(rig.server()).stream()
                    .filter(x -> x.ticket().key().equals(rig.ticket().key()))
                    .findFirst().orElse(null);
            helper.m_246336_(rig.live() && found != null && found.player() == null,
                    "a machine with no owner found stays loaded and is listed (D87)");

            // But you can still take it by hand, and hand it back.
            helper.m_246336_(ChunkService.unloadTicket(rig.server(), rig.ticket().key())
                            && rig.suspended() && !rig.live(),
                    "UNLOAD takes it (D96)");
            // The mod puts it back; we still keep it taken.
            ForgeChunkManager.forceChunk(rig.level(), rig.ticket().modId(),
                    rig.pos(), rig.ticket().chunkPos().f_45578_,
                    rig.ticket().chunkPos().f_45579_, true, false);
            ChunkService.sweep(rig.server());
            helper.m_246336_(!rig.live() && rig.suspended(),
                    "and keeps it taken when the mod adds it back");
            helper.m_246336_(ChunkService.restoreTicket(rig.server(), rig.ticket().key()),
                    "RESTORE");
            ChunkService.drainRestores(rig.server(), 1000);
            helper.m_246336_(rig.live() && !rig.suspended(), "gives it back");
        } finally {
            rig.close();
        }

        // The minutes keep to their range, the names are kept clean,
        // and the settings round trip.
        var odd = new ChunkSettings(true, 0, List.of("mekanism"),
                List.of(new ChunkSettings.Player(id, "Pip!")), 3).sanitised();
        // The minutes are clamped to 1 to 60: 0 becomes 1 and 99 becomes 60.
        helper.m_246336_(odd.minutes() == 1
                        && new ChunkSettings(true, 99, List.of(), List.of(), 0)
                                    .sanitised().minutes() == 60,
                "the minutes keep to 1 to 60 (D95)");
        // Both the network encoding and the saved form must give back a value equal to the
        // sanitised settings.
        helper.m_246336_(odd.alwaysLoaded().get(0).name().equals("Pip")
                        && ChunkSettings.decode(odd.encode()).equals(odd)
                        && ChunkSettings.load(odd.save()).equals(odd),
                "settings round trip");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_chunks_tab_lists_players_and_machines_and_only_admins_act(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.mockServerPlayer(helper);
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);

        Rig rig = rig(helper, "bsp_server_utilities", new BlockPos(7, 2, 6), owner);
        // A machine with no placer on it.
        Rig orphan = rig(helper, "bsp_server_utilities",
                new BlockPos(2, 2, 8), null);
        // Points the hooks back at the first rig so its clock drives the away time.
        ChunkService.useForTests(rig.now()::get, rig::online);
        // The admin's profile joins the server's operator list at permission level 4, and the
        // finally block removes it.
        rig.server().m_6846_().m_11307_().m_11381_(
                new ServerOpListEntry(admin.m_36316_(), 4, false));

        try {
            ChunkService.onLogout(owner);
            // Two minutes is under the five-minute setting, so the owner shows one loaded chunk
            // and none unloaded.
            rig.now().addAndGet(2 * MIN);

            // A snapshot of the tab, built at this clock time.
            AdminChunksPacket tab = ChunkAdmin.packet(rig.server());

            var row = tab.players().stream()
                    .filter(p -> p.id().equals(owner.m_20148_()))
                    .findFirst().orElse(null);
            // awayMs must equal 2 * MIN = 120000 exactly, since the clock moved only by this
            // addition.
            helper.m_246336_(row != null && !row.online()
                            && row.awayMs() == 2 * MIN && row.loaded() == 1
                            && row.unloaded() == 0
                            && row.mods().contains("bsp_server_utilities"),
                    "the owner: away two minutes, one chunk loaded, by which mod: " + row);

            // Machines in the tab are matched by this key, and the edit actions below use it too.
            String orphanKey = ChunkAdmin.machineKey(orphan.ticket());
            helper.m_246336_(tab.machines().stream().anyMatch(
                            m -> m.key().equals(orphanKey)
                                    && m.player().equals(AdminChunksPacket.NOBODY)
                                    && m.loaded() == 1),
                    "the machine with no owner is listed under nobody");

            helper.m_246336_(tab.mods().contains("bsp_server_utilities")
                    && !tab.mods().contains("bsp_core"),
                    "the mods for the chips, BSP-Core left out");

            // The wire carries it and carries the decisions back.
            var buf = new FriendlyByteBuf(
                    Unpooled.buffer());
            tab.encode(buf);
            helper.m_246336_(AdminChunksPacket.decode(buf).equals(tab),
                    "the tab's data round trips");

            // Player actions name their target by the UUID string.
            var unload = AdminChunksEditPacket.of(
                    AdminChunksEditPacket.Action.UNLOAD_PLAYER,
                    owner.m_20148_().toString());
            buf = new FriendlyByteBuf(
                    Unpooled.buffer());
            unload.encode(buf);
            helper.m_246336_(AdminChunksEditPacket.decode(buf).equals(unload),
                    "an action round trips");

            // Only admins act.
            helper.m_277053_(ChunkAdmin.apply(player, unload) || rig.suspended(),
                    "a player who may not edit does nothing");
            helper.m_246336_(ChunkAdmin.apply(admin, unload)
                            && rig.suspended() && !rig.live(),
                    "UNLOAD NOW from the tab");
            // No drain follows, yet the next check expects the ticket live, so the tab's restore
            // finishes within apply.
            ChunkAdmin.apply(admin, AdminChunksEditPacket.of(
                    AdminChunksEditPacket.Action.RESTORE_PLAYER,
                    owner.m_20148_().toString()));
            helper.m_246336_(rig.live() && !rig.suspended(),
                    "RESTORE NOW from the tab");

            ChunkAdmin.apply(admin, AdminChunksEditPacket.of(
                    AdminChunksEditPacket.Action.UNLOAD_MACHINE, orphanKey));
            helper.m_246336_(orphan.suspended() && !orphan.live(),
                    "UNLOAD on a machine with no owner");
            ChunkAdmin.apply(admin, AdminChunksEditPacket.of(
                    AdminChunksEditPacket.Action.RESTORE_MACHINE, orphanKey));
            helper.m_246336_(orphan.live() && !orphan.suspended(),
                    "and RESTORE");

            // The settings are the network's.
            ChunkAdmin.apply(admin, new AdminChunksEditPacket(
                    AdminChunksEditPacket.Action.SETTINGS, "",
                    new ChunkSettings(true, 12, List.of("mekanism"), List.of(), 0)));
            ChunkSettings now = ChunkService.settings(rig.server());
            // rig.settings kept the starting revision, so a higher revision shows that the admin's
            // edit moved it on.
            helper.m_246336_(now.minutes() == 12
                            && now.exemptMods().equals(List.of("mekanism"))
                            && now.revision() > rig.before().revision(),
                    "the settings become the network's: " + now);
        } finally {
            rig.server().m_6846_().m_11307_().m_11393_(admin.m_36316_());
            orphan.close();
            rig.close();
        }
        helper.m_177412_();
    }
}
