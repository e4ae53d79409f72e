// Stand-in for Minecraft's SoundType: only the members this project calls.
package net.minecraft.world.level.block;

/** A block's sound set, by name; no sound is played by the stand-in. */
public class SoundType {
    /** METAL */
    public static final SoundType f_56743_ = new SoundType("metal");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
