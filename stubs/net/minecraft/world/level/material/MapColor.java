// Stand-in for Minecraft's MapColor: only the members this project calls.
package net.minecraft.world.level.material;

/** A map colour: an id and an RGB value. */
public class MapColor {
    /** COLOR_BLACK */
    public static final MapColor f_283927_ = new MapColor(29, 0x191919);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
