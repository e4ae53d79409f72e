// Stand-in for Minecraft's ClientGamePacketListener: only the members this project calls.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
