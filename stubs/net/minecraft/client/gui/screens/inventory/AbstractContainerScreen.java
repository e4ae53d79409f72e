// Stand-in for Minecraft's AbstractContainerScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen with a container panel of imageWidth x imageHeight centred on it. */
public abstract class AbstractContainerScreen<T> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97735_;
    protected int f_97736_;

    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    public int getGuiLeft() { return f_97735_; }

    public int getGuiTop() { return f_97736_; }

    public int getXSize() { return f_97726_; }

    public int getYSize() { return f_97727_; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        String title = f_96539_.getString();
        // Only the title label is drawn in this stub. Minecraft's container screen also draws the
        // panel background, the slots, the items and the inventory label.
        g.m_280056_(f_96547_, title, f_97735_ + 8, f_97736_ + 6, 0x404040, false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
