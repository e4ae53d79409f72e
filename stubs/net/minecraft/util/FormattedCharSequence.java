// Stand-in for Minecraft's FormattedCharSequence: only the members this project calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

/** A line ready to draw: hands its styled code points to a sink, stopping when the sink says so. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = sink -> true;

    boolean accept(FormattedCharSink sink);

    /** forward: the text's code points in order, all in one style */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** composite: the parts one after another */
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) {
                if (!part.accept(sink)) return false;
            }
            return true;
        };
    }
}
