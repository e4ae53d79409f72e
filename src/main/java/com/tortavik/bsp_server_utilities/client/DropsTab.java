/*
 * Runs one admin-screen tab that shows and edits the server's item despawn settings. The server's
 * AdminDropsPacket is stored by accept, and every edit is sent back as an AdminDropsEditPacket.
 * Each frame, render rebuilds the clickable areas from scratch: the settings column on the left,
 * and on the right either the exception list or the item search, picked by the searching flag.
 * tick polls the server again every REFRESH_TICKS ticks. addWidgets must run again whenever
 * searching flips, so that the search box exists only while searching.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.network.AdminDropsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminDropsPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Despawn settings in one tab: lifetimes in minutes and the cleanup on the
 * left, the per-item exceptions on the right. Adding an item swaps that same
 * right column into a search.
 */
final class DropsTab {
    private static final int LEFT_X = 8, TOP = 22, LEFT_W = 150, BOX_H = 158;
    private static final int RIGHT_X = 166, RIGHT_W = 170;
    private static final int ROW = 10, REFRESH_TICKS = 100, RESULTS = 8;
    private static final float TINY = 0.6f, SMALL = 0.7f;
    private static final int RED = 0xFFFF6B5C;

    private final AdminScreen host;
    /**
     * Stays null until the first packet arrives, so the footer and the server chips are skipped
     * until then.
     */
    @Nullable private AdminDropsPacket data;
    private DespawnSettings settings = DespawnSettings.DEFAULTS;
    /**
     * Holds "here", "all" or a server name taken from data.servers(), and is sent as-is with the
     * CLEAR action.
     */
    private String clearTarget = "here";
    /**
     * Wall-clock deadline in milliseconds for the second press on clear; 0 means the clear is not
     * armed.
     */
    private long clearSureUntil;
    /**
     * The exception list and the search results share this one offset, and each draw clamps it to
     * the list it shows.
     */
    private int scroll;
    private int refreshIn;

    // Right column: the exception list, or the search that replaces it.
    private boolean searching;
    private String query = "";
    @Nullable private Item picked;
    /**
     * Lifetime for the picked item in minutes, kept between 1 and 120 by its keys; pickedNever
     * overrides it with 0 when adding.
     */
    private int pickedMinutes = 30;
    private boolean pickedNever;
    @Nullable private EditBox searchBox;

    DropsTab(AdminScreen host) { this.host = host; }

    /**
     * Resets the countdown before sending, so a manual refresh also delays the next automatic one
     * by a full REFRESH_TICKS.
     */
    void open() {
        this.refreshIn = REFRESH_TICKS;
        ServerUtilsNetwork.CHANNEL.sendToServer(AdminDropsEditPacket.of(AdminDropsEditPacket.Action.REFRESH, ""));
    }

    /**
     * Replaces the local settings outright, so any local change the server has not yet echoed back
     * is overwritten by the server's copy.
     */
    void accept(AdminDropsPacket packet) { this.data = packet; this.settings = packet.settings(); }

    /**
     * Updates the local copy at once so the UI reacts before the server replies; it is sanitised
     * first, so the screen shows the same values that are sent.
     */
    private void set(DespawnSettings next) {
        this.settings = next.sanitised();
        ServerUtilsNetwork.CHANNEL.sendToServer(new AdminDropsEditPacket(
                AdminDropsEditPacket.Action.SETTINGS, "", settings));
    }

    /**
     * Carries the current revision forward unchanged, so each edit is built on the version last
     * received from the server.
     */
    private DespawnSettings with(boolean enabled, int items, int death, boolean orbs, List<DespawnSettings.ItemTime> ex) {
        return new DespawnSettings(enabled, items, death, orbs, ex, settings.revision());
    }

    /**
     * Keeps the search box updated each tick while it exists; when refreshIn reaches zero, open()
     * both asks the server again and restarts the 100-tick countdown.
     */
    void tick() {
        if (searchBox != null) searchBox.m_94120_();
        if (--refreshIn <= 0) open();
    }

