/*
 * Runs a step-by-step setup guide inside an AdminScreen, with one page per Feature in declaration
 * order and a final finish page. addWidgets builds the current page's text boxes on the host, tick
 * advances them, and renderFrame and renderCustom draw the page. Drawing also records Ui.Hit
 * rectangles, and their actions send SetupEditPacket choices and move between pages through go.
 * Server replies replace only view; the typed name, number, title and welcome text stay in local
 * fields and are sent on Next, Set or Add, a page change, or closing. Turning LOG off and
 * resetting the player count each need a second press within three seconds, tracked by timestamps.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.network.SetupViewPacket;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupState;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The setup guide: one page per feature, then a finish page. The welcome,
 * panels and players pages carry their own content; the finish page lists
 * every feature's status.
 *
 * Each choice is sent to the server as a SetupEditPacket; the server's state
 * comes back as a new SetupViewPacket through accept.
 */
final class SetupGuide {

    /** How far the guide's top strip sits above the page's y. */
    static final int OFFSET = 14;
    /** Page index of the finish page. */
    static final int FINISH = Feature.values().length;
    /**
     * One page per feature plus the finish page; with the eleven features about() covers, FINISH
     * is 11 and PAGES is 12.
     */
    static final int PAGES = FINISH + 1;

    /** How long a first press waits for the confirming second one. */
    private static final long SURE_MS = 3000L;
    /**
     * Text scale factors passed to Ui.text and Ui.width; TINY is used for most labels, SMALL for
     * the finish list and the welcome preview.
     */
    private static final float TINY = 0.6F;
    private static final float SMALL = 0.7F;
    /** Marks shared storage on the welcome page. */
    private static final int GREEN = 0xFF8FE04A;

    /**
     * The admin screen that owns this guide; it supplies the font, takes new widgets through add,
     * and is told through guidePageChanged when the page moves.
     */
    private final AdminScreen host;
    /**
     * Latest server state, replaced wholesale by accept, while the typed fields below keep their
     * own values.
     */
    private SetupViewPacket view;
    /**
     * Current page index, kept in 0..PAGES-1 by go; below FINISH it equals the ordinal of the
     * page's feature.
     */
    private int page;
    /**
     * Set only by the Done key on the finish page and read by closing().
     */
    private boolean finished;
    /**
     * Epoch millis until which a second Off press counts as confirmed; 0 means no press is
     * pending.
     */
    private long offSureUntil;
    /**
     * Name typed on the welcome page, kept in step with nameBox through its callback.
     */
    private String name;
    /**
     * Each box exists only while its page is shown; addWidgets clears all four and rebuilds the
     * ones the page needs.
     */
    @Nullable private EditBox nameBox;
    @Nullable private EditBox numberBox;
    @Nullable private EditBox titleBox;
    @Nullable private EditBox welcomeBox;
    /** Typed by the player, sent when Set or Add is pressed. */
    private String number = "";
    /**
     * The players-page title and welcome text as typed; they are compared with sentTitle and
     * sentWelcome to decide what to send.
     */
    private String title;
    private String welcome;
    /** What was last sent, to notice when a box has changed. */
    private String sentTitle;
    private String sentWelcome;
    /**
     * The same two-press window as offSureUntil, used by the players-page Reset key.
     */
    private long resetSureUntil;
    /** Where the right column of the players page starts. */
    private static final int RIGHT = 150;

    /**
     * Starts on the page of the feature view.startAt() names. The name falls back to view.here()
     * when no name is stored, and the sent copies start equal to the view's text, so nothing is
     * sent until the player edits.
     */
    SetupGuide(AdminScreen host, SetupViewPacket view) {
        this.host = host;
        this.view = view;
        this.page = view.startAt().ordinal();
        this.name = view.named().isEmpty() ? view.here() : view.named();
        this.title = this.sentTitle = view.players().title();
        this.welcome = this.sentWelcome = view.players().welcome();
    }

