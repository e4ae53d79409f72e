// Stand-in for Minecraft's MultiLineEditBox: only the members this project calls.
package net.minecraft.client.gui.components;

public class MultiLineEditBox {
}
