/*
 * Looks up client translations by adding the mod's gui prefix to each short key and passing the
 * format arguments through.
 */
package com.tortavik.bsp_server_utilities.client;

import net.minecraft.client.resources.language.I18n;

/** Client-side translation helper. */
final class Tr {

    private static final String PREFIX = "gui.bsp_server_utilities.";

    private Tr() {}

    static String t(String key, Object... args) {
        return I18n.m_118938_(PREFIX + key, args);
    }
}
