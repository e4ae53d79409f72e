// Stand-in for Minecraft's ObjectSelectionList: only the members this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A selection list whose rows can be narrated. */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        public abstract Component m_142172_();

        /** A click on a row takes it (the list then selects it). */
        @Override
        public boolean m_6375_(double x, double y, int button) {
            return button == 0;
        }
    }
}
