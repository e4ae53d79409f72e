// Stand-in for Forge's ExtendedServerListData: only the members this project calls.
package net.minecraftforge.client;

/** What a Forge server reported about its mods in its ping. */
public record ExtendedServerListData(String type, boolean isCompatible, int numberOfMods, String extraReason) {
}
