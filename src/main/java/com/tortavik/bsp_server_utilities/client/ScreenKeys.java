package com.tortavik.bsp_server_utilities.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Hands key presses and releases on this mod's own screens straight to the
 * screen and cancels the event, so no other listener handles them first.
 *
 * Escape is left to the normal handling. Other mods' screens and the chat
 * box are not touched.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class ScreenKeys {

    /**
     * The trailing dot means only classes inside this package tree match, not a sibling package
     * whose name merely starts the same way.
     */
    private static final String OURS = "com.tortavik.bsp_server_utilities.";

    private ScreenKeys() {}

    /**
     * Whether the screen is one of ours, judged by the package of its class.
     */
    public static boolean isOurs(Screen screen) {
        // A null screen counts as not ours, so both handlers return before touching it.
        return screen != null && screen.getClass().getName().startsWith(OURS);
    }

    /** HIGHEST so this runs before other listeners see the key. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        Screen screen = event.getScreen();
        // Escape passes through untouched so the normal close handling still runs.
        if (!isOurs(screen) || event.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) return;
        screen.m_7933_(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        // Cancelled only after the screen has had the key, so no later listener sees it.
        event.setCanceled(true);
    }

    /** The same for key releases. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyUp(ScreenEvent.KeyReleased.Pre event) {
        Screen screen = event.getScreen();
        if (!isOurs(screen) || event.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) return;
        screen.m_7920_(event.getKeyCode(), event.getScanCode(), event.getModifiers());
        event.setCanceled(true);
    }
}
