// Stand-in for Minecraft's ServerPlayerGameMode: only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;
    private GameType previous;

    public GameType m_9290_() { return mode; }        // getGameModeForPlayer
    public GameType m_9293_() { return previous; }    // getPreviousGameModeForPlayer
    /** changeGameModeForPlayer: false when it is already that mode */
    public boolean m_143473_(GameType next) {
        if (next == mode) return false;
        previous = mode;
        mode = next;
        return true;
    }
}
