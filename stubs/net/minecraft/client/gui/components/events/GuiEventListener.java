// Stand-in for Minecraft's GuiEventListener: only the members this project calls.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
