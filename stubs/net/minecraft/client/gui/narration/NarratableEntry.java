// Stand-in for Minecraft's NarratableEntry: only the members this project calls.
package net.minecraft.client.gui.narration;

public class NarratableEntry {
}
