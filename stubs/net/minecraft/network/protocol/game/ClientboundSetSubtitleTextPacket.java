// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}
