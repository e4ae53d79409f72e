/*
 * Runs the admin window on the client. The rules tab is built here; every other tab is handed to
 * its own tab object, and an optional setup guide can take over which tab shows. Server snapshots
 * come in through accept and fill the working f-fields. The edit boxes write back into those
 * fields, and save sends them to the server as AdminRulesPacket after a short idle countdown. Each
 * render rebuilds the hits list of clickable regions, and the click handler runs the first one
 * under the mouse. Every tab switch, guide page change or close first calls save and flushes the
 * staff, afk and clients tabs, so pending edits are sent before widgets are torn down.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.AdminRulesPacket;
import com.tortavik.bsp_server_utilities.network.AdminViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SetupEditPacket;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.setup.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** The admin window: the rules editor and the other admin tabs. */
public class AdminScreen extends Screen {

    /**
     * Panel size. left() and top() centre a box of this size.
     */
    static final int W = 344;
    static final int H = 210;
    private static final int PAD = 8;
    private static final int LIST_X = PAD;
    private static final int LIST_Y = PAD + 14;
    private static final int LIST_W = 110;
    private static final int LIST_H = 158;
    private static final int ROW_H = 12;
    /**
     * With these constants, PANE_X = 8 + 110 + 8 = 126 and PANE_W = 344 - 126 - 8 = 210.
     */
    private static final int PANE_X = LIST_X + LIST_W + 8;
    private static final int PANE_W = W - PANE_X - PAD;
    private static final int KEY_H = 13;
    private static final int FOOTER_H = 14;
    private static final float SMALL = 0.7F;
    private static final float TINY = 0.6F;
    /**
     * Number of tick calls with no further edit before a dirty buffer is saved.
     */
    private static final int SAVE_DELAY_TICKS = 20;
    /**
     * Window in milliseconds for the two-click confirms and for how long a note stays visible.
     */
    private static final long SURE_MS = 3000L;

    /** Row index of the popup text: the heading, intro and leave message. */
    private static final int POPUP = -1;
    /**
     * Latest server snapshot of the rules and popup texts; accept replaces it as a whole.
     */
    private AdminViewPacket view;
    /**
     * Starts at -1, which equals POPUP, so the editor opens on the popup text. Rule rows use 0 to
     * n-1.
     */
    private int selected = -1;
    /**
     * Pixel scroll of the rule list; drawList clamps it each frame because the list can shrink.
     */
    private int listScroll;
    /**
     * Click regions collected while drawing. The list is cleared at the start of each render, so
     * only what the last frame drew can be clicked.
     */
    private final List<Ui.Hit> hits = new ArrayList<>();

    /**
     * Working copies of the text being edited. The box responders write into these, save sends
     * them, and drawPane counts their lengths.
     */
    private String fTitle = "";
    private String fText = "";
    private String fHeading = "";
    private String fIntro = "";
    private String fLeave = "";

    /**
     * Null whenever the current tab or selection does not show them; rebuild resets all five
     * before creating the needed ones.
     */
    @Nullable private EditBox titleBox;
    @Nullable private EditBox headingBox;
    @Nullable private MultiLineEditBox textBox;
    @Nullable private MultiLineEditBox introBox;
    @Nullable private MultiLineEditBox leaveBox;

    /**
     * loading is raised while fields or boxes are filled from code, so changed() ignores those
     * writes and only user edits set dirty.
     */
    private boolean dirty;
    private boolean loading;
    private int dirtyTicks;
    /**
     * Set by addRule so the next snapshot selects the new last rule.
     */
    private boolean selectLastOnView;
    /**
     * Pending MOVE direction; the next snapshot shifts the selection by it so the selection
     * follows the moved rule.
     */
    private int moveFollow;

    /**
     * Deadlines in milliseconds for arming delete and ask-again. A second click before the
     * deadline carries out the action.
     */
    private long deleteSureUntil;
    private long askSureUntil;

    private String note = "";
    private long noteUntil;

    /**
     * Tab ids double as indexes into the header label array in render, and each header hit calls
     * showTab with its array index, so the order here must match that array.
     */
    private static final int RULES = 0;
    private static final int STAFF = 1;
    private static final int LOG = 2;
    private static final int AFK = 3;
    private static final int CHUNKS = 4;
    private static final int DROPS = 5;
    private static final int CLIENTS = 6;
    private static final int SERVERS = 7;
    private static final int ROOMS = 8;
    private static final int MOBS = 9;
    private static final int SUPPORT = 10;
    private int tab = RULES;
    private final StaffTab staff = new StaffTab(this);
    private final LogTab log = new LogTab(this);
    private final AfkTab afk = new AfkTab(this);
    private final ChunksTab chunks = new ChunksTab(this);
    private final DropsTab drops = new DropsTab(this);
    private final ClientsTab clients = new ClientsTab(this);
    private final ServersTab servers = new ServersTab(this);
    private final RoomsTab rooms = new RoomsTab(this);
    private final MobsTab mobs = new MobsTab(this);
    private final SupportTab support = new SupportTab(this);

