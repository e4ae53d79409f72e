// Stand-in for Minecraft's GameProfileCache: only the members this project calls.
package net.minecraft.server.players;

public class GameProfileCache {
}
