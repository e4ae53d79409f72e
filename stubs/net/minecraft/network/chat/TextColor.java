// Stand-in for Minecraft's TextColor: only the members this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** An RGB text colour; the legacy colours also carry their name. */
public final class TextColor {
    private static final Map<ChatFormatting, TextColor> LEGACY = new EnumMap<>(ChatFormatting.class);

    static {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.m_126664_()) LEGACY.put(f, new TextColor(f.m_126665_(), f.m_126666_()));
        }
    }

    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    /** fromLegacyFormat: the colour of a colour format, null for other formats. */
    public static TextColor m_131270_(ChatFormatting formatting) {
        return LEGACY.get(formatting);
    }

    /** getValue */
    public int m_131265_() {
        return value;
    }

    /** The colour as written in JSON: its name, or #RRGGBB. */
    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    /** A colour from its name or #RRGGBB; null if it is neither. */
    public static TextColor parseColor(String text) {
        if (text == null) return null;
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f == null ? null : m_131270_(f);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && value == c.value && Objects.equals(name, c.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
