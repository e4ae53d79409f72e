/*
 * Drives an admin tab that lists every owner of rooms with their counts against a limit, and, for
 * one selected owner, lists each room with its state and a free control. Server snapshots arrive
 * through accept and replace the held data. Requests carrying the current pick go out from open,
 * from a 100-tick timer in tick, from a change of selection and from the refresh button, and a
 * confirmed free sends a FREE edit. Each frame, render draws the owner list, the room panel and
 * the bottom bar, adds clickable hit areas to the caller's list, and clamps the scroll offsets
 * that scroll changes. A free needs two clicks on the same room within three seconds, tracked by a
 * room key and a deadline rather than by list position.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.AdminRoomsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminRoomsPacket;
import com.tortavik.bsp_server_utilities.network.RoomsViewPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Rooms tab: every owner holding rooms on one side; the chosen owner's
 * rooms, and a two-click free, on the other.
 *
 * <p>Reads {@link AdminRoomsPacket} snapshots and sends nothing but
 * {@link AdminRoomsEditPacket} back.
 */
final class RoomsTab {

    /**
     * Layout in px relative to the tab origin: the owner panel spans x 8 to 174 and the room panel
     * x 180 to 336, both 158 tall from y 22, with 10 px rows.
     */
    private static final int LEFT_X = 8;
    private static final int TOP = 22;
    private static final int LEFT_W = 166;
    private static final int BOX_H = 158;
    private static final int RIGHT_X = 180;
    private static final int RIGHT_W = 156;
    private static final int ROW = 10;
    /** Re-ask for fresh data every 5 s while open. */
    private static final int REFRESH_TICKS = 100;
    /** How long the confirm on a free stays live after the first press. */
    private static final long SURE_MS = 3_000L;
    /** How long a note stays in the footer. */
    private static final long NOTE_MS = 4_000L;

    /**
     * Text scales passed to Ui.text: TINY for heads and columns, SMALL for owner names.
     */
    private static final float TINY = 0.6f;
    private static final float SMALL = 0.7f;

    private static final int RED = 0xFFFF6B5C;
    private static final int AMBER = 0xFFF2B544;
    private static final int OFF = 0xFF5A6170;
    private static final int PICKED = 0xFF1B2230;

    /**
     * Supplies the font and takes the search box as a widget.
     */
    private final AdminScreen host;

    /**
     * Null until the first snapshot arrives; each draw method checks it before reading anything
     * from the server.
     */
    private @Nullable AdminRoomsPacket data;
    /** The owner whose rooms are drawn; {@link AdminRoomsPacket#NONE} → nobody chosen. */
    private UUID picked = AdminRoomsPacket.NONE;
    /**
     * Already stripped and lowercased by the search box responder; empty means no filter.
     */
    private String query = "";
    /**
     * Row offsets into the owner and room lists; scroll moves them freely and drawing clamps them
     * back into range.
     */
    private int ownerScroll;
    private int roomScroll;
    /**
     * Ticks left until the next timed refresh.
     */
    private int refreshIn;

    /** The room awaiting its second click, keyed so the list can move under it. */
    private String sureKey = "";
    /**
     * Wall-clock deadline in ms for the confirm on sureKey.
     */
    private long sureUntil;
    /** The footer's last line and when it stops showing. */
    private String note = "";
    private long noteUntil;

    /** Where the two panels were last drawn, so {@link #scroll} knows which is under the wheel. */
    private int drawnX;

    /**
     * Null until addWidgets builds it.
     */
    private @Nullable EditBox searchBox;

    RoomsTab(AdminScreen host) {
        this.host = host;
    }

    /** First asked once the tab has the screen; the reply lands in {@link #accept}. */
    void open() {
        refreshIn = REFRESH_TICKS;
        // Sends the current pick, so reopening the tab gets that owner's rooms back straight away.
        send(AdminRoomsEditPacket.of(AdminRoomsEditPacket.Action.OPEN, picked));
    }

