// Stand-in for Minecraft's NarratedElementType: only the members this project calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
