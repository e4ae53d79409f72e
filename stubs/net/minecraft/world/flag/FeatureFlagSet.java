// Stand-in for Minecraft's FeatureFlagSet: only the members this project calls.
package net.minecraft.world.flag;

/** Experimental feature flags; the stand-in has none, so there is only the empty set. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    /** of(): the empty set */
    public static FeatureFlagSet m_246902_() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return "FeatureFlagSet[]";
    }
}
