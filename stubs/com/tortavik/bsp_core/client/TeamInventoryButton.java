// Stand-in for BSP-Core's TeamInventoryButton (client): only the members this project calls.
package com.tortavik.bsp_core.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The team key BSP-Core puts in an inventory screen's corner; other keys line up after it. */
public final class TeamInventoryButton {
    private TeamInventoryButton() {}

    public static class Corner extends Button {
        public Corner(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), b -> {}, f_252438_);
        }
    }
}
