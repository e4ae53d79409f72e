package com.tortavik.bsp_server_utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.chunks.ChunkData;
import com.tortavik.bsp_server_utilities.chunks.ChunkOwners;
import com.tortavik.bsp_server_utilities.chunks.ChunkService;
import com.tortavik.bsp_server_utilities.chunks.ChunkTickets;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;
import com.tortavik.bsp_server_utilities.mobs.Crowding;
import com.tortavik.bsp_server_utilities.mobs.MobData;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomGrace;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;
import com.tortavik.bsp_server_utilities.serverimages.ServerImageSet;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.serverimages.ServerImagesData;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;
import com.tortavik.bsp_server_utilities.support.NetworkJoins;
import com.tortavik.bsp_server_utilities.support.SupportChat;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;
import com.tortavik.bsp_server_utilities.talk.TalkDelivery;
import com.tortavik.bsp_server_utilities.talk.TalkService;

import dev.compactmods.machines.api.room.RoomSize;
import dev.compactmods.machines.machine.CompactMachineBlockEntity;
import dev.compactmods.machines.machine.CompactMachineItem;
import dev.compactmods.machines.room.Rooms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import stubhost.StandInHost;

/**
 * Server behaviour that events, ticks and notices drive, each
 * started the way the host starts it: players join, leave, idle and chat, blocks are placed,
 * entities are added, the game posts its events, the ticks run the services, and notices come in
 * from another server. The spawn gate and the steals are driven through the bus by
 * MobGameTests and StealGameTests.
 */
class WorldBehaviourTest {
    /**
     * Booted once on class load, so every test shares its world, players and saved data. Player
     * names are unique per test.
     */
    static final StandInHost host = StandInHost.boot();
    static final MinecraftServer server = host.server;
    static final long MIN = 60_000L;
    /**
     * 24 × 60 × 60 000 = 86 400 000 ms.
     */
    static final long DAY = 24 * 60 * MIN;

    static ServerPlayer player(String name) {
        return server.m_6846_().m_11255_(name);
    }

    /** The lines the host printed while {@code r} ran. */
    static List<String> printed(Runnable r) {
        // Lines printed before this mark belong to earlier steps and are left out.
        int mark = host.out.size();
        r.run();
        synchronized (host.out) {
            // Copied under the output list's own lock, so lines printed later do not change the
            // returned list.
            return List.copyOf(host.out.subList(mark, host.out.size()));
        }
    }

    /** A second server's notice reaching {@code alpha} through the shared table. */
    static void fromBeta(Storage alpha, Storage beta, String kind, String payload) {
        // The order matters: beta writes the notice to the shared backend and drains. Alpha then
        // polls the table and drains, which is when it handles the notice.
        beta.publish(kind, payload);
        beta.drain();
        alpha.pollNotices();
        alpha.drain();
    }

    static List<StorageBackend.Notice> notices(MemoryBackend db, String kind) throws Exception {
        // Every notice kept after position 0, up to 500, filtered to one kind in stored order.
        return db.fetchNoticesAfter(0, 500).stream().filter(n -> n.kind().equals(kind)).toList();
    }

