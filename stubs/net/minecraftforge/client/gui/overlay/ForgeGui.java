// Stand-in for Forge's ForgeGui: only the members this project calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The in-game HUD. Inert: the stand-in HUD draws nothing of its own. */
public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics g, float partialTick) {}
}
