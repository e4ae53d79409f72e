// Stand-in for Minecraft's Screen: only the members this project calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A screen: its widgets (renderables and children), init with a size, key and mouse input handed
 * to the children, rendering of the renderables. Init posts ScreenEvent.Init.Pre/Post.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    public final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    @Nullable protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    @Nullable private GuiEventListener focused;
    private boolean dragging;
    @Nullable private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    // ---- life cycle ----

    /** Sizes the screen and (re)builds its widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::m_169411_))) {
            m_7856_();
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::m_169411_));
    }

    protected void m_7856_() {}

    public void m_86600_() {}

    public void m_7861_() {}

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    // ---- widgets ----

    public List<GuiEventListener> m_6702_() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    private void addEventWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) f_169369_.add(r);
        children.add(widget);
    }

    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable r) f_169369_.remove(r);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    // ---- focus ----

    @Nullable
    public GuiEventListener m_7222_() {
        return focused;
    }

    public void m_7522_(@Nullable GuiEventListener next) {
        if (focused == next) return;
        if (focused != null) focused.m_93692_(false);
        if (next != null) next.m_93692_(true);
        focused = next;
    }

    /** The widget that has the focus when the screen opens. */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public void m_93692_(boolean focused) {}

    @Override
    public boolean m_93696_() {
        return false;
    }

    // ---- input: handed to the children ----

    private Optional<GuiEventListener> childAt(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) if (child.m_5953_(x, y)) return Optional.of(child);
        return Optional.empty();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return childAt(mouseX, mouseY).filter(c -> c.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return childAt(mouseX, mouseY).filter(c -> c.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(key, scanCode, modifiers)) return true;
        // Only Tab moves the focus here, and only among the screen's own visible, active widgets.
        // Minecraft's Screen also moves the focus with the arrow keys.
        if (key == GLFW.GLFW_KEY_TAB) {
            tabFocus(!m_96638_());
            return true;
        }
        return false;
    }

    /** Tab moves the focus to the next (shift: previous) visible, active widget. */
    private void tabFocus(boolean forward) {
        List<AbstractWidget> order = new ArrayList<>();
        for (GuiEventListener c : children) {
            // Widgets inside containers are never reached, because only the direct children are
            // checked here. Minecraft's focus navigation walks down into nested containers.
            if (c instanceof AbstractWidget w && w.f_93624_ && w.f_93623_) order.add(w);
        }
        if (order.isEmpty()) return;
        int at = focused instanceof AbstractWidget w ? order.indexOf(w) : -1;
        int next = at < 0 ? (forward ? 0 : order.size() - 1) : Math.floorMod(at + (forward ? 1 : -1), order.size());
        m_7522_(order.get(next));
    }

    @Override
    public boolean m_7920_(int key, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** Whether a shift key is held on the stand-in keyboard. */
    public static boolean m_96638_() {
        var keys = Minecraft.m_91087_().f_91068_;
        return keys.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || keys.isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    // ---- drawing ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(f_169369_)) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Render, then the tooltip asked for during it. */
    public void m_280264_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_88315_(g, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            g.m_280245_(f_96547_, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /** Inert: the dimmed background draws nothing. */
    public void m_280273_(GuiGraphics g) {}

    public void m_257959_(List<FormattedCharSequence> tooltip) {
        this.deferredTooltip = tooltip;
    }
}
