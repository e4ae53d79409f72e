/*
 * Draws the admin screen's Logs tab and keeps its filter state. The left pane lists the switches
 * from the last AdminLogPacket, narrowed by the search box, and the right pane lists the entries
 * the server sent for the current server and kind filter. open, tick and filter ask the server for
 * a fresh view, and accept replaces the stored packet wholesale when it answers. Each frame,
 * render draws the panes and registers click areas, then overlay draws either the open dropdown or
 * the tooltip that render found. drawMenu puts its hits at the front of the list so they are
 * checked first.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.AdminLogEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminLogPacket;
import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The Logs tab of the admin screen, in two panes.
 *
 * On the left, a searchable list of the {@link AdminLogPacket.Switch} entries,
 * each of which can be turned on or off; private-message commands are shown
 * but cannot be switched.
 *
 * On the right, the logged entries, filtered by server and kind through the
 * two dropdowns in the footer. The mouse wheel scrolls whichever pane is
 * under the pointer.
 */
final class LogTab {

    /**
     * Layout offsets in GUI pixels from the tab's origin.
     */
    private static final int LIST_X = 8;
    private static final int LIST_Y = 22;
    private static final int LIST_W = 110;
    private static final int LIST_H = 158;
    private static final int PANE_X = LIST_X + LIST_W + 8;
    private static final int PANE_W = 210;
    private static final int ROW = 10;
    /**
     * SW_TOP already includes LIST_Y. Because it is added to the list's top, switch rows start 29
     * pixels below that top (y + 51), which clears the search box that ends at y + 47.
     */
    private static final int SW_TOP = LIST_Y + 7;
    private static final int KEY_W = 66;
    private static final float TINY = 0.6F;
    private static final float SMALL = 0.7F;

    /**
     * Index-aligned with LogEntry.KINDS. kindKey and drawMenu both index this array by a kind's
     * position there, so the order must match and the array must be at least as long.
     */
    private static final String[] KIND_KEYS = {
            "panel.log.kind.cmd", "panel.log.kind.item", "panel.log.kind.mode",
            "panel.log.kind.give", "panel.log.kind.switch", "panel.log.kind.check"
    };

    private final AdminScreen host;
    /**
     * Null until the server's first answer arrives. drawEntries uses this to show "waiting" rather
     * than "none".
     */
    @Nullable private AdminLogPacket data;
    /**
     * An empty string means all servers. kind below works the same way for all kinds. Both are
     * sent with every refresh.
     */
    private String server = "";
    private String kind = "";
    private String query = "";
    private int switchScroll;
    private int entryScroll;
    /**
     * The ClientLog.receivedAt stamp last acted on.
     */
    private long seenLog;

    private enum Menu { NONE, SERVERS, KINDS }

    private Menu menu = Menu.NONE;
    @Nullable private EditBox searchBox;
    /**
     * The full text of a shortened entry under the pointer. render sets it and overlay reads it.
     */
    @Nullable private String tip;

    LogTab(AdminScreen host) {
        this.host = host;
    }

    void open() {
        // The stamp is recorded first, so tick does not send a second refresh right after opening.
        seenLog = ClientLog.receivedAt();
        send(AdminLogEditPacket.refresh(server, kind));
    }

    private static void send(AdminLogEditPacket packet) {
        ServerUtilsNetwork.CHANNEL.sendToServer(packet);
    }

    void accept(AdminLogPacket packet) {
        // The stored packet is replaced whole, and this also discards any optimistic toggle made
        // in the meantime.
        this.data = packet;
    }

    void tick() {
        if (searchBox != null) {
            searchBox.m_94120_();
        }
        // New rows arrived in the client log; ask for this tab's filtered view again.
        if (data != null && ClientLog.receivedAt() != seenLog) {
            // Updating the stamp before sending means each change of receivedAt causes only one
            // refresh. No refresh is sent before the first packet arrives, because the check above
            // requires data.
            seenLog = ClientLog.receivedAt();
            send(AdminLogEditPacket.refresh(server, kind));
        }
    }

    // ---- filter box --------------------------------------------------------

    void addWidgets(int x, int y) {
        searchBox = new EditBox(host.font(), x + LIST_X + 4, y + LIST_Y + ROW + 3, LIST_W - 8, 12,
                Component.m_237113_(Tr.t("log.find")));
        searchBox.m_94199_(32);
        searchBox.m_257771_(Component.m_237113_(Tr.t("log.find")).m_130940_(ChatFormatting.DARK_GRAY));
        searchBox.m_94144_(query);
        searchBox.m_94151_(s -> {
            // The query is stored trimmed and lower-cased. The switch list jumps back to the top
            // so the new matches start at row zero.
            query = s.strip().toLowerCase(Locale.ROOT);
            switchScroll = 0;
        });
        host.add(searchBox);
    }

