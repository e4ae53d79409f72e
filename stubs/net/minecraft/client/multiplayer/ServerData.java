// Stand-in for Minecraft's ServerData: only the members this project calls.
package net.minecraft.client.multiplayer;

public class ServerData {
}