    /** The server sent its state back. */
    void accept(SetupViewPacket next) {
        // Only the view changes: page, typed name and players text are not re-read, so a reply
        // cannot overwrite what the player is typing, while statuses and counts drawn on the next
        // frame come from the new view.
        this.view = next;
    }

    int page() {
        return page;
    }

    /** The page's feature, or null on the finish page. */
    @Nullable
    Feature feature() {
        // Because page indexes below FINISH are ordinals, values()[page] maps back to the feature;
        // on the finish page this is null, which callers treat as no feature.
        return page < FINISH ? Feature.values()[page] : null;
    }

    /** Whether this page carries its own content. */
    boolean custom() {
        // The finish page counts as custom too, since feature() is null there.
        Feature f = feature();
        return f == null || f == Feature.WELCOME || f == Feature.PANELS || f == Feature.PLAYERS;
    }

    private SetupState.Status status(Feature f) {
        // Features the view does not report are treated as NOT_YET.
        return view.statuses().getOrDefault(f, SetupState.Status.NOT_YET);
    }

    private static void send(SetupEditPacket.Action a, Feature f, String arg) {
        ServerUtilsNetwork.CHANNEL.sendToServer(new SetupEditPacket(a, f, arg));
    }

    private void go(int next) {
        // Whatever was on screen might have been typed rather than clicked, so
        // it goes to the server first: moving on must never lose it.
        sendPlayersText();
        // Clamped so Back on page 0 or Next on the last page cannot leave the range; for example,
        // go(PAGES) stays at PAGES - 1. sendPlayersText has to run before the page changes,
        // because it acts only while feature() is still PLAYERS.
        page = Math.max(0, Math.min(PAGES - 1, next));
        // A half-confirmed Off press never carries over to another page.
        offSureUntil = 0L;
        host.guidePageChanged();
    }

    private void next() {
        Feature f = feature();
        // The name is sent only from the welcome page, only when it is not blank, and only when
        // its stripped form differs from the name the view already holds: the stored name, or
        // here() when none is stored. For example, with no stored name and here() being "Lobby",
        // typing " Lobby " sends nothing.
        if (f == Feature.WELCOME && !name.strip().isEmpty()
                && !name.strip().equals(view.named().isEmpty() ? view.here() : view.named())) {
            send(SetupEditPacket.Action.NAME, f, name.strip());
        }
        // NAME, when it is sent, goes out before NEXT; NEXT is sent for every feature page.
        send(SetupEditPacket.Action.NEXT, f, "");
        go(page + 1);
    }

    private void later() {
        // The frame hides this key while the feature is OFF, so LATER is only sent for a feature
        // that is not off.
        send(SetupEditPacket.Action.LATER, feature(), "");
        go(page + 1);
    }

    private void off() {
        Feature f = feature();
        // Only LOG needs confirming. The first press opens a window of SURE_MS and returns without
        // sending, and a second press inside it sends OFF. For example, a press at t=1000 sets
        // offSureUntil to 4000; a press at 2500 then sends OFF, while one at 4200 just reopens the
        // window.
        if (f == Feature.LOG) {
            long now = System.currentTimeMillis();
            if (now >= offSureUntil) {
                offSureUntil = now + SURE_MS;
                return;
            }
        }
        send(SetupEditPacket.Action.OFF, f, "");
        go(page + 1);
    }

    private void on() {
        // Unlike the other choices this stays on the same page; the frame swaps On back to Off
        // once a view with the new status arrives.
        send(SetupEditPacket.Action.ON, feature(), "");
    }

    /** The screen is closing: send pending text, and tell the server where the guide stopped unless it was finished. */
    void closing() {
        Feature f = feature();
        // Pending players text is sent before CLOSE, as in go. On the finish page feature() is
        // null, so CLOSE is never sent from there, finished or not.
        sendPlayersText();
        if (!finished && f != null) {
            send(SetupEditPacket.Action.CLOSE, f, "");
        }
    }

