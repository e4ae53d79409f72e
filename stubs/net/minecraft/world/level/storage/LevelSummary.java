// Stand-in for Minecraft's LevelSummary: only the members this project calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.GameType;

/** What the world list shows about a saved world. */
public class LevelSummary {
    private final String levelId;
    private final String levelName;
    private final long lastPlayed;
    private final GameType gameMode;
    private final boolean hardcore;
    private final boolean cheats;
    private final LevelVersion levelVersion;
    private final boolean requiresManualConversion;
    private final boolean locked;
    private final boolean experimental;
    private final boolean lifecycleExperimental;

    public LevelSummary(String levelId, String levelName, long lastPlayed, GameType gameMode, boolean hardcore,
            boolean cheats, LevelVersion levelVersion, boolean requiresManualConversion, boolean locked,
            boolean experimental, boolean lifecycleExperimental) {
        this.levelId = levelId;
        this.levelName = levelName;
        this.lastPlayed = lastPlayed;
        this.gameMode = gameMode;
        this.hardcore = hardcore;
        this.cheats = cheats;
        this.levelVersion = levelVersion;
        this.requiresManualConversion = requiresManualConversion;
        this.locked = locked;
        this.experimental = experimental;
        this.lifecycleExperimental = lifecycleExperimental;
    }

    /** The folder name. */
    public String m_78358_() {
        return levelId;
    }

    /** The name given to the world; the folder name when it has none. */
    public String m_78361_() {
        return levelName == null || levelName.isEmpty() ? levelId : levelName;
    }

    public long m_78366_() {
        return lastPlayed;
    }

    public GameType m_78367_() {
        return gameMode;
    }

    public boolean m_78368_() {
        return hardcore;
    }

    public boolean m_78369_() {
        return cheats;
    }

    public boolean m_246454_() {
        return experimental;
    }

    public boolean isLifecycleExperimental() {
        return lifecycleExperimental;
    }

    public LevelVersion m_78371_() {
        return levelVersion;
    }

    private static DataVersion current() {
        return SharedConstants.m_183709_().m_183476_();
    }

    /** Saved by a newer game than this one. */
    public boolean m_78373_() {
        return levelVersion.m_193029_().m_193006_() > current().m_193006_();
    }

    /** Saved by another version than this one, so the version is worth showing. */
    public boolean m_78372_() {
        return levelVersion.m_193029_().m_193006_() != current().m_193006_();
    }

    /** Same version series (release vs. snapshot line) as this game. */
    public boolean m_193021_() {
        return levelVersion.m_193029_().m_193007_().equals(current().m_193007_());
    }

    public boolean m_193020_() {
        return requiresManualConversion;
    }

    public boolean m_78375_() {
        return locked;
    }

    /** Whether the world cannot be opened from the list at all. */
    public boolean m_164916_() {
        return false;
    }

    /** The line under the name: why it cannot be played, or its mode. */
    public Component m_78376_() {
        if (m_78375_()) return Component.m_237115_("selectWorld.locked").m_130940_(ChatFormatting.RED);
        if (m_193020_()) return Component.m_237115_("selectWorld.conversion").m_130940_(ChatFormatting.RED);
        if (!m_193021_()) return Component.m_237115_("selectWorld.incompatible_series").m_130940_(ChatFormatting.RED);
        MutableComponent info = Component.m_237115_(hardcore ? "gameMode.hardcore" : "gameMode." + gameMode.m_46405_());
        if (cheats) info.m_130946_(", ").m_7220_(Component.m_237115_("selectWorld.cheats"));
        return info;
    }

    /** A world folder that is a symbolic link: shown, but it cannot be opened. */
    public static class SymlinkLevelSummary extends LevelSummary {
        public SymlinkLevelSummary(String levelId, Path icon) {
            super(levelId, levelId, -1L, GameType.SURVIVAL, false, false,
                    new LevelVersion(current(), ""), false, false, false, false);
        }

        @Override
        public boolean m_164916_() {
            return true;
        }

        @Override
        public Component m_78376_() {
            return Component.m_237115_("symlink_warning.title").m_130940_(ChatFormatting.RED);
        }
    }
}
