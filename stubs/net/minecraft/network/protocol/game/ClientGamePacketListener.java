// Stand-in for Minecraft's ClientGamePacketListener: only the members this project calls.
package net.minecraft.network.protocol.game;

/** The client side's game-phase packet listener (a type marker here). */
public interface ClientGamePacketListener {
}
