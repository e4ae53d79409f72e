// Stand-in for Minecraft's NarratableEntry: only the members this project calls.
package net.minecraft.client.gui.narration;

/** Something the narrator can describe. */
public interface NarratableEntry {
    default void m_142291_(NarrationElementOutput out) {}
}
