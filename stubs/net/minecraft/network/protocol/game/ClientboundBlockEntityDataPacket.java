// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
