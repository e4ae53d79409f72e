// Stand-in for Minecraft's InventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The survival inventory; with the recipe book open (on a wide screen) the panel moves right. */
public class InventoryScreen extends AbstractContainerScreen<Player> {
    private final RecipeBookComponent recipeBook = new RecipeBookComponent();

    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (recipeBook.m_100385_() && f_96543_ >= 379) f_97735_ = 177 + (f_96543_ - f_97726_ - 200) / 2;
    }

    public RecipeBookComponent m_5564_() {
        return recipeBook;
    }
}
