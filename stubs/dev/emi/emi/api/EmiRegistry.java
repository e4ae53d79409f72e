// Stand-in for EMI's EmiRegistry: only the members this project calls.
package dev.emi.emi.api;

import net.minecraft.client.gui.screens.Screen;

public interface EmiRegistry {
    void addGenericExclusionArea(EmiExclusionArea<Screen> area);
}
