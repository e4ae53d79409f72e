// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetCreativeModeSlotPacket {
}
