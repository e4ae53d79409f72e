/*
 * Client-side admin tab that edits the server's idle-chunk unloading settings on the left and, on
 * the right, lists either every player with machines or one picked player's machines. open() asks
 * the server for fresh data, and accept() stores the reply as both the displayed data and the
 * editable settings. tick() repeats that request every REFRESH_TICKS. Each render rebuilds the
 * frame's clickable Ui.Hit areas, and their lambdas either edit settings through set(), send a
 * one-off action packet, or change the local view state (picked, scroll, adding, unloadSureUntil).
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.network.AdminChunksEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminChunksPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Chunks tab: unload idle players' machines.
 *
 * <p>Clicking a row switches the right-hand card from everyone with machines
 * and how recently each was on to one player's own machines; the footer
 * button switches it back.
 */
final class ChunksTab {

    private static final int LEFT_X = 8;
    private static final int TOP = 22;
    private static final int LEFT_W = 150;
    private static final int BOX_H = 158;
    /**
     * The right card starts 8 px after the left box ends: 8 + 150 + 8 = 166.
     */
    private static final int RIGHT_X = LEFT_X + LEFT_W + 8;
    private static final int RIGHT_W = 170;
    private static final int ROW = 10;
    /** Re-fetch metrics this often (ticks) so counts and "here" stay live. */
    private static final int REFRESH_TICKS = 100;
    /**
     * Text scale factors passed to Ui.text and Ui.width; widths measured at one scale only line up
     * with text drawn at that same scale.
     */
    private static final float TINY = 0.6f;
    private static final float SMALL = 0.7f;
    private static final int GREEN = 0xFF8FE04A;
    private static final int AMBER = 0xFFF2B544;
    private static final int RED = 0xFFFF6B5C;
    private static final int GREY = 0xFF6B7280;

    private final AdminScreen host;
    @Nullable
    private AdminChunksPacket data;
    /**
     * Local copy that set() changes right away so the UI reacts before the server answers; every
     * accept() overwrites it with the server's version.
     */
    private ChunkSettings settings = ChunkSettings.DEFAULTS;

    /** Who is picked in the right-hand card; {@code null} = everyone. */
    @Nullable
    private UUID picked;
    /**
     * One scroll offset is shared by both right-hand views; pick() resets it, and each draw method
     * clamps it to its own list before use.
     */
    private int scroll;
    private int refreshIn;

    /** 3-second sure window for unload-all. */
    private long unloadSureUntil;

    /** Whether the add-player field is open, and the field itself. */
    private boolean adding;
    @Nullable
    private EditBox nameBox;

    ChunksTab(AdminScreen host) {
        this.host = host;
    }

    /**
     * Resets the countdown before requesting, so a manual refresh from the footer also pushes the
     * next automatic one a full interval away.
     */
    void open() {
        refreshIn = REFRESH_TICKS;
        send(AdminChunksEditPacket.of(AdminChunksEditPacket.Action.REFRESH, ""));
    }

    private static void send(AdminChunksEditPacket p) {
        ServerUtilsNetwork.CHANNEL.sendToServer(p);
    }

    /**
     * Replaces settings wholesale, so any local edit the server has not applied is dropped on the
     * next reply.
     */
    void accept(AdminChunksPacket p) {
        this.data = p;
        this.settings = p.settings();
    }

    /**
     * The sanitised value is both stored and sent, so the screen shows exactly what the server is
     * asked to apply.
     */
    private void set(ChunkSettings next) {
        settings = next.sanitised();
        send(new AdminChunksEditPacket(AdminChunksEditPacket.Action.SETTINGS, "", settings));
    }

    /**
     * The name field only exists while the add-player form is open, hence the null check.
     */
    void tick() {
        if (nameBox != null) {
            nameBox.m_94120_();
        }
        // Pre-decrement: with REFRESH_TICKS at 100, the 100th tick after open() reaches 0 and
        // calls open() again, which resets the counter.
        if (--refreshIn <= 0) {
            open();
        }
    }

    // ---- widgets & render --------------------------------------------------

    void addWidgets(int x, int y) {
        // Cleared on every rebuild so the ADD handler never reads a field from an earlier layout;
        // a new one is made only while adding is true.
        nameBox = null;
        if (adding) {
            // Placed inside the left box, 20 px above its bottom edge (y + 22 + 158 - 20 = y +
            // 160), on the same row as the ADD button drawn by drawSettings.
            nameBox = new EditBox(host.font(), x + LEFT_X + 6,
                    y + TOP + BOX_H - 20, 92, 12,
                    Component.m_237113_(Tr.t("chunks.player_name")));
            nameBox.m_94199_(16);
            host.add(nameBox);
        }
    }

