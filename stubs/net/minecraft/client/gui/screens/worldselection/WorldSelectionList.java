// Stand-in for Minecraft's WorldSelectionList: only the members this project calls.
package net.minecraft.client.gui.screens.worldselection;

public class WorldSelectionList {
    public static class Entry {
    }
    public static class WorldListEntry {
    }
}