    /** Ask again; also run on a timer from {@link #tick}. */
    private void refresh() {
        refreshIn = REFRESH_TICKS;
        send(AdminRoomsEditPacket.of(AdminRoomsEditPacket.Action.REFRESH, picked));
    }

    private static void send(AdminRoomsEditPacket p) {
        ServerUtilsNetwork.CHANNEL.sendToServer(p);
    }

    /**
     * A fresh snapshot in. Its note is only shown when the snapshot is for the
     * owner currently picked.
     */
    void accept(AdminRoomsPacket p) {
        this.data = p;
        // The held snapshot is replaced either way, but a note from a reply to an earlier pick is
        // dropped so it is never shown against a different owner.
        if (p.picked().equals(picked)) {
            String n;
            switch (p.note()) {
                case "freed" -> n = Tr.t("rooms_admin.note_freed", p.graceDays());
                case "placed" -> n = Tr.t("rooms_admin.note_placed");
                case "grace" -> n = Tr.t("rooms_admin.note_grace");
                case "gone" -> n = Tr.t("rooms_admin.note_gone");
                default -> n = "";
            }
            // An unrecognised note code maps to an empty string and leaves any current note and
            // its deadline untouched.
            if (!n.isEmpty()) {
                this.note = n;
                this.noteUntil = System.currentTimeMillis() + NOTE_MS;
            }
        }
    }

    void tick() {
        // The box exists only after addWidgets has run, so it is skipped until then.
        if (searchBox != null) searchBox.m_94120_();
        // Pre-decrement: from 100 the refresh fires on the 100th tick, and refresh sets the
        // counter back to 100. Open, pick and a confirmed free also reset it, which pushes the
        // next timed request out.
        if (--refreshIn <= 0) refresh();
    }

    void addWidgets(int x, int y) {
        searchBox = new EditBox(host.font(), x + LEFT_X + 3, y + TOP + 3, LEFT_W - 6, 11,
                Component.m_237113_(Tr.t("rooms_admin.find")));
        searchBox.m_94199_(16);
        searchBox.m_257771_(Component.m_237113_(Tr.t("rooms_admin.find"))
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Restores the last query, so rebuilding the widgets keeps the filter text.
        searchBox.m_94144_(query);
        searchBox.m_94151_(s -> {
            // The query is normalised once here, so shown compares without redoing it; any edit
            // sends the owner list back to the top.
            query = s.strip().toLowerCase(Locale.ROOT);
            ownerScroll = 0;
        });
        host.add(searchBox);
    }

    /**
     * Drawing also fills hits with this frame's click areas: one per owner row, one per live free
     * button, and the refresh button.
     */
    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        // Remembers the tab's left edge, so scroll, which gets only the cursor x, can tell the
        // panels apart.
        drawnX = x;
        drawOwners(g, x, y, mx, my, hits);
        drawRooms(g, x, y, mx, my, hits);
        drawFooter(g, x, y, hits);
    }

    // ------------------------------------------------------------------------
    // Who owns what
    // ------------------------------------------------------------------------

    /** An owner with no name is shown as unknown. */
    private static String ownerName(AdminRoomsPacket.Owner o) {
        return o.name().isEmpty() ? Tr.t("rooms_admin.unknown") : o.name();
    }

    private List<AdminRoomsPacket.Owner> shown() {
        if (data == null) return List.of();
        // With no query the snapshot's own list is returned rather than a copy.
        if (query.isEmpty()) return data.owners();
        List<AdminRoomsPacket.Owner> out = new ArrayList<>();
        for (AdminRoomsPacket.Owner o : data.owners()) {
            // An owner matches when the lowercased name contains the query or the UUID text starts
            // with it; UUID.toString is lowercase hex, so an id prefix typed in either case
            // matches.
            if (o.name().toLowerCase(Locale.ROOT).contains(query)
                    || o.id().toString().startsWith(query)) out.add(o);
        }
        return out;
    }

