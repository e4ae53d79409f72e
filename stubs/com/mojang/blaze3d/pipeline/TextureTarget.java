// Stand-in for Minecraft's TextureTarget: only the members this project calls.
package com.mojang.blaze3d.pipeline;

/** An off-screen frame buffer of a given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
