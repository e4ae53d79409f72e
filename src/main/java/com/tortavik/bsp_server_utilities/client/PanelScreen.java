/*
 * Runs a client-side editor for one panel's settings in five modes: text lines, a picture, a staff
 * roster, a log feed and a player counter. The constructor copies the settings from the opening
 * packet into mutable fields, and every control edits those fields, never the parsed original.
 * Each frame the draw pass clears and refills a list of clickable rectangles, and the mouse
 * handler runs the action of whichever rectangle was hit. Text fields are real widgets that are
 * recreated by rebuild() whenever the mode, source, selected line or picker state changes. Saving
 * packs the working fields into a sanitised settings object and sends it to the server with the
 * panel's origin.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.PanelOpenPacket;
import com.tortavik.bsp_server_utilities.network.PanelRefreshPacket;
import com.tortavik.bsp_server_utilities.network.PanelSavePacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;
import com.tortavik.bsp_server_utilities.panel.PanelLayout;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Editor for a panel's settings. Edits happen against a working copy of the settings
 *  and only reach the server when the player saves. */
public class PanelScreen extends Screen {

    /**
     * Outer size of the editor box in GUI pixels. left() and top() centre it on the screen.
     */
    static final int W = 344;
    static final int H = 230;
    private static final int PAD = 8;
    private static final int MODES_W = 52;
    private static final int MAIN_X = PAD + MODES_W + 6;   // 66, from the panel's left edge
    private static final int MAIN_W = W - PAD - MAIN_X;    // 270
    private static final int PREVIEW_MAX_H = 104;
    /**
     * Scale factors handed to Ui.text and Ui.width for labels drawn smaller than normal font size.
     */
    private static final float TINY = 0.6F;
    private static final float SMALL = 0.7F;
    /**
     * How long the delete key stays armed after a first click. A second click inside this window
     * removes the line.
     */
    private static final long SURE_MS = 3000L;

    /** The sixteen chat colours offered by the picker. */
    static final int[] CHAT_COLOURS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
            0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * The packet that opened the screen. Its origin, panel width and height in blocks, server name
     * and folder file list are read here; its settings string is parsed once into original.
     */
    private final PanelOpenPacket opened;
    /**
     * Parsed saved settings. They are never edited; they supply placedBy, revision, the last image
     * load result and the baseline that imageSaved() compares against.
     */
    private final PanelSettings original;

    // The working copy the screen edits.
    private final List<PanelSettings.Line> lines;
    /**
     * Background colour as RGB from PanelSettings.BACKGROUNDS; 0 is treated as transparent and
     * drawn as a chequerboard or grey.
     */
    private int background;
    private PanelSettings.Mode mode;
    private PanelSettings.Source source;
    private String url;
    private String file;
    private PanelSettings.Fit fit;
    private int refresh;
    /**
     * First visible row of the three-row folder file list; the wheel moves it and drawFiles clamps
     * it to the list.
     */
    private int fileScroll;
    private boolean staffOffline;
    /**
     * Role group ids the staff face filters on. An empty list means every role, which is what the
     * "every role" chip shows and sets.
     */
    private final List<String> staffRoles = new ArrayList<>();
    private boolean logAll;
    /**
     * Log kinds to show. As with staffRoles, an empty list means every kind.
     */
    private final List<String> logKinds = new ArrayList<>();
    private int logLines;
    private String countTitle;
    private boolean countNew;
    @Nullable private EditBox urlBox;
    @Nullable private EditBox countBox;

    /**
     * Index into lines of the line being edited, or -1 when there is none; the constructor picks 0
     * when any line exists.
     */
    private int selected = -1;
    /**
     * Clickable areas recorded during the last draw. Clicks are tested against this list, so
     * anything not drawn in the last frame cannot be clicked.
     */
    private final List<Ui.Hit> hits = new ArrayList<>();

    @Nullable private EditBox textBox;
    @Nullable private EditBox hexBox;

    /**
     * While true the colour popup is drawn over everything and takes left clicks first; pickerX
     * and pickerY are its top-left corner, set when the swatch is clicked.
     */
    private boolean pickerOpen;
    private int pickerX;
    private int pickerY;

    /**
     * Wall-clock millisecond time until which the delete key is armed; 0 means disarmed.
     */
    private long deleteSureUntil;

    public PanelScreen(PanelOpenPacket opened) {
        super(Component.m_237113_(Tr.t("panel.title")));
        this.opened = opened;
        // The lists are copied into new ArrayLists, so adding, moving or toggling entries never
        // touches original.
        this.original = PanelSettings.load(opened.settings());
        this.lines = new ArrayList<>(original.lines());
        this.background = original.background();
        this.selected = lines.isEmpty() ? -1 : 0;
        this.mode = original.mode();
        this.staffOffline = original.staff().offline();
        this.staffRoles.addAll(original.staff().roles());
        this.logAll = original.log().allServers();
        this.logKinds.addAll(original.log().kinds());
        this.logLines = original.log().lines();
        this.countTitle = original.count().title();
        this.countNew = original.count().newCounts();
        PanelSettings.Image img = original.image();
        this.source = img.source();
        this.url = img.url();
        this.file = img.file();
        this.fit = img.fit();
        this.refresh = img.refreshMinutes();
    }

    /** The image settings being edited; only web images keep a refresh interval. */
    private PanelSettings.Image image() {
        // The refresh interval is dropped to 0 for any source other than WEB, so switching to a
        // folder file does not carry a web refresh period into the saved settings.
        return new PanelSettings.Image(source, url, file, fit,
                source == PanelSettings.Source.WEB ? refresh : 0);
    }

    /** Whether the image settings being edited match the saved ones — only the saved
     *  image has anything to preview. */
    private boolean imageSaved() {
        // The working copy goes through the same sanitise, save and load path as a real save
        // before comparing, so both sides are in the same form. Any edit to source, address, file,
        // fit or refresh makes this false, and the preview, refresh key and status text then fall
        // back to their "save first" states.
        return original.mode() == PanelSettings.Mode.IMAGE
                && original.image().equals(PanelSettings.load(current().save()).image());
    }

    /**
     * The text boxes present depend on the mode, so the widgets are rebuilt; the colour picker is
     * closed because it only belongs to text mode.
     */
    private void setMode(PanelSettings.Mode m) {
        this.mode = m;
        this.pickerOpen = false;
        rebuild();
    }

    // --- opening ----------------------------------------------------------

    public static void open(PanelOpenPacket packet) {
        // Replaces whatever screen is showing with a new editor built from the packet.
        Minecraft.m_91087_().m_91152_(new PanelScreen(packet));
    }