    /**
     * Sends the players page's title and welcome text when they have changed.
     * Called when the page is left and when the screen closes, so typed text
     * is not lost.
     */
    private void sendPlayersText() {
        // Only stripped text is compared and stored, so once a stripped copy has been sent,
        // changing nothing but surrounding spaces sends nothing more.
        if (feature() != Feature.PLAYERS) return;
        if (!title.strip().equals(sentTitle)) {
            sentTitle = title.strip();
            send(SetupEditPacket.Action.PLAYERS_TITLE, Feature.PLAYERS, sentTitle);
        }
        if (!welcome.strip().equals(sentWelcome)) {
            sentWelcome = welcome.strip();
            send(SetupEditPacket.Action.PLAYERS_WELCOME, Feature.PLAYERS, sentWelcome);
        }
    }

    private void sendNumber(SetupEditPacket.Action a) {
        // Commas are dropped, so "1,234" is sent as "1234". The pattern allows an optional minus
        // and one to nine digits, which always fits in an int, so "1234567890" does not match. On
        // a mismatch nothing is sent and the typed text stays for the player to correct.
        String n = number.strip().replace(",", "");
        if (n.matches("-?\\d{1,9}")) {
            send(a, Feature.PLAYERS, n);
            number = "";
            if (numberBox != null) numberBox.m_94144_("");
        }
    }

    private void reset() {
        long now = System.currentTimeMillis();
        // A second press inside the window sends the reset and closes the window; otherwise the
        // press opens a window of SURE_MS, during which renderPlayers draws the key in the Sure
        // style.
        if (now < resetSureUntil) {
            resetSureUntil = 0L;
            send(SetupEditPacket.Action.PLAYERS_RESET, Feature.PLAYERS, "");
        } else {
            resetSureUntil = now + SURE_MS;
        }
    }

    void addWidgets(int x, int y) {
        // Every box field is cleared first, so boxes from the previous page are no longer ticked;
        // only the current page's boxes are made again.
        nameBox = null;
        if (feature() == Feature.WELCOME) {
            // Positions mirror renderCustom's layout: with bx = x + 8 and by = y + 22, this
            // 120-wide box sits at bx + 6, by + 52, under the NAME label at by + 44 and ending
            // left of the hint at bx + 132.
            nameBox = new EditBox(host.font(), x + 14, y + 74, 120, 12,
                    Component.m_237113_(Tr.t("admin.setup.name")));
            nameBox.m_94199_(32);
            nameBox.m_94144_(name);
            // The callback writes every edit into name, and the box is built again from name, so
            // the text survives a rebuild on a later addWidgets call.
            nameBox.m_94151_(s -> name = s);
            host.add(nameBox);
        }
        welcomeBox = null;
        titleBox = null;
        numberBox = null;
        if (feature() == Feature.PLAYERS) {
            // bx and by repeat renderCustom's content origin, and rx and rw match renderPlayers'
            // right column: bx + 150 and 328 - 150 - 6 = 172, so the boxes line up with their
            // drawn labels.
            int bx = x + 8;
            int by = y + 22;
            int rx = bx + 150;
            int rw = 172;
            // This is lx, by + 58 in renderPlayers' terms, right beside the Set and Add keys drawn
            // from lx + 62, by + 57.
            numberBox = new EditBox(host.font(), bx + 7, by + 58, 58, 12,
                    Component.m_237113_(Tr.t("admin.setup.players.set_number")));
            numberBox.m_94199_(12);
            numberBox.m_94144_(number);
            numberBox.m_94151_(s -> number = s);
            host.add(numberBox);

            // The title box sits under the TITLE label drawn at by + 6; the welcome box below it
            // sits under the WELCOME label at by + 36.
            titleBox = new EditBox(host.font(), rx, by + 15, rw, 12,
                    Component.m_237113_(Tr.t("admin.setup.players.title")));
            titleBox.m_94199_(32);
            titleBox.m_94144_(title);
            titleBox.m_94151_(s -> title = s);
            host.add(titleBox);

            welcomeBox = new EditBox(host.font(), rx, by + 45, rw, 12,
                    Component.m_237113_(Tr.t("admin.setup.players.welcome")));
            // Longest welcome message allowed.
            welcomeBox.m_94199_(160);
            welcomeBox.m_94144_(welcome);
            welcomeBox.m_94151_(s -> welcome = s);
            host.add(welcomeBox);
        }
    }

