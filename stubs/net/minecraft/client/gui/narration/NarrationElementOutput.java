// Stand-in for Minecraft's NarrationElementOutput: only the members this project calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives the narration parts of a widget. */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component text);
}
