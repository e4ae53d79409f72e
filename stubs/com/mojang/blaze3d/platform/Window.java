// Stand-in for Minecraft's Window: only the members this project calls.
package com.mojang.blaze3d.platform;

/** The game window: 854x480 pixels at gui scale 2, so 427x240 gui pixels. No real window. */
public class Window {
    private final int width;
    private final int height;
    private final int scale;

    public Window(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    /** The native handle: there is none. */
    public long m_85439_() {
        return 0L;
    }

    public int m_85445_() {
        return width / scale;
    }

    public int m_85446_() {
        return height / scale;
    }

}
