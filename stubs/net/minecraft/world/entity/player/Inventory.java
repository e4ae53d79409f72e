// Stand-in for Minecraft's Inventory: only the members this project calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's slots: 36 main (0-8 the hotbar), 4 armour, 1 offhand; slot numbers run in that order. */
public class Inventory {
    public final List<ItemStack> f_35974_ = emptyList(36); // items
    public final List<ItemStack> f_35975_ = emptyList(4);  // armor
    public final List<ItemStack> f_35976_ = emptyList(1);  // offhand
    /** selected hotbar slot */
    public int f_35977_;

    /**
     * Arrays.asList gives a fixed-size list that accepts null in set, unlike Minecraft's
     * NonNullList, which throws on null.
     */
    private static List<ItemStack> emptyList(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return Arrays.asList(a);
    }

    private List<ItemStack> part(int slot) {
        if (slot < 36) return f_35974_;
        return slot < 40 ? f_35975_ : f_35976_;
    }
    private static int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int m_6643_() { return 41; }                                     // getContainerSize
    public ItemStack m_8020_(int slot) {                                    // getItem
        // A negative slot gives EMPTY in this stub, unlike Minecraft, where it reaches the main
        // list's get and throws.
        return slot < 0 || slot >= 41 ? ItemStack.f_41583_ : part(slot).get(index(slot));
    }
    public void m_6836_(int slot, ItemStack stack) {                        // setItem
        if (slot >= 0 && slot < 41) part(slot).set(index(slot), stack);
    }
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }          // getSelected
    /** removeItem(slot, count): takes up to count from the slot. */
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int n = Math.min(count, s.m_41613_());
        ItemStack out = s.m_255036_(n);
        s.m_41774_(n);
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }
    /** countItem */
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < 41; i++) {
            ItemStack s = m_8020_(i);
            if (s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }
    /** add: merges into like stacks, then empty main slots; shrinks the given stack by what fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        // Minecraft first tries the selected hotbar slot and the offhand before the other slots;
        // this stub merges only into the 36 main slots, in index order.
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                if (move > 0) {
                    s.m_41764_(s.m_41613_() + move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, stack.m_255036_(move));
                stack.m_41774_(move);
            }
        }
        return stack.m_41613_() < before || stack.m_41619_();
    }
    /** clearContent */
    public void m_6211_() {
        for (int i = 0; i < 41; i++) m_6836_(i, ItemStack.f_41583_);
    }
}
