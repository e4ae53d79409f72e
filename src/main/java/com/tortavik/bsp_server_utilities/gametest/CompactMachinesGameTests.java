package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.compat.CompactMachines;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for the Compact Machines adapter: the version check, counting rooms by owner,
 * reading a machine's {@code room_pos} binding from block entities and items, and finding
 * placed machines for a room.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class CompactMachinesGameTests {

    /**
     * With the class prefix turned off, each test loads this template under its bare name rather
     * than one prefixed with the class name.
     */
    private static final String EMPTY = "empty";

    /** The parts of the adapter that work with or without Compact Machines installed. */
    @GameTest(m_177046_ = EMPTY)
    public void the_adapter_reads_only_its_version_counts_rooms_by_owner_and_reads_a_machine_item_tag(GameTestHelper h) {
        // Only the one known build is read; absence and any other version are reported.
        h.m_246336_(CompactMachines.verdict(Optional.empty()).equals("absent"), "no Compact Machines: absent");
        // Only an exact match is read, so even the next patch release is reported by its version
        // string.
        h.m_246336_(CompactMachines.verdict(Optional.of("6.0.3")).equals("ok"), "6.0.3 is read");
        h.m_246336_(CompactMachines.verdict(Optional.of("6.0.4")).equals("version 6.0.4"),
                "any other build is not");

        // Counted by hand: two rooms for ann, one for bob, and a freed slot that counts for nobody.
        UUID ann = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        List<CompactMachines.Room> rooms = List.of(
                new CompactMachines.Room(new ChunkPos(0, 0), ann, 7, null),
                new CompactMachines.Room(new ChunkPos(64, 0), ann, 13, "Base"),
                new CompactMachines.Room(new ChunkPos(0, 64), bob, 3, null),
                new CompactMachines.Room(new ChunkPos(64, 64), CompactMachines.NO_OWNER, 9, null));
        // The freed slot's placeholder owner is left out of the map entirely rather than counted
        // under its own key.
        Map<UUID, Integer> counts = CompactMachines.counts(rooms);
        h.m_246336_(counts.equals(Map.of(ann, 2, bob, 1)),
                "two rooms for one player, one for the other, the freed slot for nobody: got " + counts);
        // A freed slot here differs from the others only by its owner, so freed follows from the
        // placeholder owner.
        h.m_246336_(rooms.get(3).freed() && !rooms.get(0).freed(), "a slot owned by the placeholder is freed");

        // The binding, pure: room_pos is two ints and nothing else counts.
        CompoundTag tag = new CompoundTag();
        h.m_246336_(CompactMachines.roomTag(null).isEmpty() && CompactMachines.roomTag(tag).isEmpty(),
                "no tag, no room");
        // Each write below replaces the same room_pos key, so every check sees only the latest
        // value. An int array of exactly two entries is the only accepted shape, read as chunk x
        // then z.
        tag.m_128385_("room_pos", new int[]{3, -4});
        h.m_246336_(CompactMachines.roomTag(tag).equals(Optional.of(new ChunkPos(3, -4))),
                "room_pos is the room's chunk x and z");
        // One entry is too few, so the binding is rejected rather than read partly.
        tag.m_128385_("room_pos", new int[]{3});
        h.m_246336_(CompactMachines.roomTag(tag).isEmpty(), "a malformed room_pos is no room");
        // A plain int under the same key is also rejected; the tag's type matters, not just the
        // key.
        tag.m_128405_("room_pos", 5);
        h.m_246336_(CompactMachines.roomTag(tag).isEmpty(), "room_pos of another type is no room");

        // An item that is not a machine names no room, even with a room_pos tag.
        ItemStack stick = new ItemStack(Items.f_42398_);
        // The stick carries a valid room_pos, so an empty answer proves the item type is checked
        // before the tag is read.
        stick.m_41784_().m_128385_("room_pos", new int[]{1, 1});
        h.m_246336_(CompactMachines.itemRoom(stick).isEmpty()
                && !CompactMachines.isMachineItem(stick)
                && !CompactMachines.isShrinkingDevice(stick),
                "an item that is not a machine names no room, whatever its tag");
        h.m_246336_(!CompactMachines.isShrinkingDevice(ItemStack.f_41583_),
                "an empty hand is not the shrinking device");

        // In the world: a chest is no machine, and outside the room dimension nothing is a room.
        h.m_246336_(!CompactMachines.isMachine(Blocks.f_50087_.m_49966_()),
                "a chest is not a machine");
        h.m_246336_(CompactMachines.roomAt(h.m_177100_(), h.m_177449_(new BlockPos(1, 1, 1))).isEmpty(),
                "outside the room dimension nothing is a room");
        h.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50087_);
        h.m_246336_(CompactMachines.connectedRoom(h.m_177347_(new BlockPos(1, 1, 1))).isEmpty()
                && CompactMachines.connectedRoom(null).isEmpty(),
                "a chest, or no block entity, is bound to no room");
        // The chest is cleared so the later checks start from the empty template again.
        h.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50016_);

        // Without Compact Machines every query answers nothing.
        if (!ModList.get().isLoaded("compactmachines")) {
            MinecraftServer server = h.m_177100_().m_7654_();
            h.m_246336_(!CompactMachines.present(), "without Compact Machines the adapter is not present");
            h.m_246336_(CompactMachines.rooms(server).isEmpty()
                            && CompactMachines.countsByOwner(server).isEmpty()
                            && CompactMachines.machinesFor(server, new ChunkPos(0, 0)).isEmpty()
                            && CompactMachines.room(server, new ChunkPos(0, 0)).isEmpty(),
                    "and every answer is nothing");
        }

        // This is reached only if every assertion above held, since a failed one ends the test
        // first.
        h.m_177412_();
    }

    /**
     * Runs only with Compact Machines loaded: a real room is made for a player, a placed machine
     * is bound to it, and the room is counted, read back and found from its machine.
     */
    @GameTest(m_177046_ = EMPTY)
    public void with_compact_machines_a_real_room_is_counted_for_its_owner_and_its_machine_found(GameTestHelper h) {
        // Without the mod the test passes early instead of failing, and the return keeps the
        // registry lookups below from running.
        if (!ModList.get().isLoaded("compactmachines")) {
            BSPServerUtilities.LOGGER.info(
                    "BSP-Server Utilities test: Compact Machines is not loaded, no room is made (add -PwithCm)");
            h.m_177412_();
            return;
        }
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel level = h.m_177100_();

        h.m_246336_(CompactMachines.present(), "Compact Machines 6.0.3 is read");

        Block normal = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("compactmachines", "machine_normal"));
        Block small = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("compactmachines", "machine_small"));
        BlockPos boundRel = new BlockPos(1, 1, 1);
        BlockPos looseRel = new BlockPos(3, 1, 1);
        h.m_177245_(boundRel, normal);
        h.m_177245_(looseRel, small);
        h.m_246336_(CompactMachines.isMachine(h.m_177232_(boundRel)) && CompactMachines.isMachine(h.m_177232_(looseRel)),
                "both blocks are machines");

        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        // A second player shows that counting goes by owner and not by room total.
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        h.m_246336_(CompactMachines.countOwnedBy(server, owner.m_20148_()) == 0, "a new player owns no room");

        // Make a room for the owner and bind the first placed machine to it.
        ChunkPos room = CmTestBridge.newRoom(server, owner.m_20148_());
        // Only the first machine is bound. The second stays unbound as the control for the binding
        // checks.
        CmTestBridge.bind(h.m_177347_(boundRel), room);

        h.m_246336_(CompactMachines.countOwnedBy(server, owner.m_20148_()) == 1,
                "the room is counted for the player who made it");
        h.m_246336_(CompactMachines.countOwnedBy(server, other.m_20148_()) == 0, "and for nobody else");

        Optional<CompactMachines.Room> read = CompactMachines.room(server, room);
        // A room made through the bridge is expected to read back at inside size 7, with no name
        // and not freed.
        h.m_246336_(read.isPresent() && read.get().owner().equals(owner.m_20148_())
                        && read.get().size() == 7
                        && read.get().name() == null
                        && !read.get().freed(),
                "the room reads back with its owner and its inside size, got " + read);
        h.m_246336_(CompactMachines.rooms(server).stream().anyMatch(r -> r.pos().equals(room)),
                "and is among every room");

        // Only the bound machine names the room.
        h.m_246336_(CompactMachines.connectedRoom(h.m_177347_(boundRel)).equals(Optional.of(room)),
                "the bound machine names its room");
        h.m_246336_(CompactMachines.connectedRoom(h.m_177347_(looseRel)).isEmpty(),
                "the unbound machine names none");

        // The placed machine is found for its room, and positions inside the room map back to it.
        GlobalPos placed = GlobalPos.m_122643_(level.m_46472_(), h.m_177449_(boundRel));
        h.m_246336_(CompactMachines.machinesFor(server, room).contains(placed),
                "the placed machine is found for its room, got " + CompactMachines.machinesFor(server, room));
        // The room dimension may not be loaded; the null check comes first so the assertion fails
        // instead of throwing.
        ServerLevel rooms = server.m_129880_(CompactMachines.ROOMS_LEVEL);
        // Any block in the room's chunk, here at height 40, should map back to that room.
        h.m_246336_(rooms != null && CompactMachines.roomAt(rooms, room.m_151394_(40)).equals(Optional.of(room)),
                "a position inside the room is in the room");
        // Here rooms cannot be null, because the assertion above would already have failed. The
        // far-off chunk had no room made in it by this test.
        h.m_246336_(CompactMachines.roomAt(rooms, new BlockPos(-29999984, 40, -29999984)).isEmpty(),
                "a chunk with no room is no room");

        // A new machine item is unbound until its room_pos is written; the shrinking device is recognised.
        ItemStack item = new ItemStack(normal.m_5456_());
        h.m_246336_(CompactMachines.isMachineItem(item) && CompactMachines.itemRoom(item).isEmpty(),
                "a new machine item is unbound");
        CmTestBridge.bindItem(item, room);
        h.m_246336_(CompactMachines.itemRoom(item).equals(Optional.of(room)), "a bound machine item names its room");
        h.m_246336_(CompactMachines.isShrinkingDevice(new ItemStack(
                        ForgeRegistries.ITEMS.getValue(CompactMachines.SHRINKING_DEVICE))),
                "the Personal Shrinking Device is known");

        // Breaking the machines removes them from the search, but the room stays counted.
        h.m_177245_(boundRel, Blocks.f_50016_);
        h.m_177245_(looseRel, Blocks.f_50016_);
        h.m_246336_(!CompactMachines.machinesFor(server, room).contains(placed),
                "a broken machine is no longer found for its room");
        h.m_246336_(CompactMachines.countOwnedBy(server, owner.m_20148_()) == 1,
                "and the room still counts: Compact Machines never deletes one");

        h.m_177412_();
    }

}