    @Test
    void chunks_of_away_owners_are_suspended_and_come_back_on_join_or_return_from_afk() {
        ServerLevel level = server.m_129783_();
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // The chunk and AFK services read time from now, so the test can jump minutes ahead
        // without waiting.
        ChunkService.useForTests(now::get, null);
        AfkService.useForTests(now::get, null, null);
        host.run("join ChunkAnn", "join ChunkBob");
        ServerPlayer ann = player("ChunkAnn"), bob = player("ChunkBob");
        // Two machines of Ann's, one of Bob's, and a plain block of Ann's: it has no block
        // entity, so no placer is kept and its ticket has no owner.
        BlockPos[] at = {new BlockPos(1600, 1, 1600), new BlockPos(1632, 1, 1600),
                new BlockPos(1664, 1, 1600), new BlockPos(1696, 1, 1600)};
        ServerPlayer[] by = {ann, ann, bob, ann};
        List<String> keys = new ArrayList<>();
        try {
            for (int i = 0; i < at.length; i++) {
                // Index 3 gets the plain block with no block entity. The first three get the other
                // block.
                BlockState state = (i == 3 ? Blocks.f_50069_ : Blocks.f_50087_).m_49966_();
                level.m_46597_(at[i], state);
                MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, at[i], state, by[i]));
                ChunkPos c = new ChunkPos(at[i]);
                // Forces the chunk as if another mod loaded it, with add true and ticking false.
                // The key computed next names that ticket.
                ForgeChunkManager.forceChunk(level, "loadermod", at[i], c.f_45578_, c.f_45579_, true, false);
                keys.add(ChunkTickets.Ticket.ofBlock(level, "loadermod", at[i], c.m_45588_(), false).key());
            }
            host.run("leave ChunkAnn");
            // Six clock minutes after Ann leaves, one sweep suspends her two machines. Bob is
            // online, and the plain block's ticket has no owner.
            now.addAndGet(6 * MIN);
            host.tick(ChunkService.SWEEP_TICKS);
            assertEquals(Set.of(keys.get(0), keys.get(1)), suspended(keys), "the away owner's machines only");

            assertTrue(host.run("join ChunkAnn", "tick 1").contains(
                    "[to ChunkAnn] Welcome back! Your chunks are loading again."));
            assertEquals(Set.of(), suspended(keys), "back on join");
            // All four tickets are live again, the plain block's included, once nothing is
            // suspended.
            assertEquals(4, ChunkTickets.live(level).stream().filter(t -> keys.contains(t.key())).count());

