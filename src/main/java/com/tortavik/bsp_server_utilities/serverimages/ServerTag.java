package com.tortavik.bsp_server_utilities.serverimages;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * The tag that names a server in chat. It is a translation kept in its own font; where
 * the translation is missing it falls back to the server's name in brackets. Hovering
 * over it names the server.
 */
public final class ServerTag {
    private ServerTag() {}

    /** Shared translation key prefix for one server's tag. */
    public static final String KEY = "bsp_server_utilities.server_image.";

    /** The font that carries every server's tag character. */
    public static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath(
            "bsp_server_utilities", "server_tags");

    /** The translation key for one server's tag. */
    public static String key(String server) {
        // Locale.ROOT keeps the key the same on every system locale. For example, "Lobby" gives
        // "bsp_server_utilities.server_image.lobby".
        return KEY + server.toLowerCase(Locale.ROOT);
    }

    /** The tag for one server. */
    public static MutableComponent of(String server) {
        Component bracketed = Component.m_237113_("[" + server + "]").m_130940_(ChatFormatting.GRAY);
        // The fallback text "%s" takes the bracketed gray name, so a missing translation shows
        // "[Lobby]". The font, white colour and hover apply to the whole tag.
        return Component.m_264642_(key(server), "%s", new Object[]{bracketed})
                .m_130938_(s -> s.m_131150_(FONT).m_131140_(ChatFormatting.WHITE)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(server).m_130940_(ChatFormatting.WHITE))));
    }
}
