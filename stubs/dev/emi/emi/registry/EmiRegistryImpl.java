// Stand-in for EMI's EmiRegistryImpl: only the members this project calls.
package dev.emi.emi.registry;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.EmiExclusionArea;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.widget.Bounds;

import net.minecraft.client.gui.screens.Screen;

/** Keeps what plugins register; the exclusion areas for a screen can be read back. */
public class EmiRegistryImpl implements EmiRegistry {
    private final List<EmiExclusionArea<Screen>> genericExclusionAreas = new ArrayList<>();

    @Override
    public void addGenericExclusionArea(EmiExclusionArea<Screen> area) {
        genericExclusionAreas.add(area);
    }

    public List<EmiExclusionArea<Screen>> getGenericExclusionAreas() {
        return genericExclusionAreas;
    }

    /** Every area the registered plugins exclude on this screen. */
    public List<Bounds> exclusionAreas(Screen screen) {
        List<Bounds> out = new ArrayList<>();
        for (EmiExclusionArea<Screen> a : genericExclusionAreas) a.addExclusionArea(screen, out::add);
        return out;
    }
}
