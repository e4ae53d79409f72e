// Stand-in for Minecraft's FormattedText: only the members this project calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** Styled text that can be walked piece by piece. */
public interface FormattedText {
    /** Gets each styled piece; a present result stops the walk and is returned. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    /** visit(consumer, base style) */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    /** The plain characters of every piece. */
    default String getString() {
        StringBuilder b = new StringBuilder();
        m_7451_((style, text) -> {
            b.append(text);
            return Optional.empty();
        }, Style.f_131099_);
        return b.toString();
    }

    /** of: a plain unstyled text */
    static FormattedText m_130775_(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