    /** The setup guide, when open; it drives which tab is shown. */
    @Nullable private SetupGuide guide;

    /**
     * Loads the popup texts into the fields, since selected starts at POPUP. Widgets are not
     * created until m_7856_ runs.
     */
    public AdminScreen(AdminViewPacket view) {
        super(Component.m_237113_(Tr.t("admin.title")));
        this.view = view;
        loadFields();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    int left() {
        // Example: width 400 gives (400 - 344) / 2 = 28.
        return (f_96543_ - W) / 2;
    }

    int top() {
        // With the guide open the frame grows FOOTER_H upward. For height 300 without the guide,
        // top is (300 - 210) / 2 = 45; with it, top is (300 - 224) / 2 + 14 = 52 and the frame
        // starts at 38.
        int off = guide != null ? FOOTER_H : 0;
        return (f_96544_ - H - off) / 2 + off;
    }

    /**
     * Picks the new selection in priority order: a pending add selects the last rule, otherwise a
     * pending move shifts it (for example, 3 moved by -1 gives 2, clamped to 0..n-1). A selection
     * past the end is then pulled back to the last rule, or to -1 when the list is empty.
     */
    void accept(AdminViewPacket next) {
        view = next;
        int before = selected;
        int n = next.rules().size();
        if (selectLastOnView && n > 0) {
            selected = n - 1;
            selectLastOnView = false;
            dirty = false;
        } else if (moveFollow != 0) {
            selected = Mth.m_14045_(selected + moveFollow, 0, Math.max(0, n - 1));
            moveFollow = 0;
        }
        if (selected >= n) {
            selected = n == 0 ? -1 : n - 1;
        }
        // A new selection drops unsaved text and rebuilds the boxes. With the same selection,
        // fresh server text is copied in only when nothing local is unsaved, so typing is not
        // overwritten. After deleting a middle rule the index is unchanged, and this path shows
        // the rule that slid into its place.
        if (selected != before) {
            dirty = false;
            loadFields();
            rebuild();
        } else if (!dirty) {
            loadFields();
            refreshBoxes();
        }
        // Keys that showNote does not know, the empty key among them, leave the current note as it
        // is.
        showNote(next.note());
    }

    /**
     * Updates boxes in place rather than rebuilding them. A box is skipped when m_93696_ reports
     * true or when it already holds the value. loading keeps any responder fired by these sets
     * from marking the buffer dirty.
     */
    private void refreshBoxes() {
        loading = true;
        if (titleBox != null && !titleBox.m_93696_() && !titleBox.m_94155_().equals(fTitle)) {
            titleBox.m_94144_(fTitle);
        }
        if (headingBox != null && !headingBox.m_93696_() && !headingBox.m_94155_().equals(fHeading)) {
            headingBox.m_94144_(fHeading);
        }
        set(textBox, fText);
        set(introBox, fIntro);
        set(leaveBox, fLeave);
        loading = false;
    }

    private static void set(@Nullable MultiLineEditBox box, String value) {
        if (box != null && !box.m_93696_() && !box.m_239249_().equals(value)) {
            box.m_240159_(value);
        }
    }

    /**
     * The popup texts are always refreshed. Title and text come from the selected rule only when
     * the index is valid, so POPUP or an empty list leaves them blank.
     */
    private void loadFields() {
        loading = true;
        fHeading = view.heading();
        fIntro = view.intro();
        fLeave = view.leaveMessage();
        if (selected >= 0 && selected < view.rules().size()) {
            fTitle = view.rules().get(selected).title();
            fText = view.rules().get(selected).text();
        } else {
            fTitle = "";
            fText = "";
        }
        loading = false;
    }

    /**
     * Each edit restarts the countdown, so saving waits until SAVE_DELAY_TICKS ticks pass with no
     * typing.
     */
    private void changed() {
        if (!loading) {
            dirty = true;
            dirtyTicks = SAVE_DELAY_TICKS;
        }
    }

    private void save() {
        if (!dirty) return;
        // Popup texts go out as one TEXTS packet with index -1; a rule goes out as SET with its
        // index.
        if (selected == POPUP) {
            send(new AdminRulesPacket(AdminRulesPacket.Action.TEXTS, -1,
                    fHeading, fIntro, fLeave));
        } else if (selected < view.rules().size()) {
            // A blank title is refused and dirty stays true. The tick countdown has already run
            // out, so save retries on every tick and the note stays up until a title is typed.
            if (fTitle.isBlank()) {
                showNote("no_title");
                return;
            }
            send(new AdminRulesPacket(AdminRulesPacket.Action.SET, selected, fTitle, fText, ""));
        }
        dirty = false;
    }

    private static void send(AdminRulesPacket packet) {
        ServerUtilsNetwork.CHANNEL.sendToServer(packet);
    }

    private void pick(int row) {
        if (row == selected) return;
        save();
        // Saving may have surfaced an error that kept the buffer dirty; drop it so it
        // cannot write again with the next selection's text.
        dirty = false;
        selected = row;
        // Disarms delete so a confirmation armed on one row cannot carry over to another.
        deleteSureUntil = 0;
        loadFields();
        rebuild();
    }

    /**
     * Maps a note key from the server or from this screen to text shown for SURE_MS. The 20 passed
     * with "full" matches the rule cap in drawList.
     */
    private void showNote(String key) {
        String text = switch (key) {
            case "saved" -> Tr.t("note.saved");
            case "added" -> Tr.t("note.added");
            case "deleted" -> Tr.t("note.deleted");
            case "full" -> Tr.t("note.full", 20);
            case "asked_again" -> Tr.t("note.asked_again");
            case "refused" -> Tr.t("note.refused");
            case "no_title" -> Tr.t("note.no_title");
            default -> "";
        };
        if (!text.isEmpty()) {
            note = text;
            noteUntil = System.currentTimeMillis() + SURE_MS;
        }
    }

    @Override
    protected void m_7856_() {
        rebuild();
        send(AdminRulesPacket.of(AdminRulesPacket.Action.REFRESH));
        openTab();
    }

    Font font() {
        return f_96547_;
    }

    <T extends net.minecraft.client.gui.components.events.GuiEventListener
            & net.minecraft.client.gui.components.Renderable
            & net.minecraft.client.gui.narration.NarratableEntry> T add(T widget) {
        // Lets tab objects register their own widgets on this screen.
        return m_142416_(widget);
    }

    /**
     * Lets a tab object ask for its widgets to be rebuilt.
     */
    void rebuildTab() {
        rebuild();
    }

    /**
     * Each accept method below forwards its packet to its tab object, whether or not that tab is
     * showing.
     */
    void acceptStaff(com.tortavik.bsp_server_utilities.network.AdminStaffPacket p) {
        staff.accept(p);
    }

    void acceptLog(com.tortavik.bsp_server_utilities.network.AdminLogPacket p) {
        log.accept(p);
    }

    void acceptAfk(com.tortavik.bsp_server_utilities.network.AdminAfkPacket p) {
        afk.accept(p);
    }

    void acceptChunks(com.tortavik.bsp_server_utilities.network.AdminChunksPacket p) {
        chunks.accept(p);
    }

    void acceptDrops(com.tortavik.bsp_server_utilities.network.AdminDropsPacket p) {
        drops.accept(p);
    }

    void acceptClients(com.tortavik.bsp_server_utilities.network.AdminClientsPacket p) {
        clients.accept(p);
    }

    void acceptServers(com.tortavik.bsp_server_utilities.network.AdminServersPacket p) {
        servers.accept(p);
    }

    void acceptRooms(com.tortavik.bsp_server_utilities.network.AdminRoomsPacket p) {
        rooms.accept(p);
    }

    void acceptMobs(com.tortavik.bsp_server_utilities.network.AdminMobsPacket p) {
        mobs.accept(p);
    }

    void acceptSupport(com.tortavik.bsp_server_utilities.network.AdminSupportPacket p) {
        support.accept(p);
    }

    /** Whether the guide is open. */
    boolean inGuide() {
        return guide != null;
    }

    /**
     * A closed packet goes to an open guide and is ignored when there is none. An open packet
     * saves pending edits, replaces any guide with a new one, and moves to that guide's page.
     */
    void acceptSetup(com.tortavik.bsp_server_utilities.network.SetupViewPacket p) {
        if (!p.open() && guide != null) {
            guide.accept(p);
            return;
        }
        if (!p.open()) return;
        // The guide drives the tabs, so settle the open tab's edits first --
        // rebuilding the page would drop anything still being typed.
        save();
        staff.flush();
        afk.flush();
        clients.flush();
        guide = new SetupGuide(this, p);
        guidePageChanged();
    }

    /** Follow the guide's page: the feature it points at lights its tab. */
    void guidePageChanged() {
        if (guide == null) return;
        Feature f = guide.feature();
        int next = tab;
        if (f != null) {
            next = switch (f) {
                case STAFF -> STAFF;
                case RULES -> RULES;
                case LOG -> LOG;
                case AFK -> AFK;
                case CHUNKS -> CHUNKS;
                case DESPAWN -> DROPS;
                case SERVERS -> SERVERS;
                case CHECK -> CLIENTS;
                default -> tab;
            };
            if (f == Feature.CHECK) clients.showRules();
        }
        // Save and flush the page being left before the rebuild.
        save();
        staff.flush();
        afk.flush();
        clients.flush();
        tab = next;
        rebuild();
        if (!guide.custom()) openTab();
    }

    /** The tab lit in the header. Custom guide pages light none. */
    private int litTab() {
        // -1 matches no header index, so no tab is lit.
        return guide != null && guide.custom() ? -1 : tab;
    }

    private void openTab() {
        if (tab == STAFF) staff.open();
        else if (tab == LOG) log.open();
        else if (tab == AFK) afk.open();
        else if (tab == CHUNKS) chunks.open();
        else if (tab == DROPS) drops.open();
        else if (tab == CLIENTS) clients.open();
        else if (tab == SERVERS) servers.open();
        else if (tab == ROOMS) rooms.open();
        else if (tab == MOBS) mobs.open();
        else if (tab == SUPPORT) support.open();
    }

    /** Move to another tab: save this one, load the other. */
    private void showTab(int next) {
        // Only header hits call this, and those are added only while no guide is open.
        if (tab == next) return;
        save();
        staff.flush();
        afk.flush();
        clients.flush();
        tab = next;
        rebuild();
        openTab();
    }

    /**
     * The guide's custom page wins over any tab, and the rules tab is the fall-through case. The
     * character limits set below (heading 32, title 48, intro and leave 160, text 400) must match
     * the counters drawn in drawPane.
     */
    private void rebuild() {
        m_169413_();
        headingBox = null;
        titleBox = null;
        leaveBox = null;
        introBox = null;
        textBox = null;
        if (guide != null && guide.custom()) {
            guide.addWidgets(left(), top());
            return;
        }
        if (tab == STAFF) {
            staff.addWidgets(left(), top());
            return;
        }
        if (tab == LOG) {
            log.addWidgets(left(), top());
            return;
        }
        if (tab == AFK) {
            afk.addWidgets(left(), top());
            return;
        }
        if (tab == CHUNKS) {
            chunks.addWidgets(left(), top());
            return;
        }
        if (tab == DROPS) {
            drops.addWidgets(left(), top());
            return;
        }
        if (tab == CLIENTS) {
            clients.addWidgets(left(), top());
            return;
        }
        if (tab == SERVERS) {
            // The servers tab adds no widgets.
            return;
        }
        if (tab == ROOMS) {
            rooms.addWidgets(left(), top());
            return;
        }
        if (tab == MOBS) {
            mobs.addWidgets(left(), top());
            return;
        }
        if (tab == SUPPORT) {
            support.addWidgets(left(), top());
            return;
        }
        int x = left() + PANE_X;
        int y = top();
        // Held while building, so setting the initial values cannot count as an edit.
        loading = true;
        if (selected == POPUP) {
            headingBox = new EditBox(f_96547_, x + 1, y + 30, PANE_W - 2, 12, Component.m_237113_(Tr.t("rules.heading")));
            headingBox.m_94199_(32);
            headingBox.m_94144_(fHeading);
            headingBox.m_94151_(s -> {
                fHeading = s;
                changed();
            });
            m_142416_(headingBox);
            introBox = multi(x, y + 54, 48, 160, fIntro, Tr.t("rules.intro"), s -> fIntro = s);
            leaveBox = multi(x, y + 113, 47, 160, fLeave, Tr.t("rules.leave_message"), s -> fLeave = s);
        } else {
            titleBox = new EditBox(f_96547_, x + 1, y + 30, PANE_W - 2, 12, Component.m_237113_(Tr.t("rules.title")));
            titleBox.m_94199_(48);
            titleBox.m_94144_(fTitle);
            titleBox.m_94151_(s -> {
                fTitle = s;
                changed();
            });
            m_142416_(titleBox);
            textBox = multi(x, y + 54, 106, 400, fText, Tr.t("rules.text"), s -> fText = s);
        }
        loading = false;
    }

    /**
     * Builds a full-pane-width multi-line box. Each edit goes first into the given field setter
     * and then to changed().
     */
    private MultiLineEditBox multi(int x, int y, int h, int limit, String value, String label,
                                   java.util.function.Consumer<String> into) {
        MultiLineEditBox box = new MultiLineEditBox(f_96547_, x, y, PANE_W, h, Component.m_237119_(), Component.m_237113_(label));
        box.m_239313_(limit);
        box.m_240159_(value);
        box.m_239273_(s -> {
            into.accept(s);
            changed();
        });
        m_142416_(box);
        return box;
    }

    @Override
    public void m_86600_() {
        if (guide != null) guide.tick();
        staff.tick();
        if (tab == LOG) log.tick();
        if (tab == AFK) afk.tick();
        if (tab == CHUNKS) chunks.tick();
        if (tab == DROPS) drops.tick();
        if (tab == CLIENTS) clients.tick();
        if (tab == SERVERS) servers.tick();
        if (tab == ROOMS) rooms.tick();
        if (tab == MOBS) mobs.tick();
        if (tab == SUPPORT) support.tick();
        if (titleBox != null) titleBox.m_94120_();
        if (headingBox != null) headingBox.m_94120_();
        for (MultiLineEditBox b : new MultiLineEditBox[]{textBox, introBox, leaveBox}) {
            if (b != null) b.m_239213_();
        }
        if (dirty && --dirtyTicks <= 0) save();
    }

    @Override
    public void m_7861_() {
        save();
        staff.flush();
        afk.flush();
        clients.flush();
        if (guide != null) guide.closing();
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        hits.clear();
        int x = left();
        int y = top();
        int off = guide != null ? FOOTER_H : 0;
        int frameTop = y - off;
        g.m_280509_(x, frameTop, x + W, y + H, 0xF010151C);
        Ui.frame(g, x, frameTop, W, H + off, 0xFFB58CFF);

        String[] tabs = {Tr.t("admin.tab.rules"), Tr.t("admin.tab.staff"), Tr.t("admin.tab.log"), Tr.t("admin.tab.afk"), Tr.t("admin.tab.chunks"), Tr.t("admin.tab.drops"), Tr.t("admin.tab.clients"), Tr.t("admin.tab.servers"), Tr.t("admin.tab.rooms"), Tr.t("admin.tab.mobs"), Tr.t("admin.tab.support")};
        // Tabs are laid out right to left from the inner right edge. Each is at least 22 wide; for
        // example, a label 30 wide gets a tab 34 wide.
        int tx = x + W - PAD;
        for (int i = tabs.length - 1; i >= 0; i--) {
            int tabW = Math.max(22, Ui.width(f_96547_, tabs[i], TINY) + 4);
            tx -= tabW;
            boolean on = i == litTab();
            g.m_280509_(tx, frameTop + 5, tx + tabW, frameTop + 18, on ? 0xFFB58CFF : 0xFF2A2F3A);
            Ui.text(g, f_96547_, Component.m_237113_(tabs[i]).m_130940_(ChatFormatting.BOLD),
                    tx + (tabW - Ui.width(f_96547_, tabs[i], TINY)) / 2, frameTop + 9, on ? 0xFF10151C : 0xFF9AA3B5, TINY);
            int which = i;
            if (guide == null) {
                // Uses y rather than frameTop. The two are equal here, because hits are only added
                // when no guide is open and off is 0.
                hits.add(new Ui.Hit(tx, y + 5, tabW, 13, () -> showTab(which)));
            }
            // Two-pixel gap between tabs, however wide each label is.
            tx -= 2;
        }
        // The title fills whatever the tabs left; when it would be drawn too small,
        // the short title is used instead.
        int room = tx - x - PAD - 2;
        Component title = Component.m_237113_(Tr.t("admin.title")).m_130940_(ChatFormatting.BOLD);
        float titleScale = Math.min(1.0F, (float) room / Math.max(1, f_96547_.m_92852_(title)));
        if (titleScale < 0.55F) {
            title = Component.m_237113_(Tr.t("admin.title_short")).m_130940_(ChatFormatting.BOLD);
            titleScale = Math.min(1.0F, (float) room / Math.max(1, f_96547_.m_92852_(title)));
        }
        // Nudges a scaled-down title down so it stays roughly centred; for example, scale 0.5
        // moves it 2 pixels.
        Ui.text(g, f_96547_, title, x + PAD, frameTop + 7 + Math.round((1.0F - titleScale) * 3), 0xFFB58CFF, titleScale);

        if (guide != null) {
            renderGuide(g, x, y, mx, my, partial);
            return;
        }

        renderTab(g, x, y, mx, my, partial);
    }

    /**
     * Called only when a guide exists. The guide frame is drawn last so its hits land after the
     * panel's.
     */
    private void renderGuide(GuiGraphics g, int x, int y, int mx, int my, float partial) {
        if (guide.custom()) {
            guide.renderCustom(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
        } else {
            // Draw the real panel, but give it only the space above the guide's footer
            // and drop any hits that fall into it.
            int before = hits.size();
            // Clips the panel to y + 20 through y + 186. The following loop removes panel hits
            // whose top lies at or below that footer line.
            Ui.scissor(g, x, y + 20, x + W, y + H - 24);
            renderTab(g, x, y, mx, my, partial);
            g.m_280618_();
            int footer = y + H - 24;
            for (int i = hits.size() - 1; i >= before; i--) {
                if (hits.get(i).y() >= footer) hits.remove(i);
            }
        }
        guide.renderFrame(g, x, y, mx, my, hits);
    }

    /**
     * Each tab draws its content and then the screen widgets on top. The log overlay comes after
     * the widgets so it sits above them. The rules footer is hidden while the guide supplies its
     * own.
     */
    private void renderTab(GuiGraphics g, int x, int y, int mx, int my, float partial) {
        if (tab == STAFF) {
            staff.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == DROPS) {
            drops.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == SERVERS) {
            servers.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == ROOMS) {
            rooms.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == MOBS) {
            mobs.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == SUPPORT) {
            support.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == CLIENTS) {
            clients.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == CHUNKS) {
            chunks.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == AFK) {
            afk.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            return;
        }
        if (tab == LOG) {
            log.render(g, x, y, mx, my, hits);
            super.m_88315_(g, mx, my, partial);
            log.overlay(g, x, y, mx, my, hits);
            return;
        }
        drawList(g, x, y, mx, my);
        drawPane(g, x, y, mx, my);
        if (guide == null) drawFooter(g, x, y, mx, my);
        super.m_88315_(g, mx, my, partial);
    }

    private void drawList(GuiGraphics g, int x, int y, int mx, int my) {
        int lx = x + LIST_X;
        int ly = y + LIST_Y;
        Ui.inset(g, lx, ly, LIST_W, LIST_H);

        // Example: rowsH = 158 - 12 - 4 = 142. Twenty rules plus the popup row give contentH =
        // 252, so scroll can reach 110.
        int rowsH = LIST_H - ROW_H - 4;
        List<RuleSet.Rule> rules = view.rules();
        int contentH = (rules.size() + 1) * ROW_H;
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, contentH - rowsH));

        Ui.scissor(g, lx + 1, ly + 1, lx + LIST_W - 1, ly + 1 + rowsH);
        // The popup row is always first; rule rows follow one ROW_H apart.
        int ry = ly + 2 - listScroll;
        row(g, lx, ry, POPUP, Component.m_237113_(Tr.t("rules.popup_text")).m_130940_(ChatFormatting.BOLD),
                0xFFB58CFF, mx, my, ly, rowsH);
        for (int i = 0; i < rules.size(); i++) {
            ry += ROW_H;
            String title = Ui.fit(f_96547_, rules.get(i).title(), LIST_W - 22, SMALL);
            row(g, lx, ry, i, Component.m_237113_(title), 0xFFE6EAF2, mx, my, ly, rowsH);
            Ui.text(g, f_96547_, Integer.toString(i + 1), lx + 5, ry + 3, 0xFFB58CFF, SMALL);
        }
        g.m_280618_();

        // The add row sits below the clipped area at ly + 145, so it never scrolls. At 20 rules it
        // turns grey and gets no hit.
        int ay = ly + LIST_H - ROW_H - 1;
        boolean full = rules.size() >= 20;
        boolean hover = !full && mx >= lx && mx < lx + LIST_W && my >= ay && my < ay + ROW_H;
        if (hover) g.m_280509_(lx + 1, ay, lx + LIST_W - 1, ay + ROW_H, 0x22B58CFF);
        Ui.text(g, f_96547_, Component.m_237113_(Tr.t("rules.add_rule")).m_130940_(ChatFormatting.BOLD), lx + 5, ay + 3, full ? 0xFF9AA3B5 : 0xFFB58CFF, SMALL);
        String count = Tr.t("rules.count", rules.size(), 20);
        Ui.text(g, f_96547_, count, lx + LIST_W - 5 - Ui.width(f_96547_, count, TINY), ay + 4, 0xFF9AA3B5, TINY);
        if (!full) hits.add(new Ui.Hit(lx, ay, LIST_W, ROW_H, this::addRule));
    }

