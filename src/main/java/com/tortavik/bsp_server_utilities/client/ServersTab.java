/*
 * Keeps the latest server-list packet from the server and draws it as a scrolling list of servers,
 * a detail pane for one picked row, and a footer with a status line and a refresh key. open() and
 * tick() send a VIEW request every REFRESH_TICKS ticks, and accept() stores each reply, clamps the
 * scroll and keeps or re-chooses the picked row. A refresh click sends REFRESH with a confirmed
 * flag: a PENDING reply opens a three-second window in which a second click sends true. Each
 * render call adds click areas to the given hits list, and row areas set picked through lambdas.
 */
package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tortavik.bsp_server_utilities.network.AdminServersEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminServersPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Servers tab: the list of servers on the left, details and a chat preview
 * of the selected one on the right, and a refresh key that asks for a second
 * press when the refresh would replace or remove images.
 */
final class ServersTab {
    private static final int LIST_X = 8;
    private static final int TOP = 22;
    private static final int LIST_W = 170;
    private static final int BOX_H = 158;

    /**
     * Equals LIST_X + LIST_W + 6 = 184, so the pane starts six pixels right of the list box.
     */
    private static final int PANE_X = 8 + 170 + 6;
    private static final int PANE_W = 152;
    /**
     * With HEAD 12 and BOX_H 158, visible() gives (158 - 12) / 13 = 11 rows; the integer division
     * drops the last 3 pixels.
     */
    private static final int ROW = 13;
    private static final int HEAD = 12;

    private final AdminScreen host;

    /**
     * Null until the first reply arrives; every drawing and status path checks it first.
     */
    @Nullable private AdminServersPacket data;
    /**
     * The picked row is held by name, not index, so it survives a reply that reorders rows; row()
     * resolves it against the current data.
     */
    @Nullable private String picked;
    /**
     * Index of the first drawn row, kept between 0 and rows minus visible().
     */
    private int scroll;

    /** Ticks until the list is requested again on its own. */
    private int refreshIn;
    private static final int REFRESH_TICKS = 20 * 5;

    /** While before this time, pressing refresh again confirms instead of asking. */
    private long sureUntil;
    private static final long SURE_MS = 3000;

    ServersTab(AdminScreen host) {
        this.host = host;
    }

    /**
     * Resets the countdown and asks for a fresh list with confirmed false; tick() calls this too,
     * so each automatic refresh restarts the timer.
     */
    void open() {
        refreshIn = REFRESH_TICKS;
        ServerUtilsNetwork.CHANNEL.sendToServer(
                new AdminServersEditPacket(AdminServersEditPacket.Action.VIEW, false));
    }

    void accept(AdminServersPacket p) {
        data = p;
        // Example: 20 rows and 11 visible cap scroll at 9; if the list shrinks to 5 rows, 5 - 11
        // is negative and Math.max brings it to 0.
        scroll = Math.max(0, Math.min(scroll, p.rows().size() - visible()));
        // PENDING opens the confirm window, any other outcome except NONE closes it, and NONE
        // leaves it alone, so a plain VIEW reply arriving inside the window does not cancel it.
        if (p.outcome() == AdminServersPacket.Outcome.PENDING) {
            sureUntil = System.currentTimeMillis() + SURE_MS;
        } else if (p.outcome() != AdminServersPacket.Outcome.NONE) {
            sureUntil = 0;
        }
        // A pick is kept while its name is still listed; otherwise the first HERE row is chosen,
        // else the first row, else null for an empty list.
        if (picked == null || row(picked) == null) {
            picked = p.rows().stream()
                    .filter(r -> r.mark() == AdminServersPacket.Mark.HERE)
                    .map(AdminServersPacket.Row::name).findFirst()
                    .orElse(p.rows().isEmpty() ? null : p.rows().get(0).name());
        }
    }

    void tick() {
        // Decrement comes before the test, so starting from 100 the request goes out on the
        // hundredth tick.
        if (--refreshIn <= 0) {
            open();
        }
    }

    boolean scroll(double delta) {
        int rows = data == null ? 0 : data.rows().size();
        // Moves one row per wheel event whatever the delta's size, toward the top for positive
        // delta; it always returns true, so the event counts as handled.
        scroll = Math.max(0, Math.min(Math.max(0, rows - visible()), scroll - (int) Math.signum(delta)));
        return true;
    }

    private static int visible() {
        return (BOX_H - HEAD) / ROW;
    }

    @Nullable
    private AdminServersPacket.Row row(String name) {
        if (data == null) return null;
        for (AdminServersPacket.Row r : data.rows()) {
            if (r.name().equals(name)) return r;
        }
        return null;
    }