    void addWidgets(int x, int y) {
        // Drops the old reference first, so tick and the text callback never touch a box from a
        // previous layout.
        this.searchBox = null;
        if (!searching) return;
        searchBox = new EditBox(host.font(), x + RIGHT_X + 5, y + TOP + 14, RIGHT_W - 10, 12,
                Component.m_237113_(Tr.t("drops.search")));
        searchBox.m_94199_(48);
        searchBox.m_257771_(Component.m_237113_(Tr.t("drops.search")).m_130940_(ChatFormatting.DARK_GRAY));
        // Puts the stored query back in, so the search text survives a rebuild of the tab.
        searchBox.m_94144_(query);
        // Stores the text stripped and lower-cased to match how results() compares it, and sets
        // scroll back to 0 so a new query starts at the top.
        searchBox.m_94151_(s -> { query = s.strip().toLowerCase(Locale.ROOT); scroll = 0; });
        host.add(searchBox);
    }

    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        drawSettings(g, x, y, mx, my, hits);
        if (searching) drawSearch(g, x, y, mx, my, hits);
        else drawExceptions(g, x, y, mx, my, hits);
        // Footer: counts and refresh.
        Font font = host.font();
        // Places the 14-pixel-tall footer row 8 pixels above the bottom of a 210-pixel panel, so
        // the row's bottom edge is at y + 202.
        int fy = y + 210 - 8 - 14;
        String key = Tr.t("drops.refresh");
        // Right-aligns the refresh key 8 pixels inside a 344-wide panel; the count text on its
        // left is then fitted to the width left over.
        int kw = Ui.width(font, key, TINY) + 16, kx = x + 344 - 8 - kw;
        String foot = data == null ? "" : Tr.t("drops.footer", data.items(), data.orbs());
        Ui.text(g, font, Ui.fit(font, foot, kx - x - 16, TINY), x + 8, fy + 5, 0xFF9AA3B5, TINY);
        Ui.frame(g, kx, fy, kw, 14, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(key).m_130940_(ChatFormatting.BOLD), kx + 8, fy + 5, 0xFF9AA3B5, TINY);
        hits.add(new Ui.Hit(kx, fy, kw, 14, this::open));
    }

    // ---- the lifetime and cleanup column ----

    private void drawSettings(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // The inner content is indented 6 pixels on each side, so with LEFT_W = 150 the rows are
        // 138 pixels wide.
        int lx = x + LEFT_X, ly = y + TOP, ix = lx + 6, iw = LEFT_W - 12;
        Ui.inset(g, lx, ly, LEFT_W, BOX_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("drops.despawn")).m_130940_(ChatFormatting.BOLD),
                ix, ly + 5, 0xFFB58CFF, TINY);

        toggle(g, ix, ly + 14, iw, Tr.t("drops.enabled"), settings.enabled(), hits,
                () -> set(with(!settings.enabled(), settings.itemMinutes(), settings.deathMinutes(),
                        settings.orbsFollow(), settings.exceptions())));
        stepper(g, ix, ly + 27, iw, Tr.t("drops.items"), settings.itemMinutes(), mx, my, hits, 1, 60,
                m -> set(with(settings.enabled(), m, settings.deathMinutes(), settings.orbsFollow(), settings.exceptions())));
        stepper(g, ix, ly + 41, iw, Tr.t("drops.death"), settings.deathMinutes(), mx, my, hits, 1, 60,
                m -> set(with(settings.enabled(), settings.itemMinutes(), m, settings.orbsFollow(), settings.exceptions())));
        toggle(g, ix, ly + 55, iw, Tr.t("drops.orbs"), settings.orbsFollow(), hits,
                () -> set(with(settings.enabled(), settings.itemMinutes(), settings.deathMinutes(),
                        !settings.orbsFollow(), settings.exceptions())));

        int ny = ly + 68;
        for (String line : Ui.wrap(font, Tr.t("drops.never_note"), iw, TINY)) {
            // Stops after three wrapped lines (at ly+68, ly+74 and ly+80), so the note never runs
            // into the cleanup heading.
            if (ny > ly + 80) break;
            Ui.text(g, font, line, ix, ny, 0xFF9AA3B5, TINY);
            ny += 6;
        }

        // Cleanup: pick where, then press clear twice to confirm.
        Ui.text(g, font, Component.m_237113_(Tr.t("drops.clear_now")).m_130940_(ChatFormatting.BOLD),
                ix, ly + 88, 0xFFB58CFF, TINY);
        List<String[]> chips = new ArrayList<>();
        chips.add(new String[] { "here", Tr.t("drops.this_server") });
        chips.add(new String[] { "all", Tr.t("drops.all_servers") });
        // A server name is used both as the target key and as the label.
        if (data != null) data.servers().forEach(s -> chips.add(new String[] { s, s }));
        int cx = ix, cy = ly + 97;
        for (String[] c : chips) {
            // Each label is cut to 56 pixels; a chip that would pass the right edge wraps to the
            // next row, 13 pixels lower.
            String label = Ui.fit(font, c[1], 56, TINY);
            int cw = Ui.width(font, label, TINY) + 8;
            if (cx + cw > ix + iw) { cx = ix; cy += 13; }
            // The allowed rows start at ly+97, ly+110 and ly+123, so chips that would fall on a
            // fourth row are not drawn and cannot be clicked.
            if (cy > ly + 123) break;
            boolean on = clearTarget.equals(c[0]);
            g.m_280509_(cx, cy, cx + cw, cy + 11, 0xFF0C0E12);
            Ui.frame(g, cx, cy, cw, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
            Ui.text(g, font, label, cx + 4, cy + 3, on ? 0xFFB58CFF : 0xFFE6EAF2, TINY);
            // Copied into a local so each chip's lambda keeps its own target.
            String target = c[0];
            // Choosing another target also disarms a pending confirmation, so the second press can
            // never clear a place that was not shown when the clear was armed.
            hits.add(new Ui.Hit(cx, cy, cw, 11, () -> { clearTarget = target; clearSureUntil = 0L; }));
            cx += cw + 3;
        }

        // Worked out on every frame, so once the 3-second window passes the button falls back to
        // its normal label without needing a click.
        boolean sure = System.currentTimeMillis() < clearSureUntil;
        boolean counting = data != null && data.counting();
        String label = sure ? Tr.t("rules.sure") : counting ? Tr.t("drops.counting") : Tr.t("drops.clear");
        int ky = ly + BOX_H - 18;
        g.m_280509_(ix, ky, ix + iw, ky + 13, sure ? 0xFFD63B2F : 0xFF3A2A2A);
        Ui.frame(g, ix, ky, iw, 13, 0xFFD63B2F);
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                ix + (iw - Ui.width(font, label, TINY)) / 2, ky + 4, sure ? 0xFFFFFFFF : 0xFFFF8F86, TINY);
        hits.add(new Ui.Hit(ix, ky, iw, 13, () -> {
            long now = System.currentTimeMillis();
            // First press: arms the clear for 3000 ms. Second press inside that window: sends
            // CLEAR for the current target and disarms it. A press after the window has closed
            // just arms it again.
            if (now < clearSureUntil) {
                clearSureUntil = 0L;
                ServerUtilsNetwork.CHANNEL.sendToServer(
                        AdminDropsEditPacket.of(AdminDropsEditPacket.Action.CLEAR, clearTarget));
            } else {
                clearSureUntil = now + 3000L;
            }
        }));
    }

    private void toggle(GuiGraphics g, int x, int y, int w, String label, boolean on,
                        List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        g.m_280509_(x, y + 2, x + 14, y + 8, on ? 0xFF3D2F5C : 0xFF2A2F3A);
        g.m_280509_(on ? x + 8 : x + 1, y + 3, on ? x + 13 : x + 6, y + 7, on ? 0xFFB58CFF : 0xFF9AA3B5);
        Ui.text(g, font, Ui.fit(font, label, w - 20, SMALL), x + 19, y + 2,
                on ? 0xFFE6EAF2 : 0xFF9AA3B5, SMALL);
        // The hit area covers the whole row, 10 pixels tall, not just the switch.
        hits.add(new Ui.Hit(x, y, w, 10, action));
    }

    private void stepper(GuiGraphics g, int x, int y, int w, String label, int value, int mx, int my,
                         List<Ui.Hit> hits, int min, int max, IntConsumer to) {
        Font font = host.font();
        Ui.text(g, font, label.toUpperCase(Locale.ROOT), x, y + 3, 0xFF9AA3B5, TINY);
        // The unit sits at the right edge, the keys just left of it.
        String unit = Tr.t("drops.min");
        int uw = Ui.width(font, unit, TINY);
        // Lays the control out from the right: minus key (12 px), value box (26 px), plus key (12
        // px), 4 px gap, then the unit. For example, with w = 138 and a unit 10 px wide, sx = x +
        // 74 and the unit starts at x + 128.
        int sx = x + w - uw - 4 - 50;
        // Each key sends value minus 1 or value plus 1. The key is disabled at the limit, so min
        // and max are kept by not adding a hit area, not by clamping the value.
        key(g, sx, y, "\u2212", value > min, mx, my, hits, () -> to.accept(value - 1));
        g.m_280509_(sx + 12, y, sx + 38, y + 11, 0xFF0C0E12);
        Ui.frame(g, sx + 12, y, 26, 11, 0xFF2A2F3A);
        String v = Integer.toString(value);
        Ui.text(g, font, Component.m_237113_(v).m_130940_(ChatFormatting.BOLD),
                sx + 12 + (26 - Ui.width(font, v, SMALL)) / 2, y + 2, 0xFFE6EAF2, SMALL);
        key(g, sx + 38, y, "+", value < max, mx, my, hits, () -> to.accept(value + 1));
        Ui.text(g, font, unit, x + w - uw, y + 3, 0xFF9AA3B5, TINY);
    }

    private void key(GuiGraphics g, int x, int y, String label, boolean enabled, int mx, int my,
                     List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        // A disabled key never shows hover and adds no hit, so clicks on it go nowhere.
        boolean hover = enabled && mx >= x && mx < x + 12 && my >= y && my < y + 11;
        g.m_280509_(x, y, x + 12, y + 11, hover ? 0xFF3A404C : 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (12 - Ui.width(font, label, SMALL)) / 2, y + 2, enabled ? 0xFFE6EAF2 : 0xFF5A6170, SMALL);
        if (enabled) hits.add(new Ui.Hit(x, y, 12, 11, action));
    }

    /**
     * Falls back to the raw id when the id doesn't parse, or when the lookup gives null or
     * Items.f_41852_, so ids not known to this client still get a readable row.
     */
    private static String itemName(String id) {
        var rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
        return item == null || item == Items.f_41852_ ? id : item.m_41466_().getString();
    }

    // ---- the exception column ----

    private void drawExceptions(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X, py = y + TOP;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("drops.exceptions", settings.exceptions().size()))
                .m_130940_(ChatFormatting.BOLD), px + 5, py + 5, 0xFFB58CFF, TINY);
        String add = Tr.t("drops.add_item");
        int aw = Ui.width(font, add, TINY);
        Ui.text(g, font, Component.m_237113_(add).m_130940_(ChatFormatting.BOLD),
                px + RIGHT_W - 5 - aw, py + 5, 0xFFB58CFF, TINY);
        // The hit area is widened by 2 pixels on each side of the label. searching is set before
        // the rebuild because addWidgets only creates the search box while searching is true.
        hits.add(new Ui.Hit(px + RIGHT_W - 7 - aw, py + 2, aw + 4, 10, () -> {
            searching = true; picked = null; query = ""; scroll = 0; host.rebuildTab();
        }));

        List<DespawnSettings.ItemTime> ex = settings.exceptions();
        if (ex.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t("drops.no_exceptions"), RIGHT_W - 10, TINY), px + 5,
                    py + 18, 0xFF9AA3B5, TINY);
        }
        int top = py + 15, visible = 14;
        // Keeps the last page full. For example, with 20 exceptions and 14 visible rows, scroll is
        // clamped to the range 0 to 6.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, ex.size() - visible)));
        for (int i = 0; i < visible && scroll + i < ex.size(); i++) {
            DespawnSettings.ItemTime e = ex.get(scroll + i);
            int ry = top + i * ROW;
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, itemName(e.itemId()), 62, SMALL))
                    .m_130940_(ChatFormatting.BOLD), px + 5, ry + 1, 0xFFE6EAF2, SMALL);
            Ui.text(g, font, Ui.fit(font, e.itemId(), 60, TINY), px + 70, ry + 2, 0xFF9AA3B5, TINY);
            // A lifetime of 0 minutes marks an item that never despawns, and it is shown in
            // yellow.
            boolean never = e.minutes() == 0;
            String t = never ? Tr.t("drops.never") : Tr.t("drops.minutes", e.minutes());
            Ui.text(g, font, Component.m_237113_(t).m_130940_(ChatFormatting.BOLD),
                    px + RIGHT_W - 34, ry + 2, never ? 0xFFFFD23A : 0xFFE6EAF2, TINY);
            Ui.text(g, font, "\u00d7", px + RIGHT_W - 10, ry + 1, RED, SMALL);
            hits.add(new Ui.Hit(px + RIGHT_W - 13, ry, 10, 10, () -> {
                List<DespawnSettings.ItemTime> next = new ArrayList<>(settings.exceptions());
                // Removes every entry with this id, not just the row that was clicked.
                next.removeIf(o -> o.itemId().equals(e.itemId()));
                set(with(settings.enabled(), settings.itemMinutes(), settings.deathMinutes(),
                        settings.orbsFollow(), next));
            }));
        }
    }

    // ---- the search that replaces the column ----

    private String resultsFor = "";
    /**
     * Cached alongside resultsFor, so the registry is scanned only when the query changes, not on
     * every frame.
     */
    private List<Item> results = List.of();

    /**
     * An empty query gives an empty list. Otherwise it matches the query against the registry id
     * or the lower-cased display name, and stops at 200 matches.
     */
    private List<Item> results() {
        if (query.equals(resultsFor)) return results;
        resultsFor = query;
        List<Item> out = new ArrayList<>();
        // The new list is stored before it is filled, so the cache and the returned list are the
        // same object.
        results = out;
        if (query.isEmpty()) return out;
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item == Items.f_41852_) continue;
            String id = BuiltInRegistries.f_257033_.m_7981_(item).toString();
            if (id.contains(query) || item.m_41466_().getString().toLowerCase(Locale.ROOT).contains(query)) {
                out.add(item);
                if (out.size() >= 200) break;
            }
        }
        return out;
    }

    private void drawSearch(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X, py = y + TOP;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("drops.add_title")).m_130940_(ChatFormatting.BOLD),
                px + 5, py + 4, 0xFFB58CFF, TINY);
        String back = Tr.t("drops.back");
        int bw = Ui.width(font, back, TINY);
        Ui.text(g, font, back, px + RIGHT_W - 5 - bw, py + 4, 0xFF9AA3B5, TINY);
        hits.add(new Ui.Hit(px + RIGHT_W - 7 - bw, py + 1, bw + 4, 10, () -> { searching = false; host.rebuildTab(); }));

        List<Item> found = results();
        int top = py + 30;
        // Clamps to RESULTS rows. With 200 matches, scroll can go up to 192.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, found.size() - RESULTS)));
        for (int i = 0; i < RESULTS && scroll + i < found.size(); i++) {
            Item item = found.get(scroll + i);
            int ry = top + i * ROW;
            // Registry items are single instances, so comparing references is enough to find the
            // picked row.
            boolean on = item == picked;
            if (on) {
                g.m_280509_(px + 1, ry, px + RIGHT_W - 1, ry + ROW, 0xFF1B2230);
                g.m_280509_(px + 1, ry, px + 3, ry + ROW, 0xFFB58CFF);
            } else if (mx >= px && mx < px + RIGHT_W && my >= ry && my < ry + ROW) {
                g.m_280509_(px + 1, ry, px + RIGHT_W - 1, ry + ROW, 0x22B58CFF);
            }
            Ui.text(g, font, Ui.fit(font, item.m_41466_().getString(), 70, SMALL), px + 6, ry + 1,
                    on ? 0xFFE6EAF2 : 0xFF9AA3B5, SMALL);
            String id = BuiltInRegistries.f_257033_.m_7981_(item).toString();
            String ids = Ui.fit(font, id, 86, TINY);
            Ui.text(g, font, ids, px + RIGHT_W - 5 - Ui.width(font, ids, TINY), ry + 2, 0xFF9AA3B5, TINY);
            hits.add(new Ui.Hit(px, ry, RIGHT_W, ROW, () -> {
                picked = item;
                // Starts from the item's existing exception, if there is one: 0 minutes turns on
                // "never". Any other case starts at 30.
                DespawnSettings.ItemTime had = settings.exception(id);
                pickedNever = had != null && had.minutes() == 0;
                pickedMinutes = had != null && had.minutes() > 0 ? had.minutes() : 30;
            }));
        }

        if (picked == null) return;
        // The add row for the picked item: a lifetime and the add button.
        int ky = py + BOX_H - 16, kx = px + 5;
        String lasts = Ui.fit(font, Tr.t("drops.lasts", picked.m_41466_().getString()), 54, TINY);
        Ui.text(g, font, lasts, kx, ky + 3, 0xFF9AA3B5, TINY);
        int sx = kx + 56;
        // The keys are disabled while "never" is on, and they keep pickedMinutes between 1 and
        // 120.
        key(g, sx, ky, "\u2212", !pickedNever && pickedMinutes > 1, mx, my, hits, () -> pickedMinutes--);
        g.m_280509_(sx + 12, ky, sx + 34, ky + 11, 0xFF0C0E12);
        String v = pickedNever ? "\u2013" : Integer.toString(pickedMinutes);
        Ui.text(g, font, Component.m_237113_(v).m_130940_(ChatFormatting.BOLD),
                sx + 12 + (22 - Ui.width(font, v, SMALL)) / 2, ky + 2, 0xFFE6EAF2, SMALL);
        key(g, sx + 34, ky, "+", !pickedNever && pickedMinutes < 120, mx, my, hits, () -> pickedMinutes++);
        int nx = sx + 49;
        String never = Tr.t("drops.never");
        int nw = Ui.width(font, never, TINY) + 8;
        g.m_280509_(nx, ky, nx + nw, ky + 11, 0xFF0C0E12);
        Ui.frame(g, nx, ky, nw, 11, pickedNever ? 0xFFB58CFF : 0xFF2A2F3A);
        Ui.text(g, font, never, nx + 4, ky + 3, pickedNever ? 0xFFB58CFF : 0xFFE6EAF2, TINY);
        hits.add(new Ui.Hit(nx, ky, nw, 11, () -> pickedNever = !pickedNever));
        int ax = px + RIGHT_W - 5 - 26;
        g.m_280509_(ax, ky, ax + 26, ky + 11, 0xFFB58CFF);
        String a = Tr.t("drops.add");
        Ui.text(g, font, Component.m_237113_(a).m_130940_(ChatFormatting.BOLD),
                ax + (26 - Ui.width(font, a, TINY)) / 2, ky + 3, 0xFF10151C, TINY);
        // Captured so the add action uses the item that was picked when this frame was drawn.
        Item item = picked;
        hits.add(new Ui.Hit(ax, ky, 26, 11, () -> {
            String id = BuiltInRegistries.f_257033_.m_7981_(item).toString();
            List<DespawnSettings.ItemTime> next = new ArrayList<>(settings.exceptions());
            // Removing any existing entry before appending keeps one entry per item id. Re-adding
            // an item changes its lifetime and moves it to the end of the list.
            next.removeIf(o -> o.itemId().equals(id));
            next.add(new DespawnSettings.ItemTime(id, pickedNever ? 0 : pickedMinutes));
            set(with(settings.enabled(), settings.itemMinutes(), settings.deathMinutes(),
                    settings.orbsFollow(), next));
            // Leaves the search after adding; the rebuild then drops the search box.
            searching = false;
            host.rebuildTab();
        }));
    }

    /**
     * Only moves the offset by one step per call; the next draw clamps it. It always reports the
     * scroll as handled.
     */
    boolean scroll(double delta) {
        scroll -= (int) Math.signum(delta);
        return true;
    }
}
