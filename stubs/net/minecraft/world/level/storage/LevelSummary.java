// Stand-in for Minecraft's LevelSummary: only the members this project calls.
package net.minecraft.world.level.storage;

public class LevelSummary {
    public static class SymlinkLevelSummary {
    }
}
