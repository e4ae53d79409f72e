// Stand-in for Minecraft's BakedQuad: only the members this project calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One face of a model: which way it faces and its texture. */
public class BakedQuad {
    private final TextureAtlasSprite sprite;
    private final Direction direction;

    public BakedQuad(TextureAtlasSprite sprite, Direction direction) {
        this.sprite = sprite;
        this.direction = direction;
    }

    public Direction m_111306_() {
        return direction;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }
}
