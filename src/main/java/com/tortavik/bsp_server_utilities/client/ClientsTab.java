/*
 * Draws and drives an admin tab with two pages: one lists online players and today's refusals next
 * to the picked player's check report, the other edits the check rules, the message and the block,
 * allowed and exempt lists. State arrives as an AdminClientsPacket through accept, and changes
 * leave as AdminClientsEditPacket objects through send, so the result of an action shows up in the
 * server's next packet. tick counts down the automatic refresh and the delayed save of the typed
 * message. render draws the page and collects click rectangles into the hits list instead of
 * handling clicks itself, and addWidgets recreates the typing boxes after host.rebuildTab. Risky
 * buttons need a second click within three seconds, tracked by sure and isSure.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.check.CheckRules;
import com.tortavik.bsp_server_utilities.check.ClientReport;
import com.tortavik.bsp_server_utilities.check.Verdict;
import com.tortavik.bsp_server_utilities.network.AdminClientsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminClientsPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The <em>Clients</em> tab, on two pages: the players page lists who is online and who was
 * refused today, with the picked player's report beside them; the rules page shows which
 * rules this server follows, the trusted setup, the message, and the block, allowed and
 * exempt lists.
 */
final class ClientsTab {

    /**
     * Vertical offset of the page chips and the rules label from the tab's top edge.
     */
    private static final int TOP = 22;
    /**
     * Both pages share this panel box; with ROW at 10, (144 - 4) / 10 gives 14 visible list rows.
     */
    private static final int BOX_Y = 36, BOX_H = 144;
    /** Players page: the list on the left, the detail on the right. */
    private static final int LEFT_W = 118, RIGHT_X = LEFT_W + 12, RIGHT_W = 344 - RIGHT_X - 8;
    /** Rules page: the actions on the left, the lists on the right. */
    private static final int RULES_LEFT_W = 160, RULES_RIGHT_X = RULES_LEFT_W + 12, RULES_RIGHT_W = 344 - RULES_RIGHT_X - 8;
    /**
     * Height of one roster, rules-list or detail item row in pixels.
     */
    private static final int ROW = 10;
    /**
     * Both counts are decremented once per tick call: refreshIn restarts at 100 after each
     * refresh, and messageTicks restarts at 20 after each message edit, so the message is sent 20
     * ticks after the last keystroke rather than once per keystroke.
     */
    private static final int REFRESH_TICKS = 100, SAVE_DELAY_TICKS = 20;
    /**
     * How long, in milliseconds, a first click keeps a two-click button armed.
     */
    private static final long SURE_MS = 3000L;
    /**
     * Text scales passed with every text draw.
     */
    private static final float TINY = 0.6f, SMALL = 0.7f;
    /**
     * Colours are ARGB ints with the alpha in the top byte.
     */
    private static final int GREEN = 0xFF8FE04A, CHIP = 0xFF1B2230, GOLD_BG = 0xFF2A2414;
    private static final int RED_BG = 0xFF3A2020, GREEN_BG = 0xFF1A2A16;

    /** The two pages of the tab. */
    private enum Page { PLAYERS, RULES }
    /**
     * Which list the add form is filling in; a null adding field means the lists are shown
     * instead.
     */
    private enum Adding { BLOCK, ALLOWED, EXEMPT }

    private final AdminScreen host;
    /**
     * Null until the first packet arrives; the drawing code treats null as an empty roster and
     * shows no detail.
     */
    @Nullable private AdminClientsPacket data;
    /**
     * A local copy that each packet replaces, and that sendRules also replaces at once, so a list
     * edit shows before the server answers.
     */
    private CheckRules rules = CheckRules.DEFAULTS;
    /**
     * Starts on the players page.
     */
    private Page page = Page.PLAYERS;
    /** Whether the detail lists the player's packs instead of their mods. */
    private boolean showPacks;
    /**
     * Scroll offsets may leave range after a scroll call; each draw clamps them before use.
     * refreshIn counts ticks down to the next automatic refresh.
     */
    private int listScroll, detailScroll, rulesScroll, refreshIn;
    /**
     * These mirror the text boxes, so typed text survives each time addWidgets throws the boxes
     * away and builds new ones.
     */
    private String reason = "", message = "", addText = "";
    /**
     * Reset to WORD each time an add form is opened.
     */
    private CheckRules.Kind addKind = CheckRules.Kind.WORD;
    @Nullable private Adding adding;
    /**
     * Set locally by pick and used only to highlight the roster row; the detail itself comes from
     * the server.
     */
    @Nullable private UUID picked;
    /** "Are you sure" state: the key of the button a first click armed. */
    @Nullable private String sureKey;
    /**
     * Deadline in milliseconds for the second click on sureKey.
     */
    private long sureUntil;
    /**
     * True while the message holds edits not yet sent; messageTicks is the countdown that sends
     * them.
     */
    private boolean messageDirty;
    private int messageTicks;
    /** What the server answered for the last action, shown in the footer for a moment. */
    private String note = "";
    /**
     * Deadline in milliseconds after which the footer goes back to its status line.
     */
    private long noteUntil;

    /**
     * Null whenever the current page or state shows no such box; addWidgets recreates them.
     */
    @Nullable private EditBox reasonBox, addBox;
    @Nullable private MultiLineEditBox messageBox;

    /**
     * The host supplies the font, the widget list and rebuildTab.
     */
    ClientsTab(AdminScreen host) { this.host = host; }

    /** Switches to the rules page. */
    void showRules() { page = Page.RULES; adding = null; }

    /** Asks the server for a fresh page and restarts the refresh countdown. */
    void open() {
        // Restarting the countdown here keeps tick from firing a second refresh right after a
        // manual one.
        refreshIn = REFRESH_TICKS;
        // The answer comes back later through accept.
        send(AdminClientsEditPacket.of(AdminClientsEditPacket.Action.REFRESH));
    }

    /**
     * Every packet this tab sends goes through here.
     */
    private static void send(AdminClientsEditPacket p) { ServerUtilsNetwork.CHANNEL.sendToServer(p); }

