// Stand-in for Minecraft's Font: only the members this project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Measures text at 6 px a character (formatting codes take no room) and wraps by that width. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;

    private final StringSplitter splitter = new StringSplitter(this);

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** Width of a plain string. */
    public int m_92895_(String s) {
        if (s == null) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < s.length()) { // a formatting code and its letter
                i += Character.charCount(s.codePointAt(i));
                continue;
            }
            n++;
        }
        return n * CHAR_WIDTH;
    }

    public int m_92852_(FormattedText text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** The longest start of s that fits in width. */
    public String m_92834_(String s, int width) {
        int i = 0;
        while (i < s.length()) {
            int next = i + Character.charCount(s.codePointAt(i));
            if (m_92895_(s.substring(0, next)) > width) break;
            i = next;
        }
        return s.substring(0, i);
    }

    public StringSplitter m_92865_() {
        return splitter;
    }

    /** Word-wraps the text to width; each line keeps the text's first style. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) {
            out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return out;
    }

    /** Drawing into a buffer (in the world) draws nothing; the text is recorded in GuiGraphics.TEXT. Returns the x after the text. */
    public int m_271703_(String text, float x, float y, int colour, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        if (text != null && !text.isEmpty()) GuiGraphics.TEXT.add(text);
        return (int) x + m_92895_(text);
    }

    /** Greedy word wrap: newlines break, spaces are break points, over-long words are cut. */
    public List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        int max = Math.max(width, CHAR_WIDTH);
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (m_92895_(candidate) <= max) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                String rest = word;
                while (m_92895_(rest) > max) {
                    String head = m_92834_(rest, max);
                    if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    out.add(head);
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            out.add(line.toString());
        }
        return out;
    }
}
