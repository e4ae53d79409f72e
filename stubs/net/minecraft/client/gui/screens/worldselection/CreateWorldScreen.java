// Stand-in for Minecraft's CreateWorldScreen: only the members this project calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Create New World screen: only a title and Cancel in the stand-in. */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;

    private CreateWorldScreen(Screen lastScreen) {
        super(Component.m_237115_("selectWorld.create"));
        this.lastScreen = lastScreen;
    }

    public static void m_232896_(Minecraft minecraft, Screen lastScreen) {
        // The screen opens at once here. Minecraft's version first shows a preparing screen while
        // it loads the world-generation data.
        minecraft.m_91152_(new CreateWorldScreen(lastScreen));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> f_96541_.m_91152_(lastScreen))
                .m_252987_(f_96543_ / 2 + 5, f_96544_ - 28, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        String title = f_96539_.getString();
        g.m_280056_(f_96547_, title, (f_96543_ - f_96547_.m_92895_(title)) / 2, 20, 0xFFFFFF, true);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
