// Stand-in for Minecraft's RenderTarget: only the members this project calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer: sizes only, nothing is drawn into it. */
public abstract class RenderTarget {
    private static int nextId = 1;

    protected final int width;
    protected final int height;
    private final int colourTexture = nextId++;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_83931_(float r, float g, float b, float a) {}

    public void m_83954_(boolean onOsx) {}

    public void m_83947_(boolean setViewport) {}

    public int m_83975_() {
        return colourTexture;
    }

    public void m_83930_() {}
}
