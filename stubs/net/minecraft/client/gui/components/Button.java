// Stand-in for Minecraft's Button: only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A widget that runs its OnPress on a left click, or on Enter/space while focused. */
public class Button extends AbstractWidget {
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress f_93717_;
    protected final CreateNarration f_252439_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_252439_ = narration;
    }

    /** Starts a button with its label and action (vanilla screens make their buttons this way). */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void m_5691_() {
        f_93717_.m_93750_(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || !CommonInputs.m_278691_(keyCode)) return false;
        // No click sound plays here either, unlike Minecraft, which plays it before pressing.
        m_5691_();
        return true;
    }

    /** Only the label is shown: it is recorded, centred on the button. */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        String text = m_6035_().getString();
        // Minecraft also draws the button's background sprite behind this label.
        g.m_280056_(font, text, m_252754_() + (f_93618_ - font.m_92895_(text)) / 2,
                m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // The f_252439_ narration function is ignored and no usage hint is added; Minecraft passes
        // the title through that function and adds usage hints.
        out.m_169146_(NarratedElementType.TITLE, m_6035_());
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder m_257505_(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button m_253136_() {
            Button b = new Button(x, y, width, height, message, onPress, f_252438_);
            b.m_257544_(tooltip);
            return b;
        }
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public interface CreateNarration {
        MutableComponent m_253229_(Supplier<MutableComponent> standard);
    }
}
