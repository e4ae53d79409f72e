/*
 * Draws one page of a player's rooms from a RoomsViewPacket into a fixed 300 by 200 panel, scaled
 * down as one unit when the window is small. Each render pass clears and rebuilds the list of
 * clickable areas, and mouse clicks are tested against the areas from the last pass. drawTiles
 * must run before drawScrollBar in each pass, because it sets contentH and bounds scroll, and the
 * scroll bar reads both. Rooms are tracked by a string key, so a selection survives a page update
 * only if the new page still lists that key. Giving a room back takes two clicks within SURE_MS,
 * and the second click sends a RoomGiveBackPacket.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.RoomGiveBackPacket;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.rooms.RoomLosses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A player's Compact Machine rooms, on this server or across the network: a count column, a
 * scrolling grid of room tiles, and a selection line from which a room can be given back.
 */
public class RoomsScreen extends Screen {

    /**
     * The panel's size in layout units; all positions below use these units, and the pose is
     * scaled to screen pixels only when rendering.
     */
    static final int W = 300;
    static final int H = 200;

    private static final int PAD = 8;
    private static final int FOOTER_H = 16;
    private static final int LINE_H = 24;
    private static final int LEFT_W = 76;
    private static final int GAP = 4;
    private static final int TILE_H = 44;
    /** Width of the tile column's scroll-indicator track; the viewport is inset by it plus a gap. */
    private static final int SCROLL_W = 3;
    /** Pixels per mouse-wheel notch over the tiles. */
    private static final int WHEEL_STEP = 16;
    private static final float SMALL = 0.7F;
    private static final float TINY = 0.6F;
    /**
     * How long an armed give-back waits for its confirming click, in milliseconds.
     */
    private static final long SURE_MS = 3000;
    /**
     * Milliseconds in a day, used to round the remaining grace time up to whole days.
     */
    private static final long DAY_MS = 86_400_000L;

    private static final int HERE = 0xFF19D3B0;
    private static final int ELSEWHERE = 0xFF4F7F78;
    private static final int AMBER = 0xFFF2B544;
    private static final int AMBER_DIM = 0xFF6B5524;
    private static final int STRIPE = 0xFF12100B;
    private static final int CHIP = 0xFF1B2230;

    private RoomsViewPacket page;
    /** The selected room, by its key; nothing selected means no action is offered. */
    @Nullable private String selected;
    /** The give-back awaiting its confirming second click, and when it stops counting. */
    @Nullable private String sureFor;
    /**
     * An absolute wall-clock time from System.currentTimeMillis; it only matters while sureFor is
     * set, and nothing clears sureFor when it passes.
     */
    private long sureUntil;

    /**
     * Rebuilt on every render pass; a click runs the first area that contains it, so areas added
     * earlier win where they overlap.
     */
    private final List<Ui.Hit> hits = new ArrayList<>();
    /**
     * Stays 1 until m_7856_ computes it.
     */
    private float scale = 1f;
    /** Vertical scroll of the tile column, in pixels; {@link #contentH} is what a full pass draws. */
    private int scroll;
    private int contentH;

    public RoomsScreen(RoomsViewPacket page) {
        super(Component.m_237113_("Compact Machine rooms"));
        this.page = page;
    }

    /** A fresh page replaced ours; the old selection and confirmation may no longer apply. */
    void update(RoomsViewPacket next) {
        this.page = next;
        // Always cleared, so a pending confirmation never carries over to a new page, even for a
        // room that is still listed.
        this.sureFor = null;
        if (selected != null && next.rooms().stream().noneMatch(r -> key(r).equals(selected))) selected = null;
    }

    private static String key(RoomsViewPacket.Room r) {
        // Joins server, x and z with '|'; for example, server "lobby" at x 3, z -2 gives
        // "lobby|3|-2".
        return r.server() + "|" + r.x() + "|" + r.z();
    }

