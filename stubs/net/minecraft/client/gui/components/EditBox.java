// Stand-in for Minecraft's EditBox: only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typing, cursor keys, backspace/delete, clipboard, length limit. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int frame; // ticks, for the cursor blink
    private boolean bordered = true;
    private boolean editable = true;
    private int textColour = 0xE0E0E0;
    @Nullable private Consumer<String> responder;
    @Nullable private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed(text);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed(value);
        }
        cursor = Math.min(cursor, value.length());
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94202_(int colour) {
        this.textColour = colour;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94120_() {
        frame++;
    }

    private void changed(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    /** Inserts at the cursor, dropping control and formatting characters and what passes the limit. */
    private void insert(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        String add = clean.toString();
        int room = maxLength - value.length();
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        if (add.isEmpty()) return;
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        value = next;
        cursor += add.length();
        changed(value);
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void delete(int dir) {
        int from = dir < 0 ? Math.max(0, cursor - 1) : cursor;
        int to = dir < 0 ? cursor : Math.min(value.length(), cursor + 1);
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        value = next;
        cursor = from;
        changed(value);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (!allowed(c)) return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        var keyboard = Minecraft.m_91087_().f_91068_;
        // This stub has no selection, so Ctrl+A only moves the cursor to the end and Ctrl+C and
        // Ctrl+X take the whole value; in Minecraft Ctrl+A selects all, and copy and cut take only
        // the selection.
        if (ctrl && key == GLFW.GLFW_KEY_A) {
            cursor = value.length();
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_C) {
            keyboard.m_90911_(value);
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_V) {
            insert(keyboard.m_90876_());
            return true;
        }
        if (ctrl && key == GLFW.GLFW_KEY_X) {
            keyboard.m_90911_(value);
            String before = value;
            m_94144_("");
            return !before.isEmpty();
        }
        switch (key) {
            // Minecraft moves and deletes by word with Ctrl held and extends a selection with
            // Shift; here each key moves or deletes one character.
            case GLFW.GLFW_KEY_BACKSPACE -> { delete(-1); return true; }
            case GLFW.GLFW_KEY_DELETE -> { delete(1); return true; }
            case GLFW.GLFW_KEY_LEFT -> { cursor = Math.max(0, cursor - 1); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { cursor = Math.min(value.length(), cursor + 1); return true; }
            case GLFW.GLFW_KEY_HOME -> { cursor = 0; return true; }
            case GLFW.GLFW_KEY_END -> { cursor = value.length(); return true; }
            default -> { return false; }
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        int inner = (int) mouseX - m_252754_() - (bordered ? 4 : 0);
        cursor = font.m_92834_(value, Math.max(0, inner)).length();
    }

    /** Records the value, or the hint while empty and unfocused. */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No border, background or blinking cursor is drawn, and the text is cut from its start,
        // not scrolled to keep the cursor in view as in Minecraft.
        int tx = m_252754_() + (bordered ? 4 : 0);
        int ty = bordered ? m_252907_() + (f_93619_ - 8) / 2 : m_252907_();
        int room = f_93618_ - (bordered ? 8 : 0);
        if (value.isEmpty() && hint != null && !m_93696_()) {
            g.m_280056_(font, font.m_92834_(hint.getString(), room), tx, ty, 0xFF707070, true);
        } else {
            g.m_280056_(font, font.m_92834_(value, room), tx, ty, textColour, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        out.m_169146_(NarratedElementType.TITLE, m_6035_());
    }

}
