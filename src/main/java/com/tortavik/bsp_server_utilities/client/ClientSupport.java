package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.SupportLinkPacket;
import com.tortavik.bsp_server_utilities.support.SupportLinks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The support link the server offers, and the screen that opens it.
 */
public final class ClientSupport {

    /** The link on offer, or empty when there is not one. */
    private static String link = "";

    private ClientSupport() {}

    /** Remember the link if it is usable, or forget it. */
    public static void acceptLink(SupportLinkPacket p) {
        // An unusable link clears the stored one rather than keeping the old link.
        link = SupportLinks.usable(p.link()) ? SupportLinks.tidy(p.link()) : "";
    }

    /**
     * Open the support screen on top of whatever is open.
     *
     * <p>When a support screen is already open, the new one goes back to that screen's parent
     * rather than to it.
     */
    public static void open(String link) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Checked again here because callers pass any string; an unusable link opens nothing.
        if (!SupportLinks.usable(link)) return;

        // A new support screen takes its parent from the open one, so support screens never stack
        // on each other.
        Screen under = minecraft.f_91080_ instanceof SupportScreen open ? open.parent() : minecraft.f_91080_;
        minecraft.m_91152_(new SupportScreen(link, under));
    }

    /** The link now offered. Empty when there is not one. */
    public static String link() {
        return link;
    }

    /**
     * Only logging out clears the link; the server offers a new one after joining.
     */
    public static void register() {
        // Forget the link when leaving the server.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> reset());
    }

    /** Drop what the server had offered. */
    public static void reset() {
        link = "";
    }
}