    void tick() {
        // Walks all four slots and skips those addWidgets left null, so only the current page's
        // boxes are ticked.
        for (EditBox b : new EditBox[] {nameBox, numberBox, titleBox, welcomeBox}) {
            if (b != null) b.m_94120_();
        }
    }

    /** The frame around the page: progress, what this feature is about, navigation. */
    void renderFrame(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        // top is the strip's top edge, OFFSET above y; the progress bar and the step strip hang
        // from it.
        int top = y - SetupGuide.OFFSET;
        // Progress line across the whole guide, above the step strip.
        g.m_280509_(x + 8, top + 20, x + 344 - 8, top + 22, 0xFF2A2F3A);
        // The filled width is 328 * (page + 1) / PAGES in integer maths, so the first page fills
        // 328 / PAGES pixels rounded down and the last page fills all 328.
        g.m_280509_(x + 8, top + 20, x + 8 + 328 * (page + 1) / PAGES, top + 22, 0xFFB58CFF);
        int sy = top + 24;
        g.m_280509_(x + 8, sy, x + 344 - 8, sy + 11, 0xFF1A1530);
        Ui.frame(g, x + 8, sy, 328, 11, 0xFF3D2F5C);
        String step = Tr.t("admin.setup.step", page + 1, PAGES);
        Ui.text(g, font, Component.m_237113_(step).m_130940_(ChatFormatting.BOLD),
                x + 12, sy + 3, 0xFFB58CFF, TINY);
        // The about text starts after the step label plus 8 px and is cut to the room left in the
        // 320 px strip.
        int sw = Ui.width(font, step, TINY) + 8;
        Ui.text(g, font, Ui.fit(font, about(feature()), 320 - sw, TINY), x + 12 + sw, sy + 3,
                0xFFE6EAF2, TINY);

        // The footer row sits 14 px above the bottom margin; its band is filled first so the keys
        // draw on top of it.
        int fy = y + SetupGuide.OFFSET + 196 - 8 - 14;
        g.m_280509_(x + 1, fy - 2, x + 344 - 1, y + SetupGuide.OFFSET + 196 - 1, 0xF010151C);
        Feature f = feature();
        if (page > 0) {
            // Back is laid from the left. Every other key is laid right to left from kx, and each
            // call returns its width, so kx moves left by that width plus a 4 px gap.
            key(g, x + 8, fy, Tr.t("admin.setup.back"), Style.GHOST, mx, my, hits, () -> go(page - 1));
        }
        int kx = x + 344 - 8;
        if (f == null) {
            // The finish page shows only Back and Done; Done records finished before calling the
            // host.
            key(g, kx, fy, Tr.t("admin.setup.done"), Style.VIOLET, mx, my, hits, () -> {
                finished = true;
                host.m_7379_();
            }, true);
            return;
        }
        kx -= key(g, kx, fy, Tr.t("admin.setup.next"), Style.VIOLET, mx, my, hits,
                this::next, true) + 4;
        // A feature that is off has nothing left to defer.
        if (status(f) != SetupState.Status.OFF) {
            // Later is drawn, and kx moved left for it, only while the status is not OFF; the On
            // or Off key then takes the next slot.
            kx -= key(g, kx, fy, Tr.t("admin.setup.later"), Style.PLAIN, mx, my, hits,
                    this::later, true) + 4;
        }
        if (f.canTurnOff()) {
            if (status(f) == SetupState.Status.OFF) {
                key(g, kx, fy, Tr.t("admin.setup.on"), Style.PLAIN, mx, my, hits, this::on, true);
            } else {
                // Only off() sets offSureUntil, and only for LOG, so the Sure style and the red
                // warning strip above the footer appear only on the LOG page during its window.
                boolean sure = System.currentTimeMillis() < offSureUntil;
                key(g, kx, fy, Tr.t(sure ? "rules.sure" : "admin.setup.off"),
                        sure ? Style.SURE : Style.WARN, mx, my, hits, this::off, true);
                if (sure) {
                    g.m_280509_(x + 8, fy - 14, x + 344 - 8, fy - 3, 0xFF3A2020);
                    Ui.text(g, font, Ui.fit(font, Tr.t("admin.setup.log_warning"), 320, TINY),
                            x + 12, fy - 11, 0xFFFF6B5C, TINY);
                }
            }
        }
        if (status(f) == SetupState.Status.OFF) {
            String o = Tr.t("admin.setup.is_off");
            // When Back is shown, the note moves right by 40 px, clearing a Back key of the
            // minimum 36 px width.
            Ui.text(g, font, o, x + 8 + (page > 0 ? 40 : 0), fy + 5, 0xFF9AA3B5, TINY);
        }
    }