    // ---- the menu of switches ----------------------------------------------

    /** The entries the menu shows for the current filter, in the server's order. */
    private List<AdminLogPacket.Switch> shownSwitches() {
        List<AdminLogPacket.Switch> out = new ArrayList<>();
        if (data == null) {
            return out;
        }
        // A leading slash is ignored, so "/gam" and "gam" both match the root "gamemode". An empty
        // query keeps every switch.
        String q = query.startsWith("/") ? query.substring(1) : query;
        for (AdminLogPacket.Switch s : data.switches()) {
            if (!q.isEmpty() && !s.root().contains(q)) {
                continue;
            }
            out.add(s);
        }
        return out;
    }

    private void toggle(AdminLogPacket.Switch s) {
        // Optimistic, so the switch flips before the server answers.
        if (data != null) {
            // Flips only the entry with the same root. The replacement is built with
            // privateMessage false, which matches because toggle is only wired to rows that are
            // not private-message rows.
            List<AdminLogPacket.Switch> next = new ArrayList<>(data.switches());
            next.replaceAll(o -> o.root().equals(s.root())
                    ? new AdminLogPacket.Switch(o.root(), !o.on(), false) : o);
            data = new AdminLogPacket(next, data.servers(), data.server(), data.kind(), data.entries());
        }
        // Uses the clicked snapshot's on(), so the request carries the new state. For example, a
        // switch that was on is sent as false.
        send(new AdminLogEditPacket(server, kind, s.root(), !s.on()));
    }

    private void filter(String onServer, String ofKind) {
        server = onServer;
        kind = ofKind;
        // The entry scroll is reset and the menu closed. The old entries stay on screen until the
        // server answers the refresh.
        entryScroll = 0;
        menu = Menu.NONE;
        send(AdminLogEditPacket.refresh(server, kind));
    }

