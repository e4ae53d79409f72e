// Stand-in for Minecraft's Tooltip: only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown when a widget is hovered. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
