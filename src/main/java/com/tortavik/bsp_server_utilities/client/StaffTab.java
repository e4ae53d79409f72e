/*
 * Drives the admin screen's staff tab. It keeps a local copy of the staff roles and the operators
 * flag, which accept fills from each AdminStaffPacket and send pushes back as an
 * AdminStaffEditPacket. render draws the group list, the add row and the operators toggle, then
 * either the roster (drawPeople) or the selected group's editor (drawEditor). Clickable areas are
 * added to the hits list as Ui.Hit entries on each render. Label and hex edits go through edit,
 * which starts a 20-tick countdown that tick or flush turns into a send; other changes send at
 * once. A change of selection or list shape calls host.rebuildTab, so addWidgets recreates the
 * edit boxes for the selected role.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.network.AdminStaffEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminStaffPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Staff tab.
 *
 * <p>Two modes. With no group selected, the body lists the roster with each
 * member's status and the server they are on. Selecting a group opens its
 * editor: LuckPerms group, label, colour, order, and members. The group list
 * stays on the left either way.
 *
 * <p>The body takes the newest packet from the server, except while a label or
 * colour edit is pending, which holds the local copy until it has been sent.
 */
final class StaffTab {

    /**
     * Offsets are relative to the tab origin. The people and editor panes start at PANE_X = 126,
     * to the right of the group list.
     */
    private static final int LIST_X = 8, LIST_Y = 22, LIST_W = 110, LIST_H = 158;
    private static final int PANE_X = LIST_X + LIST_W + 8, PANE_W = 210;

    private static final float TINY = 0.6f, SMALL = 0.7f;
    /**
     * Preset RGB colours without alpha, offered as swatches in the editor. addGroup seeds each new
     * role with the second one.
     */
    private static final int[] SWATCHES = {
        0xFFD23A, 0xB58CFF, 0x19D3B0, 0xFF6B5C, 0x8FE04A,
        0x55FFFF, 0xFF55FF, 0xE6EAF2,
    };

    private final AdminScreen host;
    /**
     * Latest packet from the server, null until the first accept. The roster, footer counts,
     * members line and LuckPerms chips all read from it.
     */
    private @Nullable AdminStaffPacket data;

    /** Edit copies, replaced on accept unless an edit is pending. */
    private final List<Staff.Role> roles = new ArrayList<>();
    private boolean operators = true;

    /** −1 = people list, otherwise an index into {@link #roles}. */
    private int selected = -1;
    /**
     * First visible row of the people list. It is bounded only when drawPeople clamps it.
     */
    private int scroll;

    /** Ticks until a pending label/colour edit is sent. */
    private int dirtyTicks;
    /**
     * Clock time in ms before which a second click on remove deletes the group; 0 means the button
     * is not armed.
     */
    private long removeSureUntil;

    private @Nullable EditBox labelBox;
    private @Nullable EditBox hexBox;

    StaffTab(AdminScreen host) { this.host = host; }

    void open() {
        // Sends an edit packet flagged true with an empty role list. The footer's refresh key
        // reuses this.
        ServerUtilsNetwork.CHANNEL.sendToServer(new AdminStaffEditPacket(true, List.of(), true));
    }

    void accept(AdminStaffPacket p) {
        // The packet is stored even while an edit is pending, so the roster and counts stay
        // current while the role copies are held back.
        data = p;
        if (dirtyTicks > 0) return;             // our edit copy is newer than theirs
        roles.clear();
        roles.addAll(p.roles());
        operators = p.operators();
        // A selection past the end of the new list falls back to the people view. rebuildTab then
        // recreates the edit boxes for whatever is selected.
        if (selected >= roles.size()) selected = -1;
        host.rebuildTab();
    }

    private void send() {
        // Clearing the countdown first keeps tick from sending the same edit again. The roles are
        // copied, so later local changes don't alter the list already handed to the packet.
        dirtyTicks = 0;
        ServerUtilsNetwork.CHANNEL.sendToServer(new AdminStaffEditPacket(false, List.copyOf(roles), operators));
    }

    void tick() {
        // Sends exactly when the countdown reaches zero, which is 20 ticks after the last label or
        // hex change.
        if (dirtyTicks > 0 && --dirtyTicks == 0) send();
    }

    void flush() {
        // Sends a pending edit right away. pick calls this so a change isn't left waiting when the
        // selection moves.
        if (dirtyTicks > 0) send();
    }