    // ---- painting ----------------------------------------------------------

    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        drawSwitches(g, x, y, mx, my, hits);
        // The tooltip is computed here, before the footer, and overlay shows it only when no
        // dropdown is open.
        tip = drawEntries(g, x, y, mx, my);
        drawFooter(g, x, y, mx, my, hits);
    }

    void overlay(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        if (menu != Menu.NONE) {
            drawMenu(g, x, y, mx, my, hits);
        } else if (tip != null) {
            Font font = host.font();
            List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(tip), 220);
            g.m_280245_(font, lines, mx, my);
        }
    }

    private void drawSwitches(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LIST_X;
        int ly = y + LIST_Y;
        Ui.inset(g, lx, ly, LIST_W, LIST_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("log.what")).m_130940_(ChatFormatting.BOLD),
                lx + 5, ly + 4, 0xFFB58CFF, TINY);

        List<AdminLogPacket.Switch> shown = shownSwitches();
        int top = ly + SW_TOP;
        // (158 - 29) / 10 gives 12 whole rows.
        int rows = (LIST_H - SW_TOP) / ROW;
        if (data != null && shown.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t("log.no_match"), LIST_W - 10, TINY),
                    lx + 5, top + 3, 0xFF9AA3B5, TINY);
        }
        // Clamps the scroll, which also absorbs any overshoot from scroll(). With 20 matches and
        // 12 rows, the scroll is limited to 0..8.
        switchScroll = Math.max(0, Math.min(switchScroll, Math.max(0, shown.size() - rows)));
        for (int i = 0; i < rows && switchScroll + i < shown.size(); i++) {
            AdminLogPacket.Switch s = shown.get(switchScroll + i);
            int ry = top + i * ROW;
            // Private-message rows never highlight and register no hit, so they cannot be
            // switched.
            boolean hover = !s.privateMessage() && mx >= lx && mx < lx + LIST_W && my >= ry && my < ry + ROW;
            if (hover) {
                g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + ROW, 0x22B58CFF);
            }
            String right = s.privateMessage() ? Tr.t("log.never") : "";
            // Switchable rows reserve 16 pixels on the right for the toggle.
            int rightW = s.privateMessage() ? Ui.width(font, right, TINY) : 16;
            Ui.text(g, font, Ui.fit(font, "/" + s.root(), LIST_W - 14 - rightW, SMALL),
                    lx + 5, ry + 2, s.privateMessage() || !s.on() ? 0xFF9AA3B5 : 0xFFE6EAF2, SMALL);
            if (s.privateMessage()) {
                Ui.text(g, font, right, lx + LIST_W - 5 - rightW, ry + 3, 0xFF9AA3B5, TINY);
            } else {
                int tx = lx + LIST_W - 19;
                g.m_280509_(tx, ry + 2, tx + 14, ry + 8, s.on() ? 0xFF3D2F5C : 0xFF2A2F3A);
                // The knob sits at the right end of the 14-pixel track when the switch is on, and
                // at the left end when it is off.
                g.m_280509_(s.on() ? tx + 8 : tx + 1, ry + 3, s.on() ? tx + 13 : tx + 6, ry + 7,
                        s.on() ? 0xFFB58CFF : 0xFF9AA3B5);
                hits.add(new Ui.Hit(lx, ry, LIST_W, ROW, () -> toggle(s)));
            }
        }
    }

    /** The right pane: the log rows, with age, actor, action and server columns. */
    @Nullable
    private String drawEntries(GuiGraphics g, int x, int y, int mx, int my) {
        Font font = host.font();
        int px = x + PANE_X;
        int py = y + LIST_Y;
        Ui.inset(g, px, py, PANE_W, LIST_H);
        List<LogViewPacket.Row> rows = data == null ? List.of() : data.entries();
        if (rows.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t(data == null ? "log.waiting" : "log.none"), PANE_W - 10, TINY),
                    px + 5, py + 6, 0xFF9AA3B5, TINY);
            return null;
        }
        // (158 - 7) / 10 gives 15 entry rows.
        int visible = (LIST_H - 7) / 10;
        entryScroll = Math.max(0, Math.min(entryScroll, Math.max(0, rows.size() - visible)));
        int srvW = 0;
        for (LogViewPacket.Row r : rows) {
            srvW = Math.max(srvW, Ui.width(font, r.server(), TINY));
        }
        // The chip is as wide as the widest server name, capped at 46, plus 6 for padding. With a
        // 52-pixel chip, whatW = 210 - 76 - 52 - 8 = 74.
        srvW = Math.min(srvW, 46) + 6;
        int agoX = px + 4;
        int whoX = px + 28;
        int whatX = px + 76;
        int whatW = PANE_W - (whatX - px) - srvW - 8;
        String tip = null;
        for (int i = 0; i < visible && entryScroll + i < rows.size(); i++) {
            LogViewPacket.Row r = rows.get(entryScroll + i);
            int ry = py + 3 + i * 10;
            Ui.text(g, font, StaffFace.ago(ClientLog.agoMs(r)), agoX, ry + 2, 0xFF9AA3B5, TINY);
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, r.actor(), whatX - whoX - 4, SMALL)).m_130940_(ChatFormatting.BOLD),
                    whoX, ry + 1, 0xFF000000 | r.colour(), SMALL);
            String what = Ui.fit(font, r.text(), whatW, SMALL);
            Ui.text(g, font, what, whatX, ry + 1, 0xFFE6EAF2, SMALL);
            int sx = px + PANE_W - 4 - srvW;
            g.m_280509_(sx, ry, sx + srvW, ry + 8, 0xFF1B2230);
            Ui.text(g, font, Ui.fit(font, r.server(), srvW - 4, TINY), sx + 3, ry + 2, 0xFF9AA3B5, TINY);
            // A tooltip is offered only when fit shortened the text and the pointer is on that
            // row.
            if (!what.equals(r.text()) && mx >= px && mx < px + PANE_W && my >= ry && my < ry + 10) {
                tip = r.text();
            }
        }
        return tip;
    }

    /** The footer text and the server and kind dropdown keys. */
    private void drawFooter(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // The tab is laid out as 344 by 210. The footer keys sit 8 pixels above the bottom, and
        // drawMenu repeats these numbers, so both places must change together.
        int fy = y + 210 - 8 - 14;
        int kindX = x + 344 - 8 - KEY_W;
        int serverX = kindX - 4 - KEY_W;

        String footer = Tr.t("log.footer", ClientLog.keepDays());
        Ui.text(g, font, Ui.fit(font, footer, serverX - x - 12, TINY), x + 8, fy + 5, 0xFF9AA3B5, TINY);

        dropKey(g, serverX, fy, server.isEmpty() ? Tr.t("log.server_all") : server,
                menu == Menu.SERVERS, mx, my, hits, () -> menu = menu == Menu.SERVERS ? Menu.NONE : Menu.SERVERS);
        dropKey(g, kindX, fy, kind.isEmpty() ? Tr.t("log.kind_all") : Tr.t(kindKey(kind)),
                menu == Menu.KINDS, mx, my, hits, () -> menu = menu == Menu.KINDS ? Menu.NONE : Menu.KINDS);
    }

    private static String kindKey(String k) {
        int i = LogEntry.KINDS.indexOf(k);
        // A kind not found in LogEntry.KINDS falls back to the first label.
        return i < 0 ? KIND_KEYS[0] : KIND_KEYS[i];
    }

    private void dropKey(GuiGraphics g, int kx, int fy, String label, boolean open,
                         int mx, int my, List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        // The key is highlighted while its menu is open or the pointer is over it.
        if (open || (mx >= kx && mx < kx + KEY_W && my >= fy && my < fy + 14)) {
            g.m_280509_(kx, fy, kx + KEY_W, fy + 14, 0x222A2F3A);
        }
        Ui.frame(g, kx, fy, KEY_W, 14, open ? 0xFFB58CFF : 0xFF2A2F3A);
        String s = Ui.fit(font, label.toUpperCase(Locale.ROOT), KEY_W - 14, TINY);
        Ui.text(g, font, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
                kx + 5, fy + 5, open ? 0xFFB58CFF : 0xFF9AA3B5, TINY);
        Ui.text(g, font, "\u25BE", kx + KEY_W - 9, fy + 4, open ? 0xFFB58CFF : 0xFF9AA3B5, SMALL);
        hits.add(new Ui.Hit(kx, fy, KEY_W, 14, action));
    }

    /** The open dropdown, drawn above the footer. */
    private void drawMenu(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The first option's value is empty and stands for "all", so it is selected whenever no
        // filter is set.
        values.add("");
        if (menu == Menu.SERVERS) {
            labels.add(Tr.t("log.server_all"));
            List<String> servers = data == null ? List.of() : data.servers();
            // At most 12 servers are offered.
            for (String s : servers.subList(0, Math.min(12, servers.size()))) {
                values.add(s);
                labels.add(s);
            }
        } else {
            labels.add(Tr.t("log.kind_all"));
            for (int i = 0; i < LogEntry.KINDS.size(); i++) {
                values.add(LogEntry.KINDS.get(i));
                labels.add(Tr.t(KIND_KEYS[i]));
            }
        }
        int fy = y + 210 - 8 - 14;
        int kindX = x + 344 - 8 - KEY_W;
        // The menu sits directly above the key that opened it. The server key is one key width
        // plus 4 to the left of the kind key.
        int mxLeft = menu == Menu.KINDS ? kindX : kindX - 4 - KEY_W;
        // Each option is 11 pixels tall plus 2 for the border. Seven options give h = 79, so the
        // top is at fy - 81.
        int h = values.size() * 11 + 2;
        int top = fy - 2 - h;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        g.m_280509_(mxLeft - 1, top - 1, mxLeft + KEY_W + 1, top + h + 1, 0xFFB58CFF);
        g.m_280509_(mxLeft, top, mxLeft + KEY_W, top + h, 0xF010151C);
        List<Ui.Hit> options = new ArrayList<>();
        String current = menu == Menu.SERVERS ? server : kind;
        for (int i = 0; i < values.size(); i++) {
            int oy = top + 1 + i * 11;
            String v = values.get(i);
            boolean on = v.equals(current);
            if (on || (mx >= mxLeft && mx < mxLeft + KEY_W && my >= oy && my < oy + 11)) {
                g.m_280509_(mxLeft + 1, oy, mxLeft + KEY_W - 1, oy + 11, on ? 0xFF1B2230 : 0x22B58CFF);
            }
            Ui.text(g, font, Ui.fit(font, labels.get(i), KEY_W - 8, TINY),
                    mxLeft + 4, oy + 3, on ? 0xFFB58CFF : 0xFFE6EAF2, TINY);
            // The lambda captures the menu kind shown at draw time, not whatever menu holds when
            // the click lands.
            Menu m = menu;
            options.add(new Ui.Hit(mxLeft, oy, KEY_W, 11, () -> {
                if (m == Menu.SERVERS) {
                    filter(v, kind);
                } else {
                    filter(server, v);
                }
            }));
        }
        g.m_280168_().m_85849_();

        // Options take clicks first; a screen-wide catcher behind them closes the menu.
        hits.addAll(0, options);
        // The catcher goes right after the options and before every other hit. Covering 8000
        // pixels around the tab, it makes a click anywhere outside the options close the menu
        // without reaching another control.
        hits.add(options.size(), new Ui.Hit(x - 4000, y - 4000, 8000, 8000, () -> menu = Menu.NONE));
    }

    /** Scrolls whichever list is under the pointer. */
    boolean scroll(double mx, double delta) {
        // host.f_96543_ / 2 - 172 is the left edge of the 344-wide tab. Adding PANE_X (126) gives
        // the right pane's left edge. Each wheel notch moves the list by 2 rows, and the next
        // render clamps the result.
        if (mx < host.f_96543_ / 2.0 - 172.0 + PANE_X) {
            switchScroll -= (int) Math.signum(delta) * 2;
        } else {
            entryScroll -= (int) Math.signum(delta) * 2;
        }
        // The wheel event is always reported as handled.
        return true;
    }
}
