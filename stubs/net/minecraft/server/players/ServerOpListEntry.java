// Stand-in for Minecraft's ServerOpListEntry: only the members this project calls.
package net.minecraft.server.players;

public class ServerOpListEntry {
}