    void addWidgets(int x, int y) {
        // Old box references are dropped on every rebuild, so both stay null in the people view.
        labelBox = null;
        hexBox = null;
        if (selected < 0 || selected >= roles.size()) return;
        Staff.Role r = roles.get(selected);
        Font font = host.font();

        labelBox = new EditBox(font, x + PANE_X + 1, y + 76, PANE_W - 2, 12, Component.m_237113_(Tr.t("staff.label")));
        labelBox.m_94199_(24);
        labelBox.m_94144_(r.label());
        // The callback reads roles.get(selected) when it runs rather than using r, so it edits
        // whichever role is selected at that moment.
        labelBox.m_94151_(s -> edit(new Staff.Role(roles.get(selected).group(), s, roles.get(selected).colour())));
        host.add(labelBox);

        // This box sits to the right of the eight swatches (8 × 14 = 112) and the # sign drawn at
        // PANE_X + 116.
        hexBox = new EditBox(font, x + PANE_X + 112 + 12, y + 99, 48, 11, Component.m_237113_("#"));
        hexBox.m_94199_(6);
        hexBox.m_94144_(String.format(Locale.ROOT, "%06X", r.colour()));
        hexBox.m_94151_(s -> {
            // Only six full hex digits are applied, so partial input such as "19D3" is ignored
            // until complete; "19D3B0" parses to 0x19D3B0.
            if (s.matches("[0-9a-fA-F]{6}"))
                edit(new Staff.Role(roles.get(selected).group(), roles.get(selected).label(), Integer.parseInt(s, 16)));
        });
        host.add(hexBox);
    }

    private void edit(Staff.Role r) {
        // An unchanged role, or no valid selection, leaves the countdown untouched.
        if (selected < 0 || selected >= roles.size() || roles.get(selected).equals(r)) return;
        roles.set(selected, r);
        // Each change restarts the 20-tick countdown, so typing sends once after the input pauses.
        dirtyTicks = 20;
    }

    private void pick(int i) {
        flush();
        selected = i;
        // Switching groups disarms any pending remove confirmation.
        removeSureUntil = 0;
        host.rebuildTab();
    }

    void render(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        int lx = x + LIST_X, ly = y + LIST_Y;
        Ui.inset(g, lx, ly, LIST_W, LIST_H);
        Ui.text(g, font, Component.m_237113_(Tr.t("staff.groups")).m_130940_(ChatFormatting.BOLD),
            lx + 5, ly + 4, 0xFFB58CFF, TINY);

        for (int i = 0; i < roles.size(); i++) {
            Staff.Role r = roles.get(i);
            // Group rows are 12 px tall and start 14 px below the list top.
            int ry = ly + 14 + i * 12;
            if (i == selected) {
                g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + 12, 0xFF1B2230);
                g.m_280509_(lx + 1, ry, lx + 3, ry + 12, 0xFFB58CFF);
            } else if (mx >= lx && mx < lx + LIST_W && my >= ry && my < ry + 12) {
                g.m_280509_(lx + 1, ry, lx + LIST_W - 1, ry + 12, 0x22B58CFF);
            }
            g.m_280509_(lx + 6, ry + 3, lx + 12, ry + 9, 0xFF000000 | r.colour());
            Ui.text(g, font, Component.m_237113_(Ui.fit(font, r.group(), 46, SMALL)).m_130940_(ChatFormatting.BOLD),
                lx + 16, ry + 3, 0xFFE6EAF2, SMALL);

            String label = Ui.fit(font, r.label(), 40, TINY);
            Ui.text(g, font, label, lx + LIST_W - 5 - Ui.width(font, label, TINY), ry + 4, 0xFF9AA3B5, TINY);

            // index is copied so the lambda captures a fixed value. Clicking the group that is
            // already selected returns to the people list.
            int index = i;
            hits.add(new Ui.Hit(lx, ry, LIST_W, 12, () -> pick(index == selected ? -1 : index)));
        }

        // Add a group — seeded with the first LuckPerms group no role exists for yet.
        if (roles.size() < StaffGroups.MAX_GROUPS) {
            // The add row sits 2 px below the last group row and is hidden once MAX_GROUPS roles
            // exist.
            int ay = ly + 14 + roles.size() * 12 + 2;
            Ui.text(g, font, Component.m_237113_(Tr.t("staff.add_group")).m_130940_(ChatFormatting.BOLD),
                lx + 5, ay + 3, 0xFFB58CFF, SMALL);
            hits.add(new Ui.Hit(lx, ay, LIST_W, 12, this::addGroup));
        }