    /** A fresh page: never overwrites the message being typed. */
    void accept(AdminClientsPacket p) {
        // True on the first packet, or when the detail appears or disappears; going from one
        // picked player's detail to another's does not count, since the reason box exists in both
        // states.
        boolean pickedChanged = data == null || (p.detail() == null) != (data.detail() == null);
        data = p;
        // Replaces any locally edited rules with the server's copy.
        rules = p.rules();
        // The server's message is adopted only when there are no unsent local edits and the box
        // check passes, so text being typed is never overwritten by a refresh.
        if (!messageDirty && (messageBox == null || !messageBox.m_93696_())) {
            // message is assigned before the box is touched so the box's listener sees an equal
            // string.
            message = rules.message();
            // The box is only set when its text differs from the new message.
            if (messageBox != null && !messageBox.m_239249_().equals(message)) messageBox.m_240159_(message);
        }
        // Keys it does not know map to no text, which leaves the current note and its deadline
        // alone.
        showNote(p.note());
        // The detail only arrives after a player is picked: rebuild to show or hide the reason box.
        if (pickedChanged && page == Page.PLAYERS) host.rebuildTab();
    }

    /**
     * Maps a server note key to footer text; a matched key shows for 3000 ms.
     */
    private void showNote(String key) {
        String text = switch (key) {
            case "kicked" -> Tr.t("clients.note.kicked");
            case "not_found" -> Tr.t("clients.note.not_found");
            case "blocked" -> Tr.t("clients.note.blocked");
            case "trusted" -> Tr.t("clients.note.trusted");
            case "exported" -> Tr.t("clients.note.exported");
            case "no_setup" -> Tr.t("clients.note.no_setup");
            case "no_report" -> Tr.t("clients.note.no_report");
            case "saved" -> Tr.t("note.saved");
            default -> "";
        };
        // Example: a "kicked" note at time t shows until t + 3000, then the footer returns to its
        // status line.
        if (!text.isEmpty()) { note = text; noteUntil = System.currentTimeMillis() + 3000; }
    }

    /** Sends the edited message, if there is one waiting. */
    void flush() {
        // Does nothing when no edit is waiting; the flag is cleared before sending so a later tick
        // does not send it twice.
        if (messageDirty) {
            messageDirty = false;
            // Only the message changes; the lists and revision come from the local copy.
            sendRules(new CheckRules(rules.block(), rules.allowed(), rules.exempt(), message,
                rules.revision()));
        }
    }

    /** Keeps the sanitised rules and sends them to the server. */
    private void sendRules(CheckRules next) {
        // The local copy becomes the sanitised form first, so what the tab shows matches what is
        // encoded and sent.
        rules = next.sanitised();
        // RULES carries no player, hence NOBODY, and the encoded rules as its text.
        send(new AdminClientsEditPacket(AdminClientsEditPacket.Action.RULES,
            AdminClientsEditPacket.NOBODY, rules.encode(), ""));
    }

    void tick() {
        // Boxes exist only on some pages, so null entries are skipped.
        for (EditBox b : new EditBox[] {reasonBox, addBox}) if (b != null) b.m_94120_();
        if (messageBox != null) messageBox.m_239213_();
        // messageTicks only runs while an edit is waiting; each edit resets it to 20, so flush
        // fires 20 ticks after the last change.
        if (messageDirty && --messageTicks <= 0) flush();
        // open resets refreshIn to 100, so the page refreshes every 100 tick calls unless a manual
        // refresh restarts the count.
        if (--refreshIn <= 0) open();
    }

    /** The only typed things here - which half they belong to depends on the page. */
    void addWidgets(int x, int y) {
        // All three fields are cleared first so boxes from the previous layout are no longer
        // ticked or read.
        addBox = null; reasonBox = null; messageBox = null;
        Font font = host.font();
        if (page == Page.PLAYERS) {
            // No reason box until the server has sent a detail; accept rebuilds when one arrives.
            if (data == null || data.detail() == null) return;
            // Placed on the kick button's row at the bottom of the detail panel; RIGHT_W - 44
            // leaves room for the 32-wide kick button and its margins.
            reasonBox = new EditBox(font, x + RIGHT_X + 5, y + BOX_Y + BOX_H - 16, RIGHT_W - 44, 12,
                Component.m_237113_(Tr.t("clients.reason")));
            reasonBox.m_94199_(160);
            reasonBox.m_257771_(Component.m_237113_(Tr.t("clients.reason"))
                .m_130940_(ChatFormatting.DARK_GRAY));
            // Restores the typed reason after a rebuild, and the listener keeps the field in step.
            reasonBox.m_94144_(reason);
            reasonBox.m_94151_(s -> reason = s);
            host.add(reasonBox);
            return;
        }
        // The rules page: the message on the left, the entry being added on the right.
        messageBox = new MultiLineEditBox(font, x + 8 + 6, y + BOX_Y + 96, RULES_LEFT_W - 12, 42,
            Component.m_237119_(), Component.m_237113_(Tr.t("clients.message")));
        messageBox.m_239313_(160);
        messageBox.m_240159_(message);
        // The listener ignores text equal to the field; a real change marks the message dirty and
        // restarts the 20-tick save delay.
        messageBox.m_239273_(s -> { if (!s.equals(message)) { message = s; messageDirty = true; messageTicks = SAVE_DELAY_TICKS; } });
        host.add(messageBox);
        // The add box exists only while an add form is open.
        if (adding != null) {
            addBox = new EditBox(font, x + RULES_RIGHT_X + 5, y + BOX_Y + 14, RULES_RIGHT_W - 10, 12,
                Component.m_237113_(Tr.t("clients.add_hint")));
            // The exempt form gets 80 here, the block and allowed forms 128.
            addBox.m_94199_(adding == Adding.EXEMPT ? 80 : 128);
            String hint = adding == Adding.EXEMPT ? Tr.t("clients.add_exempt_hint")
                : Tr.t("clients.add_hint");
            addBox.m_257771_(Component.m_237113_(hint).m_130940_(ChatFormatting.DARK_GRAY));
            addBox.m_94144_(addText);
            addBox.m_94151_(s -> addText = s);
            host.add(addBox);
        }
    }

    /** Two clicks: the first arms a button, only the second acts. */
    private boolean sure(String key) {
        // First click on a key arms it for 3000 ms and returns false; a second click on the same
        // key before the deadline disarms it and returns true. Example: click "kick" at 0 ms, then
        // at 2500 ms acts; at 3200 ms instead it re-arms until 6200 ms. Clicking another key arms
        // that one, so only one button is armed at a time.
        long now = System.currentTimeMillis();
        if (key.equals(sureKey) && now < sureUntil) { sureKey = null; return true; }
        sureKey = key;
        sureUntil = now + SURE_MS;
        return false;
    }

