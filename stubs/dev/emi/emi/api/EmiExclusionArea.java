// Stand-in for EMI's EmiExclusionArea: only the members this project calls.
package dev.emi.emi.api;

import java.util.function.Consumer;

import dev.emi.emi.api.widget.Bounds;

/** Names the areas of a screen EMI must keep clear of. */
@FunctionalInterface
public interface EmiExclusionArea<T> {
    void addExclusionArea(T screen, Consumer<Bounds> consumer);
}