    /**
     * Settings are drawn first, then exactly one right-hand view chosen by picked, then the
     * footer; every clickable area is appended to hits in that order.
     */
    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        drawSettings(g, x, y, mx, my, hits);
        if (picked != null) {
            drawPlayer(g, x, y, mx, my, hits);
        } else {
            drawEveryone(g, x, y, mx, my, hits);
        }

        // Footer: left intro + right context button.
        Font font = host.font();
        // The footer button's top sits 8 px margin plus its 14 px height above y + 210.
        int fy = y + 210 - 8 - 14;
        String key = Tr.t(picked != null ? "chunks.players" : "chunks.refresh");
        int kw = Ui.width(font, key, TINY) + 16;
        // Right-aligns the button 8 px inside x + 344; e.g. a label 30 px wide gives kw = 46 and
        // kx = x + 290.
        int kx = x + 344 - 8 - kw;
        // The intro text is cut to the space left of the button, less 16 px of padding.
        Ui.text(g, font, Ui.fit(font, Tr.t("chunks.footer"), kx - x - 16, TINY),
                x + 8, fy + 5, 0xFF9AA3B5, TINY);
        Ui.frame(g, kx, fy, kw, 14, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(key).m_130940_(ChatFormatting.BOLD),
                kx + 8, fy + 5, 0xFF9AA3B5, TINY);
        // The same button either returns to the everyone view or forces a refresh, matching the
        // label chosen above.
        hits.add(new Ui.Hit(kx, fy, kw, 14,
                picked != null ? () -> pick(null) : this::open));
    }

    /**
     * Switching views disarms the unload confirmation and starts the new list from its top row.
     */
    private void pick(@Nullable UUID player) {
        picked = player;
        unloadSureUntil = 0;
        scroll = 0;
    }

    // ---- left: settings ----------------------------------------------------

    private void drawSettings(GuiGraphics g, int x, int y, int mx, int my,
            List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LEFT_X;
        int ly = y + TOP;
        int ix = lx + 6;
        int iw = LEFT_W - 12;
        Ui.inset(g, lx, ly, LEFT_W, BOX_H);

        Ui.text(g, font, Component.m_237113_(Tr.t("chunks.unloading"))
                .m_130940_(ChatFormatting.BOLD), ix, ly + 5, 0xFFB58CFF, TINY);

        // Enabled toggle.
        boolean on = settings.enabled();
        // Draws a 14×6 switch track whose 5 px knob sits on the right when enabled and on the left
        // when disabled.
        g.m_280509_(ix, ly + 17, ix + 14, ly + 23,
                on ? 0xFF3D2F5C : 0xFF2A2F3A);
        g.m_280509_(on ? ix + 8 : ix + 1, ly + 18, on ? ix + 13 : ix + 6,
                ly + 22, on ? 0xFFB58CFF : 0xFF9AA3B5);
        Ui.text(g, font, Ui.fit(font, Tr.t("chunks.enabled"), iw - 20, SMALL),
                ix + 19, ly + 17, on ? 0xFFE6EAF2 : 0xFF9AA3B5, SMALL);
        // The hit spans the whole row, and the click flips only enabled while keeping minutes,
        // exempt mods and always-loaded players.
        hits.add(new Ui.Hit(ix, ly + 15, iw, 10,
                () -> set(with(!settings.enabled(), settings.minutes(),
                        settings.exemptMods(), settings.alwaysLoaded()))));

        // After N min away.
        int sy = ly + 29;
        Ui.text(g, font, Tr.t("chunks.after").toUpperCase(Locale.ROOT),
                ix, sy + 3, 0xFF9AA3B5, TINY);
        String unit = Tr.t("chunks.min_away");
        int uw = Ui.width(font, unit, TINY);
        // Right-aligns the stepper cluster (12 px minus, 26 px value box, 12 px plus = 50 px) plus
        // a 4 px gap in front of the unit text.
        int sx = ix + iw - uw - 4 - 50;
        // Minus is disabled at 1 and plus at 60, so the stepper itself never leaves 1..60;
        // disabled keys register no hit.
        key(g, sx, sy, "−", settings.minutes() > 1, mx, my, hits,
                () -> set(withMinutes(settings.minutes() - 1)));
        g.m_280509_(sx + 12, sy, sx + 38, sy + 11, 0xFF0C0E12);
        Ui.frame(g, sx + 12, sy, 26, 11, 0xFF2A2F3A);
        String v = Integer.toString(settings.minutes());
        Ui.text(g, font, Component.m_237113_(v).m_130940_(ChatFormatting.BOLD),
                sx + 12 + (26 - Ui.width(font, v, SMALL)) / 2, sy + 2,
                0xFFE6EAF2, SMALL);
        key(g, sx + 38, sy, "+", settings.minutes() < 60, mx, my, hits,
                () -> set(withMinutes(settings.minutes() + 1)));
        Ui.text(g, font, unit, ix + iw - uw, sy + 3, 0xFF9AA3B5, TINY);

        // Never unload mods → chips.
        Ui.text(g, font, Tr.t("chunks.never").toUpperCase(Locale.ROOT),
                ix, ly + 46, 0xFF9AA3B5, TINY);
        int cx = ix;
        int cy = ly + 54;
        // The first chip is locked, greyed and given no action, so it can never be toggled.
        cx = chip(g, cx, cy, ix, iw, Tr.t("chunks.bsp_core_always"),
                false, true, hits, null);
        List<String> mods = data == null ? List.of() : data.mods();
        for (String mod : mods) {
            // Wraps to a new 13 px row when the chip's estimated width (text + 8, capped at 60)
            // would pass the box's right edge.
            if (cx + Math.min(60, Ui.width(font, mod, TINY) + 8) > ix + iw) {
                cx = ix;
                cy += 13;
            }
            // Rows start at ly + 54, so rows at 54, 67 and 80 are drawn and the fourth (93 > 84)
            // stops the loop; mods beyond that are not shown.
            if (cy > ly + 84) {
                break;
            }
            boolean exempt = settings.exemptMods().contains(mod);
            // Toggles membership: List.remove returns false when the mod was absent, and only then
            // is it added.
            cx = chip(g, cx, cy, ix, iw, mod, exempt, false, hits, () -> {
                List<String> next = new ArrayList<>(settings.exemptMods());
                if (!next.remove(mod)) {
                    next.add(mod);
                }
                set(with(settings.enabled(), settings.minutes(), next,
                        settings.alwaysLoaded()));
            });
        }

        // Always loaded → chips with ×.
        Ui.text(g, font, Tr.t("chunks.always").toUpperCase(Locale.ROOT),
                ix, ly + 100, 0xFF9AA3B5, TINY);
        cx = ix;
        cy = ly + 108;
        // Rows start at ly + 108, so rows at 108 and 121 fit and a third (134 > 121) stops the
        // loop.
        for (ChunkSettings.Player p : settings.alwaysLoaded()) {
            String label = p.name() + " ×";
            if (cx + Math.min(60, Ui.width(font, label, TINY) + 8) > ix + iw) {
                cx = ix;
                cy += 13;
            }
            if (cy > ly + 121) {
                break;
            }
            // Clicking removes every entry with that player's id, then saves through set().
            cx = chip(g, cx, cy, ix, iw, label, true, false, hits, () -> {
                List<ChunkSettings.Player> next = new ArrayList<>(settings.alwaysLoaded());
                next.removeIf(o -> o.id().equals(p.id()));
                set(with(settings.enabled(), settings.minutes(),
                        settings.exemptMods(), next));
            });
        }

        // Add player: link → name field + ADD.
        if (!adding) {
            String add = Tr.t("chunks.add_player");
            Ui.text(g, font, Component.m_237113_(add)
                    .m_130940_(ChatFormatting.BOLD), ix, ly + 140, 0xFFB58CFF, TINY);
            // Sets adding and asks the host to rebuild, so addWidgets runs again and creates the
            // name field.
            hits.add(new Ui.Hit(ix, ly + 137, Ui.width(font, add, TINY) + 4, 10, () -> {
                adding = true;
                host.rebuildTab();
            }));
        } else {
            int kx = ix + 96;
            g.m_280509_(kx, ly + 138, kx + 40, ly + 150, 0xFFB58CFF);
            String addText = Tr.t("chunks.add");
            Ui.text(g, font, Component.m_237113_(addText)
                    .m_130940_(ChatFormatting.BOLD),
                    kx + (40 - Ui.width(font, addText, TINY)) / 2,
                    ly + 142, 0xFF10151C, TINY);
            // Sends the trimmed name only when the field has non-blank text; either way the form
            // closes. Settings are not edited locally, so the list changes only when a later reply
            // reaches accept().
            hits.add(new Ui.Hit(kx, ly + 138, 40, 12, () -> {
                if (nameBox != null && !nameBox.m_94155_().isBlank()) {
                    send(AdminChunksEditPacket.of(AdminChunksEditPacket.Action.ADD_ALWAYS,
                            nameBox.m_94155_().strip()));
                }
                adding = false;
                host.rebuildTab();
            }));
        }
    }

    /**
     * Every edited settings object keeps the revision of the settings it was built from.
     */
    private ChunkSettings with(boolean enabled, int minutes,
            List<String> mods, List<ChunkSettings.Player> always) {
        return new ChunkSettings(enabled, minutes, mods, always, settings.revision());
    }

    private ChunkSettings withMinutes(int minutes) {
        return with(settings.enabled(), minutes, settings.exemptMods(),
                settings.alwaysLoaded());
    }

    /**
     * Cuts the label to 56 px, draws a chip of text width + 8, and returns the x for the next chip
     * with a 3 px gap. A null action makes the chip inert; locked greys the text whatever the on
     * state.
     */
    private int chip(GuiGraphics g, int x, int y, int left, int w, String label,
            boolean on, boolean locked, List<Ui.Hit> hits, @Nullable Runnable action) {
        Font font = host.font();
        String s = Ui.fit(font, label, 56, TINY);
        int cw = Ui.width(font, s, TINY) + 8;
        g.m_280509_(x, y, x + cw, y + 11, 0xFF0C0E12);
        Ui.frame(g, x, y, cw, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
        Ui.text(g, font, s, x + 4, y + 3,
                locked ? GREY : (on ? 0xFFB58CFF : 0xFFE6EAF2), TINY);
        if (action != null) {
            hits.add(new Ui.Hit(x, y, cw, 11, action));
        }
        return x + cw + 3;
    }

    /**
     * A 12×11 button that highlights on hover and registers a hit only when enabled.
     */
    private void key(GuiGraphics g, int x, int y, String label, boolean enabled,
            int mx, int my, List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        boolean hover = enabled && mx >= x && mx < x + 12 && my >= y && my < y + 11;
        g.m_280509_(x, y, x + 12, y + 11, hover ? 0xFF3A404C : 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (12 - Ui.width(font, label, SMALL)) / 2, y + 2,
                enabled ? 0xFFE6EAF2 : 0xFF5A6170, SMALL);
        if (enabled) {
            hits.add(new Ui.Hit(x, y, 12, 11, action));
        }
    }

    /**
     * Always-loaded status takes precedence over online or away state.
     */
    private String where(AdminChunksPacket.PlayerRow p) {
        if (settings.alwaysLoaded(p.id())) {
            return Tr.t("chunks.always_loaded");
        }
        return p.online() ? Tr.t("chunks.here") : Tr.t("chunks.away", StaffFace.ago(p.awayMs()));
    }

    private int whereColour(AdminChunksPacket.PlayerRow p) {
        if (settings.alwaysLoaded(p.id())) {
            return 0xFFFFD23A;
        }
        // Offline players are amber while their away time is still below settings.awayMs() and
        // grey once it reaches that value; always-loaded players are gold.
        return p.online() ? GREEN : (p.awayMs() < settings.awayMs() ? AMBER : GREY);
    }

    // ---- right: everyone ---------------------------------------------------

    private void drawEveryone(GuiGraphics g, int x, int y, int mx, int my,
            List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X;
        int py = y + TOP;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);

        Ui.text(g, font, Tr.t("chunks.col_player").toUpperCase(Locale.ROOT),
                px + 5, py + 4, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("chunks.col_where").toUpperCase(Locale.ROOT),
                px + 58, py + 4, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("chunks.col_loaded"), px + RIGHT_W - 34, py + 4, GREEN, TINY);
        Ui.text(g, font, Tr.t("chunks.col_unloaded"), px + RIGHT_W - 16, py + 4, RED, TINY);

        List<AdminChunksPacket.PlayerRow> players =
                data == null ? List.of() : data.players();
        if (players.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t(data == null ? "chunks.waiting" : "chunks.none"), 160, TINY),
                    px + 5, py + 16, 0xFF9AA3B5, TINY);
        }

        // Eight 10 px rows from py + 13 end at py + 93, just above the no-owner section at py +
        // 98.
        int top = py + 13;
        int visible = 8;
        // Clamps scroll to 0..size − 8; e.g. 12 players allow 0..4, and 8 or fewer force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, players.size() - visible)));
        for (int i = 0; i < visible && scroll + i < players.size(); i++) {
            AdminChunksPacket.PlayerRow p = players.get(scroll + i);
            int ry = top + i * ROW;
            if (mx >= px && mx < px + RIGHT_W && my >= ry && my < ry + ROW) {
                g.m_280509_(px + 1, ry, px + RIGHT_W - 1, ry + ROW, 0x22B58CFF);
            }
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, p.name(), 50, SMALL))
                    .m_130940_(ChatFormatting.BOLD), px + 5, ry + 1, 0xFFE6EAF2, SMALL);
            Ui.text(g, font, Ui.fit(font, where(p), 72, TINY), px + 58, ry + 2,
                    whereColour(p), TINY);
            Ui.text(g, font, p.loaded() > 0 ? Integer.toString(p.loaded()) : "–",
                    px + RIGHT_W - 32, ry + 2, GREEN, TINY);
            Ui.text(g, font, p.unloaded() > 0 ? Integer.toString(p.unloaded()) : "–",
                    px + RIGHT_W - 14, ry + 2, RED, TINY);
            UUID id = p.id();
            // Copies the id so the click handler picks this row's player rather than reading a
            // loop variable later.
            hits.add(new Ui.Hit(px, ry, RIGHT_W, ROW, () -> pick(id)));
        }

        // Machines with no owner, each with its own restore/unload button.
        List<AdminChunksPacket.MachineRow> orphans = machinesOf(AdminChunksPacket.NOBODY);
        int oy = py + 98;
        g.m_280509_(px + 1, oy - 2, px + RIGHT_W - 1, oy - 1, 0xFF1C222C);
        Ui.text(g, font, Component.m_237113_(Tr.t("chunks.no_owner", orphans.size()))
                .m_130940_(ChatFormatting.BOLD), px + 5, oy + 2, 0xFFFFD23A, TINY);
        // Only the first five are listed, while the header count uses the full list size.
        for (int i = 0; i < Math.min(5, orphans.size()); i++) {
            AdminChunksPacket.MachineRow m = orphans.get(i);
            int ry = oy + 12 + i * 10;
            boolean unloaded = m.unloaded() > 0;
            Ui.text(g, font, Ui.fit(font, m.modId() + " · " + m.where(), 118, TINY),
                    px + 5, ry + 2, unloaded ? RED : 0xFF9AA3B5, TINY);
            String label = Tr.t(unloaded ? "chunks.restore" : "chunks.unload");
            int kw = 40;
            int kx = px + RIGHT_W - 4 - kw;
            g.m_280509_(kx, ry, kx + kw, ry + 9, 0xFF2A2F3A);
            Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                    kx + (kw - Ui.width(font, label, TINY)) / 2, ry + 2,
                    0xFFE6EAF2, TINY);
            String key = m.key();
            // The action is fixed when the frame is drawn: restore if this machine has unloaded
            // chunks, otherwise unload.
            hits.add(new Ui.Hit(kx, ry, kw, 9, () -> send(
                    AdminChunksEditPacket.of(unloaded
                            ? AdminChunksEditPacket.Action.RESTORE_MACHINE
                            : AdminChunksEditPacket.Action.UNLOAD_MACHINE, key))));
        }
    }

    /**
     * Filters the latest data's machines by owner id, in their received order; returns an empty
     * list before any data arrives.
     */
    private List<AdminChunksPacket.MachineRow> machinesOf(UUID player) {
        List<AdminChunksPacket.MachineRow> out = new ArrayList<>();
        if (data != null) {
            for (AdminChunksPacket.MachineRow m : data.machines()) {
                if (m.player().equals(player)) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    // ---- right: one player -------------------------------------------------

    private void drawPlayer(GuiGraphics g, int x, int y, int mx, int my,
            List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X;
        int py = y + TOP;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);

        // Looks the picked player up in the latest data; if there is no data or the player is
        // gone, only the waiting text is drawn and no action buttons are registered.
        AdminChunksPacket.PlayerRow p = data == null ? null
                : data.players().stream().filter(row -> row.id().equals(picked))
                .findFirst().orElse(null);
        if (p == null) {
            Ui.text(g, font, Ui.fit(font, Tr.t("chunks.waiting"), 160, TINY),
                    px + 5, py + 6, 0xFF9AA3B5, TINY);
            return;
        }
        Ui.text(g, font, Component.m_237113_(Ui.fit(font, p.name(), 70, 1f))
                .m_130940_(ChatFormatting.BOLD), px + 5, py + 4, 0xFFE6EAF2, 1f);
        String w = Ui.fit(font, where(p), 86, TINY);
        Ui.text(g, font, w, px + RIGHT_W - 5 - Ui.width(font, w, TINY),
                py + 6, whereColour(p), TINY);

        List<AdminChunksPacket.MachineRow> machines = machinesOf(p.id());
        int top = py + 18;
        int visible = 10;
        // Ten rows from py + 18; scroll is clamped to 0..size − 10 against this player's machines.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, machines.size() - visible)));
        for (int i = 0; i < visible && scroll + i < machines.size(); i++) {
            AdminChunksPacket.MachineRow m = machines.get(scroll + i);
            int ry = top + i * ROW;
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, m.modId(), 46, TINY))
                    .m_130940_(ChatFormatting.BOLD), px + 5, ry + 2, 0xFFE6EAF2, TINY);
            Ui.text(g, font, Ui.fit(font, m.where(), 86, TINY), px + 54, ry + 2,
                    0xFF9AA3B5, TINY);
            // Shows the unloaded chunk count in red when there is any, otherwise the loaded count
            // in green.
            String n = m.unloaded() > 0 ? Integer.toString(m.unloaded())
                    : Integer.toString(m.loaded());
            Ui.text(g, font, n, px + RIGHT_W - 12, ry + 2,
                    m.unloaded() > 0 ? RED : GREEN, TINY);
        }

        // Per-player actions: RESTORE NOW + UNLOAD (click twice within 3 seconds).
        int ky = py + BOX_H - 17;
        String r = Tr.t("chunks.restore_now");
        int rw = Ui.width(font, r, TINY) + 12;
        g.m_280509_(px + 5, ky, px + 5 + rw, ky + 13, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(r).m_130940_(ChatFormatting.BOLD),
                px + 11, ky + 4, 0xFFE6EAF2, TINY);
        UUID id = p.id();
        hits.add(new Ui.Hit(px + 5, ky, rw, 13, () -> send(
                AdminChunksEditPacket.of(AdminChunksEditPacket.Action.RESTORE_PLAYER,
                        id.toString()))));

        // Decides once per frame whether the confirmation label and bright fill are shown.
        boolean sure = System.currentTimeMillis() < unloadSureUntil;
        String u = Tr.t(sure ? "rules.sure" : "chunks.unload_now");
        // The width is always measured from the unload text, so the button keeps its size while
        // showing the confirmation text.
        int uw = Ui.width(font, Tr.t("chunks.unload_now"), TINY) + 12;
        int ux = px + 9 + rw;
        g.m_280509_(ux, ky, ux + uw, ky + 13, sure ? 0xFFD63B2F : 0xFF3A2A2A);
        Ui.frame(g, ux, ky, uw, 13, 0xFFD63B2F);
        Ui.text(g, font, Component.m_237113_(u).m_130940_(ChatFormatting.BOLD),
                ux + (uw - Ui.width(font, u, TINY)) / 2, ky + 4,
                sure ? 0xFFFFFFFF : 0xFFFF8F86, TINY);
        // The first click arms a 3-second window and sends nothing; a second click inside it
        // disarms and sends. E.g. a click at t followed by one at t + 2000 sends, but one at t +
        // 3500 just re-arms.
        hits.add(new Ui.Hit(ux, ky, uw, 13, () -> {
            long now = System.currentTimeMillis();
            if (now >= unloadSureUntil) {
                unloadSureUntil = now + 3000L;
                return;
            }
            unloadSureUntil = 0;
            send(AdminChunksEditPacket.of(AdminChunksEditPacket.Action.UNLOAD_PLAYER,
                    id.toString()));
        }));
    }

    /**
     * Moves one row per wheel event whatever the delta's size, with positive delta scrolling up.
     * No bounds are applied here; the next draw clamps the value. Always reports the event as
     * handled.
     */
    boolean scroll(double delta) {
        scroll -= (int) Math.signum(delta);
        return true;
    }
}