    private String about(@Nullable Feature f) {
        // The finish page has no feature, so it gets its own text before the switch.
        if (f == null) return Tr.t("admin.setup.about.finish");
        // A switch expression on an enum must cover every constant to compile, so a new Feature
        // needs a case here and in featureName.
        return switch (f) {
            case WELCOME -> Tr.t("admin.setup.about.welcome");
            case STAFF -> Tr.t("admin.setup.about.staff");
            case RULES -> Tr.t("admin.setup.about.rules");
            case LOG -> Tr.t("admin.setup.about.log");
            case AFK -> Tr.t("admin.setup.about.afk");
            case CHUNKS -> Tr.t("admin.setup.about.chunks");
            case DESPAWN -> Tr.t("admin.setup.about.despawn");
            case CHECK -> Tr.t("admin.setup.about.check");
            case PANELS -> Tr.t("admin.setup.about.panels");
            case PLAYERS -> Tr.t("admin.setup.about.players");
            case SERVERS -> Tr.t("admin.setup.about.servers");
        };
    }

    static String featureName(Feature f) {
        return switch (f) {
            case WELCOME -> Tr.t("admin.setup.feature.welcome");
            case STAFF -> Tr.t("admin.setup.feature.staff");
            case RULES -> Tr.t("admin.setup.feature.rules");
            case LOG -> Tr.t("admin.setup.feature.log");
            case AFK -> Tr.t("admin.setup.feature.afk");
            case CHUNKS -> Tr.t("admin.setup.feature.chunks");
            case DESPAWN -> Tr.t("admin.setup.feature.despawn");
            case CHECK -> Tr.t("admin.setup.feature.check");
            case PANELS -> Tr.t("admin.setup.feature.panels");
            case PLAYERS -> Tr.t("admin.setup.feature.players");
            case SERVERS -> Tr.t("admin.setup.feature.servers");
        };
    }

