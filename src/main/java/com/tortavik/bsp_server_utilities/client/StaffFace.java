/*
 * Draws the staff roster onto a canvas measured in blocks of 64 units. It filters ClientStaff rows
 * by the view's role set and offline flag, groups the remaining rows into columns by label in
 * first-seen order, and lays out a header with an online count, the columns and an optional
 * footer. Each member gets a status dot, a name shortened with fit, and a tag: the server for
 * online rows, a translated away marker, or an ago string for offline rows. Every size scales from
 * the face height and is clamped, so small and large faces both stay readable.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.network.StaffViewPacket;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The roster drawn on a face: one column per group label, a status dot on
 * each member, and a tag with the server an online member is on.
 */
final class StaffFace {

    private static final int TEAL = 0xFF19D3B0;
    private static final int GREEN = 0xFF8FE04A;
    private static final int AMBER = 0xFFF2B544;
    private static final int GREY = 0xFF3A3F4A;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int DIM = 0xFF6B7280;
    private static final int CHIP = 0xFF1B2230;

    private StaffFace() {}

    static void draw(FaceCanvas c, int wBlocks, int hBlocks, PanelSettings.StaffView view) {
        float w = wBlocks * 64f, h = hBlocks * 64f;
        float x0 = 9f, x1 = w - x0, y0 = x0, y1 = h - x0;
        // The header is 11% of the height, clamped to 7..20. A 2-block face (h = 128) gives 14.08.
        float head = Math.max(7f, Math.min(20f, h * 0.11f));

        List<StaffViewPacket.Row> rows = new ArrayList<>();
        int online = 0;
        for (StaffViewPacket.Row r : ClientStaff.rows()) {
            // An empty role set in the view shows every group. Rows with an empty group are
            // matched as "operator".
            if (!view.roles().isEmpty() && !view.roles().contains(r.group().isEmpty() ? "operator" : r.group())) continue;
            // online counts only rows that passed the role filter, so the header reads
            // shown-online of shown-total.
            if (r.state() != StaffDirectory.State.OFFLINE) { online++; }
            else if (!view.offline()) continue;
            rows.add(r);
        }

        c.text(Tr.t("staff.title"), x0, y0, head, TEAL);
        String count = Tr.t("staff.count", online, rows.size());
        c.text(count, x1 - c.width(count, head * 0.85f), y0 + head * 0.1f, head * 0.85f, GREEN);

        // LinkedHashMap keeps the columns in the order their labels first appear in the roster.
        Map<String, List<StaffViewPacket.Row>> byRole = new LinkedHashMap<>();
        for (StaffViewPacket.Row r : rows) byRole.computeIfAbsent(r.label(), k -> new ArrayList<>()).add(r);
        if (byRole.isEmpty()) {
            c.text(Tr.t("staff.none"), x0, y0 + head * 1.8f, head * 0.6f, MUTED);
            return;
        }

        // Row text is 6% of the height, clamped to 5..10. With h = 128 that gives 7.68, so rows
        // are about 11.1 apart.
        float px = Math.max(5f, Math.min(10f, h * 0.06f));
        float line = px * 1.45f, colW = (x1 - x0) / byRole.size(), top = y0 + head * 1.6f;

        int col = 0;
        for (Map.Entry<String, List<StaffViewPacket.Row>> e : byRole.entrySet()) {
            float cx = x0 + col * colW, cw = colW - px;
            // The column colour comes from its first row's colour with full alpha forced on. The
            // underline reuses that RGB at a lower alpha.
            int colour = 0xFF000000 | e.getValue().get(0).colour();

            c.text(fit(c, e.getKey().toUpperCase(), cw, px), cx, top, px, colour);
            c.rect(cx, top + px * 1.25f, cx + cw, top + px * 1.25f + Math.max(0.6f, px * 0.1f), (colour & 0xFFFFFF) | 0x55000000);

            float ry = top + px * 1.8f;
            for (StaffViewPacket.Row r : e.getValue()) {
                // Rows that would cross the bottom margin are dropped.
                if (ry + px > y1) break;
                int dot = switch (r.state()) {
                    case ONLINE -> GREEN;
                    case AWAY -> AMBER;
                    case OFFLINE -> GREY;
                };
                float d = px * 0.55f;
                c.rect(cx, ry + (px - d) / 2, cx + d, ry + (px - d) / 2 + d, dot);

                String tag = switch (r.state()) {
                    case ONLINE -> r.server();
                    case AWAY -> Tr.t("staff.away");
                    // An offline row gets an ago tag only when ClientStaff reports a positive age;
                    // otherwise it gets no tag.
                    case OFFLINE -> ClientStaff.agoMs(r) > 0 ? ago(ClientStaff.agoMs(r)) : "";
                };
                // tagW reserves the tag's width plus padding, so the name is shortened enough to
                // leave room for it.
                float tagPx = px * 0.8f, tagW = tag.isEmpty() ? 0 : c.width(tag, tagPx) + px * 0.6f;
                String name = fit(c, r.name(), cw - d - px * 0.5f - tagW, px);
                float nx = cx + d + px * 0.5f;
                c.text(name, nx, ry, px, r.state() == StaffDirectory.State.OFFLINE ? DIM : TEXT);

                if (!tag.isEmpty()) {
                    // The tag starts just after the name's drawn width rather than at the column's
                    // right edge.
                    float tx = nx + c.width(name, px) + px * 0.4f;
                    if (r.state() == StaffDirectory.State.ONLINE) {
                        c.rect(tx - px * 0.15f, ry, tx + c.width(tag, tagPx) + px * 0.15f, ry + px, CHIP);
                    }
                    c.text(tag, tx, ry + (px - tagPx) / 2, tagPx,
                        r.state() == StaffDirectory.State.AWAY ? AMBER : MUTED);
                }
                ry += line;
            }
            col++;
        }

        float foot = px * 0.75f;
        // The footer is drawn only when more than four row heights of space lie below the column
        // top.
        if (y1 - foot > top + line * 4) {
            c.text(fit(c, Tr.t("staff.footer"), x1 - x0, foot), x0, y1 - foot, foot, MUTED);
        }
    }

    /**
     * Returns s unchanged when it fits. Otherwise it drops trailing characters until the text plus
     * an ellipsis fits, and returns only the ellipsis if nothing fits.
     */
    static String fit(FaceCanvas c, String s, float maxW, float px) {
        if (c.width(s, px) <= maxW) return s;
        String out = s;
        while (!out.isEmpty() && c.width(out + "…", px) > maxW) out = out.substring(0, out.length() - 1);
        return out + "…";
    }

    /**
     * Floors milliseconds to whole minutes. Under 1 min reads as now, under 60 min as minutes,
     * under 48 h as hours, and anything longer as days. For example, 90 min gives 1 hour and 50 h
     * gives 2 days.
     */
    static String ago(long ms) {
        long min = ms / 60000;
        if (min < 1) return Tr.t("ago.now");
        if (min < 60) return Tr.t("ago.minutes", min);
        long h = min / 60;
        if (h < 48) return Tr.t("ago.hours", h);
        return Tr.t("ago.days", h / 24);
    }
}
