/*
 * Shows the AFK admin tab: the settings editor on the left and the AFK player list sent by the
 * server on the right. `open()` asks the server for data and restarts the refresh countdown, and
 * `accept()` stores each reply. Clicks go through `set()` and are sent at once, while message-box
 * edits wait out a quiet window that `tick()` counts down, or that `flush()` cuts short.
 * `render()` redraws everything each frame, fills the shared hit list with click areas and draws
 * the tooltip of any hovered macro pill last.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.network.AdminAfkEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminAfkPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// The AFK tab: detection, kick and macro settings on the left, the live AFK list across all
/// servers on the right.
final class AfkTab {

    /**
     * Layout offsets in pixels from the panel origin. Both boxes use `TOP` and `BOX_H`, so their
     * top and bottom edges line up.
     */
    private static final int LEFT_X = 8, TOP = 22, LEFT_W = 150, BOX_H = 158;
    private static final int RIGHT_X = 166, RIGHT_W = 170, ROW = 10;
    /**
     * `tick()` counts this down through `refreshIn`, so a fresh request goes out every 100 ticks
     * while the tab is ticking.
     */
    private static final int REFRESH_TICKS = 100;

    /// Ticks of quiet after the last keystroke in the message box before the settings are sent.
    private static final int TYPE_TICKS = 20;

    private static final int MESSAGE_Y = 94;
    private static final float TINY = 0.6F, SMALL = 0.7F;
    private static final int AMBER = -871100, RED = -38052, PILL = -14015468;

    /**
     * Provides the font and adds widgets to the screen.
     */
    private final AdminScreen host;

    /**
     * Stays null until the first reply arrives; `drawList()` uses null to tell "waiting" apart
     * from an empty list.
     */
    @Nullable private AdminAfkPacket data;

    /// The settings shown; replaced on every keystroke or click.
    private AfkSettings settings = AfkSettings.DEFAULTS;

    /**
     * First visible row of the list. `scroll()` moves it freely and `drawList()` clamps it before
     * use.
     */
    private int scroll;
    private int refreshIn;

    /// Counts down to the next settings push (see `TYPE_TICKS`); 0 = nothing unsaved.
    private int typeTicks;

    /**
     * Time the last packet arrived. The list adds the time since then to the server's timers so
     * they keep running between refreshes.
     */
    private long receivedAt;

    @Nullable private EditBox messageBox;

    AfkTab(AdminScreen host) {
        this.host = host;
    }

    void open() {
        refreshIn = REFRESH_TICKS;
        ServerUtilsNetwork.CHANNEL.sendToServer(AdminAfkEditPacket.ask());
    }

    /**
     * Each reply replaces the list.
     */
    void accept(AdminAfkPacket packet) {
        data = packet;
        receivedAt = System.currentTimeMillis();
        // While an edit is still pending, the server's copy does not overwrite the local one.
        if (typeTicks <= 0) {
            settings = packet.settings();
            if (messageBox != null) {
                // Rewriting the box only when its text differs keeps an echo of the same message
                // from resetting it. Because `settings` is updated first, the responder then sees
                // equal text and does not restart the send countdown.
                if (!messageBox.m_93696_() && !messageBox.m_94155_().equals(settings.message())) {
                    messageBox.m_94144_(settings.message());
                }
            }
        }
    }

    /// Push the current values now.
    private void send() {
        // Clearing the countdown here lets the next `accept()` adopt the server's settings again.
        typeTicks = 0;
        ServerUtilsNetwork.CHANNEL.sendToServer(new AdminAfkEditPacket(false, settings));
    }

    /// A click: sanitise the new values and send them right away.
    private void set(AfkSettings next) {
        // A click also sends any message still waiting, because `settings` already holds the typed
        // text.
        settings = next.sanitised();
        send();
    }

    void tick() {
        if (messageBox != null) {
            messageBox.m_94120_();
        }
        // The countdown is reset to `TYPE_TICKS` on each keystroke, so the message goes out once
        // 20 ticks pass with no typing.
        if (typeTicks > 0 && --typeTicks == 0) {
            send();
        }
        // `open()` resets `refreshIn`, so the manual refresh button also restarts this timer.
        if (--refreshIn <= 0) {
            open();
        }
    }

    /// Sends a message edit that is still waiting out its quiet window.
    void flush() {
        if (typeTicks > 0) {
            send();
        }
    }

    /// Adds the message box, placed relative to the panel origin.
    void addWidgets(int x, int y) {
        int boxW = LEFT_W - 8;
        int boxX = x + LEFT_X + 4;
        // This puts the box at `y + 116`, just under the message label and counter that
        // `drawSettings()` draws at `ly + 86`.
        int boxY = y + TOP + MESSAGE_Y;
        messageBox = new EditBox(host.font(), boxX, boxY, boxW, 12,
                Component.m_237113_(Tr.t("afk.message")));
        // The 160 limit matches the counter in `drawSettings()`, which changes colour once the
        // length reaches 160.
        messageBox.m_94199_(160);
        messageBox.m_94144_(settings.message());
        messageBox.m_94151_(text -> {
            // Text set by code that equals the current message is ignored, so only real edits
            // start the countdown.
            if (!text.equals(settings.message())) {
                settings = settings.withMessage(text);
                typeTicks = TYPE_TICKS;
            }
        });
        host.add(messageBox);
    }

    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        drawSettings(g, x, y, mx, my, hits);
        String tip = drawList(g, x, y, mx, my);

        // Footer text beside the refresh button.
        Font font = host.font();
        // fy is `y + 188`, so the 14-pixel button ends 8 pixels above `y + 210`.
        int fy = y + 210 - 8 - 14;
        String refresh = Tr.t("afk.refresh");
        int bw = Ui.width(font, refresh, TINY) + 16;
        // Right-aligns the button 8 pixels inside `x + 344`; the footer text wraps in the space to
        // its left.
        int bx = x + 344 - 8 - bw;
        List<String> lines = Ui.wrap(font, Tr.t("afk.footer"), bx - x - 16, TINY);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // A single line is centred at `fy + 5`; two lines sit at `fy + 2` and `fy + 8`. Any
            // further lines are dropped.
            int ly = fy + (lines.size() == 1 ? 5 : 2 + i * 6);
            Ui.text(g, font, lines.get(i), x + 8, ly, -6642763, TINY);
        }
        Ui.frame(g, bx, fy, bw, 14, -14012614);
        Ui.text(g, font, Component.m_237113_(refresh).m_130940_(ChatFormatting.BOLD),
                bx + 8, fy + 5, -6642763, TINY);
        hits.add(new Ui.Hit(bx, fy, bw, 14, this::open));

        // The tooltip is drawn after both panels so it appears on top.
        if (tip != null) {
            g.m_280245_(font, font.m_92923_(Component.m_237113_(tip), 200), mx, my);
        }
    }

    // ---- left: Settings ----

    private void drawSettings(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LEFT_X, ly = y + TOP, ix = lx + 6, iw = LEFT_W - 12;

        Ui.inset(g, lx, ly, LEFT_W, BOX_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("afk.detection")).m_130940_(ChatFormatting.BOLD),
                ix, ly + 5, -4879105, TINY);
        toggle(g, ix, ly + 15, iw, Tr.t("afk.mark"), settings.enabled(), hits,
                () -> set(settings.withEnabled(!settings.enabled())));
        // Minutes before a player is marked AFK step by 1 within 1–60. At either bound the key is
        // dimmed, and `set()` also sanitises the value.
        stepper(g, ix, ly + 29, iw, Tr.t("afk.after"), settings.afkMinutes(), Tr.t("afk.min"),
                mx, my, hits,
                () -> set(settings.withAfkMinutes(settings.afkMinutes() - 1)),
                () -> set(settings.withAfkMinutes(settings.afkMinutes() + 1)),
                settings.afkMinutes() > 1,
                settings.afkMinutes() < 60);

        Ui.text(g, font, Component.m_237113_(Tr.t("afk.kicking")).m_130940_(ChatFormatting.BOLD),
                ix, ly + 45, -4879105, TINY);
        toggle(g, ix, ly + 55, iw, Tr.t("afk.kick"), settings.kick(), hits,
                () -> set(settings.withKick(!settings.kick())));
        // Kick time steps by 5 within 5–240, so from 5 only the plus key works.
        stepper(g, ix, ly + 69, iw, Tr.t("afk.kick_after"), settings.kickMinutes(), Tr.t("afk.min_afk"),
                mx, my, hits,
                () -> set(settings.withKickMinutes(settings.kickMinutes() - 5)),
                () -> set(settings.withKickMinutes(settings.kickMinutes() + 5)),
                settings.kickMinutes() > 5,
                settings.kickMinutes() < 240);

        Ui.text(g, font, Tr.t("afk.message").toUpperCase(Locale.ROOT),
                ix, ly + 86, -6642763, TINY);
        String count = Tr.t("afk.count", settings.message().length(), 160);
        int cw = Ui.width(font, count, TINY);
        Ui.text(g, font, count, ix + iw - cw, ly + 86,
                settings.message().length() >= 160
                        ? -11718 : -6642763, TINY);

        Ui.text(g, font, Component.m_237113_(Tr.t("afk.macros")).m_130940_(ChatFormatting.BOLD),
                ix, ly + 112, -4879105, TINY);
        toggle(g, ix, ly + 121, iw, Tr.t("afk.macros_switch"), settings.macros(), hits,
                () -> set(settings.withMacros(!settings.macros())));
        int ty = ly + 134;
        List<String> lines = Ui.wrap(font, Tr.t("afk.macros_text"), iw, TINY);
        // At most four wrapped lines fit above the bottom of the box.
        for (String line : lines.subList(0, Math.min(4, lines.size()))) {
            Ui.text(g, font, line, ix, ty, -6642763, TINY);
            ty += 6;
        }
    }

    /// A mini switch plus its label; the whole row toggles.
    private void toggle(GuiGraphics g, int x, int y, int w, String label, boolean on,
                        List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        // A 14-pixel track with a 5-pixel knob, placed at the right when on and at the left when
        // off.
        g.m_280509_(x, y + 2, x + 14, y + 8, on ? -12767396 : -14012614);
        g.m_280509_(on ? x + 8 : x + 1, y + 3, on ? x + 13 : x + 6, y + 7,
                on ? -4879105 : -6642763);
        // Drops to the smaller scale when the label is wider than the row minus the 20-pixel
        // switch area. `fit` then trims it if it is still too wide.
        float s = Ui.width(font, label, SMALL) <= w - 20
                ? SMALL : TINY;
        Ui.text(g, font, Ui.fit(font, label, w - 20, s), x + 19, y + (s == SMALL ? 2 : 3),
                on ? -1643790 : -6642763, s);
        hits.add(new Ui.Hit(x, y, w, 10, action));
    }

    /// `label` on the left, then a minus key, the value and a plus key, then the unit at the
    /// right edge of the row.
    private void stepper(GuiGraphics g, int x, int y, int w, String label, int value, String unit,
                         int mx, int my, List<Ui.Hit> hits,
                         Runnable down, Runnable up, boolean canDown, boolean canUp) {
        Font font = host.font();
        Ui.text(g, font, label.toUpperCase(Locale.ROOT),
                x, y + 3, -6642763, TINY);

        int uw = Ui.width(font, unit, TINY);
        int cx = x + w - uw - 4;
        // Fixed whatever the number says, so the unit and the keypad do not slide as it grows.
        int keypad = 26 + 12 + 12;

        // Places the plus key so it ends at `cx`, 4 pixels before the unit text. The value field
        // spans `right + 12` to `right + 38`.
        int right = cx - keypad;
        // Both keys are always drawn; a key at its limit is dimmed and does not click.
        key(g, font, right, y, "\u2212", canDown, mx, my, hits, down);
        g.m_280509_(right + 12, y, right + 12 + 26, y + 11, -15987182);
        Ui.frame(g, right + 12, y, 26, 11, -14012614);
        String v = Integer.toString(value);
        Ui.text(g, font, Component.m_237113_(v).m_130940_(ChatFormatting.BOLD),
                right + 12 + (26 - Ui.width(font, v, SMALL)) / 2, y + 2,
                -1643790, SMALL);
        key(g, font, right + 38, y, "+", canUp, mx, my, hits, up);

        Ui.text(g, font, unit, x + w - uw, y + 3, -6642763, TINY);
    }

    private void key(GuiGraphics g, Font font, int x, int y, String glyph, boolean on, int mx, int my,
                     List<Ui.Hit> hits, Runnable action) {
        int w = 12, h = 11;
        // Highlighted only when enabled and the cursor is inside the 12×11 key.
        boolean lit = on && mx >= x && mx < x + w && my >= y && my < y + h;
        g.m_280509_(x, y, x + w, y + h, lit ? -12959668 : -14012614);
        Ui.text(g, font, Component.m_237113_(glyph).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(font, glyph, SMALL)) / 2, y + 2,
                on ? -1643790 : -10854032, SMALL);
        // A disabled key adds no hit, so a click on it does nothing.
        if (on) {
            hits.add(new Ui.Hit(x, y, w, h, action));
        }
    }

    // ---- right: the list ----

    private static String clock(long ms) {
        // Minutes, then zero-padded seconds: 125000 ms gives "2:05".
        return ms / 60000 + ":" + String.format(Locale.ROOT, "%02d", ms / 1000 % 60);
    }

    /// Returns the tooltip of whatever macro pill the cursor is on, if any.
    @Nullable
    private String drawList(GuiGraphics g, int x, int y, int mx, int my) {
        Font font = host.font();
        int px = x + RIGHT_X, py = y + TOP;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);

        List<AdminAfkPacket.Row> rows = data == null ? List.of() : data.rows();
        // The header count leaves out players marked as typed away.
        long now = rows.stream().filter(r -> !r.typedAway()).count();
        Ui.text(g, font, Component.m_237113_(Tr.t("afk.now", now)).m_130940_(ChatFormatting.BOLD),
                px + 5, py + 5, -4879105, TINY);
        String all = Tr.t("afk.all_servers");
        Ui.text(g, font, all, px + RIGHT_W - 5 - Ui.width(font, all, TINY),
                py + 5, -6642763, TINY);

        if (rows.isEmpty()) {
            String empty = Tr.t(data == null ? "afk.waiting" : "afk.nobody");
            Ui.text(g, font, Ui.fit(font, empty, RIGHT_W - 10, TINY),
                    px + 5, py + 18, -6642763, TINY);
            return null;
        }

        int top = py + 15;
        int visible = 14;
        // Keeps the offset within range. With 20 rows, at most 6; with 5 rows, 0. A negative
        // offset becomes 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));
        long sinceFetch = System.currentTimeMillis() - receivedAt;
        int serverW = 0;
        for (AdminAfkPacket.Row r : rows) {
            serverW = Math.max(serverW, Ui.width(font, r.server(), TINY));
        }
        // Fits the server column to the widest server name, capped at 44 pixels, plus 6 pixels of
        // padding.
        serverW = Math.min(serverW, 44) + 6;
        String macro = Tr.t("afk.macro");
        int macroW = Ui.width(font, macro, TINY) + 6;
        String tip = null;

        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            AdminAfkPacket.Row r = rows.get(scroll + i);
            int ry = top + i * ROW;

            g.m_280509_(px + 5, ry + 2, px + 9, ry + 6, AMBER);
            // Names get 34 pixels when a macro pill follows and 48 otherwise.
            String name = Ui.fit(font, r.name(), r.macro() ? 34 : 48, SMALL);
            Ui.text(g, font, Component.m_237113_(name).m_130940_(ChatFormatting.BOLD),
                    px + 13, ry + 1, 0xff000000 | r.colour(), SMALL);

            int cursor = px + 13 + Ui.width(font, name, SMALL) + 3;
            if (r.macro()) {
                g.m_280509_(cursor, ry, cursor + macroW, ry + 8, PILL);
                Ui.text(g, font, macro, cursor + 3, ry + 2, -11718, TINY);
                if (mx >= cursor && mx < cursor + macroW && my >= ry && my < ry + 8) {
                    // The checked variant also reports the kick time, since a checked player's
                    // timer is running.
                    tip = r.checkLeftMs() > 0
                            ? Tr.t("afk.macro_tip_checked", r.name(), r.seen(), settings.kickMinutes())
                            : Tr.t("afk.macro_tip", r.name(), r.seen());
                }
                cursor += macroW + 3;
            }

            // The clock and the reason share one column; the reason follows the clock.
            int col = Math.max(px + 66, cursor);
            // What is left between the column start and the server chip, with an 8-pixel margin.
            int colW = RIGHT_W - (col - px) - serverW - 8;

            String clock;
            String reason = "";
            int reasonColour = RED;
            if (r.typedAway()) {
                clock = Tr.t("afk.typed_away");
            } else {
                // Extrapolates from the last fetch: 120000 ms AFK received 3000 ms ago shows as
                // 123000.
                long progress = r.afkForMs() + sinceFetch;
                clock = StaffFace.ago(progress);
                // With a 600000 ms kick time and 400000 ms AFK, kickIn is 200000.
                long kickIn = settings.kickMs() - progress;
                if (r.checkLeftMs() > 0) {
                    // Checked in: show the time left on the check.
                    reason = Tr.t("afk.checked_left", clock(Math.max(0, r.checkLeftMs() - sinceFetch)));
                    if (r.exempt()) {
                        reasonColour = -11718;
                    }
                } else if (r.exempt()) {
                    // Exempt from kicking.
                    reason = Tr.t("afk.never_kicked");
                    reasonColour = -6642763;
                } else if (settings.enabled() && settings.kick() && kickIn <= 300_000) {
                    reason = Tr.t("afk.checked_in", StaffFace.ago(Math.max(0, kickIn)));
                }
            }
            Ui.text(g, font, Ui.fit(font, clock, colW, TINY), col, ry + 2, -6642763,
                    TINY);
            if (!reason.isEmpty()) {
                // The reason starts 4 pixels after the clock's full width and gets whatever space
                // is left.
                int sep = Ui.width(font, clock, TINY) + 4;
                Ui.text(g, font, Ui.fit(font, reason, Math.max(0, colW - sep), TINY),
                        col + sep, ry + 2, reasonColour, TINY);
            }

            // Right-aligns the server chip 4 pixels inside the box.
            int sx = px + RIGHT_W - 4 - serverW;
            g.m_280509_(sx, ry, sx + serverW, ry + 8, -14998992);
            Ui.text(g, font, Ui.fit(font, r.server(), serverW - 4, TINY),
                    sx + 3, ry + 2, -6642763, TINY);
        }
        return tip;
    }

    boolean scroll(double delta) {
        // Moves one row per event whatever the delta's size; wheeling up gives a positive delta,
        // so the list moves toward the top. Limits are applied on the next draw.
        scroll -= (int) Math.signum(delta);
        return true; // the list consumes the scroll
    }
}