    /** The page's own content area, for the pages that carry their own content. */
    void renderCustom(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int bx = x + 8;
        int by = y + 22;
        int bw = 328;
        int bh = 162;
        // All custom pages share this 328 by 162 inset at x + 8, y + 22, and addWidgets places its
        // boxes against the same origin.
        Ui.inset(g, bx, by, bw, bh);
        Feature f = feature();
        if (f == Feature.WELCOME) {
            para(g, Tr.t("admin.setup.welcome.intro"), bx + 6, by + 5, bw - 12, 0xFFE6EAF2);
            Ui.text(g, font, Tr.t("admin.setup.name").toUpperCase(Locale.ROOT),
                    bx + 6, by + 44, 0xFF9AA3B5, TINY);
            Ui.text(g, font, Ui.fit(font, Tr.t("admin.setup.name_hint"), bw - 140, TINY),
                    bx + 132, by + 56, 0xFF9AA3B5, TINY);
            // The server says whether storage is shared; the page does not guess.
            Ui.text(g, font, Tr.t("admin.setup.storage").toUpperCase(Locale.ROOT),
                    bx + 6, by + 72, 0xFF9AA3B5, TINY);
            // The shared text includes view.storage(); local storage uses a fixed message.
            String st = view.shared()
                    ? Tr.t("admin.setup.shared", view.storage())
                    : Tr.t("admin.setup.local");
            // Storage lines start at by + 80 and stop once sy passes by + 100, so at most three
            // lines are drawn, at 80, 87 and 94; any longer message is cut.
            int sy = by + 80;
            for (String line : Ui.wrap(font, st, bw - 20, TINY)) {
                if (sy > by + 100) break;
                Ui.text(g, font, line, bx + 14, sy, 0xFFE6EAF2, TINY);
                sy += 7;
            }
            // Green dot for shared storage, amber for local.
            g.m_280509_(bx + 7, by + 81, bx + 11, by + 85, view.shared() ? GREEN : 0xFFFFD23A);
            // The servers the view lists, or a note that there are none.
            String servers = view.servers().isEmpty() ? Tr.t("admin.setup.no_servers")
                    : Tr.t("admin.setup.servers", String.join(", ", view.servers()));
            Ui.text(g, font, Ui.fit(font, servers, bw - 12, TINY),
                    bx + 6, by + 108, 0xFF9AA3B5, TINY);
            Ui.text(g, font, Ui.fit(font, Tr.t("admin.setup.storage_hint"), bw - 12, TINY),
                    bx + 6, by + 118, 0xFF9AA3B5, TINY);
        } else if (f == Feature.PANELS) {
            para(g, Tr.t("admin.setup.panels.text"), bx + 6, by + 5, bw - 12, 0xFFE6EAF2);
            Ui.text(g, font, Ui.fit(font, Tr.t("admin.setup.panels.give"), bw - 12, TINY),
                    bx + 6, by + 60, 0xFF9AA3B5, TINY);
        } else if (f == Feature.PLAYERS) {
            renderPlayers(g, bx, by, bw, bh, mx, my, hits);
        } else {
            // Finish page: every feature's status on the left, a note on the right.
            int ry = by + 4;
            // The status list takes the left 178 px (328 - 150). Each row's pill is right-aligned
            // at bx + listW, and the label is cut to listW - 60 so it stops short of the pill.
            int listW = bw - 150;
            for (Feature each : Feature.values()) {
                String label = featureName(each);
                Ui.text(g, font, Ui.fit(font, label, listW - 60, SMALL), bx + 6, ry + 2,
                        0xFFE6EAF2, SMALL);
                SetupState.Status s = status(each);
                String pill;
                int bg;
                int fg;
                // Any status other than DONE, OFF or LATER, including NOT_YET, gets the not-yet
                // pill.
                switch (s) {
                    case DONE -> {
                        pill = Tr.t("admin.setup.status.done");
                        bg = 0xFF1A2A16;
                        fg = 0xFF8FE04A;
                    }
                    case OFF -> {
                        pill = Tr.t("admin.setup.status.off");
                        bg = 0xFF2A2F3A;
                        fg = 0xFF9AA3B5;
                    }
                    case LATER -> {
                        pill = Tr.t("admin.setup.status.later");
                        bg = 0xFF2A2414;
                        fg = 0xFFFFD23A;
                    }
                    default -> {
                        pill = Tr.t("admin.setup.status.not_yet");
                        bg = 0xFF1B2230;
                        fg = 0xFFB58CFF;
                    }
                }
                int pw = Ui.width(font, pill, TINY) + 8;
                int px = bx + listW - pw;
                g.m_280509_(px, ry + 1, px + pw, ry + 10, bg);
                Ui.text(g, font, pill, px + 4, ry + 3, fg, TINY);
                // Rows are 13 px apart, and a divider goes under every row but the last.
                ry += 13;
                if (each.ordinal() < Feature.values().length - 1) {
                    g.m_280509_(bx + 3, ry - 2, bx + listW + 2, ry - 1, 0xFF1C222C);
                }
            }
            // Counts the entries in the view's map that are LATER or NOT_YET; features absent from
            // the map are not counted here, though status() shows them as NOT_YET.
            long left = view.statuses().values().stream()
                    .filter(s -> s == SetupState.Status.LATER || s == SetupState.Status.NOT_YET).count();
            String note = left == 0
                    ? Tr.t("admin.setup.finish.all")
                    : Tr.t("admin.setup.finish.left", left);
            // para returns the y below its last line, so the second paragraph is stacked 6 px
            // under the note whatever the note's length.
            int ny = para(g, note, bx + listW + 14, by + 8, bw - listW - 20, 0xFFE6EAF2);
            para(g, Tr.t("admin.setup.finish.later"), bx + listW + 14, ny + 6, bw - listW - 20, 0xFF9AA3B5);
        }
    }

