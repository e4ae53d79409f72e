// Stand-in for Minecraft's MinecraftServer: only the members this project calls.
package net.minecraft.server;

public class MinecraftServer {
}