    private void drawOwners(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LEFT_X;
        int ly = y + TOP;
        Ui.inset(g, lx, ly, LEFT_W, BOX_H);

        // Column heads.
        int hy = ly + 18;
        // Column x offsets inside the owner panel; the servers head is fitted to what is left
        // before the edge, 166 - 142 - 3 = 21 px.
        int cRooms = lx + 84;
        int cOver = lx + 116;
        int cServers = lx + 142;
        Ui.text(g, font, Tr.t("rooms_admin.owner").toUpperCase(Locale.ROOT),
                lx + 5, hy, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("rooms_admin.rooms").toUpperCase(Locale.ROOT),
                cRooms, hy, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("rooms_admin.over").toUpperCase(Locale.ROOT),
                cOver, hy, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Ui.fit(font, Tr.t("rooms_admin.servers").toUpperCase(Locale.ROOT),
                        LEFT_W - (cServers - lx) - 3, TINY),
                cServers, hy, 0xFF9AA3B5, TINY);

        // Column heads draw even before the first snapshot; rows wait for data.
        if (data == null) return;
        List<AdminRoomsPacket.Owner> owners = shown();
        int top = ly + 27;
        // Rows below the heads: (158 - 27 - 4) / 10 = 12 whole rows fit.
        int visible = (BOX_H - 27 - 4) / ROW;
        if (owners.isEmpty()) {
            // Tells a server with no owners apart from a search that filters every owner out.
            String empty = data.owners().isEmpty()
                    ? Tr.t("rooms_admin.none") : Tr.t("rooms_admin.no_match");
            Ui.text(g, font, Ui.fit(font, empty, RIGHT_W, TINY),
                    lx + 5, top + 2, 0xFF9AA3B5, TINY);
            return;
        }
        // Clamps here, after scroll may have pushed the offset out of range: with 20 owners and 12
        // visible it stays within 0..8, and with 12 or fewer owners it is forced to 0.
        ownerScroll = Math.max(0, Math.min(ownerScroll, Math.max(0, owners.size() - visible)));

        int limit = data.limit();
        // Stops at the visible row count or the end of the list, whichever comes first.
        for (int i = 0; i < visible && ownerScroll + i < owners.size(); i++) {
            AdminRoomsPacket.Owner o = owners.get(ownerScroll + i);
            int ry = top + i * ROW;
            // The picked row gets a solid fill and a side stripe; other rows only get a faint fill
            // while under the cursor.
            boolean on = o.id().equals(picked);
            if (on) {
                g.m_280509_(lx + 1, ry, lx + LEFT_W - 1, ry + ROW, PICKED);
                g.m_280509_(lx + 1, ry, lx + 3, ry + ROW, 0xFFB58CFF);
            } else if (mx >= lx && mx < lx + LEFT_W && my >= ry && my < ry + ROW) {
                g.m_280509_(lx + 1, ry, lx + LEFT_W - 1, ry + ROW, 0x22B58CFF);
            }

            // Name width is capped at the gap before the rooms column, 84 - 9 = 75 px; an unnamed
            // owner shows the unknown label in italics and in the heading colour.
            String name = Ui.fit(font, ownerName(o), cRooms - lx - 9, SMALL);
            Ui.text(g, font, Component.m_237113_(name).m_130940_(
                            o.name().isEmpty() ? ChatFormatting.ITALIC : ChatFormatting.BOLD),
                    lx + 5, ry + 1, o.name().isEmpty() ? 0xFF9AA3B5 : 0xFFE6EAF2, SMALL);

            // How many out of how many; bare when the cap is off, or for them.
            String rooms = limit <= 0 || o.exempt()
                    ? Integer.toString(o.count())
                    : o.count() + " / " + limit;
            // With a limit of 2, an owner with 3 rooms reads "3 / 2"; with the limit at 0 or
            // below, or for an exempt owner, it reads just "3".
            Ui.text(g, font, rooms, cRooms, ry + 2, 0xFFE6EAF2, TINY);

            int over = o.over(limit);
            // Exempt is checked first, so an exempt owner shows the exempt label whatever over
            // returns; otherwise a positive value shows as "+n" and anything else as a dot.
            if (o.exempt()) {
                Ui.text(g, font, Tr.t("rooms_admin.exempt"), cOver, ry + 2, 0xFFB58CFF, TINY);
            } else if (over > 0) {
                Ui.text(g, font, Component.m_237113_("+" + over).m_130940_(ChatFormatting.BOLD),
                        cOver, ry + 2, RED, TINY);
            } else {
                Ui.text(g, font, "·", cOver, ry + 2, 0xFF9AA3B5, TINY);
            }

            Ui.text(g, font, Integer.toString(o.servers()), cServers, ry + 2, 0xFF9AA3B5, TINY);

            UUID id = o.id();
            // The whole row is one hit area that selects this owner.
            hits.add(new Ui.Hit(lx, ry, LEFT_W, ROW, () -> pick(id)));
        }
    }