    /**
     * Returning false means opening this editor in single-player does not pause the game.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    // --- geometry ---------------------------------------------------------

    private int left() {
        // Centres the box horizontally, e.g. a screen 480 wide gives (480 - 344) / 2 = 68.
        return (this.f_96543_ - W) / 2;
    }

    private int top() {
        return (this.f_96544_ - H) / 2;
    }

    @Nullable
    private PanelSettings.Line line() {
        // Returns null for -1 or for an index left stale by a removal, so callers must check
        // before editing.
        return selected >= 0 && selected < lines.size() ? lines.get(selected) : null;
    }

    private void setLine(PanelSettings.Line l) {
        // Does nothing when no line is selected, matching line() returning null.
        if (selected >= 0 && selected < lines.size()) lines.set(selected, l);
    }

    // --- editing ----------------------------------------------------------

    private void pick(int index) {
        // Choosing a line disarms delete and closes the picker, so a confirmation or popup never
        // carries over to a different line. rebuild() then puts that line's text in the text box.
        this.selected = index;
        this.pickerOpen = false;
        this.deleteSureUntil = 0L;
        rebuild();
    }

    private void addLine() {
        // Panels hold at most 16 lines; the add key is also drawn disabled at that count.
        if (lines.size() >= 16) return;
        // The new line goes right after the selection, or at the end when nothing is selected,
        // e.g. selected 2 of 5 lines gives at = 3.
        int at = selected < 0 ? lines.size() : selected + 1;
        lines.add(at, new PanelSettings.Line("", PanelSettings.Size.M, 0xFFFFFF,
                PanelSettings.Align.CENTRE, false));
        // pick() rebuilt the widgets, so textBox is the fresh box for the new empty line; it is
        // focused so typing goes straight into it.
        pick(at);
        if (textBox != null) {
            m_7522_(textBox);
            textBox.m_93692_(true);
        }
    }

    private void move(int delta) {
        int to = selected + delta;
        if (selected < 0 || to < 0 || to >= lines.size()) return;
        // Removing first and inserting at the target index swaps neighbours, e.g. [A,B,C] with A
        // selected and delta 1 becomes [B,A,C] and the selection follows to index 1.
        lines.add(to, lines.remove(selected));
        pick(to);
    }

    private void deleteLine() {
        long now = System.currentTimeMillis();
        // First click, or a click after the window ran out: arm the key for SURE_MS and stop. Only
        // a click while armed falls through to delete.
        if (now >= deleteSureUntil) {
            this.deleteSureUntil = now + SURE_MS;
            return;
        }
        this.deleteSureUntil = 0L;
        if (line() == null) return;
        lines.remove(selected);
        // The selection keeps its index, clamped to the new last line, e.g. removing index 2 of
        // three lines selects index 1; an emptied list selects nothing.
        pick(lines.isEmpty() ? -1 : Math.min(selected, lines.size() - 1));
    }

    private void size(int delta) {
        PanelSettings.Line l = line();
        if (l == null) return;
        PanelSettings.Size[] sizes = PanelSettings.Size.values();
        // The new ordinal is clamped to the enum's range, so pressing minus on the smallest size
        // keeps that size.
        int i = Math.max(0, Math.min(sizes.length - 1, l.size().ordinal() + delta));
        setLine(new PanelSettings.Line(l.text(), sizes[i], l.colour(), l.align(), l.bold()));
    }

    private void colour(int rgb) {
        PanelSettings.Line l = line();
        // Only the low 24 bits are kept; the draw code ORs in full alpha whenever it paints this
        // colour.
        if (l != null) setLine(new PanelSettings.Line(l.text(), l.size(), rgb & 0xFFFFFF, l.align(), l.bold()));
    }

    private void align(PanelSettings.Align a) {
        PanelSettings.Line l = line();
        if (l != null) setLine(new PanelSettings.Line(l.text(), l.size(), l.colour(), a, l.bold()));
    }

    private void bold() {
        PanelSettings.Line l = line();
        if (l != null) setLine(new PanelSettings.Line(l.text(), l.size(), l.colour(), l.align(), !l.bold()));
    }

    /**
     * Assembles the full settings from the working fields, keeping placedBy and revision from the
     * loaded original, and sanitises the result. Both save() and imageSaved() rely on it.
     */
    private PanelSettings current() {
        return new PanelSettings(mode, background, lines, image(),
                original.placedBy(), original.revision())
                .withViews(new PanelSettings.StaffView(staffOffline, staffRoles),
                        new PanelSettings.LogView(logAll, logKinds, logLines))
                .withCount(new PanelSettings.CountView(countTitle, countNew))
                .sanitised();
    }

    private void save() {
        // Closes only after sending, through the inherited close. The server gets the origin
        // packet field so it knows which panel to update.
        ServerUtilsNetwork.CHANNEL.sendToServer(new PanelSavePacket(opened.origin(), current().save()));
        super.m_7379_();
    }

    // --- building ---------------------------------------------------------

    @Override
    protected void m_7856_() {
        // Called when the screen opens and again when the window is resized, so the widgets are
        // recreated at the new centred position.
        rebuild();
    }

    /**
     * Clears all widgets and the four field references before creating only those the current
     * state needs. Callers depend on fields being null for boxes that no longer exist, for example
     * in the tick method and in the click handler's hexBox test.
     */
    private void rebuild() {
        m_169413_();
        textBox = null;
        hexBox = null;
        urlBox = null;
        countBox = null;
        int x = left() + MAIN_X;
        int y = top();

        // Player and image modes return early, so the line text box and hex box only ever exist in
        // text mode.
        if (mode == PanelSettings.Mode.PLAYERS) {
            countBox = new EditBox(f_96547_, x + 1, y + 141, 268, 12,
                    Component.m_237113_(Tr.t("panel.players.title")));
            countBox.m_94199_(32);
            countBox.m_94144_(countTitle);
            // Each keystroke is written straight into countTitle, so drawLivePreview and current()
            // see the text without any commit step.
            countBox.m_94151_(s -> countTitle = s);
            m_142416_(countBox);
            return;
        }
        if (mode == PanelSettings.Mode.IMAGE) {
            if (source == PanelSettings.Source.WEB) {
                urlBox = new EditBox(f_96547_, x + 1, y + 147, 268, 12,
                        Component.m_237113_(Tr.t("panel.web_address")));
                urlBox.m_94199_(512);
                urlBox.m_94144_(url);
                urlBox.m_94151_(s -> url = s);
                m_142416_(urlBox);
            }
            return;
        }

        // Staff and log modes have no text input; their options are all chips drawn each frame.
        if (mode == PanelSettings.Mode.STAFF || mode == PanelSettings.Mode.LOG) return;

        PanelSettings.Line l = line();
        if (l != null) {
            textBox = new EditBox(f_96547_, x + 34, y + 131, 202, 12,
                    Component.m_237113_(Tr.t("panel.line", selected + 1)));
            textBox.m_94199_(80);
            textBox.m_94144_(l.text());
            // The responder rebuilds the selected line record with the new text and leaves it
            // alone when the text is unchanged. It reads line() at the time of typing, not the
            // line captured when the box was built.
            textBox.m_94151_(s -> {
                PanelSettings.Line cur = line();
                if (cur != null && !cur.text().equals(s)) {
                    setLine(new PanelSettings.Line(s, cur.size(), cur.colour(), cur.align(), cur.bold()));
                }
            });
            m_142416_(textBox);
        }

        // The hex box lives inside the popup at an offset from pickerX and pickerY. It starts from
        // the line's current colour as six upper-case hex digits, e.g. 16777215 shows as FFFFFF.
        if (pickerOpen && l != null) {
            hexBox = new EditBox(f_96547_, pickerX + 16, pickerY + 32, 48, 11,
                    Component.m_237113_("#"));
            hexBox.m_94199_(6);
            hexBox.m_94144_(String.format(java.util.Locale.ROOT, "%06X", l.colour()));
            hexBox.m_94151_(s -> {
                // Colour changes only once exactly six hex digits are present; partial input such
                // as "FF0" leaves the line colour alone.
                if (s.matches("[0-9a-fA-F]{6}")) colour(Integer.parseInt(s, 16));
            });
            m_142416_(hexBox);
        }
    }

