// Stand-in for Minecraft's JoinMultiplayerScreen: only the members this project calls.
package net.minecraft.client.gui.screens.multiplayer;

public class JoinMultiplayerScreen {
}
