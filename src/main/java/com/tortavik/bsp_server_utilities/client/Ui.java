package com.tortavik.bsp_server_utilities.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Drawing helpers and the colour palette for the in-game screens.
 */
final class Ui {

    private Ui() {}

    /**
     * Colours are ARGB; only PANEL is partly see-through, with alpha 0xF0.
     */
    static final int PANEL   = 0xF010151C;
    static final int SLOT    = 0xFF0C0E12;
    static final int DIM     = 0xFF2A2F3A;
    static final int MUTED   = 0xFF9AA3B5;
    static final int TEXT    = 0xFFE6EAF2;
    static final int TEAL    = 0xFF19D3B0;
    static final int VIOLET  = 0xFFB58CFF;
    static final int GOLD    = 0xFFFFD23A;
    static final int BAD     = 0xFFFF6B5C;
    static final int ROW_LINE= 0xFF1C222C;
    static final int INK     = 0xFF10151C;

    /**
     * Draw text at {@code x, y}, scaled by {@code scale}, without a shadow.
     */
    static void text(GuiGraphics g, Font font, String s, int x, int y, int colour, float scale) {
        // Translating before scaling and drawing at 0,0 keeps x and y in unscaled gui pixels, so
        // only the glyphs change size. The pop restores the pose for later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(font, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    static void text(GuiGraphics g, Font font, Component c, int x, int y, int colour, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, c, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Width of {@code s} once it is drawn at {@code scale}. */
    static int width(Font font, String s, float scale) {
        // Rounds up: 37 px at scale 0.75 is 27.75, reported as 28.
        return (int) Math.ceil(font.m_92895_(s) * scale);
    }

    /** Trim {@code s} with an ellipsis so it fits {@code maxW} pixels at {@code scale}. */
    static String fit(Font font, String s, int maxW, float scale) {
        // The limit in unscaled font pixels: 60 at scale 0.5 leaves room for 120.
        int room = (int) (maxW / scale);
        if (font.m_92895_(s) <= room) return s;
        String dots = "\u2026";
        // Clamped at zero, so a limit narrower than the ellipsis yields the ellipsis alone.
        return font.m_92834_(s, Math.max(0, room - font.m_92895_(dots))) + dots;
    }

    /** Break {@code s} into lines of at most {@code maxW} pixels at {@code scale}. */
    static List<String> wrap(Font font, String s, int maxW, float scale) {
        List<String> out = new ArrayList<>();
        // Empty input gives no lines rather than one empty line.
        if (s.isEmpty()) return out;
        for (FormattedText line : font.m_92865_().m_92432_(s, (int) (maxW / scale), Style.f_131099_)) {
            out.add(line.getString());
        }
        return out;
    }

    /** A one-pixel rectangle outline. */
    static void frame(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    /** A dark slot with a one-pixel border. */
    static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, SLOT);
        frame(g, x, y, w, h, DIM);
    }

    /**
     * Enable a scissor for a rectangle given in gui coordinates, first
     * transformed by the current pose.
     */
    static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        var a = m.transform(new Vector4f(x1, y1, 0f, 1f));
        var b = m.transform(new Vector4f(x2, y2, 0f, 1f));
        // Flooring the start and ceiling the end keeps partly covered pixels inside the clip.
        g.m_280588_((int) Math.floor(a.x()), (int) Math.floor(a.y()),
                (int) Math.ceil(b.x()), (int) Math.ceil(b.y()));
    }

    /** A click region: the rectangle a widget occupies and what it does. */
    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            // Half-open: x=10, w=20 matches 10 up to 29, so hits that share an edge never both
            // match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
