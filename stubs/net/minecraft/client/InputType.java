// Stand-in for Minecraft's InputType: only the members this project calls.
package net.minecraft.client;

/** How the player last gave input. */
public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean m_264505_() {
        return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
    }
}
