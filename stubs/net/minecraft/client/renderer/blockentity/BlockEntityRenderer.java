// Stand-in for Minecraft's BlockEntityRenderer: only the members this project calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws a kind of block entity in the world. */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    default boolean m_5932_(T entity) {
        return false;
    }

    default int m_142163_() {
        return 64;
    }
}
