// Stand-in for Minecraft's SpriteContents: only the members this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** A texture's pixels. */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage image;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public int m_246492_() {
        return image.m_84982_();
    }

    public int m_245330_() {
        return image.m_85084_();
    }

    /** Whether the texel is fully see-through (alpha 0). */
    public boolean m_245970_(int frame, int x, int y) {
        return (image.m_84985_(x, y) >>> 24) == 0;
    }

    @Override
    public String toString() {
        return "SpriteContents{" + name + "}";
    }
}
