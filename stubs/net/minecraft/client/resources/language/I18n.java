// Stand-in for Minecraft's I18n: only the members this project calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Translates a key through the current Language, then fills in the arguments. */
public final class I18n {
    private I18n() {}

    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().m_118919_(key, key);
        if (args.length == 0) return pattern;
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