    @Override
    public void m_86600_() {
        // Ticks each box that currently exists; the null checks cover modes where rebuild() left a
        // box out.
        if (textBox != null) textBox.m_94120_();
        if (urlBox != null) urlBox.m_94120_();
        if (countBox != null) countBox.m_94120_();
        if (hexBox != null) hexBox.m_94120_();
    }

    // --- drawing ----------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        this.m_280273_(g);
        // Both hit lists are emptied before drawing, so the clickable areas always match what this
        // frame draws, including chips that appear or vanish with the state.
        hits.clear();
        pickerHits.clear();
        int x = left();
        int y = top();

        g.m_280509_(x, y, x + W, y + H, 0xF010151C);
        Ui.frame(g, x, y, W, H, 0xFFB58CFF);

        Ui.text(g, f_96547_, Component.m_237113_(Tr.t("panel.title")).m_130940_(ChatFormatting.BOLD),
                x + PAD, y + 7, 0xFFB58CFF, 1.0F);
        // Text mode gets its own hint; every other mode shares the image-mode hint.
        String hint = Tr.t(mode == PanelSettings.Mode.TEXT ? "panel.hint" : "panel.hint_image");
        Ui.text(g, f_96547_, hint, x + W - PAD - Ui.width(f_96547_, hint, TINY), y + 9, 0xFF9AA3B5, TINY);

        drawModes(g, x, y);
        drawBackgrounds(g, x, y, mx, my);
        if (mode == PanelSettings.Mode.IMAGE) {
            drawImagePreview(g, x, y);
            drawImagePane(g, x, y, mx, my);
        } else if (mode == PanelSettings.Mode.STAFF) {
            drawLivePreview(g, x, y);
            drawStaffPane(g, x, y);
        } else if (mode == PanelSettings.Mode.LOG) {
            drawLivePreview(g, x, y);
            drawLogPane(g, x, y);
        } else if (mode == PanelSettings.Mode.PLAYERS) {
            drawLivePreview(g, x, y);
            drawCountPane(g, x, y);
        } else {
            drawPreview(g, x, y, mx, my);
            drawInspector(g, x, y, mx, my);
        }
        drawFooter(g, x, y, mx, my);

        // The parent draws the widgets after the hand-drawn panel, so the text boxes sit on top of
        // the frames drawn for them.
        super.m_88315_(g, mx, my, partial);

