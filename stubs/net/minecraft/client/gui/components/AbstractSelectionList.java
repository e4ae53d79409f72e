// Stand-in for Minecraft's AbstractSelectionList: only the members this project calls.
package net.minecraft.client.gui.components;

public class AbstractSelectionList {
}
