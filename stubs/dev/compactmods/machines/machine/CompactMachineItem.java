// Stand-in for Compact Machines' CompactMachineItem: only the members this project calls.
package dev.compactmods.machines.machine;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** A machine as an item; a bound one carries its room in the tag. */
public class CompactMachineItem extends BlockItem {
    public CompactMachineItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** Binds the stack to a room: "room_pos" = [x, z]. */
    public static void setRoom(ItemStack stack, ChunkPos room) {
        stack.m_41784_().m_128385_("room_pos", new int[] {room.f_45578_, room.f_45579_});
    }
}
