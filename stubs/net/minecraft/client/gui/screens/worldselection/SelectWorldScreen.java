// Stand-in for Minecraft's SelectWorldScreen: only the members this project calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.jetbrains.annotations.Nullable;

/** The Select World screen: the world list with Play, Create and Cancel keys. */
public class SelectWorldScreen extends Screen {
    protected final Screen f_101330_;
    @Nullable private WorldSelectionList list;
    @Nullable private Button selectButton;
    /** The world the player last chose to play (the stand-in does not load it). */
    @Nullable public LevelSummary joined;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.m_237115_("selectWorld.title"));
        this.f_101330_ = lastScreen;
    }

    @Override
    protected void m_7856_() {
        // The filter here is always empty, so every saved world is listed. Minecraft's screen
        // passes the text of its search box instead.
        list = new WorldSelectionList(this, f_96541_, f_96543_, f_96544_, 48, f_96544_ - 64, 36, "", list);
        m_142416_(list);
        selectButton = m_142416_(Button.m_253074_(Component.m_237115_("selectWorld.select"),
                b -> list.m_101684_().ifPresent(WorldSelectionList.WorldListEntry::m_101704_))
                .m_252987_(f_96543_ / 2 - 154, f_96544_ - 52, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("selectWorld.create"),
                b -> CreateWorldScreen.m_232896_(f_96541_, this))
                .m_252987_(f_96543_ / 2 + 4, f_96544_ - 52, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> f_96541_.m_91152_(f_101330_))
                .m_252987_(f_96543_ / 2 + 82, f_96544_ - 28, 72, 20).m_253136_());
        updateButtonStatus(false);
    }

    void updateButtonStatus(boolean playable) {
        if (selectButton != null) selectButton.f_93623_ = playable;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        String title = f_96539_.getString();
        g.m_280056_(f_96547_, title, (f_96543_ - f_96547_.m_92895_(title)) / 2, 8, 0xFFFFFF, true);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