    /**
     * Confirmed only inside the window; the window is then cleared either way, so a further
     * confirm needs a new PENDING reply. The timer reset keeps an automatic VIEW from following at
     * once.
     */
    private void refresh() {
        long now = System.currentTimeMillis();
        boolean confirmed = now < sureUntil;
        sureUntil = 0;
        refreshIn = REFRESH_TICKS;
        ServerUtilsNetwork.CHANNEL.sendToServer(
                new AdminServersEditPacket(AdminServersEditPacket.Action.REFRESH, confirmed));
    }

    /**
     * In guide mode the footer is skipped and drawPane draws the status and refresh key inside the
     * pane instead.
     */
    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        drawList(g, x, y, mx, my, hits);
        drawPane(g, x, y, mx, my, hits);
        if (!host.inGuide()) {
            drawFooter(g, x, y, mx, my, hits);
        }
    }

    private static final float TINY = 0.6F;
    private static final float SMALL = 0.7F;

    private static final int GREY_TEXT = 0xFFAAAAAA;
    private static final int GREEN = 0xFF8FE04A;
    private static final int RED = 0xFFFF6B5C;

    private void drawList(GuiGraphics g, int x, int y,
                          int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LIST_X;
        int ly = y + TOP;
        Ui.inset(g, lx, ly, LIST_W, BOX_H);

        Ui.text(g, font, Tr.t("servers.server").toUpperCase(Locale.ROOT), lx + 5, ly + 4, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("servers.chat").toUpperCase(Locale.ROOT), lx + 72, ly + 4, 0xFF9AA3B5, TINY);
        String st = Tr.t("servers.state").toUpperCase(Locale.ROOT);
        // The state header is right-aligned: its x is the box's right edge minus 5 minus its own
        // width.
        Ui.text(g, font, st, lx + LIST_W - 5 - Ui.width(font, st, TINY), ly + 4, 0xFF9AA3B5, TINY);

        // Before the first reply only the loading text is drawn and no row hits are added.
        if (data == null) {
            Ui.text(g, font, Tr.t("servers.loading"), lx + 5, ly + HEAD + 4, 0xFF9AA3B5, TINY);
            return;
        }

        List<AdminServersPacket.Row> rows = data.rows();
        int ry = ly + HEAD;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible()); i++) {
            AdminServersPacket.Row r = rows.get(i);
            boolean sel = r.name().equals(picked);

            // A separator goes above each drawn row except the first, so none sits under the
            // header.
            if (i > scroll) {
                g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + 1, 0xFF1C222C);
            }
            // The picked row gets a full-row background and a strip from lx + 1 to lx + 3 in the
            // accent colour.
            if (sel) {
                g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + ROW, 0xFF1B2230);
                g.m_280509_(lx + 1, ry, lx + 3, ry + ROW, 0xFFB58CFF);
            }

            String mark = switch (r.mark()) {
                case HERE -> Tr.t("servers.mark.here");
                case OFF -> Tr.t("servers.mark.off");
                case UNKNOWN -> "?";
                case NONE -> "";
            };
            // The mark's width at scale 0.5 plus a 2-pixel gap comes out of the 62-pixel name
            // budget, so name and mark stay left of the chat column at lx + 72.
            int mw = mark.isEmpty() ? 0 : Ui.width(font, mark, 0.5F) + 2;
            String name = Ui.fit(font, r.name(), 62 - mw, SMALL);
            Ui.text(g, font, name, lx + 5, ry + 3, 0xFFE6EAF2, SMALL);
            if (!mark.isEmpty()) {
                Ui.text(g, font, mark, lx + 5 + Ui.width(font, name, SMALL) + 2, ry + 4, 0xFF9AA3B5, 0.5F);
            }

            drawTag(g, r, lx + 72, ry + 2, 7, 64);
            pill(g, r, lx + LIST_W - 5, ry + 3);

            // The hit covers the full row width, so a click anywhere on the row picks it.
            String name0 = r.name();
            hits.add(new Ui.Hit(lx, ry, LIST_W, ROW, () -> picked = name0));
            ry += ROW;
        }
    }

    private void drawTag(GuiGraphics g, AdminServersPacket.Row r,
                         int x, int y, int height, int maxW) {
        // The image is tried only for in-use rows; a zero width means no texture, and the
        // bracketed name is drawn instead at height / 9, about 0.78 for height 7.
        if (r.inUse() && image(g, r.id(), x, y, height, maxW) > 0) {
            return;
        }
        Font font = host.font();
        float scale = height / 9.0F;
        String text = Ui.fit(font, "[" + r.name() + "]", maxW, scale);
        Ui.text(g, font, text, x, y + 1, GREY_TEXT, scale);
    }

    /**
     * Returns the drawn width, or 0 when no texture exists for the id. Example: a 200x20 texture
     * at height 9 gives w 90; with maxW 64, h becomes round(9 * 64 / 90) = 6 and w 64, and it is
     * offset (9 - 6) / 2 = 1 down to sit centred.
     */
    private static int image(GuiGraphics g,
                             String id, int x, int y, int height, int maxW) {
        ServerImageFont.Texture t = ServerImageFont.texture(id);
        if (t == null) return 0;
        int w = Math.max(1, Math.round((float) t.width() * height / t.height()));
        int h = height;
        if (w > maxW) {
            h = Math.max(1, Math.round((float) h * maxW / w));
            w = maxW;
        }
        // Blending is switched on only around this draw so the texture's alpha is respected, then
        // switched off again.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280411_(t.id(), x, y + (height - h) / 2, w, h, 0.0F, 0.0F, t.width(), t.height(), t.width(), t.height());
        RenderSystem.disableBlend();
        return w;
    }

    private void pill(GuiGraphics g, AdminServersPacket.Row r, int right, int y) {
        Font font = host.font();
        String label;
        int bg;
        int fg;
        // Checked in order: refused wins over in-use, which wins over a ready folder file; a row
        // with none of these shows the text state.
        if (r.refused()) {
            label = Tr.t("servers.state.refused");
            bg = 0xFF3A2020;
            fg = RED;
        } else if (r.inUse()) {
            label = Tr.t("servers.state.image");
            bg = 0xFF1A2A16;
            fg = GREEN;
        } else if (!r.folderFile().isEmpty()) {
            label = Tr.t("servers.state.ready");
            bg = 0xFF1B2230;
            fg = 0xFFB58CFF;
        } else {
            label = Tr.t("servers.state.text");
            bg = 0xFF2A2F3A;
            fg = 0xFF9AA3B5;
        }
        // The pill is the label's width at scale 0.5 plus 6, right-aligned on the given edge, 7
        // pixels tall.
        int w = Ui.width(font, label, 0.5F) + 6;
        g.m_280509_(right - w, y, right, y + 7, bg);
        Ui.text(g, font, label, right - w + 3, y + 1, fg, 0.5F);
    }

    private void drawPane(GuiGraphics g, int x, int y,
                          int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + PANE_X;
        int py = y + TOP;
        int ix = px + 5;
        int iw = PANE_W - 10;

        Ui.inset(g, px, py, PANE_W, BOX_H);

        // The pane stays empty when nothing is picked or the picked name is gone from the latest
        // data.
        AdminServersPacket.Row r = picked == null ? null : row(picked);
        if (r == null) {
            return;
        }

        String where = switch (r.mark()) {
            case HERE -> Tr.t("servers.where.here");
            case OFF, UNKNOWN -> Tr.t("servers.where.off");
            case NONE -> "";
        };
        String head = where.isEmpty() ? r.name() : r.name() + " \u00b7 " + where;
        Ui.text(g, font,
                Component.m_237113_(Ui.fit(font, head.toUpperCase(Locale.ROOT), iw, 0.6F))
                        .m_130940_(ChatFormatting.BOLD),
                ix, py + 5, 0xFFB58CFF, 0.6F);

        int ty = py + 15;
        // Prefers the in-use image id, else the folder file's id; an empty id skips the chat
        // preview and makes the staff sample fall back to text.
        String id = r.inUse() ? r.id() : r.folderId();

        if (r.inUse()) {
            line(g, Tr.t("servers.file", r.file(), r.width(), r.height(),
                    kb(r.bytes()), ServerImages
                            .drawnWidth(r.width(), r.height())), ix, ty, iw, 0xFFE6EAF2);
            ty += 8;
        }
        if (!r.folderFile().isEmpty()) {
            // The folder file is the one already in use; nothing new to show.
            boolean redundant = r.inUse() && r.folderId().equals(r.id());
            if (!redundant) {
                // A refused file shows its problem in red; otherwise file_new describes a folder
                // file that differs from the image in use, and file_ready one with no image in
                // use.
                if (r.refused()) {
                    line(g, Tr.t("servers.file_refused", r.folderFile(), r.problem()), ix, ty, iw, RED);
                } else {
                    line(g, Tr.t(r.inUse() ? "servers.file_new" : "servers.file_ready",
                            r.folderFile(), r.folderWidth(), r.folderHeight()), ix, ty, iw, 0xFFB58CFF);
                }
                ty += 8;
            }
        } else if (!r.inUse()) {
            line(g, Tr.t("servers.no_file", r.name()), ix, ty, iw, 0xFF9AA3B5);
            ty += 8;
        }

        // UNKNOWN rows get a wrapped warning, one line per 7 pixels, with no height limit.
        if (r.mark() == AdminServersPacket.Mark.UNKNOWN) {
            for (String l : Ui.wrap(font, Tr.t("servers.unknown", r.name()), iw, TINY)) {
                Ui.text(g, font, l, ix, ty, 0xFFFFD23A, TINY);
                ty += 7;
            }
        }

        ty += 3;

        if (!id.isEmpty()) {
            Ui.text(g, font, Tr.t("servers.in_chat").toUpperCase(Locale.ROOT), ix, ty, 0xFF9AA3B5, TINY);
            ty += 8;
            // The 9-high preview gets at most 96 pixels; the 18-high one starts 6 pixels after it,
            // is raised 4 pixels, and gets the remaining pane width.
            int w0 = image(g, id, ix, ty, 9, 96);
            image(g, id, ix + w0 + 6, ty - 4, 18, iw - w0 - 6);
            ty += 18;
        }

        Ui.text(g, font, Tr.t("servers.as_staff").toUpperCase(Locale.ROOT), ix, ty, 0xFF9AA3B5, TINY);
        ty += 8;
        // Dark backdrop behind the staff sample line, from ty - 1 to ty + 10.
        g.m_280509_(ix, ty - 1, ix + iw, ty + 10, 0x80000000);
        int sx = ix + 2;
        // drawn is the tag's width, used to place the sample text after it; the text fallback sets
        // it from the font's measure of the bracketed name.
        int drawn = id.isEmpty() ? 0 : image(g, id, sx, ty, 9, 96);
        if (drawn == 0) {
            // No image available: fall back to the plain text tag.
            String text = "[" + r.name() + "]";
            Ui.text(g, font, text, sx, ty + 1, 0xFFAAAAAA, 1.0F);
            drawn = font.m_92895_(text);
        }
        // The sample is fitted into what remains after the tag and an 8-pixel margin.
        Ui.text(g, font, Ui.fit(font, Tr.t("servers.sample"), iw - drawn - 8, 1.0F),
                sx + drawn + 4, ty + 1, 0xFFFFFFFF, 1.0F);
        ty += 14;

        // The guide key sits 30 pixels above the box bottom; otherwise the hover note stops once
        // ty passes py + BOX_H - 9, keeping its lines inside the box.
        if (host.inGuide()) {
            drawGuideKey(g, ix, py + BOX_H - 30, iw, mx, my, hits);
        } else {
            for (String l : Ui.wrap(font, Tr.t("servers.hover_note", r.name()), iw, TINY)) {
                if (ty > py + BOX_H - 9) break;
                Ui.text(g, font, l, ix, ty, 0xFF9AA3B5, TINY);
                ty += 7;
            }
        }
    }

    private void line(GuiGraphics g, String s, int x, int y, int w, int colour) {
        Ui.text(g, host.font(), Ui.fit(host.font(), s, w, TINY), x, y, colour, TINY);
    }

    /**
     * Example: 1000 gives "1000 B", and 1536 gives round(1.5) = 2, so "2 KB".
     */
    private static String kb(int bytes) {
        return bytes < 1024 ? bytes + " B" : Math.round(bytes / 1024f) + " KB";
    }

    /**
     * Checked in order: a PENDING reply inside the live window, then DONE, NOTHING, not shared,
     * and finally the folder path with its file count. A PENDING reply whose window has expired
     * falls through to the later cases.
     */
    private String status() {
        if (data == null) {
            return "";
        }
        if (System.currentTimeMillis() < sureUntil && data.outcome() == AdminServersPacket.Outcome.PENDING) {
            String replaces = data.replaced().isEmpty() ? ""
                    : Tr.t("servers.replaces", String.join(", ", data.replaced()));
            String removes = data.removed().isEmpty() ? ""
                    : Tr.t("servers.removes", String.join(", ", data.removed()));
            // When both parts exist, the removes part's first character is lowercased so the two
            // join as one sentence after a comma.
            String both = replaces.isEmpty() ? removes
                    : removes.isEmpty() ? replaces
                    : replaces + ", " + removes.substring(0, 1).toLowerCase(Locale.ROOT) + removes.substring(1);
            return both + ". " + Tr.t("servers.click_again");
        }
        if (data.outcome() == AdminServersPacket.Outcome.DONE) {
            // n counts added, replaced and removed together; when only additions happened, the
            // added count alone is shown.
            int n = data.added().size() + data.replaced().size() + data.removed().size();
            if (data.replaced().isEmpty() && data.removed().isEmpty()) {
                return Tr.t("servers.added", data.added().size());
            }
            return Tr.t("servers.changed", n);
        }
        if (data.outcome() == AdminServersPacket.Outcome.NOTHING) {
            return Tr.t("servers.nothing");
        }
        if (!data.shared()) {
            return Tr.t("servers.local");
        }
        return Tr.t("servers.folder", "bsp_server_utilities/server_images", data.files());
    }

    /**
     * Follows the same order as status(): red inside the confirm window, green after DONE, grey
     * when shared or NOTHING, yellow otherwise.
     */
    private int statusColour() {
        if (data == null) {
            return 0xFF9AA3B5;
        }
        if (System.currentTimeMillis() < sureUntil && data.outcome() == AdminServersPacket.Outcome.PENDING) {
            return RED;
        }
        if (data.outcome() == AdminServersPacket.Outcome.DONE) {
            return GREEN;
        }
        return data.shared() || data.outcome() == AdminServersPacket.Outcome.NOTHING
                ? 0xFF9AA3B5 : 0xFFFFD23A;
    }

    private void drawFooter(GuiGraphics g, int x, int y,
                            int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // fy = y + 188, so the 14-pixel footer ends at y + 202, eight pixels above y + 210.
        int fy = y + 210 - 8 - 14;

        // The refresh key is right-aligned at x + 336; the guide key sits 4 pixels left of it, and
        // the status text gets the width left over, gx - x - 16.
        int kw = refreshKey(g, x + 344 - 8, fy, mx, my, hits);

        String guideKey = Tr.t("admin.setup.guide_key");
        int gw = Ui.width(font, guideKey, TINY) + 16;
        int gx = x + 344 - 8 - kw - 4 - gw;
        Ui.frame(g, gx, fy, gw, 14, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(guideKey).m_130940_(ChatFormatting.BOLD),
                gx + 8, fy + 5, 0xFF9AA3B5, TINY);
        // The guide key's click sends an OPEN setup request to the server.
        hits.add(new Ui.Hit(gx, fy, gw, 14,
                () -> ServerUtilsNetwork.CHANNEL.sendToServer(SetupEditPacket.of(SetupEditPacket.Action.OPEN))));

        Ui.text(g, font, Ui.fit(font, status(), gx - x - 16, TINY), x + 8, fy + 5, statusColour(), TINY);
    }

    private void drawGuideKey(GuiGraphics g, int x, int y, int w,
                              int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int ty = y;
        // At most two status lines: lines at y and y + 7 are drawn, and the loop breaks before a
        // third at y + 14.
        for (String l : Ui.wrap(font, status(), w, TINY)) {
            if (ty > y + 8) break;
            Ui.text(g, font, l, x, ty, statusColour(), TINY);
            ty += 7;
        }
        String label = Tr.t("servers.refresh");
        // refreshKey takes a right edge, so this edge is computed from the refresh label's width
        // to start the key near x.
        refreshKey(g, x + Ui.width(font, label, TINY) + 16, y + 15, mx, my, hits);
    }

    /**
     * The width uses the wider of the two labels plus 16, so the key keeps its size when its label
     * switches; the width is returned for the footer's layout. Hover lightens it only outside the
     * confirm window, and its hit calls refresh().
     */
    private int refreshKey(GuiGraphics g, int right, int y,
                           int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        boolean sure = System.currentTimeMillis() < sureUntil;
        String label = Tr.t(sure ? "rules.sure" : "servers.refresh");
        int w = Math.max(Ui.width(font, Tr.t("servers.refresh"), TINY),
                Ui.width(font, Tr.t("rules.sure"), TINY)) + 16;
        int x = right - w;
        boolean hover = mx >= x && mx < right && my >= y && my < y + 14;
        if (sure) {
            g.m_280509_(x, y, right, y + 14, 0xFF3A2A2A);
            Ui.frame(g, x, y, w, 14, 0xFFD63B2F);
        } else {
            g.m_280509_(x, y, right, y + 14, hover ? 0xFFC9A8FF : 0xFFB58CFF);
        }
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(font, label, TINY)) / 2, y + 5,
                sure ? 0xFFFF8F86 : 0xFF10151C, TINY);
        hits.add(new Ui.Hit(x, y, w, 14, this::refresh));
        return w;
    }
}
