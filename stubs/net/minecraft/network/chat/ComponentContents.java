// Stand-in for Minecraft's ComponentContents: only the members this project calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component itself says (its siblings aside): nothing, a literal text, or a translation. */
public interface ComponentContents {
    ComponentContents EMPTY = new ComponentContents() {
        @Override
        public String plainText() { return ""; }

        @Override
        public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }

        @Override
        public String toString() { return "empty"; }
    };

    /** The plain text, translations resolved through the current Language. */
    String plainText();

    /** Hands the styled pieces of this content to the consumer. */
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, plainText());
    }
}
