// Stand-in for Minecraft's DifficultyInstance: only the members this project calls.
package net.minecraft.world;

/** The local difficulty at a place; the stand-in keeps a plain number. */
public class DifficultyInstance {
    private final float effective;

    public DifficultyInstance(float effective) { this.effective = effective; }

    /** getEffectiveDifficulty */
    public float m_19056_() { return effective; }
}
