// Stand-in for Minecraft's LiteralContents: only the members this project calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A literal text; the record component keeps the name the project reads (f_237368_ = text). */
public record LiteralContents(String f_237368_) implements ComponentContents {
    @Override
    public String plainText() {
        return String.valueOf(f_237368_);
    }

    @Override
    public String toString() {
        return "literal{" + f_237368_ + "}";
    }
}
