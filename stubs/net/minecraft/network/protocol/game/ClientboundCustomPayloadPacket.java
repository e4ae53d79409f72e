// Stand-in for Minecraft's ClientboundCustomPayloadPacket: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundCustomPayloadPacket {
}
