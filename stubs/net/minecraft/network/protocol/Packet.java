// Stand-in for Minecraft's Packet: only the members this project calls.
package net.minecraft.network.protocol;

/** A vanilla packet; T is the kind of listener that receives it. Stand-in packets are plain data holders. */
public interface Packet<T> {
}
