// Stand-in for Minecraft's ChestBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: 27 slots, saved as "Items" with a "Slot" byte each. */
public class ChestBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** getContainerSize */
    public int m_6643_() {
        return items.length;
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        // A slot out of range gives the empty stack here, where Minecraft's list lookup throws.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        // A slot out of range is ignored here, where Minecraft throws. The stack's count is not
        // cut down to the container's limit as Minecraft does.
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack;
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        Arrays.fill(items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            int slot = one.m_128445_("Slot") & 255;
            if (slot < items.length) items[slot] = ItemStack.m_41712_(one);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag one = new CompoundTag();
            one.m_128344_("Slot", (byte) i);
            items[i].m_41739_(one);
            list.add(one);
        }
        tag.m_128365_("Items", list);
    }
}
