// Stand-in for Minecraft's FluidState: only the members this project calls.
package net.minecraft.world.level.material;

/** The stand-in has no fluids: every block's fluid state is EMPTY. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    /** isEmpty */
    public boolean m_76178_() {
        return this == EMPTY;
    }
}
