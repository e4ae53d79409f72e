/*
 * Registers a JEI plugin with one global GUI handler that reports the support and talk buttons'
 * rectangles as extra areas. JEI calls the handler with no arguments, so the screen is read from
 * the client each time the handler is called. Both buttons go through the same null filter.
 */
package com.tortavik.bsp_server_utilities.compat.jei;

import com.tortavik.bsp_server_utilities.client.SupportButton;
import com.tortavik.bsp_server_utilities.client.TalkButton;

import java.util.Collection;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

/** Keeps JEI's panels clear of the support and talk buttons. */
@JeiPlugin
public class SupportJeiPlugin implements IModPlugin {
    /**
     * The identifier JEI keys this plugin by.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("bsp_server_utilities", "support");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration reg) {
        reg.addGlobalGuiHandler(new IGlobalGuiHandler() {
            @Override
            public Collection<Rect2i> getGuiExtraAreas() {
                Screen screen = Minecraft.m_91087_().f_91080_;
                java.util.List<Rect2i> out = new java.util.ArrayList<>(2);
                // The array always has two slots, one per button. A null slot is skipped, so the
                // list holds zero, one or two rectangles.
                for (int[] r : new int[][] { SupportButton.area(screen), TalkButton.area(screen) }) {
                    if (r != null) out.add(new Rect2i(r[0], r[1], r[2], r[3]));
                }
                return out;
            }
        });
    }
}
