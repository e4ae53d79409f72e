// Stand-in for Minecraft's KeyboardHandler: only the members this project calls.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

/** The clipboard, and which keys the stand-in keyboard holds down. */
public class KeyboardHandler {
    private String clipboard = "";
    private final Set<Integer> down = new HashSet<>();

    public void m_90911_(String text) {
        clipboard = text == null ? "" : text;
    }

    public String m_90876_() {
        return clipboard;
    }

    public boolean isDown(int key) {
        return down.contains(key);
    }

    /** Holds or lets go of a key (e.g. shift for Screen.m_96638_). */
    public void setDown(int key, boolean held) {
        if (held) down.add(key);
        else down.remove(key);
    }
}
