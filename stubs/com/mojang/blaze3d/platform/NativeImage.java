// Stand-in for Minecraft's NativeImage: only the members this project calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image as a plain pixel array (ABGR ints, as the game stores them); PNG in and out via ImageIO. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a readable PNG");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) out.m_84988_(x, y, swap(img.getRGB(x, y)));
        return out;
    }

    /** ARGB <-> ABGR: swaps the red and blue bytes. */
    private static int swap(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    /** Reads the bound GL texture into the image: there is no GL, so the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    /** Turns the image upside down. */
    public void m_85122_() {
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int a = y * width, b = (height - 1 - y) * width;
            System.arraycopy(pixels, a, row, 0, width);
            System.arraycopy(pixels, b, pixels, a, width);
            System.arraycopy(row, 0, pixels, b, width);
        }
    }

    /** Copies a w x h block from (srcX, srcY) here to (dstX, dstY) in dest, optionally mirrored. */
    public void m_260930_(NativeImage dest, int srcX, int srcY, int dstX, int dstY, int w, int h,
            boolean flipX, boolean flipY) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = flipX ? w - 1 - x : x;
                int sy = flipY ? h - 1 - y : y;
                dest.m_84988_(dstX + x, dstY + y, m_84985_(srcX + sx, srcY + sy));
            }
        }
    }

    /** The image as PNG bytes. */
    public byte[] m_85121_() throws IOException {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, swap(pixels[y * width + x]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", out)) throw new IOException("No PNG writer");
        return out.toByteArray();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
