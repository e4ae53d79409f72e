// Stand-in for Minecraft's Slot: only the members this project calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** One menu slot, reading and writing a place in a list of stacks. */
public class Slot {
    private final List<ItemStack> items;
    private final int index;

    public Slot(List<ItemStack> items, int index) { this.items = items; this.index = index; }

    public ItemStack m_7993_() { return items.get(index); }       // getItem
}
