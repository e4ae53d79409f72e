// Stand-in for Minecraft's EditBox: only the members this project calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
