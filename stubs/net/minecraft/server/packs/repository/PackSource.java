// Stand-in for Minecraft's PackSource: only the members this project calls.
package net.minecraft.server.packs.repository;

public class PackSource {
}
