// Stand-in for Forge's MinecraftForge: only the members this project calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
