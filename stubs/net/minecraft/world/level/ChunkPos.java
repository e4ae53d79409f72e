// Stand-in for Minecraft's ChunkPos: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_; // x
    public final int f_45579_; // z

    public ChunkPos(int x, int z) { this.f_45578_ = x; this.f_45579_ = z; }
    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    /** toLong */
    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }
    /** asLong(x, z) */
    public static long m_45589_(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    public int m_45604_() { return f_45578_ << 4; }        // getMinBlockX
    public int m_45605_() { return f_45579_ << 4; }        // getMinBlockZ
    public int m_45608_() { return (f_45578_ << 4) + 15; } // getMaxBlockX
    public int m_45609_() { return (f_45579_ << 4) + 15; } // getMaxBlockZ
    /** getMiddleBlockPosition(y) */
    public BlockPos m_151394_(int y) { return new BlockPos(m_45604_() + 7, y, m_45605_() + 7); }
    /** getWorldPosition */
    public BlockPos m_45615_() { return new BlockPos(m_45604_(), 0, m_45605_()); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }
    /**
     * The hash comes from the packed long, so its values differ from the game's ChunkPos, though
     * equal positions still hash alike.
     */
    @Override public int hashCode() { return Long.hashCode(m_45588_()); }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
