// Stand-in for Minecraft's LoadingDotsText: only the members this project calls.
package net.minecraft.client.gui.screens;

public class LoadingDotsText {
}
