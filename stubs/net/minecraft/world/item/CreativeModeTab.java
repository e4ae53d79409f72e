// Stand-in for Minecraft's CreativeModeTab: only the members this project calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.network.chat.Component;

/** A creative tab: a name, a kind and the stacks it shows. */
public class CreativeModeTab {
    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    private final Component displayName;
    private final Type type;
    private final Collection<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName, Type type) {
        this.displayName = displayName;
        this.type = type;
    }

    /** getType */
    public Type m_257962_() {
        return type;
    }

    /** getDisplayItems: the live collection; the tab-contents event adds the mods' stacks to it. */
    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    /** getDisplayName */
    public Component m_40786_() {
        return displayName;
    }

    /** getIconItem: the first stack shown, or EMPTY */
    public ItemStack m_40787_() {
        return displayItems.isEmpty() ? ItemStack.f_41583_ : displayItems.iterator().next();
    }
}
