// Stand-in for Minecraft's GuiGraphics: only the members this project calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws nothing; records every text it is asked to draw, with where it lands on the screen
 * (after the pose), so a run can print or click what a screen shows. Text wholly outside the
 * current scissor is not shown and so not recorded.
 */
public class GuiGraphics {
    /** One drawn text: gui coordinates of its top-left corner and its drawn size. */
    public record Drawn(String text, int x, int y, int width, int height, int colour) {
        public double centerX() { return x + width / 2.0; }
        public double centerY() { return y + height / 2.0; }
        public boolean contains(String part) { return text.contains(part); }
    }

    /** Every text recorded by any GuiGraphics since the last clear (capped, oldest dropped). */
    public static final List<String> TEXT = Collections.synchronizedList(new ArrayList<>());
    private static final int TEXT_CAP = 20000;
    /** What the last full frame showed (set by Minecraft.renderFrame). */
    public static volatile List<Drawn> lastFrame = List.of();

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
    }

    /** The texts this instance recorded, in drawing order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    public static void clearText() {
        TEXT.clear();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    // ---- text (recorded) ----

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        record(font, text, x, y, colour);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, colour, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return m_280056_(font, plain(text), x, y, colour, shadow);
    }

    /** A tooltip: each line recorded beside the pointer. */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        int ly = y - 12;
        for (FormattedCharSequence line : lines) {
            m_280649_(font, line, x + 12, ly, 0xFFFFFFFF, true);
            ly += 10;
        }
    }

    private void record(Font font, String text, int x, int y, int colour) {
        if (text == null || text.isEmpty()) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        Vector4f a = m.transform(new Vector4f(x, y, 0f, 1f));
        Vector4f b = m.transform(new Vector4f(x + font.m_92895_(text), y + font.f_92710_ - 1, 0f, 1f));
        int x0 = (int) Math.floor(Math.min(a.x, b.x));
        int y0 = (int) Math.floor(Math.min(a.y, b.y));
        int x1 = (int) Math.ceil(Math.max(a.x, b.x));
        int y1 = (int) Math.ceil(Math.max(a.y, b.y));
        int[] clip = scissors.peek();
        if (clip != null && (x1 <= clip[0] || x0 >= clip[2] || y1 <= clip[1] || y0 >= clip[3])) return;
        drawn.add(new Drawn(text, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), colour));
        synchronized (TEXT) {
            TEXT.add(text);
            if (TEXT.size() > TEXT_CAP) TEXT.subList(0, TEXT.size() - TEXT_CAP).clear();
        }
    }

    /** The plain characters of a sequence. */
    public static String plain(FormattedCharSequence seq) {
        if (seq == null) return "";
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    // ---- scissor: kept so hidden text is not recorded ----

    public void m_280588_(int x0, int y0, int x1, int y1) {
        int[] next = {x0, y0, x1, y1};
        int[] prev = scissors.peek();
        if (prev != null) {
            next = new int[] {Math.max(x0, prev[0]), Math.max(y0, prev[1]),
                    Math.min(x1, prev[2]), Math.min(y1, prev[3])};
            if (next[2] < next[0]) next[2] = next[0];
            if (next[3] < next[1]) next[3] = next[1];
        }
        scissors.push(next);
    }

    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    // ---- inert drawing ----

    public void m_280509_(int x0, int y0, int x1, int y1, int colour) {}

    public void m_280246_(float r, float g, float b, float a) {}

    public void m_280262_() {}

    public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v,
            int uw, int vh, int texW, int texH) {}

    public void m_280480_(ItemStack stack, int x, int y) {}
}