    private void pick(UUID id) {
        if (id.equals(picked)) return; // the list ticks every 5 s; don't re-fetch it for nothing
        picked = id;
        // A new owner means a new room list, so the room scroll returns to the top and any armed
        // confirm is dropped before asking for that owner's rooms.
        roomScroll = 0;
        sureKey = "";
        refresh();
    }

    // ------------------------------------------------------------------------
    // The chosen owner's rooms
    // ------------------------------------------------------------------------

    private @Nullable AdminRoomsPacket.Owner pickedOwner() {
        if (data == null) return null;
        // Searches the full owner list, not the filtered one, so a search that hides the picked
        // owner still leaves their rooms on the right.
        for (AdminRoomsPacket.Owner o : data.owners()) if (o.id().equals(picked)) return o;
        return null;
    }

    private void drawRooms(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int px = x + RIGHT_X;
        int py = y + TOP;
        Ui.inset(g, px, py, RIGHT_W, BOX_H);

        AdminRoomsPacket.Owner owner = pickedOwner();
        // The room list belongs to data.picked, so rooms are drawn only once a snapshot for the
        // current pick has arrived; between a click and its reply the placeholder shows instead of
        // the previous owner's rooms.
        boolean current = data != null && data.picked().equals(picked)
                && !AdminRoomsPacket.NONE.equals(picked);
        // owner is null when nothing is picked or when the picked owner has dropped out of the
        // snapshot's owner list.
        if (owner == null || !current) {
            // Nobody chosen, or the snapshot hasn't caught up with the pick yet.
            Ui.text(g, font, Ui.fit(font, Tr.t("rooms_admin.pick"), RIGHT_W - 10, TINY),
                    px + 5, py + 5, 0xFF9AA3B5, TINY);
            drawFoot(g, px, py, null);
            return;
        }

        // The header: who this is, and by how much they are over.
        int limit = data.limit();
        String head = Tr.t("rooms_admin.picked", ownerName(owner), data.rooms().size())
                .toUpperCase(Locale.ROOT);
        int over = owner.over(limit);
        // A positive excess takes the right side of the header; failing that, an exempt owner
        // shows the exempt label, and otherwise nothing shows there.
        String overText = over > 0
                ? Tr.t("rooms_admin.over_by", over)
                : owner.exempt() ? Tr.t("rooms_admin.exempt") : "";
        int ow = Ui.width(font, overText, TINY);
        // The header is trimmed to the panel width, less a 14 px margin and the width of that
        // right-hand label, so the two never overlap.
        Ui.text(g, font, Component.m_237113_(Ui.fit(font, head, RIGHT_W - 14 - ow, TINY))
                        .m_130940_(ChatFormatting.BOLD),
                px + 5, py + 5, 0xFFB58CFF, TINY);
        if (!overText.isEmpty()) {
            Ui.text(g, font, overText, px + RIGHT_W - 5 - ow, py + 5,
                    over > 0 ? RED : 0xFFB58CFF, TINY);
        }

        List<RoomsViewPacket.Room> rooms = data.rooms();
        int top = py + 15;
        // Leaves room for the footer under the list.
        int visible = (BOX_H - 15 - 20) / ROW;
        // (158 - 15 - 20) / 10 = 12 rows fit above the footer band; the offset is clamped the same
        // way as the owner list.
        roomScroll = Math.max(0, Math.min(roomScroll, Math.max(0, rooms.size() - visible)));

        // Columns: size at the left edge, then name, server and state, then a 22 px action cell
        // that ends 3 px short of the right border.
        int cName = px + 18;
        int cServer = px + 60;
        int cState = px + 98;
        int cKey = px + RIGHT_W - 25;

        // What the cursor is on, for the explanation under the list.
        RoomsViewPacket.Room hovered = null;
        // Read once per frame, so every row judges its confirm window against the same instant.
        long now = System.currentTimeMillis();
        for (int i = 0; i < visible && roomScroll + i < rooms.size(); i++) {
            RoomsViewPacket.Room r = rooms.get(roomScroll + i);
            int ry = top + i * ROW;
            // Keyed by server and coordinates rather than row index, so a refresh that reorders or
            // scrolls the list keeps the confirm on the same room, e.g. "lobby|12|-40".
            String key = r.server() + "|" + r.x() + "|" + r.z();
            // An expired confirm is never cleared by a timer; it simply stops matching once now
            // passes sureUntil.
            boolean sure = key.equals(sureKey) && now < sureUntil;

            boolean hover = mx >= px && mx < px + RIGHT_W && my >= ry && my < ry + ROW;
            // A row awaiting its second click keeps the highlight even after the cursor leaves it.
            if (hover || sure) g.m_280509_(px + 1, ry, px + RIGHT_W - 1, ry + ROW, PICKED);
            if (hover) hovered = r;

            Ui.text(g, font, Integer.toString(r.size()), px + 5, ry + 2, 0xFFE6EAF2, TINY);

            boolean named = !r.name().isEmpty();
            Ui.text(g, font, Component.m_237113_(Ui.fit(font,
                            named ? r.name() : "·", cServer - cName - 3, TINY))
                            .m_130940_(named ? ChatFormatting.BOLD : ChatFormatting.RESET),
                    cName, ry + 2, named ? 0xFFE6EAF2 : 0xFF9AA3B5, TINY);

            // Rooms on the snapshot's own server are drawn in a different colour from rooms
            // elsewhere.
            boolean here = r.here(data.server());
            Ui.text(g, font, Ui.fit(font, r.server(), cState - cServer - 3, TINY),
                    cServer, ry + 2, here ? 0xFFB58CFF : 0xFF9AA3B5, TINY);

            // Placed / Grace — written as it stands, never as an action.
            String state;
            int stateColour = 0xFF9AA3B5;
            // Grace outranks the machine count, so a room in grace shows its days left even when
            // machines are recorded.
            if (r.grace()) {
                // Rounds the time left up to whole days with a floor of 1: 1 ms gives 1, exactly
                // 86,400,000 ms gives 1, 86,400,001 ms gives 2, and zero still shows 1.
                long days = Math.max(1, (r.graceLeftMs() + 86_399_999L) / 86_400_000L);
                state = Tr.t("rooms_admin.grace", days);
                stateColour = AMBER;
            } else if (r.machines() > 1) {
                state = Tr.t("rooms_admin.placed_n", r.machines());
            } else if (r.machines() == 1) {
                state = Tr.t("rooms_admin.placed");
            } else {
                state = Tr.t("rooms_admin.not_placed");
            }
            Ui.text(g, font, Ui.fit(font, state, cKey - cState - 3, TINY),
                    cState, ry + 2, stateColour, TINY);

            // give selects the action cell, and only 0 registers a hit: 0 is a live free button, 1
            // draws the word in the OFF colour with no action, 2 shows the there label, and any
            // other value shows a dot.
            switch (r.give()) {
                case 0 -> {
                    if (sure) {
                        g.m_280509_(cKey, ry + 1, cKey + 22, ry + ROW - 1, 0xFFD63B2F);
                        String s = Tr.t("rooms_admin.sure");
                        // The confirm label is fitted to 20 px and centred in the 22 px cell, so a
                        // 12 px label starts 5 px in.
                        Ui.text(g, font, Component.m_237113_(Ui.fit(font, s, 20, TINY))
                                        .m_130940_(ChatFormatting.BOLD),
                                cKey + (22 - Ui.width(font, s, TINY)) / 2, ry + 2, 0xFFFFFFFF, TINY);
                    } else {
                        Ui.text(g, font, Component.m_237113_(Tr.t("rooms_admin.free"))
                                        .m_130940_(ChatFormatting.BOLD),
                                cKey + 2, ry + 2, RED, TINY);
                    }
                    // The click carries this row's room and key, so free can tell a second click
                    // on the same room from a first click on another.
                    hits.add(new Ui.Hit(cKey, ry, 22, ROW, () -> free(r, key)));
                }
                case 1 -> Ui.text(g, font, Tr.t("rooms_admin.free"), cKey + 2, ry + 2, OFF, TINY);
                case 2 -> Ui.text(g, font, Ui.fit(font, Tr.t("rooms_admin.there"), 22, TINY),
                        cKey + 2, ry + 2, 0xFF9AA3B5, TINY);
                default -> Ui.text(g, font, "·", cKey + 2, ry + 2, 0xFF9AA3B5, TINY);
            }
        }

        drawFoot(g, px, py, hovered);
    }

