// Stand-in for Minecraft's TagParser: only the members this project calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads SNBT text: {key:value,...} with quoted or plain keys and strings, numbers with the
 * b/s/L/f/d suffixes (plain integers are ints, plain decimals doubles), true/false, lists of one
 * type, and [B;..] / [I;..] / [L;..] arrays.
 */
public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bB]");
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[sS]");
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[lL]");
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:[eE][-+]?[0-9]+)?[fF]");
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:[eE][-+]?[0-9]+)?[dD]");
    private static final Pattern PLAIN_DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.|[0-9]*\\.[0-9]+)(?:[eE][-+]?[0-9]+)?");

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag: the whole text must be one compound. */
    public static CompoundTag m_129359_(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        p.skipSpace();
        CompoundTag tag = p.compound();
        p.skipSpace();
        if (p.pos < snbt.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, text, pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean more() {
        return pos < text.length();
    }

    private char peek() {
        return text.charAt(pos);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (!more() || peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean plainChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private Tag value() throws CommandSyntaxException {
        skipSpace();
        if (!more()) throw error("Expected value");
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return listOrArray();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String word = plain();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (more() && peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            skipSpace();
            if (!more()) throw error("Expected key");
            String key = peek() == '"' || peek() == '\'' ? quoted() : plain();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            skipSpace();
            // Unlike Minecraft's parser, which accepts a trailing comma such as {a:1,}, a comma
            // here must be followed by another key, or parsing fails with Expected key.
            if (more() && peek() == ',') {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag listOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            char kind = peek();
            pos += 2;
            return array(kind);
        }
        ListTag list = new ListTag();
        skipSpace();
        if (more() && peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            int at = pos;
            Tag t = value();
            if (!list.isEmpty() && t.getId() != list.getElementType()) {
                pos = at;
                throw error("Can't insert a tag of type " + t.getId() + " into a list of type " + list.getElementType());
            }
            list.add(t);
            skipSpace();
            // Likewise [1,2,] fails here with Expected value, while Minecraft's parser accepts a
            // trailing comma in lists and typed arrays; the array loop below rejects it the same
            // way.
            if (more() && peek() == ',') {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private Tag array(char kind) throws CommandSyntaxException {
        List<Number> values = new ArrayList<>();
        skipSpace();
        if (!(more() && peek() == ']')) {
            while (true) {
                int at = pos;
                Tag t = value();
                // Wider than Minecraft, which requires each element to be exactly the array's own
                // type: here [I;1b,2s] and [L;1,2] parse, with bytes, shorts and ints widened
                // through getAsNumber.
                boolean fits = kind == 'B' ? t instanceof ByteTag
                        : kind == 'I' ? t instanceof IntTag || t instanceof ShortTag || t instanceof ByteTag
                        : t instanceof LongTag || t instanceof IntTag || t instanceof ShortTag || t instanceof ByteTag;
                if (!fits) {
                    pos = at;
                    throw error("Can't insert " + t + " into a [" + kind + ";] array");
                }
                values.add(((NumericTag) t).getAsNumber());
                skipSpace();
                if (more() && peek() == ',') {
                    pos++;
                    continue;
                }
                break;
            }
        }
        expect(']');
        int n = values.size();
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
            return new ByteArrayTag(a);
        }
        if (kind == 'I') {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).intValue();
            return new IntArrayTag(a);
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = values.get(i).longValue();
        return new LongArrayTag(a);
    }

    private String quoted() throws CommandSyntaxException {
        char q = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (more()) {
            char c = text.charAt(pos++);
            if (c == q) return b.toString();
            if (c == '\\') {
                if (!more()) break;
                char e = text.charAt(pos++);
                // Any quote can be escaped inside either kind of quoted string; Minecraft's reader
                // only allows escaping the backslash and the quote that opened the string, so
                // "a\'b" fails there.
                if (e != '\\' && e != '"' && e != '\'') {
                    pos--;
                    throw error("Invalid escape sequence '\\" + e + "'");
                }
                b.append(e);
            } else {
                b.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String plain() {
        int start = pos;
        while (more() && plainChar(peek())) pos++;
        return text.substring(start, pos);
    }

    /** A plain word: a number when it reads as one (in range), true/false as bytes, else a string. */
    private static Tag typed(String w) {
        try {
            if (BYTE.matcher(w).matches()) return ByteTag.valueOf(Byte.parseByte(cut(w)));
            if (SHORT.matcher(w).matches()) return ShortTag.valueOf(Short.parseShort(cut(w)));
            if (LONG.matcher(w).matches()) return LongTag.valueOf(Long.parseLong(cut(w)));
            if (INT.matcher(w).matches()) return IntTag.valueOf(Integer.parseInt(w));
            if (FLOAT.matcher(w).matches()) return FloatTag.valueOf(Float.parseFloat(cut(w)));
            if (DOUBLE.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(cut(w)));
            if (PLAIN_DOUBLE.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException outOfRange) {
            return StringTag.m_129297_(w);
        }
        if (w.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (w.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.m_129297_(w);
    }

    private static String cut(String w) {
        return w.substring(0, w.length() - 1);
    }
}
