/*
 * Swaps the first AbstractSelectionList of a given type on a screen for a widget built from it,
 * and keeps the list's place among the screen's children. takeOver makes the swap during a
 * screen's Init.Post event and records the replaced list. If building or inserting fails, undo
 * puts the original back and a warning is logged. contains reports whether a list was replaced,
 * and release forgets the replaced lists of a type still among a screen's children. Both sets are
 * weak, so an entry disappears once its list is no longer referenced elsewhere.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

public final class GriddedLists {

    private GriddedLists() {}

    private static final Set<Object> LISTS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Remembered scroll amount per list; scrollOf gives 0.0 for a list with none.
     */
    private static final Map<Object, Double> SCROLL = new WeakHashMap<>();

    public static boolean contains(Object list) {
        // The isEmpty check skips the lookup while no list has been taken over.
        return !LISTS.isEmpty() && LISTS.contains(list);
    }

    static double scrollOf(Object list) {
        return SCROLL.getOrDefault(list, 0.0);
    }

    static void rememberScroll(Object list, double scroll) {
        SCROLL.put(list, scroll);
    }

    static void release(Screen screen, Class<?> type) {
        if (LISTS.isEmpty()) return;
        for (GuiEventListener c : screen.m_6702_())
            if (type.isInstance(c)) LISTS.remove(c);
    }

    static <L extends AbstractSelectionList<?>> boolean takeOver(
            ScreenEvent.Init.Post event,
            Class<L> type,
            Function<L, AbstractWidget> make,
            String what) {

        // The screen's children list from m_6702_, edited in place below to fix the grid's
        // position.
        List<GuiEventListener> children = event.getScreen().m_6702_();
        int at = -1;

        L list = null;
        // Only the first child of the type is taken, and its index is kept in at.
        for (int i = 0; i < children.size(); i++)
            if (type.isInstance(children.get(i))) {
                list = type.cast(children.get(i));
                at = i;
                break;
            }
        // With no list of that type the screen is left unchanged.
        if (list == null) return false;

        AbstractWidget grid = null;
        try {
            grid = make.apply(list);

            // Swap the vanilla list for the grid at the same position among the children.
            event.removeListener(list);
            event.addListener(grid);
            children.remove(grid);
            // addListener appends the grid at the end, so it is pulled out and put back at the
            // list's old index. With the list at index 5 of 6, the list is removed, the grid is
            // added and taken out again, leaving 5 children, and Math.min(5, 5) appends it in the
            // same last place.
            children.add(Math.min(at, children.size()), grid);

            // The vanilla list, not the grid, is recorded, so contains(list) turns true for it.
            LISTS.add(list);
            return true;

        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, so a missing class or method while building the grid
            // falls back to the vanilla list instead of breaking the screen.
            undo(event, children, list, grid, at);
            BSPServerUtilities.LOGGER.warn(
                    "{}: could not take over the list, so it shows as vanilla's: {}",
                    what,
                    e.toString());
            return false;
        }
    }

    private static void undo(
            ScreenEvent.Init.Post event,
            List<GuiEventListener> children,
            Object list,
            AbstractWidget grid,
            int at) {

        // grid may be null when make threw before returning. Errors here are only logged, so
        // takeOver still returns false.
        try {
            LISTS.remove(list);
            if (grid != null) event.removeListener(grid);
            // The list is restored only if it is absent from children. It is added through
            // addListener, removed from f_169369_, then moved back to index at.
            if (list instanceof GuiEventListener l && !children.contains(l)) {
                event.addListener(l);
                event.getScreen().f_169369_.remove(l);
                children.remove(l);
                children.add(Math.min(at, children.size()), l);
            }
        } catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.warn("Could not put a vanilla list back: {}", e.toString());
        }
    }
}
