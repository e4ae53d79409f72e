// Stand-in for Minecraft's RenderSystem: only the members this project calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;

/** Render state switches: inert, except that the projection and model-view transforms are kept. */
public final class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();

    private RenderSystem() {}

    /**
     * Empty in this stub, as are the other state switches and applyModelViewMatrix, whereas
     * Minecraft's RenderSystem changes GL state.
     */
    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void bindTexture(int texture) {}

    /**
     * The sorting argument is ignored here, whereas Minecraft keeps it for later draws.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
    }

    public static void backupProjectionMatrix() {
        savedProjection = new Matrix4f(projection);
    }

    public static void restoreProjectionMatrix() {
        projection = new Matrix4f(savedProjection);
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {}
}
