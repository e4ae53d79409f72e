// Stand-in for Minecraft's InventoryMenu: only the members this project calls.
package net.minecraft.world.inventory;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu: slot 0 the craft result, 1-4 the craft grid, 5-8 armour (head first),
 * 9-35 the main inventory, 36-44 the hotbar, 45 the offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private final List<ItemStack> craft = Arrays.asList(ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
            ItemStack.f_41583_, ItemStack.f_41583_);

    public InventoryMenu(Inventory inv) {
        for (int i = 0; i < 5; i++) f_38839_.add(new Slot(craft, i));
        for (int i = 0; i < 4; i++) f_38839_.add(new Slot(inv.f_35975_, 3 - i));
        for (int i = 9; i < 36; i++) f_38839_.add(new Slot(inv.f_35974_, i));
        for (int i = 0; i < 9; i++) f_38839_.add(new Slot(inv.f_35974_, i));
        f_38839_.add(new Slot(inv.f_35976_, 0));
    }
}
