// Stand-in for Minecraft's GameTestAssertException: only the members this project calls.
package net.minecraft.gametest.framework;

/** A failed game-test assertion. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