            // Both idle an hour and turn AFK; past the timeout their machines go. Bob chats: his
            // come back, Ann's stay away.
            now.addAndGet(60 * MIN);
            // The 20 ticks let the AFK service see an hour of idling on the moved clock and mark
            // both players.
            host.tick(20);
            now.addAndGet(6 * MIN);
            host.tick(ChunkService.SWEEP_TICKS);
            // Six more minutes, then a sweep: every owned machine is suspended. The ownerless
            // plain block never is.
            assertEquals(Set.of(keys.get(0), keys.get(1), keys.get(2)), suspended(keys));
            host.run("chat ChunkBob back", "tick 1");
            assertEquals(Set.of(keys.get(0), keys.get(1)), suspended(keys), "Bob's back from AFK");
        } finally {
            for (int i = 0; i < at.length; i++) {
                ChunkPos c = new ChunkPos(at[i]);
                ForgeChunkManager.forceChunk(level, "loadermod", at[i], c.f_45578_, c.f_45579_, false, false);
                // keys may be shorter when the loop failed part way, so only registered keys are
                // taken back out of suspended.
                if (i < keys.size()) ChunkData.get(server).takeSuspended(keys.get(i));
                ChunkData.get(server).putPlacer(ChunkOwners.posKey(level, at[i]), null);
                level.m_46597_(at[i], Blocks.f_50016_.m_49966_());
            }
            host.run("leave ChunkAnn", "leave ChunkBob");
            ChunkService.useReal();
            AfkService.useReal();
        }
    }

    static Set<String> suspended(List<String> keys) {
        // Only this test's keys are compared, as other suspended entries may exist on the shared
        // host.
        return ChunkData.get(server).suspended().keySet().stream().filter(keys::contains)
                .collect(Collectors.toSet());
    }

    @Test
    void a_chunk_crowded_with_drops_is_cleared_by_the_check_once_it_stayed_over_the_wait() {
        ServerLevel level = server.m_129783_();
        BlockPos at = new BlockPos(2008, 1, 2008);
        MobSettings before = MobData.get(server).settings();
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        List<ItemEntity> items = new ArrayList<>();
        try {
            // With these settings six items on the spot are over the limit, and one minute over it
            // clears the oldest three, as the message below states.
            MobData.get(server).setSettings(before.withDrops(new MobSettings.Drops(3, 0, 1)));
            Crowding.useForTests(now::get);
            host.run("join DropAnn");
            player("DropAnn").m_6027_(at.m_123341_(), at.m_123342_(), at.m_123343_());
            for (int i = 0; i < 6; i++) {
                ItemEntity item = new ItemEntity(level, at.m_123341_() + 0.5, at.m_123342_(),
                        at.m_123343_() + 0.5, new ItemStack(Items.f_42594_));
                level.m_7967_(item);
                items.add(item);
            }
            // The first check sees the chunk over the limit, but the wait has not passed on the
            // replaced clock, so nothing is removed.
            host.tick(Crowding.CHECK_TICKS);
            assertEquals(6, items.stream().filter(i -> !i.m_213877_()).count(), "over, but not for the wait yet");
            now.addAndGet(MIN);
            assertTrue(host.run("tick " + Crowding.CHECK_TICKS).contains(
                    "[to DropAnn] This chunk had too many dropped items for 1 minutes: the oldest 3 were cleared."));
            assertEquals(3, items.stream().filter(i -> !i.m_213877_()).count());
        } finally {
            items.forEach(ItemEntity::m_146870_);
            MobData.get(server).setSettings(before);
            Crowding.useReal();
            host.run("leave DropAnn");
        }
    }

    @Test
    void client_checks_are_shared_as_players_come_and_go_and_another_servers_kick_lands() throws Exception {
        MemoryBackend db = new MemoryBackend();
        // Both storages share one MemoryBackend. Draining right away clears what each published on
        // start, so later notices are this test's own.
        Storage alpha = Storage.startWith(server, db, "alpha"), beta = Storage.startWith(server, db, "beta");
        alpha.drain();
        beta.drain();
        Storage before = Storage.active();
        // Services publish through the active storage, so alpha is what they use until finally
        // puts the earlier one back.
        Storage.useForTests(alpha);
        UUID kat = UUID.randomUUID();
        try {
            host.run("join CheckAnn", "join CheckBob");
            UUID ann = player("CheckAnn").m_20148_(), bob = player("CheckBob").m_20148_();
            alpha.drain();
            assertEquals(List.of("alpha\n" + ann, "alpha\n" + bob), notices(db, "check_report").stream()
                    .map(n -> n.payload().substring(0, n.payload().indexOf('\n', 6))).toList());
            // 600 ticks are enough for a check_present heartbeat listing both players.
            host.tick(600);
            alpha.drain();
            assertTrue(notices(db, "check_present").stream().anyMatch(n -> n.payload().startsWith("alpha\n")
                    && n.payload().contains(ann.toString()) && n.payload().contains(bob.toString())),
                    "the heartbeat lists both");

            // From beta: one of its players, a garbled report, and a kick for Bob.
            ClientCheckService.Held h = ClientCheckService.report(ann);
            // The report from beta reuses Ann's verdict and report under a fresh UUID and name, so
            // that player is known only as beta's.
            fromBeta(alpha, beta, "check_report", String.join("\n", "beta", kat.toString(), "Kat", "1",
                    h.verdict().encode(), h.report().toText(), "forge"));
            // A report with too few fields must be ignored without stopping the notices that
            // follow.
            fromBeta(alpha, beta, "check_report", "beta\ngarbled");
            fromBeta(alpha, beta, "check_kick", bob + "\nPlease go");
            host.tick(1);
            assertEquals("beta", ClientCheckService.find(kat).server());
            assertNull(player("CheckBob"), "kicked here at beta's word");

            host.run("leave CheckAnn");
            alpha.drain();
            // Bob's check_gone came first, from the kick, and Ann's from her leaving.
            assertEquals(List.of("alpha\n" + bob, "alpha\n" + ann),
                    notices(db, "check_gone").stream().map(StorageBackend.Notice::payload).toList());
        } finally {
            host.run("leave CheckAnn", "leave CheckBob");
            // Drops the player beta reported, so other tests don't see it.
            ClientCheckService.forget(kat);
            Storage.useForTests(before);
            alpha.close();
            beta.close();
        }
    }

    @Test
    void rooms_are_capped_lost_kept_from_revival_cleared_after_grace_emptied_and_their_owner_told() {
        ServerLevel level = server.m_129783_();
        Block machine = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("compactmachines", "machine_normal"));
        Item device = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("compactmachines", "personal_shrinking_device"));
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        int limitBefore = ServerUtilsConfig.ROOMS_LIMIT.get();
        List<ChunkPos> rooms = new ArrayList<>();
        BlockPos[] at = {new BlockPos(4000, 1, 4000), new BlockPos(4002, 1, 4000), new BlockPos(4004, 1, 4000)};
        try {
            RoomLosses.useClockForTests(now::get);
            // A limit of 2 means the third machine's room is refused until one room leaves the
            // count.
            ServerUtilsConfig.ROOMS_LIMIT.set(2);
            host.run("join RoomAnn");
            ServerPlayer ann = player("RoomAnn");
            // A machine clicked with a stick is no room's business; with the shrinking device the
            // first two open rooms (Compact Machines makes them), the third is refused.
            for (int i = 0; i < 3; i++) {
                level.m_46597_(at[i], machine.m_49966_());
                // A click with the stick is never refused, whatever the limit.
                assertFalse(click(ann, at[i], Items.f_42398_));
                if (i < 2) openRoom(ann, at[i], device, rooms);
            }
            List<String> said = printed(() -> assertTrue(click(ann, at[2], device), "the third is refused"));
            // The refusal is told to the player on the action bar.
            assertTrue(said.get(0).startsWith("[to RoomAnn] (action bar) "), said.toString());

            // The first machine is broken and its item burns: the room goes to grace, Ann is told.
            level.m_46597_(at[0], Blocks.f_50016_.m_49966_());
            ItemStack lost = new ItemStack(machine.m_5456_());
            CompactMachineItem.setRoom(lost, rooms.get(0));
            ItemEntity item = new ItemEntity(level, 4000.5, 1, 4000.5, lost);
            level.m_7967_(item);
            // Damaging the item entity that carries the room destroys it. That moves the room into
            // grace and tells the owner, who is online.
            List<String> told = printed(() -> item.m_6469_(level.m_269111_().m_269387_(), 10));
            assertTrue(RoomGrace.get(server).contains(rooms.get(0)), "in grace");
            assertTrue(told.contains("[to RoomAnn] The machine of your normal (7×7×7) Compact Machine room on "
                    + Storage.currentServerId() + " was burnt."), told.toString());

            // The room in grace no longer counts, so the third machine opens a room; that puts Ann
            // at the limit again, and a machine bound to the room in grace may not bring it back.
            openRoom(ann, at[2], device, rooms);
            level.m_46597_(at[0], machine.m_49966_());
            ((CompactMachineBlockEntity) level.m_7702_(at[0])).setConnectedRoom(rooms.get(0));
            // EVENT_BUS.post returns true when the event was cancelled, meaning the place was
            // refused.
            assertTrue(MinecraftForge.EVENT_BUS.post(
                    new BlockEvent.EntityPlaceEvent(level, at[0], machine.m_49966_(), ann)), "revival refused");
            assertTrue(CompactMachines.connectedRoom(level.m_7702_(at[0])).isEmpty(), "and the machine unbound");

            // A week on, the clearing pass frees the room; Ann walking into it is sent out.
            now.addAndGet(8 * DAY);
            host.tick(1200);
            assertFalse(RoomGrace.get(server).contains(rooms.get(0)));
            assertEquals(CompactMachines.NO_OWNER, CompactMachines.room(server, rooms.get(0)).orElseThrow().owner());
            AABB inside = CompactMachines.roomBounds(server, rooms.get(0)).orElseThrow();
            ann.m_8999_(server.m_129880_(CompactMachines.ROOMS_LEVEL), inside.f_82288_ + 2, inside.f_82289_ + 1,
                    inside.f_82290_ + 2, 0, 0);
            // Putting her inside the freed room's bounds sends her back to the level the machines
            // stand in.
            assertEquals(server.m_129783_(), ann.m_9236_(), "sent out of the freed room");

            // The second machine's item burns while Ann is away: she is told 3 s after she joins.
            host.run("leave RoomAnn");
            level.m_46597_(at[1], Blocks.f_50016_.m_49966_());
            ItemStack lost2 = new ItemStack(machine.m_5456_());
            CompactMachineItem.setRoom(lost2, rooms.get(1));
            ItemEntity item2 = new ItemEntity(level, 4002.5, 1, 4000.5, lost2);
            level.m_7967_(item2);
            item2.m_6469_(level.m_269111_().m_269233_(), 10);
            // The notice waits 60 ticks after a join, 3 s at 20 ticks a second, so tick 59 shows
            // nothing and the next tick shows the message.
            assertFalse(host.run("join RoomAnn", "tick 59").stream().anyMatch(l -> l.contains("was burnt")));
            assertTrue(host.run("tick 1").contains("[to RoomAnn] The machine of your normal (7×7×7) "
                    + "Compact Machine room on " + Storage.currentServerId() + " was burnt."));
        } finally {
            host.run("leave RoomAnn");
            for (BlockPos p : at) level.m_46597_(p, Blocks.f_50016_.m_49966_());
            for (ChunkPos r : rooms) RoomGrace.get(server).remove(r);
            ServerUtilsConfig.ROOMS_LIMIT.set(limitBefore);
            RoomLosses.useClockForTests(null);
        }
    }

    /** A click the limit lets through: Compact Machines makes the room and binds the machine. */
    static void openRoom(ServerPlayer p, BlockPos at, Item device, List<ChunkPos> rooms) {
        assertFalse(click(p, at, device), "a new room is allowed");
        // The test creates the room and binds the machine to it itself, after the click was
        // allowed.
        rooms.add(Rooms.createNew(server, RoomSize.NORMAL, p.m_20148_()));
        ((CompactMachineBlockEntity) p.m_9236_().m_7702_(at)).setConnectedRoom(rooms.get(rooms.size() - 1));
        // One tick lets services see the newly bound machine.
        host.tick(1);
    }

    /** The player right-clicks the block holding {@code held}; true when the click was refused. */
    static boolean click(ServerPlayer p, BlockPos at, Item held) {
        // Puts the item in the main hand, replacing whatever was there, so the click is made with
        // it.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(held));
        return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND,
                at, new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)));
    }

    @Test
    void the_support_line_follows_a_join_and_staff_messages_arrive_live_on_return_and_are_pruned() {
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        SupportSettings before = SupportService.settings(server);
        NetworkJoins.useForTests(now::get, null);
        TalkDelivery.useForTests(now::get, null, null, null, null, null);
        TalkService.useForTests(now::get, null, null);
        try {
            // The message's {link} is filled with the link set before it. The 45 ticks let both
            // joins settle before the clock moves.
            host.run("su support link https://help.example.org",
                    "su support message Need help? Open {link} any time.",
                    "join SupAnn", "join SupBob", "tick 45");
            // Once DELAY_MS has passed on the replaced clock, the next tick sends the support line
            // to both players.
            now.addAndGet(SupportChat.DELAY_MS);
            List<String> out = host.run("tick 1");
            for (String p : List.of("SupAnn", "SupBob"))
                assertTrue(out.contains("[to " + p + "] Need help? Open https://help.example.org any time."), p);

            assertTrue(host.run("op SupAnn", "as SupAnn su msg SupBob hello there").contains(
                    "[to SupBob] [Staff] You have a private message from staff. [OPEN]"));
            now.addAndGet(1000);
            // The message sent while SupBob is offline is held. After he rejoins it is announced
            // once LOGIN_DELAY_MS has passed.
            host.run("leave SupBob", "as SupAnn su msg SupBob are you there?", "join SupBob", "tick 45");
            now.addAndGet(TalkDelivery.LOGIN_DELAY_MS);
            assertTrue(host.run("tick 1").contains(
                    "[to SupBob] [Staff] While you were away, staff sent you a private message. [OPEN]"));

            // 91 days passes the 90-day limit with no new line, so the next ticks prune the
            // conversation and tell SupBob.
            now.addAndGet(91 * DAY);
            assertTrue(host.run("tick 3").contains("[to SupBob] [Staff] Staff ended your conversation. Thank you!"),
                    "pruned after 90 days without a line");
        } finally {
            if (player("SupAnn") != null) server.m_6846_().m_11307_().m_11393_(player("SupAnn").m_36316_());
            host.run("leave SupAnn", "leave SupBob");
            SupportService.restoreForTests(server, before);
            NetworkJoins.useReal();
            TalkDelivery.useReal();
            TalkService.useReal();
        }
    }

    @Test
    void server_images_refreshed_from_the_folder_reach_players_and_a_newer_shared_set_is_taken() throws Exception {
        Path dir = ServerImages.folder();
        Files.createDirectories(dir);
        ServerImageSet before = ServerImages.set(server);
        MemoryBackend db = new MemoryBackend();
        Storage alpha = Storage.startWith(server, db, "alpha"), beta = Storage.startWith(server, db, "beta");
        alpha.drain();
        beta.drain();
        Storage storageBefore = Storage.active();
        Storage.useForTests(alpha);
        try {
            // Each image gets a different size and first pixel, so the three byte arrays and their
            // ids differ.
            byte[] lobby = png(64, 16), survival = png(32, 16), creative = png(16, 16);
            Files.write(dir.resolve("lobby.png"), lobby);
            Files.write(dir.resolve("survival.png"), survival);
            host.run("join ImgAnn");
            UUID ann = player("ImgAnn").m_20148_();
            // The refresh reads the folder and sends the new images to the player already online.
            assertTrue(host.run("su serverimages refresh").contains("refreshed the server images: added lobby, survival"));
            assertTrue(ServerImages.wasSent(ann, ServerImages.idOf(lobby))
                    && ServerImages.wasSent(ann, ServerImages.idOf(survival)), "sent to the player online");
            alpha.drain();
            // Alpha published exactly one server_images notice, holding the set now in use.
            assertEquals(List.of(ServerImages.set(server).encode()),
                    notices(db, "server_images").stream().map(StorageBackend.Notice::payload).toList());

            // Beta refreshed later with an image only the shared storage holds.
            String id = ServerImages.idOf(creative);
            // One revision newer than alpha's set, with bytes placed only in the shared backend
            // and none in the folder. Alpha must fetch them before sending.
            ServerImageSet next = new ServerImageSet(List.of(new ServerImageSet.Entry("creative", id,
                    "creative.png", 16, 16, creative.length)), ServerImages.set(server).revision() + 1);
            db.saveServerImages(next, Map.of(id, creative));
            fromBeta(alpha, beta, "server_images", next.encode());
            alpha.drain();
            // One tick lets alpha fetch the image and send it to the online player.
            host.tick(1);
            assertEquals(next, ServerImages.set(server));
            assertTrue(ServerImages.wasSent(ann, id), "fetched and sent on");
        } finally {
            host.run("leave ImgAnn");
            for (String f : List.of("lobby.png", "survival.png")) Files.deleteIfExists(dir.resolve(f));
            // Puts the earlier set back into saved data, since the host outlives this test.
            ServerImagesData.get(server).setSet(before);
            Storage.useForTests(storageBefore);
            alpha.close();
            beta.close();
        }
    }

    static byte[] png(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // The pixel mixes width and height: for 64×16 it is 0xFF000000 | 0x4000 | 0x10 =
        // 0xFF004010.
        image.setRGB(0, 0, 0xFF000000 | w << 8 | h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