        // Operators toggle.
        int oy = ly + LIST_H - 14;
        g.m_280509_(lx + 5, oy + 3, lx + 19, oy + 9, operators ? 0xFF3D2F5C : 0xFF2A2F3A);
        // The knob sits at the right end of the track when the flag is true and at the left when
        // it is false.
        g.m_280509_(operators ? lx + 13 : lx + 6, oy + 4, operators ? lx + 18 : lx + 11, oy + 8,
            operators ? 0xFFB58CFF : 0xFF9AA3B5);
        Ui.text(g, font, Ui.fit(font, Tr.t("staff.operators"), LIST_W - 28, TINY),
            lx + 23, oy + 4, 0xFFE6EAF2, TINY);
        hits.add(new Ui.Hit(lx, oy, LIST_W, 12, () -> {
            // The toggle sends at once, bypassing the countdown. send also carries any pending
            // label or hex change already held in roles.
            operators = !operators;
            send();
        }));

        if (selected >= 0 && selected < roles.size()) drawEditor(g, x, y, mx, my, hits);
        else drawPeople(g, x, y, mx, my);

        // Footer.
        int fy = y + 210 - 8 - 14;
        List<StaffViewPacket.Row> rows = data == null ? List.of() : data.roster().rows();
        // These counts cover the whole roster, not just the selected group.
        long on = rows.stream().filter(r -> r.state() == StaffDirectory.State.ONLINE).count();
        long away = rows.stream().filter(r -> r.state() == StaffDirectory.State.AWAY).count();
        Ui.text(g, font, Tr.t("staff.summary", rows.size(), on, away), x + 8, fy + 5, 0xFF9AA3B5, TINY);

