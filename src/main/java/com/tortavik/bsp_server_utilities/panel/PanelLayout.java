package com.tortavik.bsp_server_utilities.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Where things go on a panel's face, in face units of 64 a block: text lines stacked and
 * shrunk to fit, and a picture fitted into an area. Plain arithmetic, shared by the renderer, the
 * editor's preview and the tests. Also the &amp; codes, which /broadcast uses too.
 */
public final class PanelLayout {

    /** Face units per block. */
    private static final int PX = 64;
    /** The bezel above and below the lines. */
    private static final float BEZEL = 4f;
    /** The inset of left and right anchored lines from the edges. */
    private static final float SIDE = 7f;
    /** The glyphs' share of a line's slot; the rest is the gap between lines. */
    private static final float GLYPHS = 0.8f;
    /** The font's glyph height at scale 1. */
    private static final float FONT = 8f;
    private static final String CODES = "0123456789abcdefklmnor";

    private PanelLayout() {
    }

    /**
     * One line placed on the face. {@code x} is its anchor (left edge, centre or right edge),
     * {@code left} where its text starts, {@code y} the top of its glyphs; the slot is the band
     * the line owns, for highlighting and clicks.
     */
    public record Placed(int index, String text, int colour, float x, float y, float left, float width,
                         float scale, float slotTop, float slotHeight) {}

    /** A picture drawn at x, y, w x h of its area, showing u0..u1 and v0..v1 of itself. */
    public record Fitted(float x, float y, float w, float h, float u0, float v0, float u1, float v1) {}

    /**
     * Lays the lines out on a wBlocks x hBlocks face: each takes its size's share of the height,
     * all scaled down together when they overflow the bezel, stacked and centred top to bottom;
     * a line wider than the face is shrunk to the face's width.
     */
    public static List<Placed> layout(List<PanelSettings.Line> lines, int wBlocks, int hBlocks,
                                      ToIntFunction<String> widthFn) {
        List<Placed> out = new ArrayList<>();
        if (lines.isEmpty()) return out;
        float w = wBlocks * PX;
        float h = hBlocks * PX;
        float room = w - 2 * SIDE;

        float total = 0;
        for (PanelSettings.Line l : lines) total += h * l.size().share();
        float fit = Math.min(1f, (h - 2 * BEZEL) / total);
        total *= fit;

        float top = (h - total) / 2f;
        for (int i = 0; i < lines.size(); i++) {
            PanelSettings.Line l = lines.get(i);
            float slot = h * l.size().share() * fit;
            String text = codes(l.text(), l.bold());
            int natural = widthFn.applyAsInt(text);
            float scale = slot * GLYPHS / FONT;
            float width = natural * scale;
            if (width > room) {
                scale = room / natural;
                width = room;
            }
            float x = switch (l.align()) {
                case LEFT -> SIDE;
                case CENTRE -> w / 2f;
                case RIGHT -> w - SIDE;
            };
            float left = switch (l.align()) {
                case LEFT -> x;
                case CENTRE -> x - width / 2f;
                case RIGHT -> x - width;
            };
            float y = top + (slot - FONT * scale) / 2f;
            out.add(new Placed(i, text, l.colour(), x, y, left, width, scale, top, slot));
            top += slot;
        }
        return out;
    }

    /**
     * A srcW x srcH picture in an areaW x areaH area: INSIDE shows all of it centred, FILL covers
     * the area and crops the middle, STRETCH covers the area with all of it. Nothing without a
     * picture.
     */
    public static Fitted fit(PanelSettings.Fit fit, float srcW, float srcH, float areaW, float areaH) {
        if (srcW <= 0 || srcH <= 0 || areaW <= 0 || areaH <= 0) {
            return new Fitted(0, 0, 0, 0, 0, 0, 0, 0);
        }
        return switch (fit) {
            case INSIDE -> {
                float k = Math.min(areaW / srcW, areaH / srcH);
                float w = srcW * k;
                float h = srcH * k;
                yield new Fitted((areaW - w) / 2f, (areaH - h) / 2f, w, h, 0, 0, 1, 1);
            }
            case FILL -> {
                float k = Math.max(areaW / srcW, areaH / srcH);
                float du = areaW / (srcW * k);
                float dv = areaH / (srcH * k);
                float u0 = (1f - du) / 2f;
                float v0 = (1f - dv) / 2f;
                yield new Fitted(0, 0, areaW, areaH, u0, v0, u0 + du, v0 + dv);
            }
            case STRETCH -> new Fitted(0, 0, areaW, areaH, 0, 0, 1, 1);
        };
    }

    /**
     * "&amp;x" colour and style codes become section codes; anything else after an &amp; stays.
     * A bold line starts bold, and stays bold after each colour or reset code.
     */
    public static String codes(String text, boolean bold) {
        StringBuilder b = new StringBuilder(text.length() + 8);
        if (bold) b.append("§l");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : 0;
            if (c == '&' && next != 0 && CODES.indexOf(next) >= 0) {
                b.append('§').append(next);
                // A colour or a reset ends bold in the font, so it is turned on again.
                if (bold && (next == 'r' || CODES.indexOf(next) < 16)) b.append("§l");
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The words without any codes, in lower case: what is left to read. */
    public static String plain(String text) {
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : 0;
            if ((c == '&' || c == '§') && next != 0 && CODES.indexOf(next) >= 0) {
                i++;
            } else {
                b.append(c);
            }
        }
        return b.toString().toLowerCase(Locale.ROOT);
    }
}
