// Stand-in for Minecraft's VertexConsumer: only the members this project calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Takes vertex data; the stand-in draws nothing, so every step just chains on. */
public interface VertexConsumer {
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

    default VertexConsumer m_7421_(float u, float v) { return this; }

    default VertexConsumer m_85969_(int light) { return this; }

    default void m_5752_() {}
}