    /**
     * The hover test and the hit are both limited to the visible list area, so a row scrolled out
     * of view cannot be clicked through the inset border or the add row.
     */
    private void row(GuiGraphics g, int lx, int ry, int index, Component label, int colour,
                     int mx, int my, int ly, int rowsH) {
        boolean sel = index == selected;
        if (sel) {
            g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + ROW_H, 0xFF1B2230);
            g.m_280509_(lx + 1, ry, lx + 3, ry + ROW_H, 0xFFB58CFF);
        } else if (mx >= lx && mx < lx + LIST_W && my >= ry && my < ry + ROW_H
                && my >= ly && my < ly + 1 + rowsH) {
            g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + ROW_H, 0x22B58CFF);
        }
        // Rule rows are indented to leave room for their number.
        Ui.text(g, f_96547_, label, lx + (index == POPUP ? 5 : 15), ry + 3, colour, SMALL);
        int top = Math.max(ry, ly + 1);
        int bottom = Math.min(ry + ROW_H, ly + 1 + rowsH);
        if (bottom > top) hits.add(new Ui.Hit(lx, top, LIST_W, bottom - top, () -> pick(index)));
    }

    private void drawPane(GuiGraphics g, int x, int y, int mx, int my) {
        int px = x + PANE_X;
        // Labels sit 8 pixels above the boxes that rebuild places, and each shows used/max.
        if (selected == POPUP) {
            label(g, px, y + 22, Tr.t("rules.heading"), fHeading.length(), 32);
            label(g, px, y + 46, Tr.t("rules.intro"), fIntro.length(), 160);
            label(g, px, y + 105, Tr.t("rules.leave_message"), fLeave.length(), 160);
        } else {
            label(g, px, y + 22, Tr.t("rules.title"), fTitle.length(), 48);
            label(g, px, y + 46, Tr.t("rules.text"), fText.length(), 400);
            int ky = y + 164;
            int n = view.rules().size();
            // Up is enabled only below the first rule and down only above the last. Delete is
            // always enabled because its first click only arms it.
            key(g, px, ky, 26, Tr.t("rules.up"), KeyStyle.PLAIN, selected > 0, mx, my, () -> move(-1));
            key(g, px + 30, ky, 34, Tr.t("rules.down"), KeyStyle.PLAIN, selected < n - 1, mx, my, () -> move(1));
            boolean sure = System.currentTimeMillis() < deleteSureUntil;
            key(g, px + PANE_W - 44, ky, 44, Tr.t(sure ? "rules.sure" : "rules.delete"),
                    sure ? KeyStyle.SURE : KeyStyle.WARN, true, mx, my, this::delete);
        }
        if (System.currentTimeMillis() < noteUntil) {
            String s = Ui.fit(f_96547_, note, PANE_W, TINY);
            Ui.text(g, f_96547_, s, px + PANE_W - Ui.width(f_96547_, s, TINY), y + 180, 0xFF9AA3B5, TINY);
        }
    }

    /**
     * The counter turns yellow once the length reaches the limit.
     */
    private void label(GuiGraphics g, int px, int y, String label, int used, int max) {
        Ui.text(g, f_96547_, label.toUpperCase(Locale.ROOT), px, y, 0xFF9AA3B5, TINY);
        String count = Tr.t("rules.count", used, max);
        Ui.text(g, f_96547_, count, px + PANE_W - Ui.width(f_96547_, count, TINY), y,
                used >= max ? 0xFFFFD23A : 0xFF9AA3B5, TINY);
    }

    private void drawFooter(GuiGraphics g, int x, int y, int mx, int my) {
        // Example: fy = y + 210 - 8 - 14 = y + 188.
        int fy = y + H - PAD - FOOTER_H;
        // A negative agreed count selects the counting wording instead of the agreed wording.
        String status = view.agreed() < 0
                ? Tr.t("rules.version_counting", view.version())
                : Tr.t("rules.version_agreed", view.version(), view.agreed());

        boolean sure = System.currentTimeMillis() < askSureUntil;
        String ask = Tr.t(sure ? "rules.sure" : "rules.ask_again");
        // Width comes from the ask-again label even while "sure" is shown, so the key does not
        // change size when armed.
        int askW = Ui.width(f_96547_, Tr.t("rules.ask_again"), TINY) + 16;
        String preview = Tr.t("rules.preview");
        int previewW = Math.max(46, Ui.width(f_96547_, preview, TINY) + 16);
        // Keys are placed right to left with 4-pixel gaps: ask again, preview, then the setup
        // guide. The status text gets what remains on the left.
        key(g, x + W - PAD - askW, fy, askW, ask, sure ? KeyStyle.SURE : KeyStyle.WARN,
                true, mx, my, this::askAgain, FOOTER_H);
        key(g, x + W - PAD - askW - 4 - previewW, fy, previewW, preview, KeyStyle.GHOST,
                !view.rules().isEmpty(), mx, my, this::preview, FOOTER_H);
        String setupKey = Tr.t("admin.setup.guide_key");
        int setupW = Ui.width(f_96547_, setupKey, TINY) + 16;
        key(g, x + W - PAD - askW - 4 - previewW - 4 - setupW, fy, setupW, setupKey, KeyStyle.GHOST, true, mx, my,
                () -> ServerUtilsNetwork.CHANNEL.sendToServer(SetupEditPacket.of(SetupEditPacket.Action.OPEN)),
                FOOTER_H);
        Ui.text(g, f_96547_, Ui.fit(f_96547_, status, W - 4 * PAD - askW - previewW - setupW, TINY), x + PAD, fy + 5,
                0xFF9AA3B5, TINY);
    }

    private enum KeyStyle { PLAIN, WARN, SURE, GHOST }

    /**
     * Same key at the standard KEY_H height of 13.
     */
    private void key(GuiGraphics g, int x, int y, int w, String label, KeyStyle style,
                     boolean enabled, int mx, int my, Runnable action) {
        key(g, x, y, w, label, style, enabled, mx, my, action, KEY_H);
    }

    /**
     * A disabled key is drawn with grey text and adds no hit, so it ignores clicks. The label is
     * centred; for example, h 13 gives a text offset of (13 - 5) / 2 = 4.
     */
    private void key(GuiGraphics g, int x, int y, int w, String label, KeyStyle style,
                     boolean enabled, int mx, int my, Runnable action, int h) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        int bg;
        int fg;
        switch (style) {
            case WARN -> {
                bg = hover ? 0xFF4A3030 : 0xFF3A2A2A;
                fg = 0xFFFF8F86;
                g.m_280509_(x, y, x + w, y + h, bg);
                Ui.frame(g, x, y, w, h, 0xFFD63B2F);
            }
            case SURE -> {
                bg = 0xFFD63B2F;
                fg = 0xFFFFFFFF;
                g.m_280509_(x, y, x + w, y + h, bg);
            }
            case GHOST -> {
                bg = hover ? 0x222A2F3A : 0x00000000;
                fg = 0xFF9AA3B5;
                if (hover) g.m_280509_(x, y, x + w, y + h, bg);
                Ui.frame(g, x, y, w, h, 0xFF2A2F3A);
            }
            default -> {
                bg = hover ? 0xFF3A404C : 0xFF2A2F3A;
                fg = 0xFFE6EAF2;
                g.m_280509_(x, y, x + w, y + h, bg);
            }
        }
        if (!enabled) fg = 0xFF5A6170;
        String s = Ui.fit(f_96547_, label, w - 6, TINY);
        Ui.text(g, f_96547_, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
                x + (w - Ui.width(f_96547_, s, TINY)) / 2, y + (h - 5) / 2, fg, TINY);
        if (enabled) hits.add(new Ui.Hit(x, y, w, h, action));
    }

    /**
     * Saves the current rule first, then flags that the rule the server adds should be selected
     * when the next snapshot arrives.
     */
    private void addRule() {
        save();
        selectLastOnView = true;
        send(new AdminRulesPacket(AdminRulesPacket.Action.ADD, -1, Tr.t("rules.new_rule"), "", ""));
    }

    /**
     * The step travels as text in the title slot. moveFollow lets the selection follow the rule
     * once the server replies.
     */
    private void move(int delta) {
        save();
        moveFollow = delta;
        send(new AdminRulesPacket(AdminRulesPacket.Action.MOVE, selected, Integer.toString(delta), "", ""));
    }

    /**
     * The first click arms for SURE_MS; a second click within that time sends the delete. Unsaved
     * text is dropped so it cannot be written over whichever rule takes the deleted one's index.
     */
    private void delete() {
        long now = System.currentTimeMillis();
        if (now >= deleteSureUntil) {
            deleteSureUntil = now + SURE_MS;
            return;
        }
        deleteSureUntil = 0;
        dirty = false;
        send(new AdminRulesPacket(AdminRulesPacket.Action.DELETE, selected, "", "", ""));
    }

    /**
     * Same two-click confirm as delete, but pending edits are saved before asking.
     */
    private void askAgain() {
        long now = System.currentTimeMillis();
        if (now >= askSureUntil) {
            askSureUntil = now + SURE_MS;
            return;
        }
        askSureUntil = 0;
        save();
        send(AdminRulesPacket.of(AdminRulesPacket.Action.ASK_AGAIN));
    }

    /**
     * Saves first, then opens RulesScreen on the last snapshot's rule set, with this screen passed
     * as its parent.
     */
    private void preview() {
        save();
        com.tortavik.bsp_server_utilities.rules.RuleSet shown
                = view.ruleSet();
        f_96541_.m_91152_(new RulesScreen(
                com.tortavik.bsp_server_utilities.network.RulesOpenPacket.of(shown, true, 0L), this));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            for (Ui.Hit hit : List.copyOf(hits)) {
                if (hit.contains(mx, my)) {
                    m_7522_(null);
                    hit.action().run();
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (tab == STAFF) return staff.scroll(delta);
        if (tab == LOG) return log.scroll(mx, delta);
        if (tab == AFK) return afk.scroll(delta);
        if (tab == CHUNKS) return chunks.scroll(delta);
        if (tab == DROPS) return drops.scroll(delta);
        if (tab == CLIENTS) return clients.scroll(mx, delta);
        if (tab == SERVERS) return servers.scroll(delta);
        if (tab == ROOMS) return rooms.scroll(mx, delta);
        if (tab == MOBS) return mobs.scroll(mx, my, delta);
        if (tab == SUPPORT) return super.m_6050_(mx, my, delta);
        int lx = left() + LIST_X;
        int ly = top() + LIST_Y;
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + LIST_H) {
            listScroll -= (int) Math.signum(delta) * ROW_H;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

}
