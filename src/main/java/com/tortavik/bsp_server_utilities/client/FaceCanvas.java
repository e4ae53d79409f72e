package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * One drawing surface with two backends: a world pass through a
 * {@link PoseStack} and buffer source, and a GUI pass through
 * {@link GuiGraphics}. Text is sized by scaling the 8-pixel font to
 * {@code px} pixels.
 */
interface FaceCanvas {
    Font font();

    /** A filled quad, in pixel coordinates of the surface. */
    void rect(float x0, float y0, float x1, float y1, int argb);

    /** Left-aligned text with its top-left corner at ({@code x}, {@code y}), {@code px} pixels tall. */
    void text(String s, float x, float y, float px, int argb);

    /**
     * Font width is measured at 8 px and scaled. A 40-wide string at px 4 measures 20.
     */
    default float width(String s, float px) {
        return font().m_92895_(s) * px / 8.0F;
    }

    /**
     * The world pass: the given pose as-is, writing through a buffer source
     * at full brightness.
     */
    static FaceCanvas world(PoseStack pose, MultiBufferSource buffers, Font font) {
        return new FaceCanvas() {
            @Override public Font font() { return font; }

            @Override public void rect(float x0, float y0, float x1, float y1, int argb) {
                VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
                Matrix4f m = pose.m_85850_().m_252922_();
                // Unpacks ARGB. The alpha shift is unsigned, so high alpha values stay positive.
                int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                // Wound both ways, so the quad shows from the front and from behind.
                float[][] quad = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
                // The first pass goes in order 0..3, the second in reverse 3..0.
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < 4; i++) {
                        float[] p = quad[pass == 0 ? i : 3 - i];
                        // Quads sit at z 0.2 and text at 0.4. 0xF000F0 is the full-brightness
                        // light value.
                        vc.m_252986_(m, p[0], p[1], 0.2f).m_6122_(r, g, b, a).m_85969_(0xF000F0).m_5752_();
                    }
                }
            }

            @Override public void text(String s, float x, float y, float px, int argb) {
                // Pushed and popped so the translate and scale stay out of later draws.
                pose.m_85836_();
                // Step in front of the quads so the glyphs win the depth test.
                pose.m_252880_(x, y, 0.4f);
                // Scales the 8 px font to px. px 4 gives half size, and z stays unscaled so the
                // depth offset holds.
                float k = px / 8.0F;
                pose.m_85841_(k, k, 1f);
                font.m_271703_(s, 0, 0, argb, false, pose.m_85850_().m_252922_(),
                        buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
                pose.m_85849_();
            }
        };
    }

    /** The GUI pass: offset by ({@code ox}, {@code oy}), {@code k} GUI pixels per canvas pixel. */
    static FaceCanvas gui(GuiGraphics g, Font font, float ox, float oy, float k) {
        return new FaceCanvas() {
            @Override public Font font() { return font; }

            // Corners are rounded to whole GUI pixels; text positions are not rounded.
            @Override public void rect(float x0, float y0, float x1, float y1, int argb) {
                g.m_280509_(Math.round(ox + x0 * k), Math.round(oy + y0 * k),
                        Math.round(ox + x1 * k), Math.round(oy + y1 * k), argb);
            }

            @Override public void text(String s, float x, float y, float px, int argb) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(ox + x * k, oy + y * k, 0);
                // Combines the font scale with the canvas scale. px 8 at k 2 gives 2.
                float s2 = (px / 8.0F) * k;
                g.m_280168_().m_85841_(s2, s2, 1f);
                g.m_280056_(font, s, 0, 0, argb, false);
                g.m_280168_().m_85849_();
            }
        };
    }
}
