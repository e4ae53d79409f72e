// Stand-in for Minecraft's TextureAtlasSprite: only the members this project calls.
package net.minecraft.client.renderer.texture;

/** A texture in an atlas. */
public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents m_245424_() {
        return contents;
    }
}
