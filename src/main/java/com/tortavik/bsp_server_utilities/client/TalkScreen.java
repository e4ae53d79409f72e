/*
 * Draws a fixed-width talk panel between staff and one player, rebuilt every frame from
 * ClientTalk's current view and entry list, and sends typed text or an end request to the server
 * as TalkActionPacket actions. Each render clears and refills a list of clickable rectangles
 * (hits); a mouse press remembers the hit under the pointer and the release runs its action only
 * if it lands on a hit at the same position. Scroll, the end key's arming time and the moment the
 * player side saw the talk end are reset whenever ClientTalk supplies a different view object.
 * Staff see history with older talks dimmed, presence details and an end key; players get a
 * countdown and an automatic close once their talk ends.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.TalkActionPacket;
import com.tortavik.bsp_server_utilities.network.TalkViewPacket;
import com.tortavik.bsp_server_utilities.talk.SeenWords;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class TalkScreen extends Screen {
    static final int W = 200;
    static final int MAX_H = 167;
    static final int MIN_H = 120;
    static final int PAD = 8;
    static final int KEY_H = 12;
    static final int BOX_H = 16;
    static final int SEND_W = 36;
    /**
     * MAX_TEXT caps the edit box and is the denominator of the length counter, which only appears
     * once the text reaches COUNT_FROM characters.
     */
    static final int MAX_TEXT = 256;
    static final int COUNT_FROM = 200;

    /**
     * Extra vertical room reserved under the title only when the seen row is drawn.
     */
    static final int SEEN_H = 8;
    /**
     * Scale used for most small text, including the width measurement in label, so label centring
     * matches what is drawn.
     */
    private static final float SMALL = 0.75f;

    /**
     * Window in which a second press on the end key confirms; for the same span the footer shows
     * the end warning.
     */
    private static final long ARM_MS = 3000;

    /**
     * Delay between the player side first noticing the end and the panel closing itself; the
     * footer counts it down in whole seconds.
     */
    private static final long CLOSE_AFTER_MS = 5000;

    private static final int CHIP_INK = 0xFFC9CED8;
    private static final int STAFF_BG = 0xFF1D1830;
    private static final int PLAYER_BG = 0xFF12261F;
    private static final int OLD_BG = 0xFF15171D;
    private static final int OLD_INK = 0xFF6B7180;
    private static final int RED = 0xFFFF5A4F;

    private static final int ARMED = 0xFFD63B2F;

    /**
     * HM is used for timestamps from today and DAY for any other date; see when.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ROOT);

    @Nullable
    private final Screen parent;
    /**
     * Refilled during every render, so press and release always test the latest layout; the first
     * match wins when rectangles overlap.
     */
    private final List<Ui.Hit> hits = new ArrayList<>();
    @Nullable
    private Ui.Hit pressed;
    private EditBox box;
    @Nullable
    private TalkViewPacket shownView;

    /**
     * Pixels the bottom-anchored list is pushed down; 0 shows the newest entries and it is clamped
     * to maxScroll each frame.
     */
    private int scroll;
    private int maxScroll;
    /**
     * -1 means the end key is not armed; otherwise the time of the arming press.
     */
    private long armedAt = -1;
    /**
     * -1 until the first frame in which the player side sees the talk as ended.
     */
    private long endedSeenAt = -1;
    /**
     * Copy of this frame's playerEnded, so the key handler can refuse Enter without recomputing
     * it.
     */
    private boolean ended;

    public TalkScreen(@Nullable Screen parent) {
        super(Component.m_237113_(Tr.t("talk.window.title")));
        this.parent = parent;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Used as the close path: by the close key, when ClientTalk has no view and after the ended
     * countdown; it hands parent to f_96541_.m_91152_.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        ClientTalk.closeView();
    }

    /**
     * With screen height H this gives max(min(120, H-4), min(167, H-16)): for H=300 that is 167,
     * for H=130 it is 120, and only when H is below 124 does it drop under MIN_H (H=100 gives 96).
     */
    private int height() {
        return Math.max(Math.min(MIN_H, f_96544_ - 4),
                Math.min(MAX_H, f_96544_ - 2 * PAD));
    }

    private int left() {
        return (f_96543_ - W) / 2;
    }

    private int top() {
        return (f_96544_ - height()) / 2;
    }

    /**
     * The box row sits above the footer key row: panel bottom minus padding, KEY_H, a 4 px gap and
     * BOX_H; with top 66 and height 167 that is 193.
     */
    private int boxY() {
        return top() + height() - PAD - KEY_H - 4 - BOX_H;
    }

    /**
     * Runs again on resize, so the box is rebuilt at the new position while the typed draft is
     * carried over; it sits 4 px inside the 144-wide inset drawn in render.
     */
    @Override
    protected void m_7856_() {
        String typed = box == null ? "" : box.m_94155_();
        box = new EditBox(f_96547_, left() + PAD + 4, boxY() + 4, 114, 10, Component.m_237113_(Tr.t("talk.window.box")));
        box.m_94182_(false);
        box.m_94199_(MAX_TEXT);
        box.m_94202_(0xFFE6EAF2);
        box.m_94144_(typed);
        m_142416_(box);
        m_264313_(box);
    }

    // Talk id of the open conversation, or -1 when there is none or the last entry (kind 2) ended it.
    private static long openTalk(List<TalkViewPacket.Entry> lines) {
        if (lines.isEmpty()) return -1;
        // Only the final entry decides: an earlier end marker followed by newer lines still counts
        // as an open talk.
        TalkViewPacket.Entry last = lines.get(lines.size() - 1);
        return last.kind() == 2 ? -1 : last.talk();
    }

    /**
     * Both the conversion and the today check use the system default zone, so a message from
     * earlier today shows only HH:mm.
     */
    private static String when(long at) {
        ZonedDateTime t = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        return (t.toLocalDate().equals(LocalDate.now()) ? HM : DAY).format(t);
    }

    /**
     * Divider items (end markers) use only who, w and h; message bubbles use every field, with
     * right meaning aligned to the right edge.
     */
    private record Item(boolean divider, boolean right, int bg, int bar, int ink, int whoInk, String who,
                        List<String> words, int w, int h) {
    }

    /**
     * Turns entries into laid-out items: kind 2 becomes a centred divider, kind 0 a staff bubble
     * and any other kind a player bubble.
     */
    private List<Item> items(Font f, TalkViewPacket v, List<TalkViewPacket.Entry> lines) {
        long open = openTalk(lines);
        int inner = W - 2 * PAD;
        // With W 200 and PAD 8, inner is 184 and bubbles are at most (int)(184 × 0.78) = 143 px
        // wide.
        int maxW = (int) (inner * 0.78f);
        List<Item> out = new ArrayList<>();
        for (TalkViewPacket.Entry e : lines) {
            if (e.kind() == 2) {
                String text = !v.staff()
                        ? Tr.t("talk.window.ended_player")
                        : e.staff().isEmpty()
                        ? Tr.t("talk.window.ended_itself", when(e.at()))
                        : Tr.t("talk.window.ended_by", e.staff(), when(e.at()));
                // Dividers span the whole inner width at height 10, with their text cut to 30 px
                // less than that.
                out.add(new Item(true, false, 0, 0, -6642763, 0,
                        Ui.fit(f, text, inner - 30, SMALL), List.of(), inner, 10));
                continue;
            }

            boolean staffLine = e.kind() == 0;
            // Dimming applies only in the staff view; when openTalk gives -1 every entry whose
            // talk id is not -1 is dimmed.
            boolean old = v.staff() && e.talk() != open;
            // A bubble goes right when its author's role matches the viewer's, so the viewer's own
            // side is on the right.
            boolean right = v.staff() == staffLine;

            String who = !v.staff()
                    ? staffLine ? Tr.t("talk.window.who_staff", e.staff(), when(e.at())) : Tr.t("talk.window.who_you", when(e.at()))
                    : Tr.t("talk.window.who", staffLine ? e.staff() : v.name(), when(e.at()));
            who = who.toUpperCase(java.util.Locale.ROOT);

            List<String> words = Ui.wrap(f, e.text(), maxW - 10, SMALL);
            int textW = Ui.width(f, who, 0.6f);
            for (String w : words) textW = Math.max(textW, Ui.width(f, w, SMALL));
            // Width is the widest of the header (at 0.6 scale) and wrapped lines plus 10 px of
            // margin, capped at maxW.
            int bw = Math.min(maxW, textW + 10);
            // 9 px header, 8 px per wrapped line with at least one line, plus 2; three lines give
            // 9 + 24 + 2 = 35.
            int bh = 9 + Math.max(1, words.size()) * 8 + 2;
            int bg = old ? OLD_BG : staffLine ? STAFF_BG : PLAYER_BG;
            int bar = old ? 0xFF2A2F3A : staffLine ? 0xFFB58CFF : 0xFF19D3B0;
            out.add(new Item(false, right, bg, bar,
                    old ? OLD_INK : 0xFFE6EAF2, old ? OLD_INK : bar, Ui.fit(f, who, maxW - 10, 0.6f), words, bw, bh));
        }
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        TalkViewPacket v = ClientTalk.view();
        if (v == null) {
            m_7379_();
            return;
        }
        // A new view object starts fresh: scrolled to newest, end key disarmed and the end
        // countdown cleared.
        if (v != shownView) {
            shownView = v;
            scroll = 0;
            armedAt = -1;
            endedSeenAt = -1;
        }
        m_280273_(g);
        hits.clear();

        Font f = f_96547_;
        List<TalkViewPacket.Entry> lines = ClientTalk.lines();
        int x = left();
        int y = top();
        int hh = height();
        g.m_280509_(x, y, x + W, y + hh, -267381476);
        Ui.frame(g, x, y, W, hh, -4879105);

        long now = Util.m_137550_();
        boolean open = openTalk(lines) >= 0;
        // Only the player side can be ended here: either the entries end with an end marker, or
        // ClientTalk reports no open talk even with no entries.
        boolean playerEnded = !v.staff() && (!lines.isEmpty() && !open || !ClientTalk.open());
        // The first ended frame starts the countdown; the panel closes CLOSE_AFTER_MS later.
        if (playerEnded && endedSeenAt < 0) endedSeenAt = now;
        if (playerEnded && now - endedSeenAt >= CLOSE_AFTER_MS) {
            m_7379_();
            return;
        }

        ended = playerEnded;
        box.m_94186_(!playerEnded);

        String close = Tr.t("talk.window.close");
        int cw = Ui.width(f, close, SMALL) + 12;
        int cx = x + W - PAD - cw;
        String title = v.staff() ? v.name() : Tr.t("talk.window.title");
        boolean seenLine = seenLine(v);
        // Online or offline text appears only for staff and only when the seen row is not shown
        // instead.
        String sub = v.staff() && !seenLine
                ? v.where().isEmpty() ? Tr.t("talk.window.offline") : Tr.t("talk.window.online", v.where()) : "";
        // Without a subtitle the title may run up to 4 px before the close key; with one, 50 px
        // more are kept free for the subtitle.
        int titleRoom = sub.isEmpty() ? cx - (x + PAD) - 4 : W - 2 * PAD - cw - 50;
        Component t = Component.m_237113_(Ui.fit(f, title.toUpperCase(java.util.Locale.ROOT), titleRoom, 1.0f)).m_130940_(ChatFormatting.BOLD);
        Ui.text(g, f, t, x + PAD, y + PAD, -4879105, 1.0f);
        if (!sub.isEmpty()) {
            int sx = x + PAD + f.m_92852_(t) + 6;
            Ui.text(g, f, Ui.fit(f, sub, cx - sx - 4, 0.6f), sx, y + PAD + 2, -6642763, 0.6f);
        }
        // The close key is the first hit registered each frame, ahead of send and end.
        ghostKey(g, f, cx, y + PAD - 2, cw, close, mouseX, mouseY, this::m_7379_);

        List<FormattedCharSequence> tip = seenLine
                ? drawSeen(g, f, v.last(), x + PAD, y + PAD + KEY_H, W - 2 * PAD, mouseX, mouseY)
                : List.of();
        // The message area starts under the title row and, when present, the seen row.
        int areaTop = y + PAD + KEY_H + 2 + (seenLine ? SEEN_H : 0);

        int areaBottom = boxY() - 4;
        int areaH = areaBottom - areaTop;
        List<Item> items = items(f, v, lines);

        int total = 0;
        for (Item it : items) total += it.h() + 4;
        // Each item takes its height plus a 4 px gap; with 160 px of items in a 100 px area up to
        // 60 px of scroll is allowed.
        maxScroll = Math.max(0, total - areaH);
        scroll = Math.min(scroll, maxScroll);

        Ui.scissor(g, x + 1, areaTop, x + W - 1, areaBottom);
        // Conversation is bottom-anchored; scroll moves it down to reveal older entries.
        int cy = areaBottom - total + scroll;
        int inner = W - 2 * PAD;
        for (Item it : items) {
            // Items wholly outside the area are skipped; partly visible ones are drawn and cut by
            // the scissor.
            if (cy + it.h() >= areaTop && cy <= areaBottom) {
                if (it.divider()) {
                    int tw = Ui.width(f, it.who(), SMALL);
                    int mid = x + PAD + inner / 2;
                    g.m_280509_(x + PAD, cy + 4, mid - tw / 2 - 4, cy + 5, -14012614);
                    g.m_280509_(mid + tw / 2 + 4, cy + 4, x + PAD + inner, cy + 5, -14012614);
                    Ui.text(g, f, it.who(), mid - tw / 2, cy + 1, -6642763, SMALL);
                } else {
                // Right bubbles are flush with the inner right edge and carry their 2 px accent
                // bar on the right side, left bubbles on the left.
                int bx = it.right() ? x + PAD + inner - it.w() : x + PAD;
                g.m_280509_(bx, cy, bx + it.w(), cy + it.h(), it.bg());
                if (it.right()) g.m_280509_(bx + it.w() - 2, cy, bx + it.w(), cy + it.h(), it.bar());
                else g.m_280509_(bx, cy, bx + 2, cy + it.h(), it.bar());
                int wx = it.right() ? bx + it.w() - 5 - Ui.width(f, it.who(), 0.6f) : bx + 5;
                Ui.text(g, f, it.who(), wx, cy + 3, it.whoInk(), 0.6f);
                int ly = cy + 10;
                for (String w : it.words()) {
                    int lx = it.right() ? bx + it.w() - 5 - Ui.width(f, w, SMALL) : bx + 5;
                    Ui.text(g, f, w, lx, ly, it.ink(), SMALL);
                    ly += 8;
                }
                }
            }
            cy += it.h() + 4;
        }
        // The empty-history hint appears only in the staff view.
        if (items.isEmpty() && v.staff()) {
            List<String> hint = Ui.wrap(f, Tr.t("talk.window.none_yet"), inner - 20, SMALL);
            int hy = areaBottom - hint.size() * 8 - 6;
            for (String l : hint) { Ui.text(g, f, l, x + (W - Ui.width(f, l, SMALL)) / 2, hy, -6642763, SMALL); hy += 8; }
        }
        g.m_280618_();

        int by = boxY();
        Ui.inset(g, x + PAD, by, 144, BOX_H);
        if (box.m_93696_() && !playerEnded) {
            Ui.frame(g, x + PAD, by, 144, BOX_H, -15084624);
        }
        // Reads as (empty and unfocused) or ended, so the ended placeholder is drawn even over
        // typed text.
        if (box.m_94155_().isEmpty() && !box.m_93696_() || playerEnded) {
            String ph = playerEnded ? Tr.t("talk.window.box_ended")
                    : v.staff() ? Tr.t("talk.window.box_staff", v.name()) : Tr.t("talk.window.box");
            Ui.text(g, f, Ui.fit(f, ph, 108, SMALL), x + PAD + 4, by + 5, OLD_INK, SMALL);
        }

        int len = box.m_94155_().length();
        // The counter turns red once the length reaches MAX_TEXT.
        if (len >= COUNT_FROM) {
            String c = len + "/" + MAX_TEXT;
            Ui.text(g, f, c, x + W - PAD - SEND_W - 8 - Ui.width(f, c, 0.6f), by + 6,
                    len >= MAX_TEXT ? RED : OLD_INK, 0.6f);
        }
        int sx = x + W - PAD - SEND_W;
        boolean hotSend = !playerEnded && mouseX >= sx && mouseX < sx + SEND_W && mouseY >= by && mouseY < by + BOX_H;
        g.m_280509_(sx, by, sx + SEND_W, by + BOX_H, playerEnded ? -14012614 : hotSend ? -3428609 : -4879105);
        label(g, f, Tr.t("talk.window.send"), sx, by + 2, SEND_W, BOX_H, playerEnded ? -6642763 : -15723236);
        // Once ended no send hit exists, and Enter is blocked through ended, so nothing can be
        // sent.
        if (!playerEnded) {
            hits.add(new Ui.Hit(sx, by, SEND_W, BOX_H, this::send));
        }

        super.m_88315_(g, mouseX, mouseY, partial);

        int fy = y + hh - PAD - KEY_H;
        String refused = ClientTalk.refused();
        // Arming lapses on its own after ARM_MS without any further press.
        boolean armed = armedAt >= 0 && now - armedAt < ARM_MS;
        String foot;
        int footInk = -6642763;
        // Footer priority: a refusal, then the closing countdown, then the player privacy note,
        // then the armed warning, then the staff status.
        if (!refused.isEmpty()) {
            foot = refusedWords(refused);
            footInk = RED;
        } else if (playerEnded) {
            // Seconds left round up: 1200 ms elapsed gives (3800 + 999) / 1000 = 4, and the floor
            // of 1 keeps 0 from showing.
            long left = Math.max(1, (CLOSE_AFTER_MS - (now - endedSeenAt) + 999) / 1000);
            foot = Tr.t("talk.window.closing", left);
        }
        else if (!v.staff()) foot = Tr.t("talk.window.private");
        else if (armed) { foot = Tr.t("talk.window.end_warning"); footInk = RED; }
        else foot = staffFoot(v, lines);

        int footW = W - 2 * PAD;
        // The end key exists only for staff while a talk is open, and the footer text loses its
        // width.
        if (v.staff() && open) {
            String end = armed ? Tr.t("talk.window.sure_end") : Tr.t("talk.window.end");
            int ew = Ui.width(f, end, SMALL) + 12;
            int ex = x + W - PAD - ew;
            boolean hot = mouseX >= ex && mouseX < ex + ew
                    && mouseY >= fy && mouseY < fy + KEY_H;
            if (armed) {
                g.m_280509_(ex, fy, ex + ew, fy + KEY_H, ARMED);
                label(g, f, end, ex, fy, ew, KEY_H, -1);
            } else {
                g.m_280509_(ex, fy, ex + ew, fy + KEY_H, -12965334);
                Ui.frame(g, ex, fy, ew, KEY_H, hot ? RED : ARMED);
                label(g, f, end, ex, fy, ew, KEY_H, -28794);
            }
            hits.add(new Ui.Hit(ex, fy, ew, KEY_H, this::end));
            footW -= ew + 4;
        }
        List<String> fl = Ui.wrap(f, foot, footW, 0.6f);
        // A single footer line is nudged down 3 px to sit mid-row; at most two lines are drawn, 6
        // px apart.
        int ly = fl.size() > 1 ? fy : fy + 3;
        for (int i = 0; i < Math.min(2, fl.size()); i++) { Ui.text(g, f, fl.get(i), x + PAD, ly, footInk, 0.6f); ly += 6; }
        // The seen tooltip is drawn last, after the footer, so it comes after everything else.
        if (!tip.isEmpty()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0f, 0.0f, 400f);
            g.m_280245_(f, tip, mouseX, mouseY);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * The seen row replaces the online/offline text only for staff, when the player has no current
     * location and the last known place has a non-zero state.
     */
    private static boolean seenLine(TalkViewPacket v) {
        return v.staff() && v.where().isEmpty() && v.last() != null && v.last().state() != 0;
    }

    /**
     * Phrasing for the inline seen row, with clock times; agoWords gives the relative form used in
     * the tooltip.
     */
    private static String whenWords(SeenWords.When w) {
        return switch (w.step()) {
            case MINUTES -> Tr.t("talk.window.seen.min", w.n(), w.clock());
            case HOURS -> Tr.t("talk.window.seen.hours", w.n(), w.clock());
            case YESTERDAY -> Tr.t("talk.window.seen.yesterday", w.clock());
            case DAYS -> Tr.t("talk.window.seen.days", w.n());
            case DATE -> w.date();
        };
    }

    private static String agoWords(SeenWords.When w) {
        return switch (w.step()) {
            case MINUTES -> Tr.t("talk.window.seen.ago_min", w.n());
            case HOURS -> Tr.t("talk.window.seen.ago_hours", w.n());
            case YESTERDAY -> Tr.t("talk.window.seen.ago_yesterday");
            case DAYS -> Tr.t("talk.window.seen.days", w.n());
            case DATE -> w.date();
        };
    }

    /**
     * always controls whether the overworld is named: the inline row leaves it out, the tooltip
     * includes it; the result is the server alone or "server · world".
     */
    private static String placeWords(TalkViewPacket.Place p, boolean always) {
        String world = switch (SeenWords.world(p.dimension())) {
            case OVERWORLD -> always ? Tr.t("talk.window.seen.overworld") : "";
            case NETHER -> Tr.t("talk.window.seen.nether");
            case END -> Tr.t("talk.window.seen.end");
            case OTHER -> SeenWords.otherName(p.dimension());
        };
        return world.isEmpty() ? p.server() : p.server() + " · " + world;
    }

    /**
     * Draws the chip and seen row and returns tooltip lines only while the pointer is over the
     * row, otherwise an empty list.
     */
    private List<FormattedCharSequence> drawSeen(GuiGraphics g, Font f, TalkViewPacket.Place p,
                                                  int lx, int ly, int lw, int mx, int my) {
        Component chip = Component.m_237113_(Tr.t("talk.window.seen.chip")).m_130940_(ChatFormatting.BOLD);
        int chipW = (int) Math.ceil(f.m_92852_(chip) * 0.6f) + 6;
        g.m_280509_(lx, ly, lx + chipW, ly + 7, -14012614);
        Ui.text(g, f, chip, lx + 3, ly + 1, CHIP_INK, 0.6f);
        int tx = lx + chipW + 4;
        int room = lx + lw - tx;
        List<Component> hover = new ArrayList<>();
        if (p.found()) {
            // The age is relative to when the view arrived, so with ageMs 60000 and the view two
            // minutes old, when() is given a time three minutes back.
            long seenAt = ClientTalk.viewAt() - p.ageMs();
            SeenWords.When w = SeenWords.when(seenAt, System.currentTimeMillis(), ZoneId.systemDefault());
            // A red note follows the grey text when the place was not recorded at a logout, and
            // the grey text is shortened to leave room for it.
            String tail = p.logout() ? "" : Tr.t("talk.window.seen.no_logout");
            int tailW = tail.isEmpty() ? 0 : Ui.width(f, tail, 0.6f);
            String grey = Ui.fit(f, Tr.t("talk.window.seen.line", whenWords(w), placeWords(p, false)),
                    room - (tailW > 0 ? tailW + 3 : 0), 0.6f);
            Ui.text(g, f, grey, tx, ly + 1, -6642763, 0.6f);
            if (!tail.isEmpty()) Ui.text(g, f, tail, tx + Ui.width(f, grey, 0.6f) + 3, ly + 1, RED, 0.6f);

            hover.add(Component.m_237113_(w.step() == SeenWords.Step.DATE
                    ? Tr.t("talk.window.seen.hover_on", w.full())
                    : Tr.t("talk.window.seen.hover_when", agoWords(w), w.full())));
            String place = placeWords(p, true);
            hover.add(Component.m_237113_(p.logout()
                    ? Tr.t("talk.window.seen.hover_logout", place)
                    : Tr.t("talk.window.seen.hover_record", place)).m_130940_(ChatFormatting.GRAY));
            hover.add(Component.m_237113_(Tr.t("talk.window.seen.hover_block", p.x(), p.y(), p.z())).m_130940_(ChatFormatting.GRAY));
            if (!p.logout()) hover.add(Component.m_237113_(Tr.t("talk.window.seen.hover_crash")).m_130938_(s -> s.m_178520_(0xFF5A4F)));
        } else {
            Ui.text(g, f, Ui.fit(f, Tr.t("talk.window.seen.none"), room, 0.6f), tx, ly + 1, -6642763, 0.6f);
            hover.add(Component.m_237113_(Tr.t("talk.window.seen.none_hover")).m_130940_(ChatFormatting.GRAY));
        }
        // The hover zone spans the row width, from 1 px above to 8 px below its top; each tooltip
        // line is wrapped at 300 px.
        if (mx >= lx && mx < lx + lw && my >= ly - 1 && my < ly + 8) {
            List<FormattedCharSequence> out = new ArrayList<>();
            hover.forEach(c -> out.addAll(f.m_92923_(c, 300)));
            return out;
        }
        return List.of();
    }

    /**
     * Maps a server outcome code to a message; any unrecognised code falls back to the generic
     * failure text.
     */
    static String refusedWords(String outcome) {
        return switch (outcome) {
            case "NOT_STAFF" -> Tr.t("talk.refused.not_staff");
            case "TO_STAFF" -> Tr.t("talk.refused.to_staff");
            case "EMPTY" -> Tr.t("talk.refused.empty");
            case "TOO_LONG" -> Tr.t("talk.refused.too_long");
            case "TOO_FAST" -> Tr.t("talk.refused.too_fast");
            case "NO_TALK" -> Tr.t("talk.refused.no_talk");
            default -> Tr.t("talk.refused.failed");
        };
    }

    /**
     * For an open talk the footer names when and by whom it opened; otherwise it reports how the
     * last talk ended, or invites starting one when there is no history.
     */
    private String staffFoot(TalkViewPacket v, List<TalkViewPacket.Entry> lines) {
        long open = openTalk(lines);
        if (open >= 0) {
            long since = v.openSince();
            String by = v.openedBy();
            for (TalkViewPacket.Entry e : lines) {
                // When the view gives no openSince, the first entry of the open talk supplies the
                // time and staff name; later entries only replace them if their own time is 0.
                if (e.talk() == open && since == 0) { since = e.at(); by = e.staff(); }
            }
            // Staff entries added after the view packet arrived.
            int draw = v.lines().size();
            int newStaff = 0;
            for (int i = draw; i < lines.size(); i++) {
                if (lines.get(i).kind() == 0) newStaff++;
            }
            // Flagged as unseen when the view says so, or when the player has no current location
            // and staff lines were added since the view arrived.
            boolean unseen = !v.seen() || v.where().isEmpty() && newStaff > 0;
            String s = Tr.t("talk.window.open_since", when(since), by);
            return unseen ? s + " · " + Tr.t("talk.window.not_seen") : s;
        }
        // Reached with no open talk but some history, so the last entry is an end marker; an empty
        // staff name means it ended by itself.
        if (!lines.isEmpty()) {
            TalkViewPacket.Entry last = lines.get(lines.size() - 1);
            return last.staff().isEmpty()
                    ? Tr.t("talk.window.ended_itself_new")
                    : Tr.t("talk.window.ended_new", last.staff());
        }
        return Tr.t("talk.window.start");
    }

    /**
     * Outline-only key that brightens under the pointer and registers its action as a hit.
     */
    private void ghostKey(GuiGraphics g, Font f, int x, int y, int w, String s, int mx, int my, Runnable action) {
        boolean hot = mx >= x && mx < x + w && my >= y && my < y + KEY_H;
        Ui.frame(g, x, y, w, KEY_H, hot ? -4879105 : -14012614);
        label(g, f, s, x, y, w, KEY_H, hot ? -4879105 : -6642763);
        hits.add(new Ui.Hit(x, y, w, KEY_H, action));
    }

    /**
     * Centres bold SMALL-scale text in the box; for KEY_H 12 the text sits (12 - 6) / 2 = 3 px
     * down.
     */
    private static void label(GuiGraphics g, Font f, String s, int x, int y, int w, int h, int ink) {
        Component c = Component.m_237113_(s).m_130940_(ChatFormatting.BOLD);
        Ui.text(g, f, c, x + (w - (int) Math.ceil(f.m_92852_(c) * SMALL)) / 2, y + (h - 6) / 2, ink, SMALL);
    }

    /**
     * Blank or whitespace-only text sends nothing; otherwise action 0 goes out with the player id,
     * the box is cleared and the view returns to the newest entries.
     */
    private void send() {
        TalkViewPacket v = ClientTalk.view();
        String text = box.m_94155_().strip();
        if (v == null || text.isEmpty()) return;
        ServerUtilsNetwork.sendToServer(new TalkActionPacket((byte) 0, v.player(), text));
        box.m_94144_("");
        scroll = 0;
    }

    // The first press arms the end key; a second press within ARM_MS ends the talk.
    private void end() {
        TalkViewPacket v = ClientTalk.view();
        long now = Util.m_137550_();
        if (v == null) return;
        if (armedAt >= 0 && now - armedAt < ARM_MS) {
            armedAt = -1;
            // Disarming before sending means a further press starts a new arming window.
            ServerUtilsNetwork.sendToServer(new TalkActionPacket((byte) 1, v.player(), ""));
            return;
        }
        // A press with no arming or after the window lapsed only arms the key.
        armedAt = now;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        pressed = null;
        // Only the left button reaches hits; a press on one is consumed and not passed to the base
        // handler.
        if (button == 0) {
            pressed = hitAt(mouseX, mouseY);
            if (pressed != null) return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && pressed != null) {
            Ui.Hit was = pressed;
            pressed = null;
            Ui.Hit now = hitAt(mouseX, mouseY);
            // Hits are rebuilt each frame, so the press and release objects differ; matching their
            // top-left corners treats them as the same key.
            if (now != null && now.x() == was.x() && now.y() == was.y()) now.action().run();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Nullable
    private Ui.Hit hitAt(double mx, double my) {
        for (Ui.Hit hit : hits) {
            if (hit.contains(mx, my)) return hit;
        }
        return null;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each unit of wheel delta moves 16 px, kept within 0 to maxScroll; a positive delta
        // raises scroll and reveals older entries.
        scroll = (int) Math.max(0.0, Math.min(maxScroll, scroll + delta * 16.0));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter and keypad Enter send only while the box is focused and the talk is not ended;
        // other keys go to the base handler.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && box.m_93696_() && !ended) {
            send();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
