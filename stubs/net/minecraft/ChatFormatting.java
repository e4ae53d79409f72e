// Stand-in for Minecraft's ChatFormatting: only the members this project calls.
package net.minecraft;

import java.util.Locale;
import java.util.regex.Pattern;

/** The legacy text colours and formats, each with its code character. */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';
    private static final Pattern STRIP_FORMATTING_PATTERN = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final char code;
    private final Integer color;
    private final String name;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
        this.name = name().toLowerCase(Locale.ROOT);
    }

    public char getChar() { return code; }

    /** isColor */
    public boolean m_126664_() { return color != null; }

    /** getColor: the RGB value of a colour, null for a format. */
    public Integer m_126665_() { return color; }

    /** getName */
    public String m_126666_() { return name; }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }

    /**
     * Only the exact lower-case constant name matches here, so "darkred" or "dark red" gives null,
     * unlike Minecraft, which drops everything but letters before looking a name up.
     */
    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        for (ChatFormatting f : values()) {
            if (f.name.equals(name.toLowerCase(Locale.ROOT))) return f;
        }
        return null;
    }

    public static ChatFormatting getByCode(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) {
            if (f.code == c) return f;
        }
        return null;
    }

    public static String stripFormatting(String text) {
        return text == null ? null : STRIP_FORMATTING_PATTERN.matcher(text).replaceAll("");
    }
}
