// Stand-in for Minecraft's RecipeBookComponent: only the members this project calls.
package net.minecraft.client.gui.screens.recipebook;

/** The recipe book beside an inventory: open or closed. */
public class RecipeBookComponent {
    private boolean visible;

    public boolean m_100385_() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