    @Nullable
    private RoomsViewPacket.Room selectedRoom() {
        // A linear scan; with nothing selected no key matches null, so the result is null.
        for (RoomsViewPacket.Room r : page.rooms()) {
            if (key(r).equals(selected)) return r;
        }
        return null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // Shrinks the panel to fit small windows; never enlarges it.
        scale = Math.min(1f, Math.min((f_96543_ - 8f) / W, (f_96544_ - 8f) / H));
    }

    private int left() {
        // Centers the panel in scaled units; for example, f_96543_ 400 at scale 1 gives (400 -
        // 300) / 2 = 50.
        return (int) ((f_96543_ / scale - W) / 2);
    }

    private int top() {
        return (int) ((f_96544_ / scale - H) / 2);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        // Cleared before drawing so that only what this pass draws can be clicked.
        hits.clear();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Mouse coordinates are divided by scale so hover tests use the same layout units as the
        // scaled drawing.
        draw(g, (int) (mouseX / scale), (int) (mouseY / scale));
        g.m_280168_().m_85849_();
    }

    private void draw(GuiGraphics g, int mx, int my) {
        int x = left();
        int y = top();
        g.m_280509_(x, y, x + W, y + H, 0xF010151C); // backdrop behind the panel
        Ui.frame(g, x, y, W, H, HERE);

        // Header: title and scope.
        String scope = Tr.t(page.network() ? "rooms.scope_network" : "rooms.scope_server");
        int scopeW = Ui.width(f_96547_, scope, TINY);
        Ui.text(g, f_96547_, scope, x + W - PAD - scopeW, y + 9, 0xFF9AA3B5, TINY);
        String title = Ui.fit(f_96547_, Tr.t("rooms.title"), W - 3 * PAD - scopeW, SMALL);
        Ui.text(g, f_96547_, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD), x + PAD, y + 8, HERE, SMALL);

        // Stacks the footer at the bottom, the selection line above it, and the body between the
        // header and the line; with H 200, relative to the top, fy is 176, lineY is 148, bodyY is
        // 20 and bodyH is 124.
        int fy = y + H - PAD - FOOTER_H;
        int lineY = fy - GAP - LINE_H;
        int bodyY = y + 20;
        int bodyH = lineY - GAP - bodyY;

        drawCount(g, x + PAD, bodyY, LEFT_W, bodyH);

        int tx = x + PAD + LEFT_W + 6;
        // Leaves room at the right for the scroll track and a 2-pixel gap: tx is x + 90, and tw is
        // 300 - 8 - 3 - 2 - 90 = 197.
        int tw = x + W - PAD - SCROLL_W - 2 - tx;
        drawTiles(g, tx, bodyY, tw, bodyH, mx, my);
        // Must follow drawTiles, which has just updated contentH and scroll for this pass.
        drawScrollBar(g, tx + tw + 2, bodyY, bodyH);

        drawLine(g, x + PAD, lineY, W - 2 * PAD, mx, my);

