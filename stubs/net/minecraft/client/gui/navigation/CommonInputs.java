// Stand-in for Minecraft's CommonInputs: only the members this project calls.
package net.minecraft.client.gui.navigation;

import org.lwjgl.glfw.GLFW;

public final class CommonInputs {
    private CommonInputs() {}

    /** Enter, keypad Enter or space: the keys that press a selected thing. */
    public static boolean m_278691_(int key) {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE;
    }
}
