// Stand-in for Minecraft's RandomSource: only the members this project calls.
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps java.util.Random as a class, while in the game RandomSource is an interface.
 */
public class RandomSource {
    private final Random random;

    private RandomSource(Random random) { this.random = random; }

    /** create() */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }
    /** create(seed) */
    public static RandomSource m_216335_(long seed) { return new RandomSource(new Random(seed)); }

    public void m_188584_(long seed) { random.setSeed(seed); } // setSeed
    public int m_188502_() { return random.nextInt(); }         // nextInt()
    public int m_188503_(int bound) { return random.nextInt(bound); }
    public long m_188505_() { return random.nextLong(); }
    public boolean m_188499_() { return random.nextBoolean(); }
    public float m_188501_() { return random.nextFloat(); }
    public double m_188500_() { return random.nextDouble(); }
}
