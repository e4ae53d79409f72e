// Stand-in for Minecraft's Mth: only the members this project calls.
package net.minecraft.util;

public class Mth {
    /** clamp */
    public static int m_14045_(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }
    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** ceil */
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    /** wrapDegrees: into [-180, 180) */
    public static float m_14177_(float deg) {
        float f = deg % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }
}
