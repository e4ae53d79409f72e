// Stand-in for Minecraft's ServerboundContainerClickPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClickPacket {
}