    /** The panel's footer: a recent note, the hovered room's details, or a hint. */
    private void drawFoot(GuiGraphics g, int px, int py, @Nullable RoomsViewPacket.Room r) {
        Font font = host.font();
        // Three 6 px lines sit in the bottom 20 px of the panel, the band the room list leaves
        // free.
        int fy = py + BOX_H - 20;
        int w = RIGHT_W - 10;

        List<String> lines = new ArrayList<>();
        int colour = 0xFF9AA3B5;
        // A live note wins over hover details, and hover details win over the hint.
        if (System.currentTimeMillis() < noteUntil) {
            lines.addAll(Ui.wrap(font, note, w, TINY));
            colour = 0xFFE6EAF2;
        } else if (r != null && data != null) {
            lines.add(Tr.t("rooms_admin.detail", r.x(), r.z(), r.server()));
            // For a room in grace, the second line names the cause through reasonKey and gives the
            // days left, rounded up as in the list.
            if (r.grace()) {
                // The reason the grace opened, not just that it did.
                String whyKey = "rooms.reason." + reasonKey(r.reason());
                String why = Tr.t(whyKey);
                long days = Math.max(1, (r.graceLeftMs() + 86_399_999L) / 86_400_000L);
                lines.add(Tr.t("rooms_admin.detail_grace", why, days));
            } else if (r.give() == 1 || r.machines() > 0) {
                lines.add(r.machines() > 1
                        ? Tr.t("rooms_admin.detail_machines", r.machines(), r.machine())
                        : Tr.t("rooms_admin.detail_machine", r.machine()));
            } else if (r.give() == 2) {
                lines.add(Tr.t("rooms_admin.why_elsewhere", r.server()));
            }
            // Say why a placed room can't be freed.
            if (r.give() == 1) lines.add(Tr.t("rooms_admin.why_placed"));
        } else {
            lines.addAll(Ui.wrap(font, Tr.t("rooms_admin.hover"), w, TINY));
        }
        // Only the first three lines are drawn, so a note that wraps longer is cut off; the detail
        // branch adds at most three.
        for (int i = 0; i < lines.size() && i < 3; i++) {
            Ui.text(g, font, Ui.fit(font, lines.get(i), w, TINY), px + 5, fy + i * 6, colour, TINY);
        }
    }

