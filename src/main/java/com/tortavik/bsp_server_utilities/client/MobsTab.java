/*
 * Runs the client side of the admin screen's Mobs tab. Each frame it draws one of two pages, mob
 * limits or dropped-item limits, and registers its click areas into the hit list that render
 * receives. Each edit or refresh request goes to the server over the mod channel. Server reports
 * arrive through accept, which replaces the cached report and also replaces the shown settings,
 * except in a short quiet window after a local edit made through change. tick counts that window
 * down and asks for a refresh every REFRESH_TICKS. The never-spawn field is absent, and adding to
 * that list does nothing, until addWidgets has run.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.mobs.MobPlan;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.network.AdminMobsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminMobsPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * The Mobs tab of the admin screen. One page holds mob limits (server-wide, per dimension, per
 * chunk) and the never-spawn list beside the fullest chunks; the other holds the dropped item and
 * arrow limits beside the chunks with the most drops.
 */
final class MobsTab {
    /**
     * Layout in GUI pixels from the tab's top-left corner. The left box starts at LEFT_X and is
     * LEFT_W wide, and the right box starts at RIGHT_X and is RIGHT_W wide. Both boxes start at
     * TOP and are BOX_H tall. ROW spaces the right-hand lists and LINE spaces the left-hand ones.
     */
    private static final int LEFT_X = 8;
    private static final int TOP = 34;
    private static final int LEFT_W = 150;
    private static final int BOX_H = 146;
    private static final int RIGHT_X = 166;
    private static final int RIGHT_W = 170;
    private static final int ROW = 10;
    private static final int LINE = 11;
    /**
     * REFRESH_TICKS and QUIET_TICKS count client ticks. The *_MS values are wall-clock
     * milliseconds compared against System.currentTimeMillis().
     */
    private static final int REFRESH_TICKS = 100;
    private static final int QUIET_TICKS = 10;
    private static final int SHOWN_ROWS = 3;
    private static final int SURE_MS = 3000;
    private static final int FLASH_MS = 1500;
    private static final int NOTE_MS = 4000;
    private static final float TINY = 0.6F;
    private static final float SMALL = 0.7F;
    private static final int AMBER = 0xFFF2B544;
    private static final int RED = 0xFFFF6B5C;
    private static final int KEY_HOVER = 0xFF3A404C;
    private static final int ROW_SEL = 0xFF1B2230;
    private static final int FLASH = 0xFF122A26;
    private static final int WARN = 0xFF3A2A2A;

    private final AdminScreen host;

    /**
     * Last report from the server. It is null until the first one arrives, and until then the
     * lists and the dimension menu show a waiting message.
     */
    @Nullable private AdminMobsPacket data;
    /** The settings shown; replaced by the server's copy unless an edit was just sent. */
    private MobSettings settings = MobSettings.DEFAULTS;
    /**
     * Ticks left until the next automatic REFRESH request.
     */
    private int refreshIn;
    /**
     * Ticks after an edit during which incoming settings are not applied, so a stepper keeps
     * showing what was clicked rather than what the server last reported.
     */
    private int quiet;
    /**
     * First visible index of each left-hand list. scroll() moves these freely, and the draw
     * methods clamp them to the list size every frame.
     */
    private int dimScroll, chunkScroll, neverScroll;
    private int menuScroll;
    /**
     * Index into data.rows() of the row whose card is open, or -1 for none; accept finds the row
     * again by its key after each report.
     */
    private int picked = -1;
    /**
     * Wall-clock times: when the last report arrived, and until when the pending confirmation, the
     * chunk highlight and the footer note stay active.
     */
    private long receivedAt, sureUntil, flashUntil, noteUntil;
    private boolean dimMenu;
    /** Whether the drops page is open instead of the mobs page. */
    private boolean dropsPage;
    private int dropPicked = -1;
    private String note = "";
    /**
     * Key of the row whose remove or clear key has been clicked once and waits for a confirming
     * click. Both pages share it, which is why drop keys carry their own prefix.
     */
    @Nullable private String sureKey;
    /**
     * Key of the chunk to highlight in the limits list, in the same server|dim|x|z form that key()
     * builds.
     */
    @Nullable private String flashKey;

    /** The one text field: the mob type to add to the never-spawn list. */
    @Nullable private EditBox neverBox;

    MobsTab(AdminScreen host) { this.host = host; }

    void open() {
        // Restarting the countdown here means the next automatic request comes a full
        // REFRESH_TICKS after the OPEN request.
        refreshIn = REFRESH_TICKS;
        ServerUtilsNetwork.CHANNEL.sendToServer(AdminMobsEditPacket.of(AdminMobsEditPacket.Action.OPEN));
    }

    void accept(AdminMobsPacket p) {
        // The keys of the open rows are taken from the old report before it is replaced. An index
        // past the end of the old list counts as no row open.
        String was = picked >= 0 && data != null && picked < data.rows().size()
                ? key(data.rows().get(picked)) : null;
        String wasDrop = dropPicked >= 0 && data != null && dropPicked < data.drops().size()
                ? dropKey(data.drops().get(dropPicked)) : null;
        data = p;
        receivedAt = System.currentTimeMillis();
        // During the quiet window the report's rows and counts are still taken but its settings
        // are ignored. This stops a report built before the server saw the edit from undoing the
        // local view.
        if (quiet <= 0) settings = p.settings();
        // Follow the row you had open by its key, because it moves as its count does.
        picked = -1;
        // If the row is gone from the new report, picked stays -1 and its card closes.
        for (int i = 0; was != null && i < p.rows().size(); i++) {
            if (key(p.rows().get(i)).equals(was)) picked = i;
        }
        dropPicked = -1;
        for (int i = 0; wasDrop != null && i < p.drops().size(); i++) {
            if (dropKey(p.drops().get(i)).equals(wasDrop)) dropPicked = i;
        }
        // A value of -1 means the report carries no result. Zero or more means a clear or removal
        // just ran, and the note gives the count or says nothing was found. If both results are
        // present, the removal note replaces the clear note.
        if (p.cleared() != -1) note(p.cleared() > 0
                ? Tr.t("crowd.note_cleared", p.cleared()) : Tr.t("crowd.note_none"));
        if (p.removed() != -1) note(p.removed() > 0
                ? Tr.t("mobs.note_removed", p.removed()) : Tr.t("mobs.note_none"));
    }

    /**
     * The footer shows the message until NOTE_MS after the latest call, and a later call replaces
     * it.
     */
    private void note(String s) { note = s; noteUntil = System.currentTimeMillis() + NOTE_MS; }

    // ---------------------------------------------------------------- actions

    /** Store a new settings graph and send the one edit that produced it. */
    private void change(MobSettings shown, AdminMobsEditPacket.Action action,
                        String server, String dim, int x, int z, int count) {
        // The sanitised copy is shown at once, before the server answers. The packet carries only
        // the one changed value, not the whole settings.
        settings = shown.sanitised();
        quiet = QUIET_TICKS;
        ServerUtilsNetwork.CHANNEL.sendToServer(
                AdminMobsEditPacket.chunk(action, server, dim, x, z, count));
    }

