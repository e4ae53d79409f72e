// Stand-in for Minecraft's ClientboundSetTitleTextPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}
