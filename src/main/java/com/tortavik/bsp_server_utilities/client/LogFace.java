/*
 * Paints the log view onto a FaceCanvas that is 64 units per block on each side. The header has
 * the title on the left and the server scope right-aligned, and the rows come from
 * LogViewPacket.visible over the client log, the current server and the view settings. When no row
 * passes the filter, a single "none" line is drawn. Otherwise a first pass over the rows measures
 * the column widths and a second pass draws each row at a fixed row height.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.LogViewPacket;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;

import java.util.List;

/**
 * The logs view, as a painted-on face: a title, the scope of servers shown,
 * and the visible log rows with age, actor, action and, when all servers are
 * shown, a server chip.
 */
final class LogFace {

    private static final int VIOLET = 0xFFB58CFF;
    private static final int MUTED = 0xFF9AA3B5;
    private static final int TEXT = 0xFFE6EAF2;
    private static final int CHIP = 0xFF1B2230;
    private static final int RULE = 0xFF1B2230;

    private LogFace() {
    }

    /** Paints the whole face onto {@code c}. */
    static void draw(FaceCanvas c, int wBlocks, int hBlocks, PanelSettings.LogView view) {
        // Each block is 64 canvas units, so a 3 by 2 face is 192 by 128.
        float w = wBlocks * 64;
        float h = hBlocks * 64;
        float margin = 9.0F;
        float left = margin;
        float right = w - margin;
        float top = margin;
        float bottom = h - margin;

        // The title is 11% of the height, clamped to 7..20. At h = 128 that is 14.08.
        float titleSize = Math.max(7.0F, Math.min(20.0F, h * 0.11F));
        c.text(Tr.t("log.title"), left, top, titleSize, VIOLET);

        String who = view.allServers()
                ? Tr.t("log.all_servers", ClientLog.keepDays())
                : Tr.t("log.this_server", ClientLog.here(), ClientLog.keepDays());
        float subSize = titleSize * 0.6F;
        // The scope text is capped at 55% of the inner width. It is right-aligned by starting it
        // at right minus its own width.
        float whoWidth = Math.min(c.width(who, subSize), (right - left) * 0.55F);
        c.text(StaffFace.fit(c, who, whoWidth + 0.01F, subSize),
                right - whoWidth, top + (titleSize - subSize) * 0.6F, subSize, MUTED);

        List<LogViewPacket.Row> rows = LogViewPacket.visible(ClientLog.rows(), ClientLog.here(), view);
        float headBottom = top + titleSize * 1.5F;
        if (rows.isEmpty()) {
            c.text(StaffFace.fit(c, Tr.t("log.none"), right - left, titleSize * 0.6F),
                    left, headBottom + titleSize * 0.3F, titleSize * 0.6F, MUTED);
            return;
        }

        // The space under the header is split evenly into view.lines() slots. When there are fewer
        // rows than slots, the bottom of the face stays blank.
        float rowH = (bottom - headBottom) / view.lines();
        // Text is 62% of the row height, clamped to 4..10. A row height of 12 gives text 7.44 and
        // a gap of about 5.95.
        float text = Math.max(4.0F, Math.min(10.0F, rowH * 0.62F));
        float gap = text * 0.8F;

        float agoW = 0.0F;
        float whoW = 0.0F;
        float srvW = 0.0F;
        // The widths are measured at the same sizes used when drawing, so every row's columns line
        // up.
        for (LogViewPacket.Row r : rows) {
            agoW = Math.max(agoW, c.width(StaffFace.ago(ClientLog.agoMs(r)), text * 0.85F));
            whoW = Math.max(whoW, c.width(r.actor(), text));
            srvW = Math.max(srvW, c.width(r.server(), text * 0.8F));
        }
        // The actor column is capped at 24% of the inner width. The server chip is capped at 22%
        // plus 0.4 of the text size for padding, and it is zero when only this server is shown,
        // which removes the chip column.
        whoW = Math.min(whoW, (right - left) * 0.24F);
        srvW = view.allServers() ? Math.min(srvW, (right - left) * 0.22F) + text * 0.4F : 0.0F;

        float ageX = left;
        float whoX = ageX + agoW + gap;
        float actionX = whoX + whoW + gap;
        float srvX = right - srvW;
        // The action column ends one gap before the chip, or at the right edge when there is no
        // chip.
        float actionW = (srvW > 0.0F ? srvX - gap : right) - actionX;

        float y = headBottom;
        for (LogViewPacket.Row r : rows) {
            // Centres the text vertically within its row slot.
            float baseline = y + (rowH - text) / 2.0F;
            String ago = StaffFace.ago(ClientLog.agoMs(r));
            c.text(ago, ageX, baseline + text * 0.08F, text * 0.85F, MUTED);
            c.text(StaffFace.fit(c, r.actor(), whoW, text), whoX, baseline, text, 0xFF000000 | r.colour());
            c.text(StaffFace.fit(c, r.text(), actionW, text), actionX, baseline, text, TEXT);
            if (srvW > 0.0F) {
                float chipText = text * 0.8F;
                c.rect(srvX, baseline - text * 0.05F, right, baseline + text * 1.05F, RULE);
                c.text(StaffFace.fit(c, r.server(), srvW - text * 0.4F, chipText),
                        srvX + text * 0.2F, baseline + (text - chipText) / 2.0F, chipText, MUTED);
            }
            y += rowH;
            // A rule is drawn under a row only if it lies more than half a row above the bottom,
            // so the last slot gets no rule. Its thickness never drops below 0.4.
            if (y < bottom - rowH * 0.5F) {
                c.rect(left, y - Math.max(0.4F, text * 0.06F), right, y, RULE);
            }
        }
    }
}
