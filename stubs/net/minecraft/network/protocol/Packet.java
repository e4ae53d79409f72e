// Stand-in for Minecraft's Packet: only the members this project calls.
package net.minecraft.network.protocol;

public class Packet {
}
