// Stand-in for Minecraft's ChatScreen: only the members this project calls.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
