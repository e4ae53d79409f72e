// Stand-in for Minecraft's StringSplitter: only the members this project calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Splits text into lines by the font's widths. */
public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    public List<FormattedText> m_92432_(String text, int width, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : font.wrap(text, width)) out.add(FormattedText.m_130775_(line));
        return out;
    }
}
