// Stand-in for Minecraft's MultiBufferSource: only the members this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** The stand-in buffers: every consumer takes vertices and keeps nothing. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NOWHERE = new VertexConsumer() {};

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return NOWHERE;
        }
    }
}