    private static String reasonKey(String reason) {
        // Any reason outside the known set falls back to "destroyed", so the translation key is
        // always one of the listed ones.
        return switch (reason) {
            case "burnt", "exploded", "cactus", "crushed", "destroyed", "despawned",
                 "cleared", "void", "inside", "given_back", "freed" -> reason;
            default -> "destroyed";
        };
    }

    /**
     * One click asks, the second sends the free to the server.
     * The note in the next snapshot reports what it did.
     */
    private void free(RoomsViewPacket.Room r, String key) {
        long now = System.currentTimeMillis();
        // A first press, a press on a different room, or a press after the 3 s window arms the
        // confirm on this room and sends nothing; only a second press on the same key inside the
        // window goes on.
        if (!key.equals(sureKey) || now >= sureUntil) {
            sureKey = key;
            sureUntil = now + SURE_MS;
            return;
        }
        // Disarms before sending, so a further click starts over instead of sending again.
        sureKey = "";
        sureUntil = 0;
        // Everything on the screen may change under this. Ask again after it lands.
        refreshIn = REFRESH_TICKS;
        // Only the owner and the x and z go out; the server part of the key stays on the client.
        send(new AdminRoomsEditPacket(AdminRoomsEditPacket.Action.FREE, picked, r.x(), r.z()));
    }

