// Stand-in for Minecraft's Holder: only the members this project calls.
package net.minecraft.core;

/** A reference to a registry entry; the stand-in holds the value itself. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** direct(value) */
    static <T> Holder<T> m_205709_(T value) { return () -> value; }
}
