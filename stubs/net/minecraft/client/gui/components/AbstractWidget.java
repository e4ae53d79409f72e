// Stand-in for Minecraft's AbstractWidget: only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A rectangle on a screen with a message, hover/focus state and left-button click handling. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private boolean focused;
    @Nullable private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        // Only the widget body is drawn; Minecraft's render also shows the tooltip set by
        // m_257544_ while the widget is hovered, which this stub never does.
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput out);

    @Override
    public void m_142291_(NarrationElementOutput out) {
        m_168797_(out);
    }

    public void m_5716_(double mouseX, double mouseY) {}

    public void m_7691_(double mouseX, double mouseY) {}

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {}

    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inside(mouseX, mouseY);
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && m_93680_(mouseX, mouseY)) {
            // No press sound plays in this stub; Minecraft plays the button click sound before
            // calling m_5716_.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        m_7691_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return false;
        m_7212_(mouseX, mouseY, dragX, dragY);
        return true;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inside(mouseX, mouseY);
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    public Component m_6035_() {
        return message;
    }

    public int m_252754_() { return x; }

    public int m_252907_() { return y; }

    public void m_252865_(int x) { this.x = x; }

    public void m_253211_(int y) { this.y = y; }

    public int m_5711_() { return f_93618_; }

    public int m_93694_() { return f_93619_; }

    public void m_257544_(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Nullable
    public Tooltip m_278622_() {
        return tooltip;
    }
}
