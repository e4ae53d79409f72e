// Stand-in for Minecraft's Connection: only the members this project calls.
package net.minecraft.network;

public class Connection {
}