    /**
     * Read-only twin of sure, used to draw a button in its armed look.
     */
    private boolean isSure(String key) { return key.equals(sureKey) && System.currentTimeMillis() < sureUntil; }

    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // Online player count for the players chip; zero without data.
        int n = data == null ? 0 : data.rows().size();
        int cx = x + 8;
        // chip returns its width, so the second chip starts 3 pixels after the first.
        cx += chip(g, cx, y + TOP, Tr.t("clients.players", n), page == Page.PLAYERS, hits,
            () -> showPage(Page.PLAYERS)) + 3;
        chip(g, cx, y + TOP, Tr.t("clients.rules"), page == Page.RULES, hits, () -> showPage(Page.RULES));
        // Which rules this server follows.
        String which = data == null ? ""
            : data.useOwn() ? Tr.t("clients.own_rules_short", data.here()) : Tr.t("clients.network_rules");
        String w = Ui.fit(font, which, 160, TINY);
        // Right-aligned to the tab's 344-pixel width less the 8-pixel margin.
        Ui.text(g, font, w, x + 344 - 8 - Ui.width(font, w, TINY), y + TOP + 3,
            data != null && data.useOwn() ? 0xFFB58CFF : 0xFF9AA3B5, TINY);
        if (page == Page.PLAYERS) {
            drawPlayers(g, x, y, mx, my, hits);
            drawDetail(g, x, y, mx, my, hits);
        } else {
            drawRulesLeft(g, x, y, mx, my, hits);
            drawLists(g, x, y, mx, my, hits);
        }
        // The footer is drawn on both pages.
        drawFooter(g, x, y, hits);
    }

    private void showPage(Page p) {
        // Clicking the current page does nothing; leaving a page first sends any waiting message,
        // closes the add form and rebuilds so the widgets match the new page.
        if (page != p) { flush(); page = p; adding = null; host.rebuildTab(); }
    }

    /** A small pill-button; draws it and files its click, returns the width it took. */
    private int chip(GuiGraphics g, int x, int y, String label, boolean on, List<Ui.Hit> hits,
                     Runnable action) {
        Font font = host.font();
        String s = Ui.fit(font, label, 90, TINY);
        // Width is the fitted label plus 4 pixels of padding per side; height is always 11.
        int w = Ui.width(font, s, TINY) + 8;
        g.m_280509_(x, y, x + w, y + 11, 0xFF0C0E12);
        Ui.frame(g, x, y, w, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
        Ui.text(g, font, s, x + 4, y + 3, on ? 0xFFB58CFF : 0xFFE6EAF2, TINY);
        // The click area is the same rectangle as the drawn pill.
        hits.add(new Ui.Hit(x, y, w, 11, action));
        return w;
    }

    private void drawFooter(GuiGraphics g, int x, int y, List<Ui.Hit> hits) {
        Font font = host.font();
        // Footer row is 14 pixels high near the bottom of the 210-pixel tab.
        int fy = y + 210 - 8 - 14;
        String key = Tr.t("drops.refresh");
        // The refresh button is sized to its label plus 16 and right-aligned.
        int kw = Ui.width(font, key, TINY) + 16;
        int kx = x + 344 - 8 - kw;
        // On the rules page the status is about the rules, not about the trusted setup.
        String foot;
        // Order of precedence: a live note, then nothing without data, then the rules line on the
        // rules page, then the trusted-setup line.
        if (System.currentTimeMillis() < noteUntil) foot = note;
        else if (data == null) foot = "";
        else if (page == Page.RULES)
            foot = data.useOwn() ? Tr.t("clients.footer_own", data.here())
                : Tr.t("clients.footer_network");
        else if (data.setup() == null) foot = Tr.t("clients.footer_no_setup");
        else foot = Tr.t("clients.footer_setup", when(data.setup().takenAtMs()),
            data.setup().takenBy());
        // The text is cut to the space left of the refresh button, and a live note is drawn
        // brighter.
        Ui.text(g, font, Ui.fit(font, foot, kx - x - 16, TINY), x + 8, fy + 5,
            System.currentTimeMillis() < noteUntil ? 0xFFE6EAF2 : 0xFF9AA3B5, TINY);
        Ui.frame(g, kx, fy, kw, 14, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(key).m_130940_(ChatFormatting.BOLD), kx + 8, fy + 5,
            0xFF9AA3B5, TINY);
        // Same path as the automatic refresh, so it also restarts the countdown.
        hits.add(new Ui.Hit(kx, fy, kw, 14, this::open));
    }

    /**
     * A new formatter per call, day, short month and 24-hour time, with Locale.ROOT names and the
     * default time zone.
     */
    private static String when(long ms) {
        return new SimpleDateFormat("d MMM HH:mm", Locale.ROOT).format(new Date(ms));
    }

    /**
     * Hours and minutes only, in the default time zone.
     */
    private static String clock(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ms));
    }

    // ------------------------------------------------------------------ Players

    /** One row of the roster: a section title, a player, or a refusal. */
    private record Line(@Nullable String header,
                        @Nullable AdminClientsPacket.PlayerRow player,
                        @Nullable AdminClientsPacket.Refused refused) {}

    /**
     * Flattens the roster into one scrollable list: the online header, one line per player, a
     * blank placeholder when nobody is online, the refused header with its count, then one line
     * per refusal. Example: 2 players and 1 refusal give 5 lines; no players and no refusals give
     * 3.
     */
    private List<Line> lines() {
        List<Line> out = new ArrayList<>();
        // Without data nothing is listed or drawn.
        if (data == null) return out;
        out.add(new Line(Tr.t("clients.online"), null, null));
        for (var r : data.rows()) out.add(new Line(null, r, null));
        // This blank line reserves line 1, where the "nobody" text is drawn while it is in view.
        if (data.rows().isEmpty()) out.add(new Line("", null, null));
        out.add(new Line(Tr.t("clients.refused_today", data.refusals().size()), null, null));
        for (var r : data.refusals()) out.add(new Line(null, null, r));
        return out;
    }

    private void drawPlayers(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + 8, ly = y + BOX_Y;
        Ui.inset(g, lx, ly, LEFT_W, BOX_H);
        List<Line> lines = lines();
        // Evaluates to 14 rows.
        int visible = (BOX_H - 4) / ROW;
        // Clamps the offset to 0..lines - 14; with 20 lines the offset stops at 6, and a list of
        // 14 lines or fewer never scrolls.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, lines.size() - visible)));
        for (int i = 0; i < visible && listScroll + i < lines.size(); i++) {
            Line l = lines.get(listScroll + i);
            int ry = ly + 2 + i * ROW;
            // Headers include the blank placeholder, which draws empty text.
            if (l.header() != null) {
                Ui.text(g, font, l.header().toUpperCase(Locale.ROOT), lx + 5, ry + 3, 0xFF9AA3B5, TINY);
                continue;
            }
            if (l.player() != null) {
                AdminClientsPacket.PlayerRow r = l.player();
                // Matches by id, so a picked player who left has no highlighted row.
                boolean sel = r.id().equals(picked);
                if (sel) {
                    // Selected row: a filled background plus a 2-pixel accent bar on its left.
                    g.m_280509_(lx + 1, ry, lx + LEFT_W - 1, ry + ROW, CHIP);
                    g.m_280509_(lx + 1, ry, lx + 3, ry + ROW, 0xFFB58CFF);
                } else if (mx >= lx && mx < lx + LEFT_W && my >= ry && my < ry + ROW) {
                    g.m_280509_(lx + 1, ry, lx + LEFT_W - 1, ry + ROW, 0x22B58CFF);
                }
                String name = Ui.fit(font, r.name(), 50, SMALL);
                // The name is bold when the player has at least one flag.
                Ui.text(g, font, Component.m_237113_(name).m_130940_(r.flags() > 0 ? ChatFormatting.BOLD : ChatFormatting.RESET),
                    lx + 6, ry + 2, 0xFFE6EAF2, SMALL);
                // Which server, as a small tag after the name.
                int sx = lx + 8 + Ui.width(font, name, SMALL);
                String srv = Ui.fit(font, r.server(), 30, TINY);
                int sw = Ui.width(font, srv, TINY) + 4;
                g.m_280509_(sx, ry + 1, sx + sw, ry + ROW - 1, CHIP);
                Ui.text(g, font, srv, sx + 2, ry + 3, 0xFF9AA3B5, TINY);
                // The verdict at a glance on the right.
                String mark;
                int colour;
                // Precedence: exempt, then blocked, then the flag count, then a check mark.
                // Example: flags 2, neither exempt nor blocked, gives "2 ⚑" in yellow.
                if (r.exempt()) { mark = Tr.t("clients.exempt"); colour = 0xFF9AA3B5; }
                else if (r.blocked()) { mark = Tr.t("clients.blocked"); colour = 0xFFFF6B5C; }
                else if (r.flags() > 0) { mark = r.flags() + " \u2691"; colour = 0xFFFFD23A; }
                else { mark = "\u2713"; colour = GREEN; }
                Ui.text(g, font, Component.m_237113_(mark).m_130940_(ChatFormatting.BOLD),
                    lx + LEFT_W - 5 - Ui.width(font, mark, TINY), ry + 3, colour, TINY);
                UUID id = r.id();
                // The whole row picks; the id is copied to a local so each row's action keeps its
                // own player.
                hits.add(new Ui.Hit(lx, ry, LEFT_W, ROW, () -> pick(id)));
                // Called only while the mouse is inside this row.
                if (mx >= lx && mx < lx + LEFT_W && my >= ry && my < ry + ROW) ClientNotes.hover(g, font, id, r.name(), mx, my);
                continue;
            }
            // Refusal rows draw name, time and reason and register no click.
            if (l.refused() != null) {
                AdminClientsPacket.Refused r = l.refused();
                String name = Ui.fit(font, r.name(), 44, SMALL);
                Ui.text(g, font, name, lx + 6, ry + 2, 0xFFFF6B5C, SMALL);
                Ui.text(g, font, clock(r.atMs()), lx + 8 + Ui.width(font, name, SMALL), ry + 3, 0xFF9AA3B5, TINY);
                String why = Ui.fit(font, r.reason(), 40, TINY);
                Ui.text(g, font, why, lx + LEFT_W - 5 - Ui.width(font, why, TINY), ry + 3, 0xFFFF6B5C, TINY);
            }
        }
        // The "nobody" text goes on list row 1 shifted by the scroll: offset 0 draws it on the
        // second visible row, offset 1 on the first, and larger offsets skip it.
        if (data != null && data.rows().isEmpty() && listScroll <= 1) {
            Ui.text(g, font, Ui.fit(font, Tr.t("clients.nobody"), LEFT_W - 10, TINY), lx + 5,
                ly + 2 + (1 - listScroll) * ROW + 3, 0xFF9AA3B5, TINY);
        }
    }

    /**
     * Moves the highlight, resets the detail scroll and clears the reason so one player's reason
     * is not used to kick another; the detail arrives in a later packet.
     */
    private void pick(UUID id) {
        picked = id;
        detailScroll = 0;
        reason = "";
        if (reasonBox != null) reasonBox.m_94144_("");
        send(new AdminClientsEditPacket(AdminClientsEditPacket.Action.SELECT, id, "", ""));
    }

    // ------------------------------------------------------------------ Detail

    /** One verdict item: a row of the mods or packs half, with its block button if offered. */
    private record Item(String name, String detail, String status, int colour, boolean unusual,
                        @Nullable AdminClientsEditPacket block) {}

    /**
     * Builds the detail rows for the mods or, when showPacks is set, the packs of the report.
     * Status precedence is blocked, then not trusted, then file differs for mods, else plain.
     * Unusual rows come first in report order, followed by the plain ones sorted by name.
     */
    private List<Item> items(AdminClientsPacket.Detail d) {
        List<Item> unusual = new ArrayList<>();
        List<Item> rest = new ArrayList<>();
        Verdict v = d.verdict();
        // Names already refused are marked blocked and get no block button.
        Set<String> refusedNames = new HashSet<>();
        // Refused findings are matched by name against a mod's id or a pack's name.
        v.refuse().forEach(i -> refusedNames.add(i.name()));
        if (!showPacks) for (ClientReport.Mod m : d.report().mods()) {
            boolean odd = true;
            String status; int colour;
            if (refusedNames.contains(m.id())) { status = Tr.t("clients.status.blocked"); colour = 0xFFFF6B5C; }
            else if (v.notTrustedMods().contains(m.id())) { status = Tr.t("clients.status.not_trusted"); colour = 0xFFFFD23A; }
            else if (v.fileDiffers().contains(m.id())) { status = Tr.t("clients.status.differs"); colour = 0xFFFFD23A; }
            else { status = d.hasSetup() ? Tr.t("clients.status.trusted") : ""; colour = 0xFFE6EAF2; odd = false; }
            // A mod row offers a block button unless it is already refused; the packet carries the
            // player id and the mod id.
            AdminClientsEditPacket block = refusedNames.contains(m.id()) ? null
                : new AdminClientsEditPacket(AdminClientsEditPacket.Action.BLOCK_MOD,
                    d.id(), m.id(), "");
            (odd ? unusual : rest).add(new Item(m.id(), m.version(), status, colour, odd, block));
        } else for (ClientReport.Pack p : d.report().packs()) {
            boolean odd = true;
            String status; int colour;
            if (refusedNames.contains(p.name())) { status = Tr.t("clients.status.blocked"); colour = 0xFFFF6B5C; }
            else if (v.notTrustedPacks().contains(p.name())) { status = Tr.t("clients.status.not_trusted"); colour = 0xFFFFD23A; }
            else { status = d.hasSetup() ? Tr.t("clients.status.trusted") : ""; colour = 0xFFE6EAF2; odd = false; }
            // A 40-character sha1 is shortened to its first and last four characters around an
            // ellipsis; any other length shows no fingerprint.
            String fp = p.sha1().length() == 40
                ? p.sha1().substring(0, 4) + "\u2026" + p.sha1().substring(36) : "";
            // A pack block needs the full 40-character hash, which the packet carries along with
            // the pack name.
            AdminClientsEditPacket block = p.sha1().length() == 40 && !refusedNames.contains(p.name())
                ? new AdminClientsEditPacket(AdminClientsEditPacket.Action.BLOCK_PACK,
                    d.id(), p.sha1(), p.name()) : null;
            (odd ? unusual : rest).add(new Item(p.name(), fp, status, colour, odd, block));
        }
        // Only the plain rows are sorted, case-insensitively.
        rest.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        // The unusual rows, with the sorted rest appended, form the returned list.
        unusual.addAll(rest);
        return unusual;
    }

    private void drawDetail(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X, py = y + BOX_Y;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);
        // Without a detail the panel only shows the wrapped prompt, 7 pixels per line.
        AdminClientsPacket.Detail d = data == null ? null : data.detail();
        if (d == null) {
            for (String line : Ui.wrap(font, Tr.t("clients.pick"), RIGHT_W - 10, TINY)) {
                Ui.text(g, font, line, px + 5, py + 6, 0xFF9AA3B5, TINY);
                py += 7;
            }
            return;
        }
        // Who this is, their server, and when they were checked.
        String name = Ui.fit(font, d.name(), 70, SMALL);
        Ui.text(g, font, Component.m_237113_(name).m_130940_(ChatFormatting.BOLD),
            px + 5, py + 4, 0xFFE6EAF2, SMALL);
        int sx = px + 8 + Ui.width(font, name, SMALL);
        String srv = Ui.fit(font, d.server(), 50, TINY);
        g.m_280509_(sx, py + 3, sx + Ui.width(font, srv, TINY) + 4, py + 11, CHIP);
        Ui.text(g, font, srv, sx + 2, py + 5, 0xFF9AA3B5, TINY);
        // Check time as hours and minutes, right-aligned in the header.
        String at = Tr.t("clients.checked", clock(d.atMs()));
        Ui.text(g, font, at, px + RIGHT_W - 5 - Ui.width(font, at, TINY), py + 5, 0xFF9AA3B5, TINY);

        // The verdict as tags, one per finding.
        Verdict v = d.verdict();
        ClientReport r = d.report();
        // Each tag is {text, background Integer, text colour Integer}; the casts in the loop below
        // depend on that order.
        List<Object[]> flags = new ArrayList<>();
        if (v.exempt()) flags.add(new Object[] {Tr.t("clients.flag.exempt"), CHIP, 0xFF9AA3B5});
        if (!v.refuse().isEmpty()) flags.add(new Object[] {Tr.t("clients.flag.blocked", v.refuse().size()), RED_BG, 0xFFFF6B5C});
        // Brightness shown as a rounded percent, so 0.5 becomes 50.
        if (v.brightness()) flags.add(new Object[] {Tr.t("clients.flag.bright",
            Math.round(r.brightness() * 100.0)), GOLD_BG, 0xFFFFD23A});
        if (!v.notTrustedMods().isEmpty()) flags.add(new Object[] {Tr.t("clients.flag.not_trusted", v.notTrustedMods().size()), GOLD_BG, 0xFFFFD23A});
        if (!v.fileDiffers().isEmpty()) flags.add(new Object[] {Tr.t("clients.flag.differs", v.fileDiffers().size()), GOLD_BG, 0xFFFFD23A});
        if (!v.notTrustedPacks().isEmpty()) flags.add(new Object[] {Tr.t("clients.flag.packs", v.notTrustedPacks().size()), GOLD_BG, 0xFFFFD23A});
        if (!v.hidden().isEmpty()) flags.add(new Object[] {Tr.t("clients.flag.hidden", v.hidden().size()), GOLD_BG, 0xFFFFD23A});
        // One stone tag is always added, passed or failed.
        if (r.stonePassed()) flags.add(new Object[] {Tr.t("clients.flag.stone_ok"), GREEN_BG, GREEN});
        else flags.add(new Object[] {Tr.t("clients.flag.stone_failed", r.stoneBlock()),
            RED_BG, 0xFFFF6B5C});
        // A shader tag appears only when the report names a shader, worded by whether shaders are
        // on.
        if (!r.shader().isEmpty()) flags.add(new Object[] {r.shadersOn()
            ? Tr.t("clients.flag.shader_on", r.shader()) : Tr.t("clients.flag.shader_off", r.shader()),
            CHIP, 0xFFE6EAF2});
        int fx = px + 5, fy = py + 15;
        for (Object[] f : flags) {
            String s = Ui.fit(font, (String) f[0], 120, TINY);
            int fw = Ui.width(font, s, TINY) + 6;
            // A tag that would overflow the panel wraps to a new row 10 pixels lower.
            if (fx + fw > px + RIGHT_W - 5) { fx = px + 5; fy += 10; }
            // Only two rows fit, at py + 15 and py + 25; a third row stops the loop and the
            // remaining tags are not drawn.
            if (fy > py + 25) break;
            g.m_280509_(fx, fy, fx + fw, fy + 9, (Integer) f[1]);
            Ui.text(g, font, s, fx + 3, fy + 2, (Integer) f[2], TINY);
            fx += fw + 3;
        }

        // Switches between the report's mods and its packs.
        int cy = py + 37;
        int cx = px + 5;
        cx += chip(g, cx, cy, Tr.t("clients.mods", r.mods().size()), !showPacks, hits,
            () -> { showPacks = false; detailScroll = 0; }) + 3;
        chip(g, cx, cy, Tr.t("clients.packs", r.packs().size()), showPacks, hits,
            () -> { showPacks = true; detailScroll = 0; });

        List<Item> items = items(d);
        // Seven rows of 10 pixels from py + 51 end at py + 121, above the reason and kick row.
        int top = py + 51;
        int visible = 7;
        // Clamped to 0..items - 7.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, items.size() - visible)));
        if (items.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t(showPacks ? "clients.no_packs" : "clients.no_mods"),
                RIGHT_W - 10, TINY), px + 5, top + 3, 0xFF9AA3B5, TINY);
        }
        for (int i = 0; i < visible && detailScroll + i < items.size(); i++) {
            Item it = items.get(detailScroll + i);
            int ry = top + i * ROW;
            // A thin separator above every row but the first.
            if (i > 0) g.m_280509_(px + 3, ry, px + RIGHT_W - 3, ry + 1, 0xFF1C222C);
            // Unusual items take their status colour, the rest stay plain.
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, it.name(), 72, SMALL)).m_130940_(ChatFormatting.BOLD),
                px + 5, ry + 2, it.unusual() ? it.colour() : 0xFFE6EAF2, SMALL);
            Ui.text(g, font, Ui.fit(font, it.detail(), 40, TINY), px + 82, ry + 3, 0xFF9AA3B5, TINY);
            Ui.text(g, font, Ui.fit(font, it.status(), 42, TINY), px + 126, ry + 3,
                it.unusual() ? it.colour() : 0xFF9AA3B5, TINY);
            // Rows not yet refused carry a button to block them.
            if (it.block() != null) {
                // The armed state is keyed by item name, so two rows with the same name arm
                // together.
                String key = "block:" + it.name();
                boolean sureNow = isSure(key);
                int bx = px + RIGHT_W - 5 - 28;
                if (sureNow) g.m_280509_(bx, ry + 1, bx + 28, ry + 9, 0xFFD63B2F);
                else { g.m_280509_(bx, ry + 1, bx + 28, ry + 9, 0xFF0C0E12); Ui.frame(g, bx, ry + 1, 28, 8, 0xFF2A2F3A); }
                String label = Tr.t(sureNow ? "rules.sure" : "clients.block");
                Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                    bx + (28 - Ui.width(font, label, TINY)) / 2, ry + 3,
                    sureNow ? 0xFFFFFFFF : 0xFF9AA3B5, TINY);
                AdminClientsEditPacket p = it.block();
                // Sends the block only on the second click within the armed window.
                hits.add(new Ui.Hit(bx, ry + 1, 28, 8, () -> { if (sure(key)) send(p); }));
            }
        }

        // Kick, with the typed reason.
        int ky = py + BOX_H - 16;
        int kx = px + RIGHT_W - 5 - 32;
        boolean sureNow = isSure("kick");
        if (sureNow) g.m_280509_(kx, ky, kx + 32, ky + 12, 0xFFD63B2F);
        else { g.m_280509_(kx, ky, kx + 32, ky + 12, 0xFF3A2A2A); Ui.frame(g, kx, ky, 32, 12, 0xFFD63B2F); }
        String k = Tr.t(sureNow ? "rules.sure" : "clients.kick");
        Ui.text(g, font, Component.m_237113_(k).m_130940_(ChatFormatting.BOLD),
            kx + (32 - Ui.width(font, k, TINY)) / 2, ky + 4, sureNow ? 0xFFFFFFFF : 0xFFFF8F86, TINY);
        UUID id = d.id();
        hits.add(new Ui.Hit(kx, ky, 32, 12, () -> {
            if (sure("kick")) {
                // Kicks the player of the shown detail with the stripped reason, then clears the
                // reason so the next kick starts blank.
                send(new AdminClientsEditPacket(AdminClientsEditPacket.Action.KICK, id, reason.strip(), ""));
                reason = "";
                if (reasonBox != null) reasonBox.m_94144_("");
            }
        }));
    }

    // ------------------------------------------------------------------ Rules

    /**
     * The rules page's left half: which rules this server follows, the trusted setup with its
     * trust and export buttons, and the heading of the message typed below them.
     */
    private void drawRulesLeft(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + 8, ly = y + BOX_Y, ix = lx + 6, iw = RULES_LEFT_W - 12;
        Ui.inset(g, lx, ly, RULES_LEFT_W, BOX_H);
        // Without data the network choice is shown as active.
        boolean own = data != null && data.useOwn();

        // What this server follows: the network's lists, or an own set kept for this one alone.
        Ui.text(g, font, Tr.t("clients.follows").toUpperCase(Locale.ROOT), ix, ly + 4, 0xFF9AA3B5, TINY);
        int cx = ix;
        // useOwn ignores a click on the choice already in force.
        cx += chip(g, cx, ly + 11, Tr.t("clients.network_rules"), !own, hits,
            () -> useOwn(false)) + 3;
        chip(g, cx, ly + 11, Tr.t("clients.own_rules"), own, hits, () -> useOwn(true));
        int ty = ly + 25;
        // Wrapped hint lines are drawn while ty stays at or below ly + 37, so at most three lines
        // (ly + 25, 31, 37).
        if (own && data != null) for (String line : Ui.wrap(font,
            Tr.t("clients.own_hint", data.here()), iw, TINY)) {
            if (ty > ly + 37) break;
            Ui.text(g, font, line, ix, ty, 0xFFB58CFF, TINY);
            ty += 6;
        }

        // The trusted setup clients are checked against, and the trust and export buttons.
        Ui.text(g, font, Tr.t("clients.setup").toUpperCase(Locale.ROOT), ix, ly + 41, 0xFF9AA3B5, TINY);
        // Null when no setup has been taken; the line then says so.
        AdminClientsPacket.Setup s = data == null ? null : data.setup();
        if (s == null) {
            Ui.text(g, font, Ui.fit(font, Tr.t("clients.setup_none"), iw, SMALL), ix, ly + 49,
                0xFFE6EAF2, SMALL);
        } else {
            Ui.text(g, font, Ui.fit(font, Tr.t("clients.setup_taken", when(s.takenAtMs()),
                s.takenBy()), iw, SMALL), ix, ly + 49, 0xFFE6EAF2, SMALL);
            String sum = s.shader().isEmpty()
                ? Tr.t("clients.setup_counts", s.mods(), s.packs())
                : Tr.t("clients.setup_counts_shader", s.mods(), s.packs(), s.shader());
            Ui.text(g, font, Ui.fit(font, sum, iw, TINY), ix, ly + 57, 0xFF9AA3B5, TINY);
        }
        boolean sureNow = isSure("trust");
        String trust = Tr.t(sureNow ? "rules.sure" : "clients.trust");
        // Width comes from the unarmed label so the button keeps its size when armed, and either
        // label is centred in it.
        int tw = Ui.width(font, Tr.t("clients.trust"), TINY) + 12;
        g.m_280509_(ix, ly + 66, ix + tw, ly + 78, sureNow ? 0xFFD63B2F : 0xFFB58CFF);
        Ui.text(g, font, Component.m_237113_(trust).m_130940_(ChatFormatting.BOLD),
            ix + (tw - Ui.width(font, trust, TINY)) / 2, ly + 70,
            sureNow ? 0xFFFFFFFF : 0xFF10151C, TINY);
        // Trusting the setup takes two clicks; export below takes one.
        hits.add(new Ui.Hit(ix, ly + 66, tw, 12, () -> { if (sure("trust")) send(AdminClientsEditPacket.of(
            AdminClientsEditPacket.Action.TRUST)); }));
        String exp = Tr.t("clients.export");
        int ew = Ui.width(font, exp, TINY) + 12;
        int ex = ix + tw + 4;
        Ui.frame(g, ex, ly + 66, ew, 12, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(exp).m_130940_(ChatFormatting.BOLD), ex + 6, ly + 70, 0xFF9AA3B5, TINY);
        hits.add(new Ui.Hit(ex, ly + 66, ew, 12, () -> send(AdminClientsEditPacket.of(
            AdminClientsEditPacket.Action.EXPORT))));

        // The message heading with its length; the typing box itself is a widget.
        Ui.text(g, font, Tr.t("clients.message").toUpperCase(Locale.ROOT), ix, ly + 87, 0xFF9AA3B5, TINY);
        // Length against 160; the count turns yellow at 160 or more.
        String count = Tr.t("rules.count", message.length(), 160);
        Ui.text(g, font, count, ix + iw - Ui.width(font, count, TINY), ly + 87,
            message.length() >= 160 ? 0xFFFFD23A : 0xFF9AA3B5, TINY);
    }

    /** Switches between the network's lists and this server's own. */
    private void useOwn(boolean own) {
        // Sends only when the choice changes; flush goes first so the waiting message is sent
        // before the switch request.
        if (data != null && data.useOwn() != own) {
            flush();
            send(new AdminClientsEditPacket(AdminClientsEditPacket.Action.USE_OWN,
                AdminClientsEditPacket.NOBODY, Boolean.toString(own), ""));
        }
    }

    /** A flat list of section titles, entries and "add" hooks, scrolled as one. */
    private record ListLine(@Nullable Adding section, String text, String kind, String note,
                            @Nullable Runnable remove) {}

    /**
     * Three sections, block, allowed and exempt, each a header line carrying its Adding value for
     * the add button, followed by entry lines whose remove action sends the list without that
     * entry. Empty allowed and exempt lists get a "none" line with no remove action; an empty
     * block list gets no placeholder.
     */
    private List<ListLine> listLines() {
        List<ListLine> out = new ArrayList<>();
        out.add(new ListLine(Adding.BLOCK, Tr.t("clients.block_list", rules.block().size()),
            "", "", null));
        for (CheckRules.Entry e : rules.block()) {
            String kind = switch (e.kind()) {
                case WORD -> Tr.t("clients.kind.word");
                case MOD -> Tr.t("clients.kind.mod");
                case PACK -> Tr.t("clients.kind.pack");
            };
            // A pack entry with a label shows its label; every other entry shows its value.
            String shown = e.kind() == CheckRules.Kind.PACK && !e.label().isEmpty()
                ? e.label() : e.value();
            // The lambda captures this entry; List.remove drops the first equal entry from a copy,
            // and sendRules applies it locally and sends it.
            out.add(new ListLine(null, shown, kind, "", () -> {
                List<CheckRules.Entry> next = new ArrayList<>(rules.block());
                next.remove(e);
                sendRules(rules.withBlock(next));
            }));
        }
        out.add(new ListLine(Adding.ALLOWED, Tr.t("clients.allowed", rules.allowed().size()),
            "", "", null));
        // Placeholder line with no remove action, drawn grey.
        if (rules.allowed().isEmpty()) out.add(new ListLine(null,
            Tr.t("clients.none"), "", "", null));
        for (String a : rules.allowed()) {
            out.add(new ListLine(null, a, "", "", () -> {
                List<String> next = new ArrayList<>(rules.allowed());
                next.remove(a);
                sendRules(new CheckRules(rules.block(), next, rules.exempt(), rules.message(),
                    rules.revision()));
            }));
        }
        out.add(new ListLine(Adding.EXEMPT, Tr.t("clients.exempt_list", rules.exempt().size()),
            "", "", null));
        if (rules.exempt().isEmpty()) out.add(new ListLine(null,
            Tr.t("clients.none"), "", "", null));
        for (CheckRules.Exempt e : rules.exempt()) {
            out.add(new ListLine(null, e.name(), "", e.note(), () -> {
                List<CheckRules.Exempt> next = new ArrayList<>(rules.exempt());
                next.remove(e);
                sendRules(new CheckRules(rules.block(), rules.allowed(), next, rules.message(),
                    rules.revision()));
            }));
        }
        return out;
    }

    private void drawLists(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RULES_RIGHT_X, py = y + BOX_Y;
        Ui.inset(g, px, py, RULES_RIGHT_W, BOX_H);
        // The add form takes the whole right panel while open.
        if (adding != null) { drawAdding(g, px, py, hits); return; }

        List<ListLine> lines = listLines();
        int visible = (BOX_H - 4) / ROW;
        // Same 14-row clamp as the roster.
        rulesScroll = Math.max(0, Math.min(rulesScroll, Math.max(0, lines.size() - visible)));
        for (int i = 0; i < visible && rulesScroll + i < lines.size(); i++) {
            ListLine l = lines.get(rulesScroll + i);
            int ry = py + 2 + i * ROW;
            if (l.section() != null) {
                Ui.text(g, font, Component.m_237113_(l.text()).m_130940_(ChatFormatting.BOLD),
                    px + 5, ry + 3, 0xFFB58CFF, TINY);
                // The section's own add button.
                String add = Tr.t("clients.add");
                int aw = Ui.width(font, add, TINY);
                Ui.text(g, font, Component.m_237113_(add).m_130940_(ChatFormatting.BOLD),
                    px + RULES_RIGHT_W - 5 - aw, ry + 3, 0xFFB58CFF, TINY);
                Adding which = l.section();
                // Opening a form resets its text and kind and rebuilds so addWidgets creates the
                // add box.
                hits.add(new Ui.Hit(px + RULES_RIGHT_W - 7 - aw, ry, aw + 4, ROW, () -> {
                    adding = which;
                    addText = "";
                    addKind = CheckRules.Kind.WORD;
                    host.rebuildTab();
                }));
                continue;
            }
            // An entry, with its kind first when there is one.
            int tx = px + 7;
            // Block entries show their kind in a 22-pixel column before the text.
            if (!l.kind().isEmpty()) {
                Ui.text(g, font, l.kind(), tx, ry + 3, 0xFF9AA3B5, TINY);
                tx += 22;
            }
            // Removable entries are bold and bright; placeholders stay grey.
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, l.text(), 80, SMALL))
                .m_130940_(l.remove() != null ? ChatFormatting.BOLD : ChatFormatting.RESET),
                tx, ry + 2, l.remove() != null ? 0xFFE6EAF2 : 0xFF9AA3B5, SMALL);
            if (!l.note().isEmpty()) Ui.text(g, font, Ui.fit(font, l.note(), 50, TINY),
                px + 100, ry + 3, 0xFF9AA3B5, TINY);
            if (l.remove() != null) {
                Ui.text(g, font, "\u00d7", px + RULES_RIGHT_W - 10, ry + 1, 0xFFFF6B5C, SMALL);
                Runnable rm = l.remove();
                // A 10-pixel click area over the × mark.
                hits.add(new Ui.Hit(px + RULES_RIGHT_W - 13, ry, 10, ROW, rm));
            }
        }
    }

    /** Takes the place of the lists while something is being added. */
    private void drawAdding(GuiGraphics g, int px, int py, List<Ui.Hit> hits) {
        Font font = host.font();
        // Title by section: block, allowed, otherwise exempt.
        String title = adding == Adding.BLOCK ? Tr.t("clients.add_block")
            : adding == Adding.ALLOWED ? Tr.t("clients.add_allowed") : Tr.t("clients.add_exempt");
        Ui.text(g, font, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD),
            px + 5, py + 4, 0xFFB58CFF, TINY);
        String back = Tr.t("drops.back");
        int bw = Ui.width(font, back, TINY);
        Ui.text(g, font, back, px + RULES_RIGHT_W - 5 - bw, py + 4, 0xFF9AA3B5, TINY);
        // Back closes the form without saving; the text is reset next time a form opens.
        hits.add(new Ui.Hit(px + RULES_RIGHT_W - 7 - bw, py + 1, bw + 4, 10, () -> {
            adding = null;
            host.rebuildTab();
        }));

        // Starts below the title and the add box, which ends at BOX_Y + 26.
        int y2 = py + 30;
        // A block entry is either a word or a mod.
        if (adding == Adding.BLOCK) {
            int cx = px + 5;
            cx += chip(g, cx, y2, Tr.t("clients.kind.word_long"), addKind == CheckRules.Kind.WORD,
                hits, () -> addKind = CheckRules.Kind.WORD) + 3;
            chip(g, cx, y2, Tr.t("clients.kind.mod_long"), addKind == CheckRules.Kind.MOD, hits,
                () -> addKind = CheckRules.Kind.MOD);
            y2 += 14;
        }
        String hint = adding == Adding.BLOCK
            ? (addKind == CheckRules.Kind.WORD ? Tr.t("clients.word_hint") : Tr.t("clients.mod_hint"))
            : adding == Adding.ALLOWED ? Tr.t("clients.allowed_hint") : Tr.t("clients.exempt_hint");
        for (String line : Ui.wrap(font, hint, RULES_RIGHT_W - 10, TINY)) {
            Ui.text(g, font, line, px + 5, y2, 0xFF9AA3B5, TINY);
            y2 += 7;
        }

        // Add button in the panel's bottom-right corner.
        int ax = px + RULES_RIGHT_W - 5 - 26;
        int ay = py + BOX_H - 16;
        g.m_280509_(ax, ay, ax + 26, ay + 11, 0xFFB58CFF);
        String a = Tr.t("drops.add");
        Ui.text(g, font, Component.m_237113_(a).m_130940_(ChatFormatting.BOLD),
            ax + (26 - Ui.width(font, a, TINY)) / 2, ay + 3, 0xFF10151C, TINY);
        hits.add(new Ui.Hit(ax, ay, 26, 11, this::addEntry));
    }

    /**
     * Blank text, after stripping, does nothing and the form stays open.
     */
    private void addEntry() {
        String t = addText.strip();
        if (t.isEmpty() || adding == null) return;
        switch (adding) {
            case BLOCK -> {
                List<CheckRules.Entry> next = new ArrayList<>(rules.block());
                // New block entries get an empty label.
                next.add(new CheckRules.Entry(addKind, t, ""));
                sendRules(rules.withBlock(next));
            }
            case ALLOWED -> {
                List<String> next = new ArrayList<>(rules.allowed());
                next.add(t);
                sendRules(new CheckRules(rules.block(), next, rules.exempt(), rules.message(),
                    rules.revision()));
            }
            case EXEMPT -> {
                // "name note": the first word is the name, the rest an optional note.
                String[] parts = t.split("\\s+", 2);
                List<CheckRules.Exempt> next = new ArrayList<>(rules.exempt());
                next.add(new CheckRules.Exempt(parts[0], parts.length > 1 ? parts[1] : ""));
                sendRules(new CheckRules(rules.block(), rules.allowed(), next, rules.message(),
                    rules.revision()));
            }
        }
        // Closes the form and rebuilds so the add box is dropped; the rules were already updated
        // locally.
        adding = null;
        addText = "";
        host.rebuildTab();
    }

    /**
     * Moves by one line per call whatever the delta's size; a positive delta lowers the offset. On
     * the players page the mouse x picks the panel: at or right of the detail panel's left edge,
     * worked out as a 344-wide tab centred on half of host.f_96543_, it scrolls the detail, else
     * the roster. Always reports the scroll as handled, and the next draw clamps the offset.
     */
    boolean scroll(double mx, double delta) {
        int step = (int) Math.signum(delta);
        if (page == Page.RULES) { rulesScroll -= step; return true; }
        if (mx >= host.f_96543_ / 2.0 - 344 / 2.0 + RIGHT_X) detailScroll -= step;
        else listScroll -= step;
        return true;
    }
}