        // With a group selected, the key returns to the people list; otherwise it re-requests data
        // through open.
        String key = Tr.t(selected >= 0 ? "staff.people" : "staff.refresh");
        int kw = Ui.width(font, key, TINY) + 16;
        // Right-aligned 8 px in from x + 344.
        int kx = x + 344 - 8 - kw;
        Ui.frame(g, kx, fy, kw, 14, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(key).m_130940_(ChatFormatting.BOLD),
            kx + 8, fy + 5, 0xFF9AA3B5, TINY);
        hits.add(new Ui.Hit(kx, fy, kw, 14, selected >= 0 ? () -> pick(-1) : this::open));
    }

    // ── the people list: everyone the server can see ────────────────────────

    private void drawPeople(GuiGraphics g, int x, int y, int mx, int my) {
        Font font = host.font();
        int px = x + PANE_X, py = y + LIST_Y;
        Ui.inset(g, px, py, PANE_W, LIST_H);

        List<StaffViewPacket.Row> rows = data == null ? List.of() : data.roster().rows();
        if (rows.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t(data == null ? "staff.waiting" : "staff.no_people"), PANE_W - 10, TINY),
                px + 5, py + 6, 0xFF9AA3B5, TINY);
            return;
        }

        // Rows are 10 px apart, so (158 − 6) / 10 gives 15 visible rows.
        int visible = (LIST_H - 6) / 10;
        // scroll is clamped here because scroll() moves it without bounds. For example, 20 rows
        // with 15 visible allow values 0..5.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - visible)));

        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            StaffViewPacket.Row r = rows.get(scroll + i);
            int ry = py + 3 + i * 10;
            int dot = switch (r.state()) {
                case ONLINE -> 0xFF8FE04A; case AWAY -> 0xFFF2B544; case OFFLINE -> 0xFF3A3F4A;
            };
            g.m_280509_(px + 5, ry + 2, px + 9, ry + 6, dot);

            Ui.text(g, font, Component.m_237113_(Ui.fit(font, r.name(), 64, SMALL)).m_130940_(ChatFormatting.BOLD),
                px + 13, ry + 1, 0xFF000000 | r.colour(), SMALL);
            Ui.text(g, font, Ui.fit(font, r.label(), 54, TINY), px + 80, ry + 2, 0xFF9AA3B5, TINY);

            String where = switch (r.state()) {
                case ONLINE -> r.server();
                case AWAY -> Tr.t("staff.away");
                // An offline row shows a seen-ago text only when its age is positive; otherwise
                // the column is empty.
                case OFFLINE -> ClientStaff.agoMs(r) > 0
                    ? Tr.t("staff.seen", StaffFace.ago(ClientStaff.agoMs(r))) : "";
            };
            Ui.text(g, font, Ui.fit(font, where, 70, TINY), px + 138, ry + 2,
                r.state() == StaffDirectory.State.AWAY ? 0xFFF2B544 : 0xFF9AA3B5, TINY);
        }
    }

    // ── one group's editor ──────────────────────────────────────────────────

    private void drawEditor(GuiGraphics g, int x, int y, int mx, int my, List<Ui.Hit> hits) {
        Font font = host.font();
        Staff.Role r = roles.get(selected);
        int px = x + PANE_X, py = y + LIST_Y;

        Ui.text(g, font, Tr.t("staff.lp_group").toUpperCase(Locale.ROOT), px, py, 0xFF9AA3B5, TINY);
        int cx = px, cy = py + 8;
        List<String> lp = data == null ? List.of() : data.luckPermsGroups();
        if (lp.isEmpty()) {
            Ui.text(g, font, Ui.fit(font, Tr.t("staff.no_luckperms"), PANE_W, TINY), px, cy + 3, 0xFF9AA3B5, TINY);
        }
        for (String name : lp) {
            // Chip width is the name's width plus 10, capped at 70. A chip that would pass the
            // pane's right edge wraps to a new row 13 px lower.
            int w = Math.min(70, Ui.width(font, name, TINY) + 10);
            if (cx + w > px + PANE_W) { cx = px; cy += 13; }
            // Rows start at py + 8, so only the rows at +8, +21 and +34 are drawn and any further
            // groups are left out.
            if (cy > py + 34) break;
            boolean on = name.equalsIgnoreCase(r.group());
            // taken marks groups that another role already uses. Taken chips and the current chip
            // get no hit, so a click here can't point two roles at one group.
            boolean taken = !on && roles.stream().anyMatch(o -> o.group().equalsIgnoreCase(name));
            g.m_280509_(cx, cy, cx + w, cy + 11, 0xFF0C0E12);
            Ui.frame(g, cx, cy, w, 11, on ? 0xFFB58CFF : 0xFF2A2F3A);
            Ui.text(g, font, name, cx + 5, cy + 3, on ? 0xFFB58CFF : taken ? 0xFF5A6170 : 0xFFE6EAF2, TINY);
            if (!taken && !on) {
                hits.add(new Ui.Hit(cx, cy, w, 11, () -> {
                    // Only the group changes; label and colour are kept.
                    roles.set(selected, new Staff.Role(name.toLowerCase(Locale.ROOT),
                        roles.get(selected).label(), roles.get(selected).colour()));
                    send();
                }));
            }
            cx += w + 3;
        }

        Ui.text(g, font, Tr.t("staff.label").toUpperCase(Locale.ROOT), px, y + 68, 0xFF9AA3B5, TINY);
        Ui.text(g, font, Tr.t("staff.colour").toUpperCase(Locale.ROOT), px, y + 92, 0xFF9AA3B5, TINY);

        for (int i = 0; i < SWATCHES.length; i++) {
            // Swatches are 11 px squares spaced 14 px apart. The outline is highlighted only on an
            // exact match with the stored colour.
            int sx = px + i * 14, sy = y + 99;
            int c = SWATCHES[i];
            g.m_280509_(sx, sy, sx + 11, sy + 11, 0xFF000000 | c);
            Ui.frame(g, sx - 1, sy - 1, 13, 13, r.colour() == c ? 0xFFB58CFF : 0xFF2A2F3A);
            hits.add(new Ui.Hit(sx - 1, sy - 1, 13, 13, () -> {
                roles.set(selected, new Staff.Role(roles.get(selected).group(),
                    roles.get(selected).label(), c));
                send();
                // rebuildTab recreates the hex box so it shows the picked swatch's value.
                host.rebuildTab();
            }));
        }
        Ui.text(g, font, "#", px + 112 + 4, y + 101, 0xFF9AA3B5, SMALL);

        int ky = y + 118;
        Ui.text(g, font, Tr.t("staff.order").toUpperCase(Locale.ROOT), px, ky - 8, 0xFF9AA3B5, TINY);
        // The up key is disabled on the first role and the down key on the last.
        key(g, px, ky + 2, 26, Tr.t("rules.up"), selected > 0, hits, () -> move(-1));
        key(g, px + 30, ky + 2, 34, Tr.t("rules.down"), selected < roles.size() - 1, hits, () -> move(1));

        // sure is recomputed from the clock on every frame, so the confirm label reverts 3 seconds
        // after the first click with no further input.
        boolean sure = System.currentTimeMillis() < removeSureUntil;
        int rw = 50, rx = px + PANE_W - rw;
        g.m_280509_(rx, ky + 2, rx + rw, ky + 15, sure ? 0xFFD63B2F : 0xFF3A2A2A);
        Ui.frame(g, rx, ky + 2, rw, 13, 0xFFD63B2F);
        String rl = Tr.t(sure ? "rules.sure" : "staff.remove");
        Ui.text(g, font, Component.m_237113_(rl).m_130940_(ChatFormatting.BOLD),
            rx + (rw - Ui.width(font, rl, TINY)) / 2, ky + 6, sure ? 0xFFFFFFFF : 0xFFFF8F86, TINY);
        hits.add(new Ui.Hit(rx, ky + 2, rw, 13, this::remove));

        // Who is in it, from the roster.
        List<String> members = new ArrayList<>();
        // Members are roster rows whose group matches case-insensitively, offline ones included.
        // The joined list is cut to the pane width.
        if (data != null) for (StaffViewPacket.Row row : data.roster().rows())
            if (row.group().equalsIgnoreCase(r.group())) members.add(row.name());
        Ui.text(g, font, Ui.fit(font, Tr.t("staff.members", members.size(), String.join(", ", members)), PANE_W, TINY),
            px, ky + 22, 0xFF9AA3B5, TINY);
    }

    /**
     * Draws a small button with a centred label. A disabled key is dimmed and adds no hit.
     */
    private void key(GuiGraphics g, int x, int y, int w, String label, boolean enabled, List<Ui.Hit> hits, Runnable action) {
        Font font = host.font();
        g.m_280509_(x, y, x + w, y + 13, 0xFF2A2F3A);
        Ui.text(g, font, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD),
            x + (w - Ui.width(font, label, TINY)) / 2, y + 4,
            enabled ? 0xFFE6EAF2 : 0xFF5A6170, TINY);
        if (enabled) hits.add(new Ui.Hit(x, y, w, 13, action));
    }

    private void addGroup() {
        // Prefer a LuckPerms group nothing here points at yet; otherwise "staff".
        String group = "staff";
        if (data != null) {
            for (String g : data.luckPermsGroups()) {
                // Picks the first LuckPerms group, in the packet's order, that no role uses yet
                // and that isn't "default".
                if (roles.stream().noneMatch(r -> r.group().equalsIgnoreCase(g)) && !g.equalsIgnoreCase("default")) {
                    group = g.toLowerCase(Locale.ROOT);
                    break;
                }
            }
        }
        // If the chosen group already has a role, which happens when every candidate is used and
        // "staff" exists, nothing is added.
        for (Staff.Role r : roles) if (r.group().equalsIgnoreCase(group)) return;
        // Title-case the group name as the initial label.
        String label = Character.toUpperCase(group.charAt(0)) + group.substring(1);
        roles.add(new Staff.Role(group, label, SWATCHES[1]));
        // The new group becomes the selection and is sent at once.
        selected = roles.size() - 1;
        send();
        host.rebuildTab();
    }

    private void move(int delta) {
        int to = selected + delta;
        if (to < 0 || to >= roles.size()) return;
        // Removing and then inserting at to shifts the role by one place; selected = 2 with delta
        // −1 swaps it with index 1.
        roles.add(to, roles.remove(selected));
        selected = to;
        send();
        host.rebuildTab();
    }

    private void remove() {
        long now = System.currentTimeMillis();
        // The first click arms a 3-second window. A second click inside that window deletes the
        // selected role and returns to the people list.
        if (now < removeSureUntil) {
            removeSureUntil = 0;
            roles.remove(selected);
            selected = -1;
            send();
            host.rebuildTab();
        } else {
            removeSureUntil = now + 3000;
        }
    }

    boolean scroll(double delta) {
        // Each wheel event moves one row, upward for a positive delta. Bounds are applied later in
        // drawPeople, and the method always returns true.
        scroll -= (int) Math.signum(delta);
        return true;
    }
}
