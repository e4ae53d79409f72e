// Stand-in for Minecraft's PackType: only the members this project calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
