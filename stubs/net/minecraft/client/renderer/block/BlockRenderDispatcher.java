// Stand-in for Minecraft's BlockRenderDispatcher: only the members this project calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Block models. The stand-in loads no resource packs, so every block has the plain look: a
 * solid cube with one opaque 16x16 face per side.
 */
public class BlockRenderDispatcher {
    private static final TextureAtlasSprite OPAQUE = opaque();

    private static TextureAtlasSprite opaque() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.m_84988_(x, y, 0xFF7F7F7F);
        return new TextureAtlasSprite(new SpriteContents(ResourceLocation.fromNamespaceAndPath("minecraft", "block/cube"), image));
    }

    private static final BakedModel CUBE = new BakedModel() {
        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return ChunkRenderTypeSet.of(RenderType.m_110451_());
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
            // No quads are given for a null side or for any render type other than solid.
            if (side == null || type != null && type != RenderType.m_110451_()) return List.of();
            return List.of(new BakedQuad(OPAQUE, side));
        }
    };

    /**
     * The state is ignored and every state gets this one cube, whereas the real dispatcher looks
     * up each state's own model.
     */
    public BakedModel m_110910_(BlockState state) {
        return CUBE;
    }
}
