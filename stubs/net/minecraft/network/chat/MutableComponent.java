// Stand-in for Minecraft's MutableComponent: only the members this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** A component that can be styled and appended to. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents m_214077_() { return contents; }

    @Override
    public List<Component> m_7360_() { return siblings; }

    @Override
    public Style m_7383_() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append(String) */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    /** withStyle(Style): the given style's set parts over this one's */
    public MutableComponent m_130948_(Style over) {
        Style s = style;
        if (over.m_131135_() != null) s = s.m_131148_(over.m_131135_());
        if (over.rawBold() != null) s = s.m_131136_(over.rawBold());
        if (over.rawItalic() != null) s = s.withItalic(over.rawItalic());
        if (over.rawUnderlined() != null) s = s.m_131162_(over.rawUnderlined());
        if (over.rawStrikethrough() != null) s = s.withStrikethrough(over.rawStrikethrough());
        if (over.rawObfuscated() != null) s = s.withObfuscated(over.rawObfuscated());
        if (over.m_131182_() != null) s = s.m_131142_(over.m_131182_());
        if (over.m_131186_() != null) s = s.m_131144_(over.m_131186_());
        if (over.getInsertion() != null) s = s.withInsertion(over.getInsertion());
        if (over.m_131192_() != null) s = s.m_131150_(over.m_131192_());
        return setStyle(s);
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(contents.toString());
        // Style and siblings each get their own bracket here, unlike Minecraft, which puts both in
        // one bracket separated by a comma.
        if (!style.isEmpty()) b.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) b.append("[siblings=").append(siblings).append(']');
        return b.toString();
    }
}
