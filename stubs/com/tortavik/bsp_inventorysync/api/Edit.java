// Stand-in for BSP-InventorySync's Edit: only the members this project calls.
package com.tortavik.bsp_inventorysync.api;

import net.minecraft.world.item.ItemStack;

/** One change to a player's items: add a stack to an area, or take from one slot of it. */
public final class Edit {
    final String area;
    final ItemStack stack;
    /** -1 for an add. */
    final int slot;
    final int max;

    private Edit(String area, ItemStack stack, int slot, int max) {
        this.area = area;
        this.stack = stack.m_41777_();
        this.slot = slot;
        this.max = max;
    }

    public static Edit add(String area, ItemStack stack) {
        return new Edit(area, stack, -1, stack.m_41613_());
    }

    /** Takes up to max from the slot, which must still hold what expected is. */
    public static Edit remove(String area, int slot, ItemStack expected, int max) {
        return new Edit(area, expected, slot, max);
    }
}
