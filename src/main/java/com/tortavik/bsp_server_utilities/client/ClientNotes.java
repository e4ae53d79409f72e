package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.NotesCountPacket;
import com.tortavik.bsp_server_utilities.web.WebNotes;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The open notes a player has, by id and by name, for the hovers to read.
 */
public final class ClientNotes {

    /**
     * Both maps are replaced whole by accept and never changed in place; volatile so other threads
     * reading hovers see the new maps.
     */
    private static volatile Map<UUID, WebNotes.Count> byId = Map.of();
    private static volatile Map<String, WebNotes.Count> byName = Map.of();

    private ClientNotes() {}

    /**
     * Both ways round: by id, and by lower-cased name when there is one.
     */
    public static void accept(NotesCountPacket p) {
        // Built fresh and published only when complete. A duplicate id or name keeps the last
        // count in the packet.
        Map<UUID, WebNotes.Count> ids = new HashMap<>();
        Map<String, WebNotes.Count> names = new HashMap<>();
        for (WebNotes.Count c : p.counts()) {
            ids.put(c.id(), c);
            // Empty names are left out, so an empty name never finds a count.
            if (!c.name().isEmpty()) names.put(c.name().toLowerCase(Locale.ROOT), c);
        }
        // The two maps are written one after the other, so a reader in between can see new ids
        // with old names.
        byId = ids;
        byName = names;
    }

    @Nullable
    public static WebNotes.Count of(@Nullable UUID id, @Nullable String name) {
        // The id wins; the name is only a fallback, compared lower-cased with Locale.ROOT so the
        // default locale cannot change the match.
        WebNotes.Count c = id == null ? null : byId.get(id);
        return c != null ? c : name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The hover lines for a count.
     */
    public static List<Component> lines(WebNotes.Count c, long now) {
        // The age is clamped at zero, so a note stamped after now shows as just written, not a
        // negative time.
        return List.of(
                Component.m_237113_(Tr.t(c.n() == 1 ? "notes.one" : "notes.many", c.n()))
                        .m_130940_(ChatFormatting.GOLD),
                // Who wrote the newest note, and how long ago.
                Component.m_237113_(Tr.t("notes.newest", c.by(), StaffFace.ago(Math.max(0, now - c.at()))))
                        .m_130940_(ChatFormatting.GRAY),
                Component.m_237113_(Tr.t("notes.read_on_panel")).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Draw the hover for the player under the mouse, if they have notes.
     */
    public static void hover(GuiGraphics g, Font font, @Nullable UUID id, @Nullable String name, int mx, int my) {
        WebNotes.Count c = of(id, name);
        if (c == null) return;

        Screen screen = Minecraft.m_91087_().f_91080_;
        List<FormattedCharSequence> lines = lines(c, System.currentTimeMillis()).stream()
                .map(Component::m_7532_).toList();
        // On a screen, handed to the screen for its next render pass; without one, drawn here.
        if (screen != null) screen.m_257959_(lines);
        else g.m_280245_(font, lines, mx, my);
    }
}