        String close = Tr.t("rooms.close");
        int closeW = Math.max(52, Ui.width(f_96547_, close, TINY) + 20);
        // The close key is drawn in the GHOST style and runs m_7379_ when clicked.
        key(g, x + W - PAD - closeW, fy, closeW, close, KeyStyle.GHOST, mx, my, this::m_7379_);
    }

    // === Count column ============================================================================

    private void drawCount(GuiGraphics g, int x, int y, int w, int h) {
        Ui.inset(g, x, y, w, h);
        int ix = x + 6;
        int iw = w - 12;
        int cy = y + 6;
        // A limit of zero or less, or an exempt player, means no limit is shown; over needs the
        // count to be strictly above the limit.
        boolean limited = page.limit() > 0 && !page.exempt();
        boolean over = limited && page.count() > page.limit();

        String n = Integer.toString(page.count());
        // The count is drawn at double scale: red when over the limit, grey when zero, teal
        // otherwise.
        Ui.text(g, f_96547_, Component.m_237113_(n).m_130940_(ChatFormatting.BOLD), ix, cy,
                over ? 0xFFFF6B5C : page.count() == 0 ? 0xFF9AA3B5 : HERE, 2f);
        int nW = Ui.width(f_96547_, n, 2f);
        String of = limited ? " / " + page.limit() : "";
        Ui.text(g, f_96547_, of, ix + nW, cy + 6, 0xFF9AA3B5, 1f);
        cy += 20;

        if (!limited) {
            Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t(page.exempt() ? "rooms.not_limited" : "rooms.no_limit"), iw, TINY),
                    ix, cy, 0xFF9AA3B5, TINY);
            cy += 8;
        }
        Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("rooms.counted"), iw, TINY), ix, cy, 0xFF9AA3B5, TINY);
        cy += 8;

        if (limited) {
            // The meter has at most 12 segments, each 2 pixels apart; iw is 64, so a limit of 5
            // gives segments of (64 - 8) / 5 = 11 pixels.
            int seg = Math.min(page.limit(), 12);
            int sw = Math.max(2, (iw - (seg - 1) * 2) / seg);
            // Up to 12 rooms, each segment is one room; above that the fill is proportional, so a
            // count of 10 against a limit of 30 fills 10 * 12 / 30 = 4 segments.
            int filled = page.limit() <= 12 ? Math.min(page.count(), seg)
                    : Math.min(seg, page.count() * seg / page.limit());
            for (int i = 0; i < seg; i++) {
                int sx = ix + i * (sw + 2);
                g.m_280509_(sx, cy, sx + sw, cy + 4, i < filled ? (over ? 0xFFFF6B5C : HERE) : 0xFF2A2F3A);
            }
            cy += 9;

            List<String> lines;
            if (over) {
                // The pill and the hint both receive the excess, count minus limit.
                String pill = Tr.t("rooms.over_pill", page.count() - page.limit());
                int pw = Math.min(iw, Ui.width(f_96547_, pill, TINY) + 6);
                g.m_280509_(ix, cy, ix + pw, cy + 9, 0xFF3A2A2A);
                Ui.frame(g, ix, cy, pw, 9, 0xFFD63B2F);
                Ui.text(g, f_96547_, Ui.fit(f_96547_, pill, pw - 4, TINY), ix + 3, cy + 2, 0xFFFF8F86, TINY);
                cy += 12;
                lines = Ui.wrap(f_96547_, Tr.t("rooms.over_hint", page.count() - page.limit()), iw, TINY);
            } else if (page.count() == page.limit()) {
                lines = Ui.wrap(f_96547_, Tr.t("rooms.at_limit"), iw, TINY);
            } else {
                lines = Ui.wrap(f_96547_, Tr.t("rooms.more", page.limit() - page.count()), iw, TINY);
            }
            for (String l : lines) {
                if (cy + 6 > y + h - 30) break; // leave room for the grace note
                Ui.text(g, f_96547_, l, ix, cy, 0xFF9AA3B5, TINY);
                cy += 6;
            }
        }

        // The grace note is bottom-anchored; lines that would overlap the text above are skipped.
        List<String> note = Ui.wrap(f_96547_, Tr.t("rooms.lost_note", page.graceDays()), iw, TINY);
        // Starts the note so its last line ends 4 pixels above the bottom; three lines start at y
        // + h - 22.
        int ny = y + h - 4 - note.size() * 6;
        for (String l : note) {
            if (ny >= cy) Ui.text(g, f_96547_, l, ix, ny, 0xFF9AA3B5, TINY);
            ny += 6;
        }
    }

    // === Tile grid ===============================================================================

    private void drawTiles(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        List<RoomsViewPacket.Room> rooms = page.rooms();
        // With no rooms, a centered message takes the place of the grid, and contentH 0 hides the
        // scroll track.
        if (rooms.isEmpty()) {
            Ui.inset(g, x, y, w, h);
            List<String> lines = Ui.wrap(f_96547_, Tr.t("rooms.empty"), w - 24, SMALL);
            int ly = y + (h - lines.size() * 8) / 2;
            for (String l : lines) {
                Ui.text(g, f_96547_, l, x + (w - Ui.width(f_96547_, l, SMALL)) / 2, ly, 0xFF9AA3B5, SMALL);
                ly += 8;
            }
            contentH = 0;
            return;
        }

        int cols = 3;
        int tw = (w - (cols - 1) * GAP) / cols;
        int rows = (rooms.size() + cols - 1) / cols;
        // For example, 7 rooms in 3 columns make 3 rows, and contentH is 3 * 48 - 4 = 140, with no
        // gap after the last row.
        contentH = rows * (TILE_H + GAP) - GAP;

        // Keeps scroll between 0 and the overflow; contentH 140 in a viewport of 124 allows up to
        // 16, and content that fits forces 0.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentH - h));
        Ui.scissor(g, x, y, x + w, y + h); // tiles clip to the viewport, never under the line
        for (int i = 0; i < rooms.size(); i++) {
            RoomsViewPacket.Room r = rooms.get(i);
            int cx = x + (i % cols) * (tw + GAP);
            int cy = y + (i / cols) * (TILE_H + GAP) - scroll;
            // Skips any tile that lies wholly outside the viewport.
            if (cy + TILE_H < y || cy > y + h) continue; // off-screen takes no draws or hits
            drawTile(g, r, cx, cy, tw, mx, my);
            // The click area is cut to the visible part of the tile, so a partly scrolled tile
            // cannot be clicked outside the viewport.
            int top = Math.max(cy, y);
            int bottom = Math.min(cy + TILE_H, y + h);
            String k = key(r);
            // The action captures the key, not the room, so it stays valid across page updates;
            // selecting a room also drops any armed give-back.
            hits.add(new Ui.Hit(cx, top, tw, bottom - top, () -> {
                selected = k;
                sureFor = null;
            }));
        }
        g.m_280618_();
    }

    private void drawTile(GuiGraphics g, RoomsViewPacket.Room r, int x, int y, int w, int mx, int my) {
        boolean here = r.here(page.server());

        // A room in its grace period is drawn striped, inside a dim amber frame.
        if (r.grace()) {
            g.m_280509_(x, y, x + w, y + TILE_H, 0xFF0C0E12);
            // Each row starts its 6-pixel dashes at an offset of d % 12, on a 12-pixel period,
            // which draws diagonal stripes; Math.min cuts the last dash at the tile's right edge.
            for (int d = 0; d < TILE_H; d++) {
                for (int s = d % 12; s < w; s += 12) {
                    g.m_280509_(x + s, y + d, Math.min(x + s + 6, x + w), y + d + 1, STRIPE);
                }
            }
            Ui.frame(g, x, y, w, TILE_H, AMBER_DIM);
        } else {
            Ui.inset(g, x, y, w, TILE_H);
        }
        // The selection frame takes precedence over the hover frame.
        if (key(r).equals(selected)) {
            Ui.frame(g, x, y, w, TILE_H, HERE);
        } else if (mx >= x && mx < x + w && my >= y && my < y + TILE_H) {
            Ui.frame(g, x, y, w, TILE_H, 0xFF9AA3B5);
        }

        // The room pictogram: a square sized by the room's size.
        int sq = Math.max(4, Math.min(26, r.size() * 2));
        if (r.grace()) Ui.frame(g, x + 5, y + 5, sq, sq, AMBER);
        else g.m_280509_(x + 5, y + 5, x + 5 + sq, y + 5 + sq, here ? HERE : ELSEWHERE);
        // The room's size as a number in the corner.
        String size = Integer.toString(r.size());
        Ui.text(g, f_96547_, size, x + w - 4 - Ui.width(f_96547_, size, TINY), y + 5, 0xFF9AA3B5, TINY);

        int ty = y + TILE_H - 17;
        if (r.grace()) {
            // "given_back" and "freed" have their own labels; any other reason is named through
            // reasonKey.
            String what = switch (r.reason()) {
                case "given_back" -> Tr.t("rooms.given_back");
                case "freed" -> Tr.t("rooms.freed");
                default -> Tr.t("rooms.lost", Tr.t(reasonKey(r.reason())));
            };
            Ui.text(g, f_96547_, Component.m_237113_(Ui.fit(f_96547_, what, w - 8, TINY)).m_130940_(ChatFormatting.BOLD),
                    x + 4, ty, AMBER, TINY);
            Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("rooms.cleared_in", daysLeft(r)), w - 8, TINY),
                    x + 4, ty + 8, AMBER, TINY);
            return;
        }

        // A room with no name shows a placeholder in grey, not bold.
        String name = r.name().isEmpty() ? Tr.t("rooms.no_name") : r.name();
        Ui.text(g, f_96547_, r.name().isEmpty()
                        ? Component.m_237113_(Ui.fit(f_96547_, name, w - 8, SMALL))
                        : Component.m_237113_(Ui.fit(f_96547_, name, w - 8, SMALL)).m_130940_(ChatFormatting.BOLD),
                x + 4, ty - 1, r.name().isEmpty() ? 0xFF9AA3B5 : 0xFFE6EAF2, SMALL);
        // The server the room lives on, as a chip.
        String chip = Ui.fit(f_96547_, r.server(), w - 12, TINY);
        int cw = Ui.width(f_96547_, chip, TINY) + 4;
        g.m_280509_(x + 4, ty + 7, x + 4 + cw, ty + 15, CHIP);
        Ui.text(g, f_96547_, chip, x + 6, ty + 9, 0xFF9AA3B5, TINY);
    }

    /** The lang key for a room size; unknown sizes fall back to 7. */
    private static String sizeKey(int size) {
        int i = switch (size) {
            // Only the odd sizes 3 to 13 have their own key; size 4, for example, gives
            // "rooms.size.7".
            case 3, 5, 7, 9, 11, 13 -> size;
            default -> 7;
        };
        return "rooms.size." + i;
    }

    /** The lang key for why a room was lost. */
    private static String reasonKey(String reason) {
        return "rooms.reason." + RoomLosses.known(reason);
    }

    private static long daysLeft(RoomsViewPacket.Room r) {
        // Rounds up to whole days and never shows less than 1; 1.5 days left shows 2, and 0 ms
        // left shows 1.
        return Math.max(1, (r.graceLeftMs() + DAY_MS - 1) / DAY_MS);
    }

    // === Scrolling ==============================================================================

    /** A thin track shown only when the tiles overflow the viewport. */
    private void drawScrollBar(GuiGraphics g, int x, int y, int h) {
        // The track is drawn only when the content is taller than the viewport.
        if (contentH <= h) return;
        g.m_280509_(x, y, x + SCROLL_W, y + h, 0xFF2A2F3A);
        // The thumb's height is the visible share of the track, at least 10 pixels; h 124 over
        // contentH 200 gives 76, and at scroll 38 it starts 48 * 38 / 76 = 24 pixels down.
        int thumb = Math.max(10, h * h / contentH);
        int ty = y + (h - thumb) * scroll / Math.max(1, contentH - h);
        g.m_280509_(x, ty, x + SCROLL_W, ty + thumb, 0xFF9AA3B5);
    }

    // === Selection line ==========================================================================

    private void drawLine(GuiGraphics g, int x, int y, int w, int mx, int my) {
        Ui.inset(g, x, y, w, LINE_H);
        RoomsViewPacket.Room r = selectedRoom();
        if (r == null) {
            Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("rooms.pick"), w - 12, TINY), x + 6, y + 9, 0xFF9AA3B5, TINY);
            return;
        }
        boolean here = r.here(page.server());
        // Armed only for this same room and only before the deadline; an expired arm simply stops
        // counting here.
        boolean sure = key(r).equals(sureFor) && System.currentTimeMillis() < sureUntil;

        // Right: the give-back key for a room on this server, locked unless it can be given back;
        // for a room on another server, which server that is.
        int keyW = 0;
        String right = null;
        // A room on this server gets a key, a room elsewhere gets its server's name, and a room in
        // grace gets nothing on the right, so keyW stays 0.
        if (here && !r.grace()) {
            String label = Tr.t(sure ? "rooms.sure" : "rooms.give_back");
            keyW = Math.max(60, Ui.width(f_96547_, label, TINY) + 16);
            // Only a give code of 0 enables the key; the locked key has no action, so it adds no
            // click area and shows no hover.
            boolean can = r.give() == 0;
            key(g, x + w - 4 - keyW, y + 4, keyW, label,
                    can ? KeyStyle.WARN : KeyStyle.LOCKED, mx, my, can ? () -> giveBack(r) : null);
        } else if (!here && !r.grace()) {
            right = Tr.t("rooms.elsewhere", r.server());
        }
        if (right != null) {
            keyW = Ui.width(f_96547_, right, TINY) + 4;
            Ui.text(g, f_96547_, right, x + w - 4 - keyW, y + 9, 0xFF9AA3B5, TINY);
        }

        // Left: the room's name and details, then a note line below.
        int textW = w - 12 - keyW - 6;
        String name = r.name().isEmpty() ? Tr.t("rooms.no_name") : r.name();
        // The name may take at most half of the text width, and never more than 90 units.
        String nameFit = Ui.fit(f_96547_, name, Math.min(textW / 2, 90), SMALL);
        Ui.text(g, f_96547_, Component.m_237113_(nameFit).m_130940_(ChatFormatting.BOLD),
                x + 6, y + 4, r.grace() ? AMBER : 0xFFE6EAF2, SMALL);
        int nameW = Ui.width(f_96547_, nameFit, SMALL) + 6;
        Ui.text(g, f_96547_, Ui.fit(f_96547_, detail(r, here), textW - nameW, TINY), x + 6 + nameW, y + 5, 0xFF9AA3B5, TINY);
        String note = note(r, here, sure);
        if (!note.isEmpty()) {
            Ui.text(g, f_96547_, Ui.fit(f_96547_, note, textW, TINY), x + 6, y + 15,
                    r.give() != 0 && !sure ? (r.grace() ? AMBER : 0xFF9AA3B5) : 0xFF9AA3B5, TINY);
        }
    }

    private String detail(RoomsViewPacket.Room r, boolean here) {
        String size = Tr.t(sizeKey(r.size()));
        // The size number is passed three times, one for each argument the format takes after the
        // size name.
        String s = Tr.t("rooms.detail_size", size, r.size(), r.size(), r.size());
        String server = here ? Tr.t("rooms.this_server", r.server()) : r.server();
        String machine;
        // A machine value without a space is treated as a dimension id; with a space, it is
        // treated as a location and formatted by where. A suffix is added when there is more than
        // one machine.
        if (r.grace()) machine = Tr.t("rooms.cleared_in", daysLeft(r));
        else if (r.machine().isEmpty()) machine = Tr.t("rooms.machine_none");
        else machine = (r.machine().indexOf(' ') < 0 ? Tr.t("rooms.machine_in", dimension(r.machine()))
                : Tr.t("rooms.machine_at", where(r.machine())))
                + (r.machines() > 1 ? " · " + Tr.t("rooms.machines_more", r.machines()) : "");
        return s + " · " + server + " · " + machine;
    }

    /** "minecraft:the_nether" → "the nether". */
    static String dimension(String id) {
        // An id without a colon is used whole.
        return (id.contains(":") ? id.substring(id.indexOf(':') + 1) : id).replace('_', ' ');
    }

    /** "minecraft:overworld 99 72 10" → "99 72 10 (overworld)"; a minus in the last coordinate
     *  becomes '−'. Fewer than four parts are returned unchanged. */
    static String where(String machine) {
        String[] p = machine.split(" ");
        // Parts after the fourth are dropped; "minecraft:overworld 1 2 -3 x" gives "1 2 −3
        // (overworld)".
        if (p.length < 4) return machine;
        String dim = p[0].contains(":") ? p[0].substring(p[0].indexOf(':') + 1) : p[0];
        return p[1] + " " + p[2] + " " + p[3].replace('-', '−') + " (" + dim.replace('_', ' ') + ")";
    }

    private String note(RoomsViewPacket.Room r, boolean here, boolean sure) {
        // Checked in order: grace, then a room elsewhere (no note), then an armed give-back, then
        // the give code; codes other than 0, 1 and 3 give an empty note, which is not drawn.
        if (r.grace()) return Tr.t("rooms.note_grace", daysLeft(r));
        if (!here) return "";
        if (sure) return Tr.t("rooms.note_sure");
        return switch (r.give()) {
            case 0 -> Tr.t("rooms.note_ok", page.graceDays());
            case 1 -> Tr.t("rooms.note_placed");
            case 3 -> Tr.t("rooms.note_inside");
            default -> "";
        };
    }

    // === Give back ===============================================================================

    /** Two clicks: the first arms the give-back, a second on the same room within
     *  {@link #SURE_MS} sends it to the server. */
    private void giveBack(RoomsViewPacket.Room r) {
        long now = System.currentTimeMillis();
        // The second click sends only the room's x and z; the key that calls this is shown only
        // for rooms on this server.
        if (key(r).equals(sureFor) && now < sureUntil) {
            sureFor = null;
            ServerUtilsNetwork.sendToServer(new RoomGiveBackPacket(r.x(), r.z()));
            return;
        }
        // A first click, a late click, or a click on another room arms this room and starts a new
        // window.
        sureFor = key(r);
        sureUntil = now + SURE_MS;
    }

    // === Keys ====================================================================================

    private enum KeyStyle {
        WARN, // the give-back action
        LOCKED, // the action, shown but unavailable
        GHOST // the quiet actions
    }

    private void key(GuiGraphics g, int x, int y, int w, String label, KeyStyle style,
                     int mx, int my, @Nullable Runnable action) {
        // Keys are 16 units tall, and only keys with an action react to hover.
        boolean hover = action != null && mx >= x && mx < x + w && my >= y && my < y + 16;
        // Each style draws its own fill and frame, then yields its text color; LOCKED text is
        // partly transparent, with alpha 0x66.
        int text = switch (style) {
            case WARN -> {
                g.m_280509_(x, y, x + w, y + 16, hover ? 0xFF4A3030 : 0xFF3A2A2A);
                Ui.frame(g, x, y, w, 16, 0xFFD63B2F);
                yield 0xFFFF8F86;
            }
            case LOCKED -> {
                Ui.frame(g, x, y, w, 16, 0xFF2A2F3A);
                yield 0x669AA3B5;
            }
            case GHOST -> {
                if (hover) g.m_280509_(x, y, x + w, y + 16, 0x222A2F3A);
                Ui.frame(g, x, y, w, 16, 0xFF2A2F3A);
                yield 0xFF9AA3B5;
            }
        };
        // Uppercases with Locale.ROOT so that locale-specific case rules do not change labels.
        String s = Ui.fit(f_96547_, label.toUpperCase(Locale.ROOT), w - 6, TINY);
        Ui.text(g, f_96547_, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(f_96547_, s, TINY)) / 2, y + 5, text, TINY);
        // Only keys with an action can be clicked.
        if (action != null) hits.add(new Ui.Hit(x, y, w, 16, action));
    }

    // === Input ===================================================================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Converts to layout units, as the render pass does, so clicks compare against the stored
        // click areas.
        double mx = mouseX / scale;
        double my = mouseY / scale;
        if (button == 0) {
            // Only the left button is handled, and the first matching area wins; the loop walks a
            // copy, so the list can change while an action runs.
            for (Ui.Hit hit : List.copyOf(hits)) {
                if (hit.contains(mx, my)) {
                    hit.action().run();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel-up scrolls toward the first rows (clamped by the next render pass).
        scroll -= (int) Math.signum(delta) * WHEEL_STEP;
        // Always reports the wheel event as handled.
        return true;
    }
}
