// Stand-in for Minecraft's MultiLineEditBox: only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A multi-line text field: typing (Enter makes a new line), backspace/delete, a character limit. */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PAD = 4;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int limit = Integer.MAX_VALUE;
    private int cursor;
    private int frame; // ticks, for the cursor blink
    private Consumer<String> listener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void m_239313_(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        this.limit = limit;
    }

    public void m_239273_(Consumer<String> listener) {
        this.listener = listener;
    }

    public void m_240159_(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
        cursor = value.length();
        listener.accept(value);
    }

    public String m_239249_() {
        return value;
    }

    public void m_239213_() {
        frame++;
    }

    private void insert(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c == '\n' || c >= ' ' && c != 127 && c != '\u00a7') clean.append(c);
        String add = clean.toString();
        int room = limit - value.length();
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        if (add.isEmpty()) return;
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        listener.accept(value);
    }

    private void delete(int dir) {
        int from = dir < 0 ? Math.max(0, cursor - 1) : cursor;
        int to = dir < 0 ? cursor : Math.min(value.length(), cursor + 1);
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        listener.accept(value);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93624_ || !m_93696_() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        var keyboard = Minecraft.m_91087_().f_91068_;
        // Ctrl+A only moves the cursor to the end and Ctrl+C copies the whole value; Minecraft
        // selects all, copies the selection and also handles Ctrl+X.
        if (ctrl && key == GLFW.GLFW_KEY_A) { cursor = value.length(); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_C) { keyboard.m_90911_(value); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_V) { insert(keyboard.m_90876_()); return true; }
        // Up and Down are not handled here, while Minecraft moves the cursor between lines with
        // them.
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { insert("\n"); return true; }
            case GLFW.GLFW_KEY_BACKSPACE -> { delete(-1); return true; }
            case GLFW.GLFW_KEY_DELETE -> { delete(1); return true; }
            case GLFW.GLFW_KEY_LEFT -> { cursor = Math.max(0, cursor - 1); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { cursor = Math.min(value.length(), cursor + 1); return true; }
            case GLFW.GLFW_KEY_HOME -> { cursor = 0; return true; }
            case GLFW.GLFW_KEY_END -> { cursor = value.length(); return true; }
            default -> { return false; }
        }
    }

    /** Records the wrapped lines that fit, or the placeholder while empty and unfocused. */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Minecraft's box also draws a background, a cursor and a scrollbar and scrolls its
        // content; this stub drops the lines that do not fit.
        int tx = m_252754_() + PAD;
        int ty = m_252907_() + PAD;
        if (value.isEmpty() && !m_93696_()) {
            for (String line : font.wrap(placeholder.getString(), f_93618_ - 2 * PAD)) {
                if (ty + font.f_92710_ > m_252907_() + f_93619_) break;
                g.m_280056_(font, line, tx, ty, 0xFF888888, false);
                ty += font.f_92710_;
            }
            return;
        }
        List<String> lines = font.wrap(value, f_93618_ - 2 * PAD);
        for (String line : lines) {
            if (ty + font.f_92710_ > m_252907_() + f_93619_) break;
            g.m_280056_(font, line, tx, ty, 0xFFE0E0E0, false);
            ty += font.f_92710_;
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        out.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
