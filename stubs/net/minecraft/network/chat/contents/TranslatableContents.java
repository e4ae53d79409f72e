// Stand-in for Minecraft's TranslatableContents: only the members this project calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A translation key with its arguments and an optional fallback used when the key is unknown. */
public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    /** getKey */
    public String m_237508_() { return key; }

    /** getArgs */
    public Object[] m_237523_() { return args; }

    /** getFallback */
    public String m_264577_() { return fallback; }

    @Override
    public String plainText() {
        StringBuilder b = new StringBuilder();
        for (Object part : decompose()) b.append(part instanceof Component c ? c.getString() : part);
        return b.toString();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (Object part : decompose()) {
            Optional<T> r = part instanceof Component c ? c.m_7451_(consumer, style) : consumer.accept(style, (String) part);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** The translated template split into text and arguments; the bare template if it does not fit them. */
    private List<Object> decompose() {
        // The key is looked up and the template split again on every call, unlike Minecraft, which
        // keeps the split parts until the language changes.
        String template = Language.m_128107_().m_118919_(key, fallback != null ? fallback : key);
        List<Object> parts = format(template, args);
        return parts != null ? parts : List.of(template);
    }

    /** Fills %s and %n$s with the arguments (%% is a percent sign); null if the template does not fit them. */
    private static List<Object> format(String template, Object[] args) {
        List<Object> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                text.append(c);
                i++;
                continue;
            }
            if (i + 1 >= template.length()) return null;
            char d = template.charAt(i + 1);
            int index;
            if (d == '%') {
                text.append('%');
                i += 2;
                continue;
            } else if (d == 's') {
                index = next++;
                i += 2;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
                if (j + 1 >= template.length() || template.charAt(j) != '$' || template.charAt(j + 1) != 's') return null;
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                i = j + 2;
            } else {
                return null;
            }
            if (index < 0 || index >= args.length) return null;
            if (text.length() > 0) parts.add(text.toString());
            text.setLength(0);
            Object arg = args[index];
            parts.add(arg instanceof Component ? arg : String.valueOf(arg));
        }
        if (text.length() > 0) parts.add(text.toString());
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}";
    }
}