        // The picker is drawn last, raised in depth, so it covers the widgets. The hex box is then
        // drawn again so it stays visible above the popup background.
        if (pickerOpen) {
            drawPicker(g, mx, my);
            if (hexBox != null) hexBox.m_88315_(g, mx, my, partial);
        }
    }

    // --- modes ------------------------------------------------------------

    private void drawModes(GuiGraphics g, int x, int y) {
        // keys and modes pair up by index, one tab per mode stacked 14 pixels apart.
        String[] keys = {"panel.mode.text", "panel.mode.image", "panel.mode.staff",
                "panel.mode.log", "panel.mode.players"};
        PanelSettings.Mode[] modes = {PanelSettings.Mode.TEXT, PanelSettings.Mode.IMAGE,
                PanelSettings.Mode.STAFF, PanelSettings.Mode.LOG, PanelSettings.Mode.PLAYERS};
        for (int i = 0; i < keys.length; i++) {
            int cx = x + PAD;
            int cy = y + 22 + i * 14;
            boolean on = modes[i] == mode;
            g.m_280509_(cx, cy, cx + MODES_W, cy + 11, 0xFF0C0E12);
            Ui.frame(g, cx, cy, MODES_W, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
            String s = Ui.fit(f_96547_, Tr.t(keys[i]).toUpperCase(java.util.Locale.ROOT), MODES_W - 4, TINY);
            Ui.text(g, f_96547_, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
                    cx + (MODES_W - Ui.width(f_96547_, s, TINY)) / 2, cy + 3,
                    on ? 0xFFB58CFF : 0xFF9AA3B5, TINY);
            // The active tab gets no hit area, so clicking it does not rebuild the widgets.
            if (!on) {
                PanelSettings.Mode m = modes[i];
                hits.add(new Ui.Hit(cx, cy, MODES_W, 11, () -> setMode(m)));
            }
        }
    }

    // --- backgrounds ------------------------------------------------------

    private void drawBackgrounds(GuiGraphics g, int x, int y, int mx, int my) {
        int bx = x + PAD;
        int by = y + 150;
        Ui.text(g, f_96547_, Tr.t("panel.background").toUpperCase(java.util.Locale.ROOT),
                bx, by, 0xFF9AA3B5, TINY);
        // Swatches sit three to a row, 14 pixels apart, e.g. option 4 lands in column 1 of row 1
        // at (bx + 14, by + 23).
        int[] options = PanelSettings.BACKGROUNDS;
        for (int i = 0; i < options.length; i++) {
            int sx = bx + (i % 3) * 14;
            int sy = by + 9 + (i / 3) * 14;
            int c = options[i];
            if (c == 0) {
                // A transparent background is drawn as a chequerboard.
                g.m_280509_(sx, sy, sx + 10, sy + 10, 0xFF999999);
                g.m_280509_(sx, sy, sx + 5, sy + 5, 0xFF555555);
                g.m_280509_(sx + 5, sy + 5, sx + 10, sy + 10, 0xFF555555);
            } else {
                g.m_280509_(sx, sy, sx + 10, sy + 10, c);
            }
            Ui.frame(g, sx - 1, sy - 1, 12, 12, background == c ? 0xFFB58CFF : 0xFF2A2F3A);
            // Changing the background needs no rebuild because it is only read while drawing.
            hits.add(new Ui.Hit(sx - 1, sy - 1, 12, 12, () -> background = c));
        }
        Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("panel.clear_hint"), MODES_W, TINY),
                bx, by + 39, 0xFF9AA3B5, TINY);
    }

    // --- preview ----------------------------------------------------------

    private void drawPreview(GuiGraphics g, int x, int y, int mx, int my) {
        // Panel size in blocks. The preview keeps its aspect and fits inside MAIN_W by
        // PREVIEW_MAX_H: a 3 by 2 panel gives aspect 1.5, pw = min(270, 156) = 156 and ph = 104; a
        // 5 by 1 panel is limited by width, giving 270 by 54.
        int bw = opened.width();
        int bh = opened.height();
        float aspect = (float) bw / bh;
        int pw = (int) Math.min(MAIN_W, PREVIEW_MAX_H * aspect);
        int ph = (int) (pw / aspect);
        int px = x + MAIN_X + (MAIN_W - pw) / 2;
        int py = y + 22 + (PREVIEW_MAX_H - ph) / 2;
        // Screen pixels per panel unit, with 64 units per block, e.g. 156 / (3 * 64) = 0.8125 for
        // the 3 by 2 panel. Layout coordinates are multiplied by k.
        float k = pw / (float) (bw * 64);

        // The bezel.
        g.m_280509_(px, py, px + pw, py + ph, 0xFF2A2F3A);
        // The bezel is 4 units thick scaled by k but never under one pixel, e.g. round(4 * 0.8125)
        // = 3.
        int inset = Math.max(1, Math.round(4.0F * k));
        if (background == 0) {
            for (int cy = py + inset; cy < py + ph - inset; cy += 6) {
                for (int cx = px + inset; cx < px + pw - inset; cx += 6) {
                    // Cells are 6 pixels and alternate by the parity of column plus row counted
                    // from the plate's corner; the min() calls trim the last cells to the inner
                    // edge.
                    boolean dark = (((cx - px) / 6) + ((cy - py) / 6)) % 2 == 0;
                    g.m_280509_(cx, cy, Math.min(cx + 6, px + pw - inset), Math.min(cy + 6, py + ph - inset),
                            dark ? 0xFF6E6E6E : 0xFF7E7E7E);
                }
            }
        } else {
            g.m_280509_(px + inset, py + inset, px + pw - inset, py + ph - inset, background);
        }

        // A small marker on the plate's lower edge.
        g.m_280509_(px + pw - inset - Math.max(2, (int) (6.0F * k)) - 2,
                py + ph - inset + Math.max(0, inset / 4),
                px + pw - inset - 2, py + ph - Math.max(0, inset / 4), 0xFF19D3B0);

        // With no lines there is nothing to lay out or click, so a centred notice is drawn and no
        // hits are added.
        if (lines.isEmpty()) {
            String s = Ui.fit(f_96547_, Tr.t("panel.no_lines"), pw - 8, SMALL);
            Ui.text(g, f_96547_, s, px + (pw - Ui.width(f_96547_, s, SMALL)) / 2,
                    py + ph / 2 - 3, 0xFF9AA3B5, SMALL);
            return;
        }

        // The viewport is the plate: nothing may be drawn past its edge.
        Ui.scissor(g, px, py, px + pw, py + ph);
        // PanelLayout works in panel units and measures text with the font's width function. Each
        // placed line is drawn through a pushed pose translated to its position and scaled by its
        // own scale times k, then the pose is popped so the next line starts clean.
        for (PanelLayout.Placed p : PanelLayout.layout(lines, bw, bh, f_96547_::m_92895_)) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(px + p.left() * k, py + p.y() * k, 0.0F);
            g.m_280168_().m_85841_(p.scale() * k, p.scale() * k, 1.0F);
            g.m_280056_(f_96547_, p.text(), 0, 0, 0xFF000000 | p.colour(), false);
            g.m_280168_().m_85849_();

            // The clickable row spans the plate's inner width and the line's slot height, at least
            // 3 pixels so tiny text stays clickable. The selected line gets a solid frame and a
            // hovered one a faint frame.
            int sy = (int) (py + p.slotTop() * k);
            int sh = Math.max(3, (int) (p.slotHeight() * k));
            int sx0 = px + inset + 1;
            int sx1 = px + pw - inset - 1;
            if (p.index() == selected) {
                Ui.frame(g, sx0, sy - 1, sx1 - sx0, sh + 2, 0xFFB58CFF);
            } else if (mx >= sx0 && mx < sx1 && my >= sy && my < sy + sh) {
                Ui.frame(g, sx0, sy - 1, sx1 - sx0, sh + 2, 0x66B58CFF);
            }
            int index = p.index();
            // The index is copied into a local so the lambda picks the line this row belongs to,
            // not a later value.
            hits.add(new Ui.Hit(sx0, sy, sx1 - sx0, sh, () -> pick(index)));
        }
        // Turns the scissor set for the plate off again so later drawing is not clipped.
        g.m_280618_();
    }

    // --- inspector --------------------------------------------------------

    private void drawInspector(GuiGraphics g, int x, int y, int mx, int my) {
        int ix = x + MAIN_X;
        PanelSettings.Line l = line();
        // The button row is always drawn, even with no line selected, so a line can be added to an
        // empty panel.
        int ky = y + 164; // button row

        if (l != null) {
            Ui.text(g, f_96547_, Tr.t("panel.line", selected + 1).toUpperCase(java.util.Locale.ROOT),
                    ix, y + 134, 0xFF9AA3B5, TINY);
            // Shows the character count against the text box's 80-character limit and turns yellow
            // once the limit is reached.
            String count = Tr.t("panel.count", l.text().length(), 80);
            Ui.text(g, f_96547_, count, ix + MAIN_W - Ui.width(f_96547_, count, TINY), y + 134,
                    l.text().length() >= 80 ? 0xFFFFD23A : 0xFF9AA3B5, TINY);

            int ry = y + 148;
            int cx = ix;
            Ui.text(g, f_96547_, Tr.t("panel.size").toUpperCase(java.util.Locale.ROOT),
                    cx, ry + 3, 0xFF9AA3B5, TINY);
            cx += 24;
            // Minus and plus are disabled at the first and last Size, matching the clamping in
            // size().
            key(g, cx, ry, 11, "\u2212", KeyStyle.PLAIN, l.size().ordinal() > 0, mx, my, () -> size(-1));
            String sz = l.size().name();
            Ui.text(g, f_96547_, Component.m_237113_(sz).m_130940_(ChatFormatting.BOLD),
                    cx + 13 + (14 - Ui.width(f_96547_, sz, SMALL)) / 2, ry + 2, 0xFFE6EAF2, SMALL);
            key(g, cx + 29, ry, 11, "+", KeyStyle.PLAIN,
                    l.size().ordinal() < PanelSettings.Size.values().length - 1, mx, my, () -> size(1));
            cx += 52;

            Ui.text(g, f_96547_, Tr.t("panel.colour").toUpperCase(java.util.Locale.ROOT),
                    cx, ry + 3, 0xFF9AA3B5, TINY);
            cx += 30;
            g.m_280509_(cx, ry, cx + 11, ry + 11, 0xFF000000 | l.colour());
            Ui.frame(g, cx - 1, ry - 1, 13, 13, pickerOpen ? 0xFFB58CFF : 0xFF2A2F3A);
            int swatchX = cx;
            // The swatch toggles the picker and places it 40 pixels left of the swatch, but no
            // further left than the box's left edge plus 2, and 50 pixels above the row. rebuild()
            // then adds or drops the hex box.
            hits.add(new Ui.Hit(cx - 1, ry - 1, 13, 13, () -> {
                pickerOpen = !pickerOpen;
                pickerX = Math.max(left() + 2, swatchX - 40);
                pickerY = ry - 50;
                rebuild();
            }));
            cx += 20;

            Ui.text(g, f_96547_, Tr.t("panel.align").toUpperCase(java.util.Locale.ROOT),
                    cx, ry + 3, 0xFF9AA3B5, TINY);
            cx += 26;
            PanelSettings.Align[] aligns = PanelSettings.Align.values();
            String[] alignKeys = {"panel.align.left", "panel.align.centre", "panel.align.right"};
            // aligns and alignKeys pair up by index, so the key order must follow the Align enum
            // order.
            for (int i = 0; i < aligns.length; i++) {
                PanelSettings.Align a = aligns[i];
                chip(g, cx + i * 13, ry, 11, Tr.t(alignKeys[i]), l.align() == a, () -> align(a));
            }
            cx += 44;
            chip(g, cx, ry, 11, Tr.t("panel.bold"), l.bold(), this::bold);
        }

        // Buttons.
        boolean full = lines.size() >= 16;
        key(g, ix, ky, 54, Tr.t("panel.add_line"), KeyStyle.VIOLET, !full, mx, my, this::addLine);
        String n = Tr.t("panel.count", lines.size(), 16);
        Ui.text(g, f_96547_, n, ix + 58, ky + 4, full ? 0xFFFFD23A : 0xFF9AA3B5, TINY);
        // Up is enabled only below the first line and down only above the last, so move() never
        // gets an out-of-range target from these keys.
        key(g, ix + 80, ky, 24, Tr.t("panel.up"), KeyStyle.PLAIN, l != null && selected > 0, mx, my, () -> move(-1));
        key(g, ix + 108, ky, 32, Tr.t("panel.down"), KeyStyle.PLAIN, l != null && selected < lines.size() - 1, mx, my, () -> move(1));
        // While armed the delete key shows the confirm label in the solid SURE style. The label
        // returns to normal once the window lapses, because this is checked every frame.
        boolean sure = System.currentTimeMillis() < deleteSureUntil;
        key(g, ix + MAIN_W - 58, ky, 58, Tr.t(sure ? "panel.sure" : "panel.delete_line"),
                sure ? KeyStyle.SURE : KeyStyle.WARN, l != null, mx, my, this::deleteLine);
    }

    // --- footer -----------------------------------------------------------

    private void drawFooter(GuiGraphics g, int x, int y, int mx, int my) {
        int fy = y + H - PAD - 14;
        // Image mode shows the image load status; other modes show size, server and who placed the
        // panel, with "-" when placedBy is empty.
        String where = mode == PanelSettings.Mode.IMAGE
                ? loadStatus()
                : Tr.t("panel.status", opened.width(), opened.height(), opened.server(),
                        original.placedBy().isEmpty() ? "-" : original.placedBy());
        // Red only when the status really describes a failed load: image mode, unchanged image and
        // a non-empty error code.
        int colour = mode == PanelSettings.Mode.IMAGE && imageSaved()
                && !original.loaded().error().isEmpty() ? 0xFFFF6B5C : 0xFF9AA3B5;
        Ui.text(g, f_96547_, Ui.fit(f_96547_, where, 220, TINY), x + PAD, fy + 5, colour, TINY);
        key(g, x + W - PAD - 46, fy, 46, Tr.t("panel.save"), KeyStyle.VIOLET, true, mx, my, this::save, 14);
        // Close discards the working copy; nothing is sent.
        key(g, x + W - PAD - 96, fy, 46, Tr.t("panel.close"), KeyStyle.GHOST, true, mx, my, this::m_7379_, 14);
    }

    /** What the last image load found, in words. */
    private String loadStatus() {
        if (!imageSaved()) return Tr.t("panel.image_changed");
        PanelSettings.Loaded l = original.loaded();
        // Shows size in KiB rounded down but never 0, e.g. 300 bytes shows as 1 and 5000 bytes as
        // 4.
        if (l.ok()) {
            return Tr.t("panel.loaded", l.sourceWidth(), l.sourceHeight(), l.format(),
                    Math.max(1, l.sourceBytes() / 1024), l.width(), l.height());
        }
        String d = l.detail();
        // Maps the error code from the last load to a translated message, passing detail where the
        // message has a slot. An empty code means nothing was loaded yet, and any unlisted code
        // falls back to the no-source message.
        return switch (l.error()) {
            case "" -> Tr.t("panel.not_loaded");
            case "not_an_image" -> Tr.t("panel.error.not_an_image");
            case "too_many_pixels" -> Tr.t("panel.error.too_many_pixels", d);
            case "bad_address" -> Tr.t("panel.error.bad_address");
            case "http" -> Tr.t("panel.error.http", d);
            case "timed_out" -> Tr.t("panel.error.timed_out", d);
            case "unreachable" -> Tr.t("panel.error.unreachable", d);
            case "too_big" -> Tr.t("panel.error.too_big", d);
            case "no_file" -> Tr.t("panel.error.no_file", d);
            default -> Tr.t("panel.error.no_source");
        };
    }

    // --- image mode -------------------------------------------------------

    private void drawImagePreview(GuiGraphics g, int x, int y) {
        // Same fitting as drawPreview with a fixed 100-pixel height, e.g. a 2 by 2 panel gives a
        // 100 by 100 preview and k = 100 / 128.
        int bw = opened.width();
        int bh = opened.height();
        float aspect = (float) bw / bh;
        int pw = (int) Math.min(MAIN_W, 100 * aspect);
        int ph = (int) (pw / aspect);
        int px = x + MAIN_X + (MAIN_W - pw) / 2;
        int py = y + 22 + (100 - ph) / 2;
        float k = pw / (float) (bw * 64);
        int inset = Math.max(1, java.lang.Math.round(4.0F * k));

        g.m_280509_(px, py, px + pw, py + ph, 0xFF2A2F3A);
        // ax, ay, aw, ah is the plate's inner area inside the bezel; the picture and chequerboard
        // are placed relative to it.
        int ax = px + inset, ay = py + inset, aw = pw - 2 * inset, ah = ph - 2 * inset;
        if (background == 0) {
            for (int cy = ay; cy < ay + ah; cy += 6) {
                for (int cx = ax; cx < ax + aw; cx += 6) {
                    boolean dark = (((cx - ax) / 6) + ((cy - ay) / 6)) % 2 == 0;
                    g.m_280509_(cx, cy, Math.min(cx + 6, ax + aw), Math.min(cy + 6, ay + ah),
                            dark ? 0xFF6E6E6E : 0xFF7E7E7E);
                }
            }
        } else {
            g.m_280509_(ax, ay, ax + aw, ay + ah, background);
        }

        // The texture is only looked up by the saved load hash when the image is unchanged and the
        // last load succeeded; otherwise a message is drawn instead.
        ClientPanelImages.Texture tex = imageSaved() && original.loaded().ok()
                ? ClientPanelImages.texture(original.loaded().hash()) : null;
        if (tex != null) {
            // fit() returns the destination rectangle inside the plate and the source region as
            // fractions from 0 to 1. These are multiplied by the texture size to get the pixel
            // region to blit, so fill crops and stretch distorts.
            PanelLayout.Fitted f = PanelLayout.fit(fit, tex.width(), tex.height(), aw, ah);
            int dw = java.lang.Math.round(f.w()), dh = java.lang.Math.round(f.h());
            g.m_280411_(tex.id(), ax + java.lang.Math.round(f.x()), ay + java.lang.Math.round(f.y()), dw, dh,
                    f.u0() * tex.width(), f.v0() * tex.height(),
                    java.lang.Math.round((f.u1() - f.u0()) * tex.width()),
                    java.lang.Math.round((f.v1() - f.v0()) * tex.height()),
                    tex.width(), tex.height());
        } else {
            // With a successful saved load but no texture yet, the picture is still on its way; in
            // every other case it only appears after saving.
            String s = Ui.fit(f_96547_, Tr.t(imageSaved() && original.loaded().ok()
                    ? "panel.picture_loading" : "panel.picture_after_save"), aw - 6, SMALL);
            Ui.text(g, f_96547_, s, ax + (aw - Ui.width(f_96547_, s, SMALL)) / 2, ay + ah / 2 - 3,
                    0xFF9AA3B5, SMALL);
        }
    }

    /** Image controls: where the picture comes from, how it fits, and how often it refreshes. */
    private void drawImagePane(GuiGraphics g, int x, int y, int mx, int my) {
        int ix = x + MAIN_X;
        int ry = y + 130;
        Ui.text(g, f_96547_, Tr.t("panel.source").toUpperCase(Locale.ROOT), ix, ry + 3, 0xFF9AA3B5, TINY);
        // Source chips rebuild the widgets because the address box exists only for web sources.
        wideChip(g, ix + 36, ry, 60, Tr.t("panel.web_address"), source == PanelSettings.Source.WEB, () -> {
            source = PanelSettings.Source.WEB;
            rebuild();
        });
        wideChip(g, ix + 100, ry, 64, Tr.t("panel.server_folder"), source == PanelSettings.Source.FOLDER, () -> {
            source = PanelSettings.Source.FOLDER;
            rebuild();
        });
        if (source == PanelSettings.Source.FOLDER) {
            drawFiles(g, ix, y + 145, mx, my);
        }

        int fy = y + 177;
        Ui.text(g, f_96547_, Tr.t("panel.fit").toUpperCase(Locale.ROOT), ix, fy + 3, 0xFF9AA3B5, TINY);
        wideChip(g, ix + 36, fy, 44, Tr.t("panel.fit.inside"), fit == PanelSettings.Fit.INSIDE,
                () -> fit = PanelSettings.Fit.INSIDE);
        wideChip(g, ix + 84, fy, 56, Tr.t("panel.fit.fill"), fit == PanelSettings.Fit.FILL,
                () -> fit = PanelSettings.Fit.FILL);
        wideChip(g, ix + 144, fy, 40, Tr.t("panel.fit.stretch"), fit == PanelSettings.Fit.STRETCH,
                () -> fit = PanelSettings.Fit.STRETCH);

        int ry2 = y + 191;
        Ui.text(g, f_96547_, Tr.t("panel.refresh").toUpperCase(Locale.ROOT), ix, ry2 + 3, 0xFF9AA3B5, TINY);
        // Only a saved image can be reloaded.
        boolean canRefresh = imageSaved();
        // Refresh needs the saved image, since the server reloads what it has stored. The request
        // goes out and the editor closes without saving edits.
        key(g, ix + 40, ry2, 56, Tr.t("panel.refresh_now"), KeyStyle.PLAIN, canRefresh, mx, my, () -> {
            ServerUtilsNetwork.CHANNEL.sendToServer(new PanelRefreshPacket(opened.origin()));
            super.m_7379_();
        }, 11);
        if (source == PanelSettings.Source.WEB) {
            // Labels pair with PanelSettings.REFRESH_MINUTES by index. Chips are 30 pixels wide
            // for the first two and 18 for the rest, placed at offsets 0, 34, 68 and 90 from ix +
            // 100.
            String[] labels = {Tr.t("panel.refresh.off"), Tr.t("panel.refresh.five"), "15", "60"};
            for (int i = 0; i < PanelSettings.REFRESH_MINUTES.length; i++) {
                int minutes = PanelSettings.REFRESH_MINUTES[i];
                int w = i < 2 ? 30 : 18;
                int cx = ix + 100 + (i == 0 ? 0 : i == 1 ? 34 : i == 2 ? 68 : 90);
                wideChip(g, cx, ry2, w, labels[i], refresh == minutes, () -> refresh = minutes);
            }
        } else if (!canRefresh) {
            Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("panel.save_first"), 120, TINY), ix + 100, ry2 + 3,
                    0xFF9AA3B5, TINY);
        }
    }

    /** The staff, log and player-count faces, drawn as they would appear on the panel. */
    private void drawLivePreview(GuiGraphics g, int x, int y) {
        int bw = opened.width();
        int bh = opened.height();
        float aspect = (float) bw / bh;
        int pw = (int) Math.min(MAIN_W, 100 * aspect);
        int ph = (int) (pw / aspect);
        int px = x + MAIN_X + (MAIN_W - pw) / 2;
        int py = y + 22 + (100 - ph) / 2;
        float k = pw / (float) (bw * 64);
        int inset = Math.max(1, Math.round(4.0F * k));

        g.m_280509_(px, py, px + pw, py + ph, 0xFF2A2F3A);
        // Unlike the text and image previews, a transparent background is shown as flat grey here
        // rather than a chequerboard.
        g.m_280509_(px + inset, py + inset, px + pw - inset, py + ph - inset,
                background == 0 ? 0xFF6E6E6E : background);
        Ui.scissor(g, px, py, px + pw, py + ph);
        // The face renderers draw through a canvas anchored at the plate corner and scaled by k,
        // with the scissor keeping them inside the plate.
        FaceCanvas canvas = FaceCanvas.gui(g, f_96547_, px, py, k);
        if (mode == PanelSettings.Mode.LOG) {
            LogFace.draw(canvas, bw, bh, new PanelSettings.LogView(logAll, logKinds, logLines));
        } else if (mode == PanelSettings.Mode.PLAYERS) {
            // The title is stripped of surrounding spaces before previewing; the stored countTitle
            // keeps whatever was typed.
            PlayersFace.draw(canvas, bw, bh, new PanelSettings.CountView(countTitle.strip(), countNew));
        } else {
            StaffFace.draw(canvas, bw, bh, new PanelSettings.StaffView(staffOffline, staffRoles));
        }
        g.m_280618_();
    }

    /** Staff roster controls. They choose what a staff panel shows. */
    private void drawStaffPane(GuiGraphics g, int x, int y) {
        int ix = x + MAIN_X;
        int ry = y + 132;
        Ui.text(g, f_96547_, Tr.t("panel.show").toUpperCase(java.util.Locale.ROOT), ix, ry + 3, 0xFF9AA3B5, TINY);
        // The two show chips are mutually exclusive views of the one staffOffline flag.
        wideChip(g, ix + 36, ry, 76, Tr.t("panel.staff.all"), staffOffline, () -> staffOffline = true);
        wideChip(g, ix + 116, ry, 56, Tr.t("panel.staff.online_only"), !staffOffline, () -> staffOffline = false);

        // The roles: one chip for "every role", then one per role the roster knows.
        int cy = ry + 16;
        Ui.text(g, f_96547_, Tr.t("panel.roles").toUpperCase(java.util.Locale.ROOT), ix, cy + 3, 0xFF9AA3B5, TINY);
        int cx = ix + 36;
        // Clearing the list selects every role, which also turns off every per-role chip.
        wideChip(g, cx, cy, 50, Tr.t("panel.staff.every_role"), staffRoles.isEmpty(), staffRoles::clear);
        cx += 54;
        // group id -> label, taken from the roster the server sent.
        LinkedHashMap<String, String> roles = new LinkedHashMap<>();
        for (StaffViewPacket.Row r : ClientStaff.rows()) {
            // Only the first label seen for each group is kept, and rows with an empty group are
            // filed under "operator". The LinkedHashMap keeps roles in roster order.
            roles.putIfAbsent(r.group().isEmpty() ? "operator" : r.group(), r.label());
        }
        for (Map.Entry<String, String> e : roles.entrySet()) {
            // Chips are sized to their upper-case label plus 10, capped at 70, and wrap to a new
            // row 14 pixels lower when the next chip would pass the right edge of the main area.
            int w = Math.min(70, Ui.width(f_96547_, e.getValue().toUpperCase(java.util.Locale.ROOT), TINY) + 10);
            if (cx + w > ix + MAIN_W) {
                cx = ix + 36;
                cy += 14;
            }
            String key = e.getKey();
            wideChip(g, cx, cy, w, e.getValue(), staffRoles.contains(key),
                    () -> { if (!staffRoles.remove(key)) staffRoles.add(key); });
            cx += w + 4;
        }
    }

    /** The player counter's title and whether new counts are shown under it. */
    private void drawCountPane(GuiGraphics g, int x, int y) {
        int ix = x + MAIN_X;
        int ry = y + 131;
        Ui.text(g, f_96547_, Tr.t("panel.players.title").toUpperCase(java.util.Locale.ROOT), ix, ry, 0xFF9AA3B5, TINY);
        // When the client has no counter title yet, the hint quotes a fixed fallback name; 32
        // matches the count box's maximum length.
        String counter = ClientPlayers.view().title().isEmpty() ? "Players of BSP" : ClientPlayers.view().title();
        Ui.text(g, f_96547_,
                Ui.fit(f_96547_, Tr.t("panel.players.title_hint", counter.toUpperCase(java.util.Locale.ROOT),
                        32), MAIN_W, TINY),
                ix, ry + 25, 0xFF9AA3B5, TINY);

        // The new-counts checkbox.
        int ty = ry + 36;
        Ui.text(g, f_96547_, Tr.t("panel.players.under").toUpperCase(java.util.Locale.ROOT),
                ix, ty, 0xFF9AA3B5, TINY);
        int bx = ix;
        int by = ty + 9;
        g.m_280509_(bx, by, bx + 9, by + 9, 0xFF0C0E12);
        Ui.frame(g, bx, by, 9, 9, countNew ? 0xFFB58CFF : 0xFF2A2F3A);
        if (countNew) g.m_280509_(bx + 2, by + 2, bx + 7, by + 7, 0xFFB58CFF);
        String label = Tr.t("panel.players.new_counts");
        Ui.text(g, f_96547_, Ui.fit(f_96547_, label, 256, SMALL), bx + 13, by + 2, 0xFFE6EAF2, SMALL);
        // The hit covers the box and its label, so clicking either toggles countNew.
        hits.add(new Ui.Hit(bx, by, 13 + Ui.width(f_96547_, label, SMALL), 9, () -> countNew = !countNew));

        // A warning appears when the player feature is switched off, so the setting can still be
        // edited but may not show anything.
        if (Switches.off(Feature.PLAYERS)) {
            Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("panel.players.off"), MAIN_W, TINY),
                    ix, by + 14, 0xFFFFD23A, TINY);
        }
    }

    /** Log controls: which servers, which kinds of entry, and how many lines. */
    private void drawLogPane(GuiGraphics g, int x, int y) {
        int ix = x + MAIN_X;
        int ry = y + 132;
        Ui.text(g, f_96547_, Tr.t("panel.show").toUpperCase(java.util.Locale.ROOT), ix, ry + 3, 0xFF9AA3B5, TINY);
        wideChip(g, ix + 36, ry, 60, Tr.t("panel.log.all"), logAll, () -> logAll = true);
        wideChip(g, ix + 100, ry, 60, Tr.t("panel.log.here"), !logAll, () -> logAll = false);

        int cy = ry + 16;
        Ui.text(g, f_96547_, Tr.t("panel.kinds").toUpperCase(java.util.Locale.ROOT), ix, cy + 3, 0xFF9AA3B5, TINY);
        int cx = ix + 36;
        // As with staff roles, an empty kinds list means every kind and clearing it selects that
        // chip.
        wideChip(g, cx, cy, 50, Tr.t("panel.log.every_kind"), logKinds.isEmpty(), logKinds::clear);
        cx += 54;
        // Same wrapping rule as the staff role chips; each chip toggles its kind in logKinds.
        for (int i = 0; i < LOG_KINDS.length; i++) {
            String kind = LOG_KINDS[i];
            String label = Tr.t(LOG_KIND_KEYS[i]);
            int w = Math.min(70, Ui.width(f_96547_, label.toUpperCase(java.util.Locale.ROOT), TINY) + 10);
            if (cx + w > ix + MAIN_W) {
                cx = ix + 36;
                cy += 14;
            }
            wideChip(g, cx, cy, w, label, logKinds.contains(kind),
                    () -> { if (!logKinds.remove(kind)) logKinds.add(kind); });
            cx += w + 4;
        }

        int ly = cy + 16;
        Ui.text(g, f_96547_, Tr.t("panel.lines").toUpperCase(java.util.Locale.ROOT), ix, ly + 3, 0xFF9AA3B5, TINY);
        // One 20-pixel chip per allowed line count, spaced 24 pixels apart; the chosen count is
        // the one highlighted.
        for (int i = 0; i < PanelSettings.LogView.LINE_CHOICES.length; i++) {
            int n = PanelSettings.LogView.LINE_CHOICES[i];
            wideChip(g, ix + 36 + i * 24, ly, 20, Integer.toString(n), logLines == n, () -> logLines = n);
        }
    }

    private void drawFiles(GuiGraphics g, int ix, int ly, int mx, int my) {
        List<ImageService.FolderFile> files = opened.files();
        final int lh = 29;                          // three rows
        Ui.inset(g, ix, ly, MAIN_W, lh);
        if (files.isEmpty()) {
            Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("panel.no_files"), MAIN_W - 8, TINY), ix + 4, ly + 11, 0xFF9AA3B5, TINY);
            return;
        }
        // Clamps the scroll from the wheel so the window of three rows stays inside the list, e.g.
        // 7 files allow offsets 0 to 4 and 2 files allow only 0.
        fileScroll = Math.max(0, Math.min(fileScroll, Math.max(0, files.size() - 3)));
        for (int i = 0; i < 3 && fileScroll + i < files.size(); i++) {
            var f = files.get(fileScroll + i);
            int ry = ly + 1 + i * 9;
            // A row is marked as chosen when its name equals the stored file name; a purple bar at
            // the left edge marks it.
            boolean on = f.name().equals(file);
            if (on) g.m_280509_(ix + 1, ry, ix + MAIN_W - 1, ry + 9, 0xFF1B2230);
            if (on) g.m_280509_(ix + 1, ry, ix + 3, ry + 9, 0xFFB58CFF);
            else if (mx >= ix && mx < ix + MAIN_W && my >= ry && my < ry + 9) {
                g.m_280509_(ix + 1, ry, ix + MAIN_W - 1, ry + 9, 0x22B58CFF);
            }
            String size = Tr.t("panel.file_size", f.width(), f.height(), Math.max(1L, f.bytes() / 1024L));
            int sw = Ui.width(f_96547_, size, TINY);
            // The name is shortened to leave room for the right-aligned size text plus margins.
            Ui.text(g, f_96547_, Ui.fit(f_96547_, f.name(), MAIN_W - sw - 14, TINY),
                    ix + 6, ry + 2, on ? 0xFFE6EAF2 : 0xFF9AA3B5, TINY);
            Ui.text(g, f_96547_, size, ix + MAIN_W - 4 - sw, ry + 2, 0xFF9AA3B5, TINY);
            String name = f.name();
            // Clicking a row stores only the file name; the image preview changes only after
            // saving.
            hits.add(new Ui.Hit(ix, ry, MAIN_W, 9, () -> file = name));
        }
    }

    /** A chip with its label fitted to the given width, for the option strips. */
    private void wideChip(GuiGraphics g, int x, int y, int w, String label, boolean on, Runnable action) {
        g.m_280509_(x, y, x + w, y + 11, 0xFF0C0E12);
        Ui.frame(g, x, y, w, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
        String s = Ui.fit(f_96547_, label.toUpperCase(java.util.Locale.ROOT), w - 4, TINY);
        Ui.text(g, f_96547_, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(f_96547_, s, TINY)) / 2, y + 3, on ? 0xFFB58CFF : 0xFF9AA3B5, TINY);
        hits.add(new Ui.Hit(x, y, w, 11, action));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (mode == PanelSettings.Mode.IMAGE && source == PanelSettings.Source.FOLDER) {
            // The wheel moves the file list one row per notch, whatever the pointer's position,
            // and the event is consumed. drawFiles clamps the value on the next draw, so
            // overshooting does no harm.
            fileScroll -= (int) Math.signum(delta);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    // --- colour picker ----------------------------------------------------

    private void drawPicker(GuiGraphics g, int mx, int my) {
        int px = pickerX;
        int py = pickerY;
        int pw = 104;
        int ph = 48;
        g.m_280168_().m_85836_();
        // Drawing is pushed forward in depth so the popup covers the text boxes and other content
        // already drawn.
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        g.m_280509_(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFFB58CFF);
        g.m_280509_(px, py, px + pw, py + ph, 0xF010151C);
        PanelSettings.Line l = line();
        for (int i = 0; i < CHAT_COLOURS.length; i++) {
            // Sixteen swatches in two rows of eight at a 12-pixel pitch, e.g. index 9 lands at
            // column 1, row 1.
            int sx = px + 4 + (i % 8) * 12;
            int sy = py + 4 + (i / 8) * 12;
            int c = CHAT_COLOURS[i];
            g.m_280509_(sx, sy, sx + 10, sy + 10, 0xFF000000 | c);
            Ui.frame(g, sx - 1, sy - 1, 12, 12, l != null && l.colour() == c ? 0xFFB58CFF : 0xFF2A2F3A);
            // Swatch hits go into pickerHits, which the click handler checks before anything else
            // while the picker is open. Picking a colour closes the popup and rebuilds so the hex
            // box goes away.
            pickerHits.add(new Ui.Hit(sx - 1, sy - 1, 12, 12, () -> {
                colour(c);
                pickerOpen = false;
                rebuild();
            }));
        }
        Ui.text(g, f_96547_, "#", px + 6, py + 34, 0xFF9AA3B5, SMALL);
        g.m_280168_().m_85849_();
    }

    // --- input ------------------------------------------------------------

    private final List<Ui.Hit> pickerHits = new ArrayList<>();

    /** The log kinds a panel can filter on, matched to LOG_KIND_KEYS by position. */
    private static final String[] LOG_KINDS =
            LogEntry.PUBLIC_KINDS.toArray(new String[0]);
    /**
     * Labels for LOG_KINDS by index; this table must have at least as many entries as
     * LogEntry.PUBLIC_KINDS because drawLogPane indexes both with the same i.
     */
    private static final String[] LOG_KIND_KEYS = {"panel.log.kind.cmd", "panel.log.kind.item",
            "panel.log.kind.mode", "panel.log.kind.give", "panel.log.kind.switch"};

    /**
     * Colour schemes for the keys: PLAIN grey, VIOLET for main actions, WARN for delete, SURE for
     * armed delete, GHOST as an outline only.
     */
    private enum KeyStyle { PLAIN, VIOLET, WARN, SURE, GHOST }

    private void key(GuiGraphics g, int x, int y, int w, String label, KeyStyle style,
                     boolean enabled, int mx, int my, Runnable action) {
        // Picks a default height: 11 for narrow plain keys of at most 12 pixels, such as the size
        // minus and plus, and 13 for all others.
        key(g, x, y, w, label, style, enabled, mx, my, action, style == KeyStyle.PLAIN && w <= 12 ? 11 : 13);
    }

    private void key(GuiGraphics g, int x, int y, int w, String label, KeyStyle style,
                     boolean enabled, int mx, int my, Runnable action, int h) {
        // Hover is only tracked for enabled keys, so disabled ones never light up.
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        int fill;
        int text;
        switch (style) {
            case VIOLET -> {
                fill = hover ? 0xFFC9A8FF : 0xFFB58CFF;
                text = 0xFF10151C;
                g.m_280509_(x, y, x + w, y + h, fill);
            }
            case WARN -> {
                g.m_280509_(x, y, x + w, y + h, hover ? 0xFF4A3030 : 0xFF3A2A2A);
                Ui.frame(g, x, y, w, h, 0xFFD63B2F);
                text = 0xFFFF8F86;
            }
            case SURE -> {
                g.m_280509_(x, y, x + w, y + h, 0xFFD63B2F);
                text = 0xFFFFFFFF;
            }
            case GHOST -> {
                if (hover) g.m_280509_(x, y, x + w, y + h, 0x222A2F3A);
                Ui.frame(g, x, y, w, h, 0xFF2A2F3A);
                text = 0xFF9AA3B5;
            }
            default -> {
                g.m_280509_(x, y, x + w, y + h, hover ? 0xFF3A404C : 0xFF2A2F3A);
                text = 0xFFE6EAF2;
            }
        }
        // Disabled keys get grey text, and a violet key also gets a dim fill so it no longer looks
        // like a main action.
        if (!enabled) {
            text = 0xFF5A6170;
            if (style == KeyStyle.VIOLET) g.m_280509_(x, y, x + w, y + h, 0xFF4A3D66);
        }
        String s = Ui.fit(f_96547_, label, w - 4, TINY);
        Ui.text(g, f_96547_, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(f_96547_, s, TINY)) / 2, y + (h - 5) / 2, text, TINY);
        // Disabled keys add no hit area, so clicking them does nothing and no further check is
        // needed in the actions.
        if (enabled) hits.add(new Ui.Hit(x, y, w, h, action));
    }

    /**
     * Unlike wideChip, the label is drawn as given, with no fitting or upper-casing, so callers
     * pass short labels.
     */
    private void chip(GuiGraphics g, int x, int y, int w, String label, boolean on, Runnable action) {
        g.m_280509_(x, y, x + w, y + 11, 0xFF0C0E12);
        Ui.frame(g, x, y, w, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
        Ui.text(g, f_96547_, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(f_96547_, label, TINY)) / 2, y + 3, on ? 0xFFB58CFF : 0xFF9AA3B5, TINY);
        hits.add(new Ui.Hit(x, y, w, 11, action));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // While the picker is open it takes every left click. A swatch runs its action; a click on
        // the hex box goes to the parent so the box can take focus; a click elsewhere in the popup
        // is swallowed; a click outside closes it and rebuilds.
        if (button == 0 && pickerOpen) {
            // The loop walks a copy because running an action can change the live list.
            for (Ui.Hit hit : List.copyOf(pickerHits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    pickerHits.clear();
                    return true;
                }
            }
            if (hexBox != null && hexBox.m_5953_(mx, my)) return super.m_6375_(mx, my, button);
            boolean inside = mx >= pickerX && mx < pickerX + 104 && my >= pickerY && my < pickerY + 48;
            pickerHits.clear();
            if (!inside) {
                pickerOpen = false;
                rebuild();
                return true;
            }
            return true;
        }
        if (button == 0) {
            // Hits are checked in the order they were added during the last draw, and the first
            // match wins.
            for (Ui.Hit hit : List.copyOf(hits)) {
                if (hit.contains(mx, my)) {
                    // Focus is cleared before the action runs, so typing stops going to a text box
                    // that may be about to disappear. addLine sets focus again afterwards because
                    // it runs later.
                    m_7522_(null);
                    hit.action().run();
                    return true;
                }
            }
        }
        // Clicks that hit no area, and other buttons, go to the parent so the text box widgets can
        // still handle them.
        return super.m_6375_(mx, my, button);
    }
}
