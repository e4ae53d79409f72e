// Stand-in for Minecraft's ServerboundContainerClickPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A click in an open container. */
public class ServerboundContainerClickPacket implements Packet<Object> {
    private final int containerId;
    private final int slotNum;

    public ServerboundContainerClickPacket(int containerId, int slotNum) {
        this.containerId = containerId;
        this.slotNum = slotNum;
    }

    public int getContainerId() { return containerId; }

    /** getSlotNum */
    public int m_133962_() { return slotNum; }
}
