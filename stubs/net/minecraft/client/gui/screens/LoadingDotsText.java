// Stand-in for Minecraft's LoadingDotsText: only the members this project calls.
package net.minecraft.client.gui.screens;

/** Three dots, one of them big, that sweep back and forth every 300 ms. */
public final class LoadingDotsText {
    private static final String[] FRAMES = {"O o o", "o O o", "o o O", "o O o"};

    private LoadingDotsText() {}

    public static String m_232744_(long millis) {
        return FRAMES[(int) (millis / 300L % FRAMES.length)];
    }
}