    /** The counting page: what is shown now, and the tools for changing it. */
    private void renderPlayers(GuiGraphics g, int bx, int by, int bw, int bh, int mx, int my,
                               List<Ui.Hit> hits) {
        Font font = host.font();
        SetupViewPacket.Players p = view.players();
        int lx = bx + 7;
        int lw = 136;
        // The shown count, with the real one below it.
        Ui.text(g, font, Tr.t("admin.setup.players.shown").toUpperCase(Locale.ROOT),
                lx, by + 6, 0xFF9AA3B5, TINY);
        String shown = PlayerCounter.format(p.shown());
        // Scaled to fit the column, at most double size.
        float big = Math.min(2.0F, (float) lw / Math.max(1, Ui.width(font, shown, 1.0F)));
        // For example, a text 40 px wide gives 136 / 40 = 3.4, capped to 2, and one 90 px wide
        // gives about 1.51; Math.max(1, ...) keeps an empty text from dividing by zero.
        Ui.text(g, font, Component.m_237113_(shown).m_130940_(ChatFormatting.BOLD),
                lx, by + 15, 0xFFFFD23A, big);
        Ui.text(g, font, Ui.fit(font,
                        Tr.t("admin.setup.players.real", PlayerCounter.format(p.real())), lw, TINY),
                lx, by + 35, 0xFF9AA3B5, TINY);

        // Set or add to the shown number.
        Ui.text(g, font, Tr.t("admin.setup.players.set_number").toUpperCase(Locale.ROOT),
                lx, by + 49, 0xFF9AA3B5, TINY);
        // Each key is placed after the previous one's width.
        int kx = lx + 62;
        kx += key(g, kx, by + 57, Tr.t("admin.setup.players.set"), Style.VIOLET, mx, my, hits,
                () -> sendNumber(SetupEditPacket.Action.PLAYERS_SET)) + 3;
        key(g, kx, by + 57, Tr.t("admin.setup.players.add"), Style.PLAIN, mx, my, hits,
                () -> sendNumber(SetupEditPacket.Action.PLAYERS_ADD));

        // Reset needs a second press to confirm.
        boolean sure = System.currentTimeMillis() < resetSureUntil;
        // key returns Reset's width, so the next key starts 3 px after it whether the label reads
        // Reset or Sure.
        int rw = key(g, lx, by + 77, Tr.t(sure ? "rules.sure" : "admin.setup.players.reset"),
                sure ? Style.SURE : Style.WARN, mx, my, hits, this::reset);
        key(g, lx + rw + 3, by + 77, Tr.t("admin.setup.players.real_key"), Style.PLAIN, mx, my,
                hits, () -> send(SetupEditPacket.Action.PLAYERS_REAL, Feature.PLAYERS, ""));

        para(g, Tr.t("admin.setup.players.logged"), lx, by + 97, lw, 0xFF9AA3B5);

        // Divider between the two columns.
        g.m_280509_(bx + 150 - 4, by + 4, bx + 150 - 3, by + bh - 4, 0xFF1C222C);
        int rx = bx + 150;
        int rwid = bw - 150 - 6;
        Ui.text(g, font, Tr.t("admin.setup.players.title").toUpperCase(Locale.ROOT),
                rx, by + 6, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("admin.setup.players.welcome").toUpperCase(Locale.ROOT),
                rx, by + 36, 0xFF9AA3B5, TINY);
        // The counter shows the raw, unstripped length against 160.
        Ui.text(g, font, Ui.fit(font,
                        Tr.t("admin.setup.players.count", welcome.length(), 160), rwid, TINY),
                rx, by + 61, 0xFF9AA3B5, TINY);
        // Preview of the welcome line, with this player's name and the next number.
        String me = Minecraft.m_91087_().m_91094_().m_92546_();
        // A blank welcome previews a built-in default text, and the number is one above the shown
        // count.
        String words = welcome.strip().isEmpty()
                ? "Welcome {name}, player number {number} on BSP!" : welcome.strip();
        String line = PlayerCounter.welcomeText(words, me, p.shown() + 1);
        g.m_280509_(rx, by + 71, rx + rwid, by + 106, 0xFF0C0E12);
        // Lines past the preview box are not drawn.
        int ly = by + 75;
        // Lines go at by + 75, 83 and 91; the next would be at 99, past by + 98, so at most three
        // lines fit inside the box that ends at by + 106.
        for (String l : Ui.wrap(font, line, rwid - 8, SMALL)) {
            if (ly > by + 98) break;
            Ui.text(g, font, l, rx + 4, ly, 0xFFFFD23A, SMALL);
            ly += 8;
        }
        para(g, Tr.t("admin.setup.players.everywhere"), rx, by + 111, rwid, 0xFF9AA3B5);
    }

