// Stand-in for Minecraft's Direction: only the members this project calls.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int dx, dy, dz, data2d;

    Direction(int dx, int dy, int dz, int data2d) { this.dx = dx; this.dy = dy; this.dz = dz; this.data2d = data2d; }

    public int m_122429_() { return dx; }
    public int m_122430_() { return dy; }
    public int m_122431_() { return dz; }
    public int m_122416_() { return data2d; } // get2DDataValue

    /** getOpposite */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }
    /** getClockWise (seen from above) */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("no clockwise of " + this);
        };
    }
    /** getCounterClockWise */
    public Direction m_122428_() { return m_122427_().m_122424_(); }

    /** toYRot */
    public float m_122435_() { return (data2d & 3) * 90f; }

    /** from2DDataValue */
    public static Direction m_122407_(int v) {
        // A negative value wraps with floorMod here, so -1 gives EAST. Minecraft indexes by abs(v
        // % 4), which gives WEST for -1.
        for (Direction d : values()) if (d.data2d == Math.floorMod(v, 4)) return d;
        return NORTH;
    }
    /** fromYRot */
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    /** getName */
    public String m_122433_() { return name().toLowerCase(Locale.ROOT); }
    public String m_7912_() { return m_122433_(); }
    /** byName */
    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.m_122433_().equals(name)) return d;
        return null;
    }
    @Override public String toString() { return m_122433_(); }
}
