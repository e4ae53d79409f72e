// Stand-in for Minecraft's Rect2i: only the members this project calls.
package net.minecraft.client.renderer;

/** A rectangle: x, y, width, height. */
public class Rect2i {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int m_110085_() { return x; }

    public int m_110086_() { return y; }

    public int m_110090_() { return width; }

    public int m_110091_() { return height; }

    @Override
    public String toString() {
        return "Rect2i[" + x + ", " + y + ", " + width + "x" + height + "]";
    }
}