    private int para(GuiGraphics g, String text, int x, int y, int w, int colour) {
        Font font = host.font();
        for (String line : Ui.wrap(font, text, w, TINY)) {
            Ui.text(g, font, line, x, y, colour, TINY);
            y += 7;
        }
        return y;
    }

    /**
     * WARN and SURE are the unconfirmed and confirmed looks of a two-press action, GHOST is
     * outline only, VIOLET marks the main action, and PLAIN falls to the default filled grey case.
     */
    private enum Style { PLAIN, WARN, SURE, GHOST, VIOLET }

    private int key(GuiGraphics g, int x, int y, String label, Style style, int mx, int my,
                    List<Ui.Hit> hits, Runnable action) {
        // Keys laid from the left use this form, where x is the left edge.
        return key(g, x, y, label, style, mx, my, hits, action, false);
    }

    /**
     * @param fromRight x is the button's RIGHT edge; returns the width used.
     */
    private int key(GuiGraphics g, int x, int y, String label, Style style, int mx, int my,
                    List<Ui.Hit> hits, Runnable action, boolean fromRight) {
        Font font = host.font();
        // The width is the label plus 14 px of padding, never under 36, so short labels still give
        // a usable target.
        int w = Math.max(36, Ui.width(font, label, TINY) + 14);
        int h = 14;
        x = fromRight ? x - w : x;
        // The hover test is half-open and matches the Ui.Hit rectangle recorded below.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        int text;
        switch (style) {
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
                Ui.frame(g, x, y, w, h, 0xFF2A2F3A);
                text = 0xFF9AA3B5;
            }
            case VIOLET -> {
                g.m_280509_(x, y, x + w, y + h, hover ? 0xFFC8A6FF : 0xFFB58CFF);
                text = 0xFF10151C;
            }
            default -> {
                g.m_280509_(x, y, x + w, y + h, hover ? 0xFF3A404C : 0xFF2A2F3A);
                text = 0xFFE6EAF2;
            }
        }
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(font, label, TINY)) / 2, y + 5, text, TINY);
        // Each drawn key adds its own hit, so a key that is not drawn, such as Later on an off
        // feature, adds nothing to hits.
        hits.add(new Ui.Hit(x, y, w, h, action));
        // The width is returned so callers can lay the next key beside this one.
        return w;
    }
}
