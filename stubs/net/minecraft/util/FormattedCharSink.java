// Stand-in for Minecraft's FormattedCharSink: only the members this project calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Takes the characters of a FormattedCharSequence one code point at a time; false stops. */
@FunctionalInterface
public interface FormattedCharSink {
    /** accept */
    boolean m_6411_(int index, Style style, int codePoint);
}
