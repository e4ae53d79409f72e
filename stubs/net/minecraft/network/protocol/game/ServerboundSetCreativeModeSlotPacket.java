// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** A creative-menu pick: the inventory-menu slot and the stack put there. */
public class ServerboundSetCreativeModeSlotPacket implements Packet<Object> {
    private final int slotNum;
    private final ItemStack itemStack;

    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this.slotNum = slotNum;
        this.itemStack = itemStack;
    }

    /** getSlotNum */
    public int m_134561_() { return slotNum; }

    /** getItem */
    public ItemStack m_134564_() { return itemStack; }
}
