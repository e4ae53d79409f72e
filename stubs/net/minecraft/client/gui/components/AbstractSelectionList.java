// Stand-in for Minecraft's AbstractSelectionList: only the members this project calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A scrolling list of rows between y0 and y1: entries, a selection, a scroll amount; draws the
 * visible rows; a click selects the row under the pointer, up/down move the selection.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>>
        implements Renderable, GuiEventListener, NarratableEntry {
    protected final Minecraft f_93386_;
    protected final int f_93387_;
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93393_;
    protected int f_93392_;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    @Nullable private E selected;
    private boolean focused;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    public List<E> m_6702_() {
        return children;
    }

    @Nullable
    public E m_93511_() {
        return selected;
    }

    public void m_6987_(@Nullable E entry) {
        this.selected = entry;
    }

    protected void m_93516_() {
        children.clear();
        selected = null;
    }

    protected int m_7085_(E entry) {
        entry.list = this;
        children.add(entry);
        return children.size() - 1;
    }

    public int m_5756_() {
        return 220;
    }

    protected int rowLeft() {
        return f_93393_ + f_93388_ / 2 - m_5756_() / 2 + 2;
    }

    protected int rowTop(int index) {
        return f_93390_ + 4 - (int) scrollAmount + index * f_93387_;
    }

    public double m_93517_() {
        return scrollAmount;
    }

    public void m_93410_(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, maxScroll()));
    }

    private int maxScroll() {
        return Math.max(0, children.size() * f_93387_ - (f_93391_ - f_93390_ - 4));
    }

    @Nullable
    protected final E entryAt(double x, double y) {
        int left = rowLeft() - 2;
        if (x < left || x >= left + m_5756_()) return null;
        int row = (int) Math.floor((y - f_93390_ - 4 + scrollAmount) / f_93387_);
        if (y < f_93390_ || y >= f_93391_ || row < 0 || row >= children.size()) return null;
        return children.get(row);
    }

    /** Draws the rows that are in view, clipped to the list's area. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        E hovered = m_5953_(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        // This stub only clips and draws the rows in view; Minecraft's list also draws its
        // background, a highlight around the selected row and a scrollbar.
        g.m_280588_(f_93393_, f_93390_, f_93392_, f_93391_);
        for (int i = 0; i < children.size(); i++) {
            int top = rowTop(i);
            if (top + f_93387_ < f_93390_ || top > f_93391_) continue;
            E e = children.get(i);
            e.m_6311_(g, i, top, rowLeft(), m_5756_(), f_93387_ - 4, mouseX, mouseY, e == hovered, partialTick);
        }
        g.m_280618_();
    }

    @Override
    public boolean m_5953_(double x, double y) {
        return y >= f_93390_ && y < f_93391_ && x >= f_93393_ && x < f_93392_;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // In this stub a click reaches only rows, and there is no drag handler; Minecraft also
        // lets a click on the scrollbar start dragging it.
        if (!m_5953_(x, y)) return false;
        E entry = entryAt(x, y);
        if (entry == null) return false;
        if (entry.m_6375_(x, y, button)) {
            m_6987_(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        m_93410_(scrollAmount - delta * f_93387_ / 2.0);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key != GLFW.GLFW_KEY_DOWN && key != GLFW.GLFW_KEY_UP) return false;
        if (children.isEmpty()) return false;
        int at = selected == null ? -1 : children.indexOf(selected);
        int next = key == GLFW.GLFW_KEY_DOWN ? Math.min(children.size() - 1, at + 1) : Math.max(0, at - 1);
        m_6987_(children.get(next));
        return true;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** One row of a list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        @Nullable AbstractSelectionList<E> list;

        public abstract void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean m_5953_(double x, double y) {
            return list != null && list.entryAt(x, y) == this;
        }

        @Override
        public void m_93692_(boolean focused) {}

        @Override
        public boolean m_93696_() {
            return list != null && list.m_93511_() == this;
        }
    }
}