    // ------------------------------------------------------------------------
    // Stale servers / Refresh
    // ------------------------------------------------------------------------

    private void drawFooter(GuiGraphics g, int x, int y, List<Ui.Hit> hits) {
        Font font = host.font();
        // The bottom bar sits below both panels at y + 158 + 52 - 8 - 14 = y + 188, in a 14 px
        // strip.
        int fy = y + BOX_H + 52 - 8 - 14;

        String refreshLabel = Tr.t("rooms_admin.refresh");
        int rw = Ui.width(font, refreshLabel, TINY) + 16;
        // The refresh button is right-aligned 8 px inside a 344 px width, and its width is the
        // label plus 8 px of padding on each side.
        int rx = x + 344 - 8 - rw;
        Ui.frame(g, rx, fy, rw, 14, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(refreshLabel).m_130940_(ChatFormatting.BOLD),
                rx + 8, fy + 5, 0xFF9AA3B5, TINY);
        // The button sends OPEN through open rather than REFRESH, and it also resets the timer.
        hits.add(new Ui.Hit(rx, fy, rw, 14, this::open));

        if (data == null) return;
        // The two info lines get the width left of the button, less 8 px margins on each side.
        int w = rx - x - 16;
        // A limit of zero or below shows as no limit, matching how the owner rows drop the "/
        // limit" part.
        String limit = data.limit() > 0 ? Integer.toString(data.limit()) : Tr.t("rooms_admin.no_limit");
        String scope = Tr.t(data.network() ? "rooms_admin.scope_network" : "rooms_admin.scope_server");
        Ui.text(g, font, Ui.fit(font, Tr.t("rooms_admin.foot", limit, scope, data.owners().size(),
                data.inGrace()), w, TINY), x + 8, fy + 1, 0xFF9AA3B5, TINY);

        String second = "";
        int colour = 0xFF9AA3B5;
        // Only one second line shows, in this priority: unread data, then stale servers, then the
        // all-heard line on a network scope.
        if (data.unread()) {
            second = Tr.t("rooms_admin.unread");
            colour = AMBER;
        } else if (!data.stale().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (AdminRoomsPacket.Stale s : data.stale()) {
                // Age in whole minutes with a floor of 5: 2 minutes shows 5, and 12.5 minutes
                // shows 12.
                long mins = Math.max(5, s.ageMs() / 60_000L);
                parts.add(Tr.t("rooms_admin.stale", s.server(), mins, s.server()));
            }
            second = String.join(" · ", parts);
            colour = AMBER;
        } else if (data.network()) {
            // Every server reported in.
            second = Tr.t("rooms_admin.heard");
        }
        if (!second.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, second, w, TINY), x + 8, fy + 8, colour, TINY);
        }
    }

    /** The wheel belongs to whichever of the two panels the cursor is over. */
    boolean scroll(double mx, double delta) {
        // Only the direction counts: any positive delta moves one row toward the top, whatever its
        // size.
        int step = (int) Math.signum(delta);
        // Panels split at the room panel's left edge, so the 6 px gap counts as the owner side;
        // offsets can leave range here and are clamped at the next draw.
        if (mx < drawnX + RIGHT_X) ownerScroll -= step;
        else roomScroll -= step;
        // Always reports the wheel as used.
        return true;
    }
}
