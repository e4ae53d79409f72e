// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket {
}