    void tick() {
        if (neverBox != null) neverBox.m_94120_();
        if (quiet > 0) quiet--;
        // Pre-decrement: with REFRESH_TICKS at 100, a REFRESH request goes out on every hundredth
        // call after open() or after the previous request.
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            ServerUtilsNetwork.CHANNEL.sendToServer(
                    AdminMobsEditPacket.of(AdminMobsEditPacket.Action.REFRESH));
        }
    }

    /** Adds the never-spawn field to the screen. */
    void addWidgets(int x, int y) {
        // Positioned at ly + 131 of the left box, the same row where drawLimits places the
        // never-spawn add key.
        neverBox = new EditBox(host.font(), x + LEFT_X + 6, y + TOP + 131, 104, 11,
                Component.m_237113_(Tr.t("mobs.never_hint")));
        neverBox.m_94199_(64);
        neverBox.m_257771_(Component.m_237113_(Tr.t("mobs.never_hint"))
                .m_130940_(ChatFormatting.DARK_GRAY));
        host.add(neverBox);
    }

    private void addNever() {
        if (neverBox == null) return;
        // Normalises the typed name: " Zombie Villager " becomes zombie_villager, and a name
        // without a namespace then gets minecraft: in front.
        String id = neverBox.m_94155_().strip().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
        if (id.isEmpty()) return;
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
        // An unknown type is refused with a note, and the text is left in the box so it can be
        // corrected. The box is cleared only after a successful add.
        if (EntityType.m_20632_(id).isEmpty()) {
            note(Tr.t("mobs.note_no_mob", id));
            return;
        }
        // For NEVER the type travels in the dim slot. Count 1 means add, and removing a chip sends
        // 0.
        change(settings.withNever(id, true), AdminMobsEditPacket.Action.NEVER, "", id, 0, 0, 1);
        neverBox.m_94144_("");
    }

    // ===================================================================== drawing

    static String dimName(String id) {
        // Four known ids get translated names. Any other id falls back to MobPlan.words with its
        // first letter upper-cased, or to the raw id when that result is empty.
        return switch (id) {
            case "minecraft:overworld" -> Tr.t("mobs.dim.overworld");
            case "minecraft:the_nether" -> Tr.t("mobs.dim.nether");
            case "minecraft:the_end" -> Tr.t("mobs.dim.end");
            case "compactmachines:compact_world" -> Tr.t("mobs.dim.rooms");
            default -> {
                String w = MobPlan.words(id);
                yield w.isEmpty() ? id : Character.toUpperCase(w.charAt(0)) + w.substring(1);
            }
        };
    }

    private static String mobName(String type) {
        // Registered entity types use their display name; an id the registry does not know falls
        // back to MobPlan.words.
        return EntityType.m_20632_(type).map(t -> t.m_20676_().getString()).orElse(MobPlan.words(type));
    }

    /** Identifies a row across refreshes. */
    private static String key(AdminMobsPacket.Row r) {
        // drawLimits builds the same server|dim|x|z string inline to match flashKey, so the two
        // must change together. The owner is not part of the key.
        return r.server() + "|" + r.dim() + "|" + r.x() + "|" + r.z();
    }

    private static String place(AdminMobsPacket.Row r) {
        // Rows that belong to an owned room show the owner instead of dimension and coordinates.
        if (!r.owner().isEmpty()) return Tr.t("mobs.room", r.owner());
        return Tr.t("mobs.place", dimName(r.dim()).toLowerCase(java.util.Locale.ROOT), r.x(), r.z());
    }

    private String from(MobSettings.From f) {
        // Names where the row's limit comes from. Any value other than CHUNK or DIMENSION reads as
        // the server-wide limit.
        return f == MobSettings.From.CHUNK ? Tr.t("mobs.from_chunk")
                : f == MobSettings.From.DIMENSION ? Tr.t("mobs.from_dim")
                : Tr.t("mobs.from_every");
    }

    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        // Remembers where this frame's hits begin, so an open menu can drop every hit the tab
        // added beneath it.
        int start = hits.size();
        pageKeys(g, x, y, mx, my, hits);
        if (neverBox != null) neverBox.f_93624_ = !dropsPage;
        // Each page draws its left half and then its right half. Either half may return tooltip
        // text for the point under the cursor.
        String tip = dropsPage ? drawDropNumbers(g, x, y, mx, my, hits) : drawLimits(g, x, y, mx, my, hits);
        String tip2 = dropsPage ? drawDropList(g, x, y, mx, my, hits) : drawList(g, x, y, mx, my, hits);
        Font font = host.font();
        // The footer sits 22 pixels above the bottom of the 210-pixel tab, at y + 188. A single
        // wrapped line is drawn at +5, two lines at +2 and +8, and any further lines are dropped.
        int fy = y + 210 - 8 - 14;
        // A note still in its time window takes priority over the page's standing footer and is
        // drawn in yellow.
        String footer = System.currentTimeMillis() < noteUntil ? note
                : dropsPage ? Tr.t("crowd.footer")
                : settings.anyOn() ? Tr.t("mobs.footer") : Tr.t("mobs.footer_off");
        int colour = System.currentTimeMillis() < noteUntil ? 0xFFFFD23A : 0xFF9AA3B5;
        List<String> lines = Ui.wrap(font, footer, 328, TINY);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            Ui.text(g, font, lines.get(i), x + 8, fy + (lines.size() == 1 ? 5 : 2 + i * 6), colour, TINY);
        }
        // The menu is painted last and claims every click beneath it, so nothing behind an open
        // menu can be clicked through it.
        if (dimMenu) {
            hits.subList(start, hits.size()).clear();
            drawDimMenu(g, x, y, mx, my, hits);
        }
        // The right-hand list's tooltip wins over the left box's, and no tooltip is drawn while
        // the menu is open.
        String t = tip2 != null ? tip2 : tip;
        if (t != null && !dimMenu) {
            g.m_280245_(font, font.m_92923_(Component.m_237113_(t), 200), mx, my);
        }
    }

    /** The two page keys: mobs and drops. */
    private void pageKeys(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int kx = x + 8;
        for (int i = 0; i < 2; i++) {
            // This parses as (i == 1) == dropsPage, so key 0 is lit on the mobs page and key 1 on
            // the drops page.
            boolean on = i == 1 == dropsPage;
            String label = i == 0 ? Tr.t("mobs.page_mobs") : Tr.t("mobs.page_drops");
            int w = Ui.width(font, label, TINY) + 12;
            g.m_280509_(kx, y + 21, kx + w, y + 31, 0xFF0C0E12);
            Ui.frame(g, kx, y + 21, w, 10, on ? 0xFFB58CFF : 0xFF2A2F3A);
            Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                    kx + 6, y + 24, on ? 0xFFB58CFF : 0xFF9AA3B5, TINY);
            boolean drops = i == 1;
            // Switching pages also closes the dimension menu and cancels any pending confirmation,
            // so a half-confirmed remove or clear does not carry over.
            hits.add(new Ui.Hit(kx, y + 21, w, 10, () -> {
                dropsPage = drops;
                dimMenu = false;
                sureKey = null;
            }));
            kx += w + 3;
        }
    }

    private boolean in(int mx, int my, int x, int y, int w, int h) {
        // Bounds are half-open: a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** A small labelled key of a given width. */
    private void smallKey(GuiGraphics g, int x, int y, int w, String label, int mx, int my,
                          List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        g.m_280509_(x, y, x + w, y + 10, in(mx, my, x, y, w, 10) ? KEY_HOVER : 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(font, label, TINY)) / 2, y + 3, 0xFFE6EAF2, TINY);
        hits.add(new Ui.Hit(x, y, w, 10, action));
    }

    /**
     * Called inside the click action, so shift is read at the moment a stepper key is clicked.
     */
    private static int step() { return Screen.m_96638_() ? 10 : 1; }

    /** A count from 0 to 1000 between a minus and a plus key; shift steps by ten. */
    private int stepper(GuiGraphics g, int x, int y, int value, int mx, int my,
                        List<Ui.Hit> hits, java.util.function.IntConsumer to) {
        Font font = host.font();
        // Minus is disabled at 0 and plus at 1000. For example, value 5 with shift held steps to
        // max(0, 5 - 10) = 0, which displays as the off text.
        tinyKey(g, x, y, "\u2212", value > 0, mx, my, hits, () -> to.accept(Math.max(0, value - step())));
        g.m_280509_(x + 11, y, x + 35, y + 10, 0xFF0C0E12);
        Ui.frame(g, x + 11, y, 24, 10, 0xFF2A2F3A);
        String v = value > 0 ? Integer.toString(value) : Tr.t("mobs.off");
        Ui.text(g, font, Component.m_237113_(v).m_130940_(ChatFormatting.BOLD),
                x + 11 + (24 - Ui.width(font, v, TINY)) / 2, y + 3,
                value > 0 ? 0xFFE6EAF2 : 0xFF9AA3B5, TINY);
        tinyKey(g, x + 35, y, "+", value < 1000, mx, my, hits, () -> to.accept(Math.min(1000, value + step())));
        // Returns the total width: two 11-pixel keys around a 24-pixel value field.
        return 46;
    }

    private void tinyKey(GuiGraphics g, int x, int y, String label, boolean enabled, int mx, int my,
                         List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        boolean hover = enabled && in(mx, my, x, y, 11, 10);
        g.m_280509_(x, y, x + 11, y + 10, hover ? KEY_HOVER : 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (11 - Ui.width(font, label, SMALL)) / 2, y + 1,
                enabled ? 0xFFE6EAF2 : 0xFF5A6170, SMALL);
        // A disabled key registers no hit, and its label is drawn dimmed.
        if (enabled) hits.add(new Ui.Hit(x, y, 11, 10, action));
    }

    private void cross(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        // The cross is always clickable and turns red on hover.
        Ui.text(g, font, "\u00d7", x + 1, y + 2, in(mx, my, x, y, 8, 10) ? RED : 0xFF9AA3B5, SMALL);
        hits.add(new Ui.Hit(x, y, 8, 10, action));
    }

    private void label(GuiGraphics g, int x, int y, String s) {
        Ui.text(g, host.font(), Component.m_237113_(s).m_130940_(ChatFormatting.BOLD), x, y, 0xFFB58CFF, TINY);
    }

    // ---------------------------------------------------------------- left half

    private String drawLimits(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // ix and right bound the inner content, which is 12 pixels narrower than the box. Steppers
        // are right-aligned against right.
        int lx = x + LEFT_X, ly = y + TOP, ix = lx + 6, iw = LEFT_W - 12, right = ix + iw;
        Ui.inset(g, lx, ly, LEFT_W, BOX_H);
        String tip = null;

        // Server-wide limit.
        label(g, ix, ly + 7, Tr.t("mobs.every"));
        stepper(g, right - 46, ly + 4, settings.every(), mx, my, hits,
                n -> change(settings.withEvery(n), AdminMobsEditPacket.Action.EVERY, "", "", 0, 0, n));

        // Dimensions.
        int dy = ly + 18;
        label(g, ix, dy + 3, Tr.t("mobs.dims"));
        // Toggles the dimension picker, which render then draws over the whole tab.
        smallKey(g, right - 24, dy, 24, Tr.t("mobs.add"), mx, my, hits, () -> dimMenu = !dimMenu);
        List<MobSettings.DimLimit> dims = settings.dims();
        // Clamped to 0 through size - 3, so the last page of three rows stays full. For example, 5
        // dimensions allow scroll 0 to 2.
        dimScroll = Math.max(0, Math.min(dimScroll, Math.max(0, dims.size() - SHOWN_ROWS)));
        int ry = dy + 12;
        if (dims.isEmpty()) Ui.text(g, font, Ui.fit(font, Tr.t("mobs.dims_none"), iw, TINY),
                ix, ry + 3, 0xFF9AA3B5, TINY);
        for (int i = 0; i < SHOWN_ROWS && dimScroll + i < dims.size(); i++) {
            MobSettings.DimLimit d = dims.get(dimScroll + i);
            Ui.text(g, font, Ui.fit(font, dimName(d.dim()), iw - 60, TINY),
                    ix, ry + 3, 0xFFE6EAF2, TINY);
            // Placed 56 pixels from the right to leave room for the 8-wide remove cross after the
            // 46-wide stepper.
            stepper(g, right - 56, ry, d.limit(), mx, my, hits,
                    n -> change(settings.withDim(d.dim(), n), AdminMobsEditPacket.Action.DIM,
                            "", d.dim(), 0, 0, n));
            // Removing a dimension limit passes null to the settings and -1 as the packet count.
            cross(g, right - 8, ry, mx, my, hits,
                    () -> change(settings.withDim(d.dim(), null), AdminMobsEditPacket.Action.DIM,
                            "", d.dim(), 0, 0, -1));
            ry += LINE;
        }
        // When more dimensions exist than fit, the section label is followed by how many lie
        // beyond three, whatever the scroll position.
        if (dims.size() > SHOWN_ROWS) {
            Ui.text(g, font, Tr.t("mobs.more", dims.size() - SHOWN_ROWS),
                    ix + Ui.width(font, Tr.t("mobs.dims"), TINY) + 4, dy + 3, 0xFF9AA3B5, TINY);
        }

        // Chunks.
        int cy = ly + 64;
        label(g, ix, cy + 3, Tr.t("mobs.chunks"));
        // HERE is sent with empty ids and zero coordinates and does not go through change. The
        // local settings therefore stay as they are until the next report arrives.
        smallKey(g, right - 28, cy, 28, Tr.t("mobs.here"), mx, my, hits,
                () -> ServerUtilsNetwork.CHANNEL.sendToServer(
                        AdminMobsEditPacket.chunk(AdminMobsEditPacket.Action.HERE, "", "", 0, 0, 0)));
        List<MobSettings.ChunkLimit> chunks = settings.chunks();
        chunkScroll = Math.max(0, Math.min(chunkScroll, Math.max(0, chunks.size() - SHOWN_ROWS)));
        ry = cy + 12;
        if (chunks.isEmpty()) Ui.text(g, font, Ui.fit(font, Tr.t("mobs.chunks_none"), iw, TINY),
                ix, ry + 3, 0xFF9AA3B5, TINY);
        long now = System.currentTimeMillis();
        for (int i = 0; i < SHOWN_ROWS && chunkScroll + i < chunks.size(); i++) {
            MobSettings.ChunkLimit c = chunks.get(chunkScroll + i);
            // Built in the same layout as key(), so a chunk limited from the right-hand card
            // matches flashKey here.
            String k = c.server() + "|" + c.dim() + "|" + c.x() + "|" + c.z();
            if (k.equals(flashKey) && now < flashUntil) {
                // Briefly highlight a chunk just limited from the list.
                g.m_280509_(ix - 2, ry - 1, right + 1, ry + LINE, FLASH);
            }
            // The server tag is at most 36 pixels wide, and its text is cut to fit.
            int sw = Math.min(36, Ui.width(font, c.server(), TINY) + 4);
            g.m_280509_(ix, ry + 1, ix + sw, ry + 9, ROW_SEL);
            Ui.text(g, font, Ui.fit(font, c.server(), sw - 4, TINY), ix + 2, ry + 3, 0xFF9AA3B5, TINY);
            String where = c.x() + " " + c.z();
            int wx = ix + sw + 3;
            Ui.text(g, font, Ui.fit(font, where, right - 56 - wx - 2, TINY), wx, ry + 3, 0xFF9AA3B5, TINY);
            if (in(mx, my, wx, ry, right - 56 - wx, 10)) {
                // Converts chunk coordinates to a block range: chunk 3, -2 spans x 48 to 63 and z
                // -32 to -17.
                tip = Tr.t("mobs.chunk_tip", dimName(c.dim()), c.server(), c.x() * 16, c.z() * 16,
                        c.x() * 16 + 15, c.z() * 16 + 15);
            }
            stepper(g, right - 56, ry, c.limit(), mx, my, hits,
                    n -> change(settings.withChunk(c.server(), c.dim(), c.x(), c.z(), n),
                            AdminMobsEditPacket.Action.CHUNK, c.server(), c.dim(), c.x(), c.z(), n));
            cross(g, right - 8, ry, mx, my, hits,
                    () -> change(settings.withChunk(c.server(), c.dim(), c.x(), c.z(), null),
                            AdminMobsEditPacket.Action.CHUNK, c.server(), c.dim(), c.x(), c.z(), -1));
            ry += LINE;
        }
        if (chunks.size() > SHOWN_ROWS) {
            Ui.text(g, font, Tr.t("mobs.more", chunks.size() - SHOWN_ROWS),
                    ix + Ui.width(font, Tr.t("mobs.chunks"), TINY) + 4, cy + 3, 0xFF9AA3B5, TINY);
        }

        // Never summon.
        int ny = ly + 110;
        label(g, ix, ny + 3, Tr.t("mobs.never"));
        List<String> never = settings.never();
        // Clamped to size - 1 rather than to a page size, because chips wrap by width. Scrolling
        // only skips chips from the start.
        neverScroll = Math.max(0, Math.min(neverScroll, Math.max(0, never.size() - 1)));
        int chipX = ix, chipY = ny + 10;
        if (never.isEmpty()) Ui.text(g, font, Ui.fit(font, Tr.t("mobs.never_none"), iw, TINY),
                ix, chipY + 2, 0xFF9AA3B5, TINY);
        for (int i = neverScroll; i < never.size(); i++) {
            String type = never.get(i);
            String name = mobName(type);
            int w = Ui.width(font, name, TINY) + 12;
            // Chips fill a single line. The first chip that would pass right is replaced by a
            // count of it and every type after it.
            if (chipX + w > right) {
                Ui.text(g, font, Tr.t("mobs.more", never.size() - i), chipX, chipY + 2, 0xFF9AA3B5, TINY);
                break;
            }
            g.m_280509_(chipX, chipY, chipX + w, chipY + 9, ROW_SEL);
            Ui.text(g, font, name, chipX + 2, chipY + 2, 0xFFE6EAF2, TINY);
            // Unlisting sends count 0 under NEVER.
            cross(g, chipX + w - 8, chipY - 1, mx, my, hits,
                    () -> change(settings.withNever(type, false),
                            AdminMobsEditPacket.Action.NEVER, "", type, 0, 0, 0));
            chipX += w + 3;
        }
        // Drawn on the same row as the never-spawn field added in addWidgets.
        smallKey(g, right - 34, ly + 131, 34, Tr.t("mobs.add"), mx, my, hits, this::addNever);
        return tip;
    }

    private void drawDimMenu(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // The menu lists dimension ids from the last report; before a report arrives it shows the
        // waiting text.
        List<String> dims = data == null ? List.of() : data.dims();
        int mxp = x + LEFT_X + 30, myp = y + TOP + 30;
        // At most 10 rows are shown; h is 10 per row plus 4, so an empty list still gets a
        // 14-pixel box.
        int w = 170, h = Math.max(1, Math.min(dims.size(), 10)) * 10 + 4;
        // Clamped to 0 through size - 10. For example, 14 dimensions allow scroll 0 to 4.
        menuScroll = Math.max(0, Math.min(menuScroll, Math.max(0, dims.size() - 10)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(mxp - 1, myp - 1, mxp + w + 1, myp + h + 1, 0xFFB58CFF);
        g.m_280509_(mxp, myp, mxp + w, myp + h, 0xF010151C);
        if (dims.isEmpty()) Ui.text(g, font, Tr.t("mobs.waiting"), mxp + 4, myp + 4, 0xFF9AA3B5, TINY);
        for (int i = 0; i < Math.min(10, dims.size() - menuScroll); i++) {
            String d = dims.get(menuScroll + i);
            int ry = myp + 2 + i * 10;
            // A dimension that already has a limit is greyed, shows that limit (or off), and gets
            // no click hit.
            MobSettings.DimLimit set = settings.dims().stream().filter(s -> s.dim().equals(d)).findFirst().orElse(null);
            boolean hover = set == null && in(mx, my, mxp, ry, w, 10);
            if (hover) g.m_280509_(mxp + 1, ry, mxp + w - 1, ry + 10, ROW_SEL);
            Ui.text(g, font, Ui.fit(font, dimName(d), 100, TINY),
                    mxp + 4, ry + 3, set != null ? 0xFF5F6676 : 0xFFE6EAF2, TINY);
            String side = set != null
                    ? Tr.t("mobs.dim_set", set.limit() > 0 ? Integer.toString(set.limit()) : Tr.t("mobs.off")) : d;
            Ui.text(g, font, Ui.fit(font, side, 62, TINY),
                    mxp + w - 4 - Math.min(62, Ui.width(font, side, TINY)), ry + 3, 0xFF9AA3B5, TINY);
            if (set == null) hits.add(new Ui.Hit(mxp, ry, w, 10, () -> {
                dimMenu = false;
                // A newly added dimension starts at the server-wide limit.
                change(settings.withDim(d, settings.every()),
                        AdminMobsEditPacket.Action.DIM, "", d, 0, 0, settings.every());
            }));
        }
        if (dims.size() > 10) {
            // The range text is 1-based: scroll 4 of 14 dimensions reads 5 to 14 of 14.
            String more = Tr.t("mobs.menu_more", menuScroll + 1,
                    Math.min(dims.size(), menuScroll + 10), dims.size());
            Ui.text(g, font, more, mxp + w - Ui.width(font, more, TINY) - 2, myp + h + 3, 0xFF9AA3B5, TINY);
        }
        g.m_280168_().m_85849_();
        // The menu claims every click it is drawn over; anywhere else dismisses it.
        hits.add(new Ui.Hit(x, y, 344, 210, () -> dimMenu = false));
    }

    // ---------------------------------------------------------------- right half

    private String drawList(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X, py = y + TOP, pw = RIGHT_W;
        Ui.inset(g, px, py, pw, BOX_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("mobs.fullest")).m_130940_(ChatFormatting.BOLD),
                px + 5, py + 5, 0xFFB58CFF, TINY);
        String ago = data == null ? Tr.t("mobs.waiting")
                : Tr.t("mobs.refreshed", Math.max(0L, (System.currentTimeMillis() - receivedAt) / 1000L));
        Ui.text(g, font, ago, px + pw - 5 - Ui.width(font, ago, TINY), py + 5, 0xFF9AA3B5, TINY);

        List<AdminMobsPacket.Row> rows = data == null ? List.of() : data.rows();
        // An empty list after a report shows the nothing-found text, which differs from the
        // waiting state before any report.
        if (data != null && rows.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t("mobs.nothing"), pw - 10, TINY),
                    px + 5, py + 18, 0xFF9AA3B5, TINY);
        }
        String tip = null;
        int top = py + 15;
        // At most eight rows are shown, filling the space from py + 15 down to the card at py +
        // 98.
        for (int i = 0; i < Math.min(8, rows.size()); i++) {
            AdminMobsPacket.Row r = rows.get(i);
            int ry = top + i * ROW;
            // Rows whose data is more than 30 seconds old are drawn grey, and their tooltip says
            // how old they are.
            boolean stale = r.ageMs() > 30000L;
            if (i == picked) {
                g.m_280509_(px + 2, ry - 1, px + pw - 2, ry + 9, ROW_SEL);
                g.m_280509_(px + 2, ry - 1, px + 3, ry + 9, 0xFFB58CFF);
            }
            int sw = Math.min(38, Ui.width(font, r.server(), TINY) + 4);
            g.m_280509_(px + 5, ry, px + 5 + sw, ry + 8, ROW_SEL);
            Ui.text(g, font, Ui.fit(font, r.server(), sw - 4, TINY),
                    px + 7, ry + 2, stale ? 0xFF5F6676 : 0xFF9AA3B5, TINY);
            String where = place(r);
            int wx = px + 5 + sw + 4;
            Ui.text(g, font, Ui.fit(font, where, 62, TINY), wx, ry + 2,
                    stale ? 0xFF5F6676 : 0xFF9AA3B5, TINY);
            if (in(mx, my, wx, ry, 62, 9)) {
                tip = Tr.t("mobs.chunk_tip", dimName(r.dim()), r.server(), r.x() * 16, r.z() * 16,
                        r.x() * 16 + 15, r.z() * 16 + 15)
                        + (stale ? " " + Tr.t("mobs.stale", r.ageMs() / 1000L) : "");
            }
            // Count against limit, coloured by how full the chunk is.
            String n = r.limit() > 0 ? r.count() + " / " + r.limit() : Integer.toString(r.count());
            // Red above the limit, amber exactly at it, white below it or with no limit. For
            // example, 12 / 10 is red.
            int colour = stale ? 0xFF5F6676
                    : r.limit() > 0 && r.count() > r.limit() ? RED
                    : r.limit() > 0 && r.count() == r.limit() ? AMBER : 0xFFE6EAF2;
            int nx = px + pw - 36 - Ui.width(font, n, TINY);
            Ui.text(g, font, Component.m_237113_(n).m_130940_(ChatFormatting.BOLD), nx, ry + 2, colour, TINY);
            // Fill bar against the limit.
            int bx = px + pw - 30;
            g.m_280509_(bx, ry + 2, bx + 24, ry + 6, 0xFF2A2F3A);
            // Bar width is 24 * count / limit, rounded and capped at 24: 6 of 10 gives 14 pixels,
            // and 15 of 10 fills the bar.
            if (r.limit() > 0) g.m_280509_(bx, ry + 2,
                    bx + (int) Math.min(24L, Math.round(24.0 * r.count() / r.limit())), ry + 6,
                    stale ? 0xFF3A3F4A : r.count() > r.limit() ? RED
                            : r.count() == r.limit() ? AMBER : 0xFF19D3B0);
            int which = i;
            // Clicking a row opens its card and cancels any confirmation pending on another row.
            hits.add(new Ui.Hit(px + 2, ry - 1, 166, ROW, () -> { picked = which; sureKey = null; }));
        }

        // The bounds check is needed because picked can point past a shorter list until accept
        // runs again.
        if (picked >= 0 && picked < rows.size()) drawPicked(g, px, py, rows.get(picked), mx, my, hits);
        return tip;
    }

    private void drawPicked(GuiGraphics g, int px, int py, AdminMobsPacket.Row r,
                            int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // The card occupies the lower part of the right box, from py + 98 to py + 142.
        int cx = px + 4, cy = py + 98, cw = RIGHT_W - 8, ch = 44;
        g.m_280509_(cx, cy, cx + cw, cy + ch, 0xFF0C0E12);
        Ui.frame(g, cx, cy, cw, ch, 0xFF2A2F3A);
        // Compares the row's server with the report's here value; remove and clear keys are
        // offered only when they match.
        boolean here = data != null && r.server().equals(data.here());
        String title = Tr.t("mobs.picked_title", place(r), r.server(),
                here ? Tr.t("mobs.this_server") : "");
        Ui.text(g, font, Component.m_237113_(Ui.fit(font, title, cw - 8, TINY))
                .m_130940_(ChatFormatting.BOLD), cx + 4, cy + 4, 0xFFE6EAF2, TINY);

        StringBuilder what = new StringBuilder();
        // Up to four mob types are listed with their counts. A type with kept mobs also gets the
        // kept note.
        for (int i = 0; i < Math.min(4, r.types().size()); i++) {
            MobPlan.TypeCount t = r.types().get(i);
            what.append(i == 0 ? "" : ", ").append(t.count()).append(' ')
                    .append(mobName(t.type()).toLowerCase(java.util.Locale.ROOT));
            if (t.kept() > 0) what.append(' ').append(Tr.t("mobs.kept", t.kept()));
        }
        String limitText = r.limit() > 0
                ? Tr.t("mobs.picked_limit", r.count(), r.limit(), from(r.from()))
                : Tr.t("mobs.picked_nolimit", r.count());
        List<String> lines = Ui.wrap(font, limitText + " \u00b7 " + what, cw - 8, TINY);
        int ty = cy + 12;
        for (String line : lines.subList(0, Math.min(3, lines.size()))) {
            Ui.text(g, font, line, cx + 4, ty, 0xFF9AA3B5, TINY);
            ty += 6;
        }

        // Remove is offered only on the server the row came from, and takes a second click
        // within SURE_MS to confirm.
        int ky = cy + ch - 14, kx = cx + 4;
        String k = key(r);
        // MobPlan.plan is called only when the row has a limit. Without one, n is 0 and no remove
        // key appears.
        List<MobPlan.TypeCount> plan = r.limit() > 0 ? MobPlan.plan(r.types(), r.count(), r.limit()) : List.of();
        int n = MobPlan.total(plan);
        if (here && n > 0) {
            // A first click arms the key for SURE_MS. A second click inside that window sends
            // REMOVE with the row's current count, and a click after it has expired arms it again.
            boolean sure = k.equals(sureKey) && System.currentTimeMillis() < sureUntil;
            String label = sure ? Tr.t("mobs.sure") : Tr.t("mobs.remove", n);
            int w = Ui.width(font, label, TINY) + 10;
            g.m_280509_(kx, ky, kx + w, ky + 10, WARN);
            Ui.frame(g, kx, ky, w, 10, 0xFFD63B2F);
            Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                    kx + 5, ky + 3, 0xFFFF8F86, TINY);
            hits.add(new Ui.Hit(kx, ky, w, 10, () -> {
                if (k.equals(sureKey) && System.currentTimeMillis() < sureUntil) {
                    sureKey = null;
                    ServerUtilsNetwork.CHANNEL.sendToServer(AdminMobsEditPacket.chunk(
                            AdminMobsEditPacket.Action.REMOVE, r.server(), r.dim(), r.x(), r.z(), r.count()));
                } else {
                    sureKey = k;
                    sureUntil = System.currentTimeMillis() + SURE_MS;
                }
            }));
            kx += w + 4;
        }
        // Offer a chunk limit when this chunk has none of its own yet.
        boolean listed = settings.chunks().stream().anyMatch(
                c -> c.is(r.server(), r.dim(), r.x(), r.z()));
        // LIMIT sends the current count and highlights the chunk in the left list for FLASH_MS.
        // The new entry appears only once settings come back from the server.
        if (!listed) {
            String label = Tr.t("mobs.limit");
            int w = Ui.width(font, label, TINY) + 10;
            smallKey(g, kx, ky, w, label, mx, my, hits, () -> {
                flashKey = k;
                flashUntil = System.currentTimeMillis() + FLASH_MS;
                ServerUtilsNetwork.CHANNEL.sendToServer(AdminMobsEditPacket.chunk(
                        AdminMobsEditPacket.Action.LIMIT, r.server(), r.dim(), r.x(), r.z(), r.count()));
            });
            kx += w + 4;
        }
        String side;
        // Side text order: a pending confirmation first, then a pointer to the row's own server,
        // then the chunk's own limit, otherwise nothing.
        if (k.equals(sureKey) && System.currentTimeMillis() < sureUntil) {
            // The confirmation names what would be removed and how many mobs would remain, which
            // is count minus n.
            side = Tr.t("mobs.sure_text", MobPlan.describeWords(plan, MobsTab::mobName), r.count() - n);
        } else if (!here && n > 0) {
            side = Tr.t("mobs.remove_there", r.server());
        } else if (listed) {
            side = Tr.t("mobs.own_limit", r.limit());
        } else side = "";
        List<String> sl = Ui.wrap(font, side, cx + cw - 4 - kx, TINY);
        for (int i = 0; i < Math.min(2, sl.size()); i++) {
            // A single wrapped line is placed at +3, two lines at -1 and +5, and any further lines
            // are dropped.
            Ui.text(g, font, sl.get(i), kx, ky + (sl.size() == 1 ? 3 : i * 6 - 1),
                    k.equals(sureKey) && System.currentTimeMillis() < sureUntil ? RED : 0xFF9AA3B5, TINY);
        }
    }

    // ---------------------------------------------------------------- drops page

    private static String dropKey(AdminMobsPacket.DropRow r) {
        // The drop| prefix keeps drop keys apart from mob keys for the same chunk, since both
        // pages share sureKey.
        return "drop|" + r.server() + "|" + r.dim() + "|" + r.x() + "|" + r.z();
    }

    private static String dropPlace(AdminMobsPacket.DropRow r) {
        return !r.owner().isEmpty() ? Tr.t("mobs.room", r.owner())
                : Tr.t("mobs.place", dimName(r.dim()).toLowerCase(java.util.Locale.ROOT), r.x(), r.z());
    }

    /** A stepper with its own bounds and step sizes; shift takes the big step. */
    private void rangeStepper(GuiGraphics g, int x, int y, int value, int min, int max, int step,
                              int bigStep, int mx, int my, List<Ui.Hit> hits, java.util.function.IntConsumer to) {
        Font font = host.font();
        // Unlike stepper, the step size is read while drawing, so a click uses the shift state of
        // the frame that registered the hit.
        int by = Screen.m_96638_() ? bigStep : step;
        tinyKey(g, x, y, "\u2212", value > min, mx, my, hits, () -> to.accept(Math.max(min, value - by)));
        g.m_280509_(x + 11, y, x + 35, y + 10, 0xFF0C0E12);
        Ui.frame(g, x + 11, y, 24, 10, 0xFF2A2F3A);
        String v = value > 0 ? Integer.toString(value) : Tr.t("mobs.off");
        Ui.text(g, font, Component.m_237113_(v).m_130940_(ChatFormatting.BOLD),
                x + 11 + (24 - Ui.width(font, v, TINY)) / 2, y + 3,
                value > 0 ? 0xFFE6EAF2 : 0xFF9AA3B5, TINY);
        tinyKey(g, x + 35, y, "+", value < max, mx, my, hits, () -> to.accept(Math.min(max, value + by)));
    }

    /** The drop limits, an explanation of them, and the last hour's clears. */
    private String drawDropNumbers(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LEFT_X, ly = y + TOP, ix = lx + 6, iw = LEFT_W - 12, right = ix + iw;
        Ui.inset(g, lx, ly, LEFT_W, BOX_H);
        MobSettings.Drops d = settings.drops();
        label(g, ix, ly + 7, Tr.t("crowd.items"));
        // Items and arrows range from 0 to 10000 and step by 8, or by 64 with shift; 0 shows as
        // off.
        rangeStepper(g, right - 46, ly + 4, d.items(), 0, 10000, 8, 64, mx, my, hits,
                n -> change(settings.withDrops(new MobSettings.Drops(n, d.arrows(), d.minutes())),
                        AdminMobsEditPacket.Action.ITEMS, "", "", 0, 0, n));
        label(g, ix, ly + 22, Tr.t("crowd.arrows"));
        rangeStepper(g, right - 46, ly + 19, d.arrows(), 0, 10000, 8, 64, mx, my, hits,
                n -> change(settings.withDrops(new MobSettings.Drops(d.items(), n, d.minutes())),
                        AdminMobsEditPacket.Action.ARROWS, "", "", 0, 0, n));
        label(g, ix, ly + 37, Tr.t("crowd.over"));
        Ui.text(g, font, Tr.t("crowd.min"), right - 60, ly + 37, 0xFF9AA3B5, TINY);
        // The floor for minutes is 1, so the wait is always at least one minute.
        rangeStepper(g, right - 46, ly + 34, d.minutes(), 1, 60, 1, 5, mx, my, hits,
                n -> change(settings.withDrops(new MobSettings.Drops(d.items(), d.arrows(), n)),
                        AdminMobsEditPacket.Action.MINUTES, "", "", 0, 0, n));

        int ty = ly + 52;
        for (String line : Ui.wrap(font, Tr.t("crowd.what"), iw, TINY)) {
            Ui.text(g, font, line, ix, ty, 0xFF9AA3B5, TINY);
            ty += 6;
        }
        ty += 4;
        // With no report yet, or no clears in the window, a none text replaces the counts.
        String hour = data == null || data.clears() == 0
                ? Tr.t("crowd.hour_none")
                : Tr.t("crowd.hour", data.clears(), data.clearedItems(), data.clearedArrows());
        for (String line : Ui.wrap(font, hour, iw, TINY)) {
            Ui.text(g, font, line, ix, ty, 0xFFE6EAF2, TINY);
            ty += 6;
        }
        // The left half of the drops page never supplies a tooltip.
        return null;
    }

    /**
     * How long a patch has been over a limit, counted on from the report's age so the value keeps
     * moving between refreshes.
     */
    private long overMs(AdminMobsPacket.DropRow r) {
        // Uses the larger of the two over-limit times, and 0 means the patch is under both limits.
        // For example, 20000 ms over, reported 3000 ms old and received 2000 ms ago, gives 25000
        // ms, shown as 0:25.
        long o = Math.max(r.itemsOverMs(), r.arrowsOverMs());
        return o == 0 ? 0 : o + r.ageMs() + (System.currentTimeMillis() - receivedAt);
    }

    private String drawDropList(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X, py = y + TOP, pw = RIGHT_W;
        Ui.inset(g, px, py, pw, BOX_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("mobs.fullest")).m_130940_(ChatFormatting.BOLD),
                px + 5, py + 5, 0xFFB58CFF, TINY);
        String ago = data == null ? Tr.t("mobs.waiting")
                : Tr.t("mobs.refreshed", Math.max(0L, (System.currentTimeMillis() - receivedAt) / 1000L));
        Ui.text(g, font, ago, px + pw - 5 - Ui.width(font, ago, TINY), py + 5, 0xFF9AA3B5, TINY);

        List<AdminMobsPacket.DropRow> rows = data == null ? List.of() : data.drops();
        if (data != null && rows.isEmpty()) {
            List<String> none = Ui.wrap(font, Tr.t("crowd.nothing"), pw - 10, TINY);
            for (int i = 0; i < none.size(); i++)
                Ui.text(g, font, none.get(i), px + 5, py + 18 + i * 6, 0xFF9AA3B5, TINY);
        }
        MobSettings.Drops d = settings.drops();
        // The wait in milliseconds; 2 minutes gives 120000.
        long wait = d.minutes() * 60_000L;
        String tip = null;
        int top = py + 15;
        for (int i = 0; i < Math.min(8, rows.size()); i++) {
            AdminMobsPacket.DropRow r = rows.get(i);
            int ry = top + i * ROW;
            boolean stale = r.ageMs() > 30000L;
            if (i == dropPicked) {
                g.m_280509_(px + 2, ry - 1, px + pw - 2, ry + 9, ROW_SEL);
                g.m_280509_(px + 2, ry - 1, px + 3, ry + 9, 0xFFB58CFF);
            }
            int dim = stale ? 0xFF5F6676 : 0xFF9AA3B5;
            int sw = Math.min(38, Ui.width(font, r.server(), TINY) + 4);
            g.m_280509_(px + 5, ry, px + 5 + sw, ry + 8, ROW_SEL);
            Ui.text(g, font, Ui.fit(font, r.server(), sw - 4, TINY), px + 7, ry + 2, dim, TINY);
            int wx = px + 5 + sw + 4;
            Ui.text(g, font, Ui.fit(font, dropPlace(r), 56, TINY), wx, ry + 2, dim, TINY);
            if (in(mx, my, wx, ry, 56, 9)) {
                tip = Tr.t("mobs.chunk_tip", dimName(r.dim()), r.server(), r.x() * 16, r.z() * 16,
                        r.x() * 16 + 15, r.z() * 16 + 15)
                        + (stale ? " " + Tr.t("mobs.stale", r.ageMs() / 1000L) : "");
            }
            // Show whichever count is nearer its own limit.
            boolean itemsMore = (d.items() > 0 ? (double) r.items() / d.items() : 0)
                    >= (d.arrows() > 0 ? (double) r.arrows() / d.arrows() : 0);
            // The ratio of each count to its limit decides which count is shown. A switched-off
            // limit counts as 0, and ties go to items. For example, 30 of 64 items (0.47) against
            // 10 of 16 arrows (0.63) shows arrows.
            String n = itemsMore ? Tr.t("crowd.items_short", r.items())
                    : Tr.t("crowd.arrows_short", r.arrows());
            // The count is red only when it is above a limit that is switched on.
            boolean over = itemsMore ? d.items() > 0 && r.items() > d.items()
                    : d.arrows() > 0 && r.arrows() > d.arrows();
            int nx = px + pw - 44 - Ui.width(font, n, TINY);
            Ui.text(g, font, Component.m_237113_(n).m_130940_(ChatFormatting.BOLD), nx, ry + 2,
                    stale ? 0xFF5F6676 : over ? RED : 0xFFE6EAF2, TINY);
            // Time over the limit, as a bar against the wait and as minutes:seconds.
            long o = overMs(r);
            int bx = px + pw - 40;
            if (o > 0) {
                g.m_280509_(bx, ry + 2, bx + 16, ry + 6, 0xFF2A2F3A);
                // Bar width is 16 * over / wait, capped at 16: 25 seconds over a 1-minute wait
                // gives 6 pixels. Math.max keeps the divisor at least 1.
                g.m_280509_(bx, ry + 2, bx + (int) Math.min(16, 16 * o / Math.max(1, wait)), ry + 6,
                        stale ? 0xFF3A3F4A : AMBER);
                // Minutes and zero-padded seconds: 125000 ms reads 2:05.
                String t = (o / 60_000) + ":" + String.format(java.util.Locale.ROOT, "%02d", (o / 1000) % 60);
                Ui.text(g, font, t, bx + 19, ry + 2, stale ? 0xFF5F6676 : AMBER, TINY);
            } else {
                // Say so when the shown limit is switched off.
                String u = itemsMore && d.items() == 0 ? Tr.t("crowd.items_off")
                        : !itemsMore && d.arrows() == 0 ? Tr.t("crowd.arrows_off") : Tr.t("crowd.under");
                // Reached when the patch has no over-limit time. It shows that the shown limit is
                // off, or otherwise that the patch is under its limits.
                Ui.text(g, font, Ui.fit(font, u, 36, TINY), bx, ry + 2, 0xFF9AA3B5, TINY);
            }
            int which = i;
            // Opening a drop row also cancels any confirmation pending on another row.
            hits.add(new Ui.Hit(px + 2, ry - 1, 166, ROW, () -> { dropPicked = which; sureKey = null; }));
        }
        if (dropPicked >= 0 && dropPicked < rows.size()) {
            drawDropPicked(g, px, py, rows.get(dropPicked), mx, my, hits);
        }
        return tip;
    }

    private void drawDropPicked(GuiGraphics g, int px, int py, AdminMobsPacket.DropRow r,
                                int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int cx = px + 4, cy = py + 98, cw = RIGHT_W - 8, ch = 44;
        g.m_280509_(cx, cy, cx + cw, cy + ch, 0xFF0C0E12);
        Ui.frame(g, cx, cy, cw, ch, 0xFF2A2F3A);
        boolean here = data != null && r.server().equals(data.here());
        MobSettings.Drops d = settings.drops();
        String title = Tr.t("mobs.picked_title", dropPlace(r), r.server(), here ? Tr.t("mobs.this_server") : "");
        Ui.text(g, font, Component.m_237113_(Ui.fit(font, title, cw - 8, TINY)).m_130940_(ChatFormatting.BOLD),
                cx + 4, cy + 4, 0xFFE6EAF2, TINY);

        // A limit of 0 is shown as the off text instead of a number.
        String limits = Tr.t("crowd.picked", r.items(), d.items() > 0 ? Integer.toString(d.items()) : Tr.t("mobs.off"),
                r.arrows(), d.arrows() > 0 ? Integer.toString(d.arrows()) : Tr.t("mobs.off"));
        long o = overMs(r);
        if (o > 0) limits += " \u00b7 " + Tr.t("crowd.picked_over",
                (o / 60_000) + ":" + String.format(java.util.Locale.ROOT, "%02d", (o / 1000) % 60), d.minutes() + ":00");
        // Kept items are mentioned only when there are some.
        if (r.kept() > 0) limits += " \u00b7 " + Tr.t("crowd.kept", r.kept());
        List<String> lines = Ui.wrap(font, limits, cw - 8, TINY);
        int ty = cy + 12;
        for (String line : lines.subList(0, Math.min(3, lines.size()))) {
            Ui.text(g, font, line, cx + 4, ty, 0xFF9AA3B5, TINY);
            ty += 6;
        }

        // What a clear would take: items over the limit, never the kept ones, and never below zero.
        int items = d.items() > 0 && r.items() > d.items()
                ? Math.max(0, Math.min(r.items() - d.items(), r.items() - r.kept())) : 0;
        // Arrows have no kept count and clear their whole excess. For example, 100 items with
        // limit 64 and 50 kept gives 36 items to clear; with 80 kept it gives 20.
        int arrows = d.arrows() > 0 && r.arrows() > d.arrows() ? r.arrows() - d.arrows() : 0;
        int ky = cy + ch - 14, kx = cx + 4;
        String k = dropKey(r);
        // sure is read once per frame for the label, side text and colour, while the click action
        // checks the time again itself.
        boolean sure = k.equals(sureKey) && System.currentTimeMillis() < sureUntil;
        String side;
        // Shown only for rows from this server that have something to clear. CLEAR is sent with
        // count 0 after a confirming click within SURE_MS.
        if (here && items + arrows > 0) {
            String label = sure ? Tr.t("mobs.sure") : Tr.t("crowd.clear");
            int w = Ui.width(font, label, TINY) + 10;
            g.m_280509_(kx, ky, kx + w, ky + 10, WARN);
            Ui.frame(g, kx, ky, w, 10, 0xFFD63B2F);
            Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                    kx + 5, ky + 3, 0xFFFF8F86, TINY);
            hits.add(new Ui.Hit(kx, ky, w, 10, () -> {
                if (k.equals(sureKey) && System.currentTimeMillis() < sureUntil) {
                    sureKey = null;
                    ServerUtilsNetwork.CHANNEL.sendToServer(AdminMobsEditPacket.chunk(
                            AdminMobsEditPacket.Action.CLEAR, r.server(), r.dim(), r.x(), r.z(), 0));
                } else {
                    sureKey = k;
                    sureUntil = System.currentTimeMillis() + SURE_MS;
                }
            }));
            kx += w + 4;
            // The text names both counts, or only the one that is non-zero.
            String what = items > 0 && arrows > 0
                    ? Tr.t("crowd.what_both", items, arrows)
                    : items > 0 ? Tr.t("crowd.what_items", items) : Tr.t("crowd.what_arrows", arrows);
            side = sure ? Tr.t("crowd.sure_text", what, r.kept()) : Tr.t("crowd.clear_text", what);
        } else if (!here && items + arrows > 0) {
            side = Tr.t("crowd.clear_there", r.server());
        } else side = "";
        List<String> sl = Ui.wrap(font, side, cx + cw - 4 - kx, TINY);
        for (int i = 0; i < Math.min(2, sl.size()); i++) {
            Ui.text(g, font, sl.get(i), kx, ky + (sl.size() == 1 ? 3 : i * 6 - 1),
                    sure ? RED : 0xFF9AA3B5, TINY);
        }
    }

    // ---------------------------------------------------------------- input

    /** Scrolls the menu or the list under the cursor; the wheel is always consumed. */
    boolean scroll(double mx, double my, double delta) {
        int x = host.left(), y = host.top();
        // A positive delta (wheel up) gives -1, moving a list toward its start. The draw methods
        // clamp the value on the next frame.
        int d = -(int) Math.signum(delta);
        // An open menu takes the wheel wherever the cursor is.
        if (dimMenu) { menuScroll += d; return true; }
        // The drops page scrolls nothing but still consumes the wheel.
        if (dropsPage) return true;
        // These regions match the three left-hand sections: dimensions at TOP + 18 and chunks at
        // TOP + 64, each 46 pixels high, and never-spawn at TOP + 110, 20 pixels high.
        if (in((int) mx, (int) my, x + LEFT_X, y + TOP + 18, LEFT_W, 46)) dimScroll += d;
        else if (in((int) mx, (int) my, x + LEFT_X, y + TOP + 64, LEFT_W, 46)) chunkScroll += d;
        else if (in((int) mx, (int) my, x + LEFT_X, y + TOP + 110, LEFT_W, 20)) neverScroll += d;
        return true;
    }
}
