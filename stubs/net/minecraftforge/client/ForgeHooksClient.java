// Stand-in for Forge's ForgeHooksClient: only the members this project calls.
package net.minecraftforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

public final class ForgeHooksClient {
    private ForgeHooksClient() {}

    /** Forge's mod-compatibility icon on a server entry: an icon only, so inert here. */
    public static void drawForgePingInfo(JoinMultiplayerScreen screen, ServerData data, GuiGraphics g,
            int x, int y, int width, int relativeMouseX, int relativeMouseY) {}
}
