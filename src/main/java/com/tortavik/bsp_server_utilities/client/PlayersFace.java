/*
 * Draws the players face onto a canvas, using the latest view the client holds and the panel's own
 * count settings. A setting with a blank title falls back to the view's title. Each line's text
 * size starts as a fraction of the panel height and is shrunk to fit the width. The block of lines
 * is then centred vertically and each line horizontally.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.PlayersViewPacket;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;

import java.util.Locale;

/**
 * A panel face showing how many people have played here: a title, the total, a caption and,
 * optionally, the new counts for today and this week, centred on the panel.
 */
final class PlayersFace {

	private PlayersFace() {
	}

	private static final int TEAL = 0xFF19D3B0;
	private static final int GOLD = 0xFFFFD23A;
	private static final int TEXT = 0xFFE6EAF2;
	private static final int MUTED = 0xFF9AA3B5;

	static void draw(FaceCanvas c, int wBlocks, int hBlocks, PanelSettings.CountView view) {
		PlayersViewPacket v = ClientPlayers.view();
		// Nothing is drawn while the view is off.
		if (v.off()) return;

		float w = wBlocks * 64;
		float h = hBlocks * 64;
		float x0 = 9;
		// A 9 pixel margin on each side; a 2-block-wide panel gives 128 minus 18, so 110.
		float maxW = w - 2 * x0;

		String title = view.title().isEmpty() ? v.title() : view.title();
		title = title.toUpperCase(Locale.ROOT);

		String number = PlayerCounter.format(v.shown());
		String under = Tr.t("players.face.joined");
		String counts = Tr.t("players.face.new",
				PlayerCounter.format(v.today()), PlayerCounter.format(v.week()));

		// For a 128-high panel the wanted sizes are about 11.8, 34.6, 9.6 and 8.6 pixels. Each one
		// is then reduced where its text would be wider than maxW.
		float titlePx = size(c, title, h * 0.092f, maxW);
		float numberPx = size(c, number, h * 0.270f, maxW);
		float underPx = size(c, under, h * 0.075f, maxW);
		float countsPx = view.newCounts() ? size(c, counts, h * 0.067f, maxW) : 0;

		float gap = h * 0.045f;
		float total = titlePx + gap + numberPx + gap + underPx
			+ (view.newCounts() ? gap + countsPx : 0);
		// This leaves equal space above and below the stack; the gap is about 5.8 for a 128-high
		// panel.
		float y = (h - total) / 2;

		centred(c, StaffFace.fit(c, title, maxW, titlePx), w, y, titlePx, TEAL);
		y += titlePx + gap;
		centred(c, number, w, y, numberPx, GOLD);
		y += numberPx + gap;
		centred(c, StaffFace.fit(c, under, maxW, underPx), w, y, underPx, TEXT);
		if (view.newCounts()) {
			y += underPx + gap;
			centred(c, StaffFace.fit(c, counts, maxW, countsPx), w, y, countsPx, MUTED);
		}
	}

	/** The wanted text size, shrunk so the line fits maxW, and never below 3. */
	private static float size(FaceCanvas c, String s, float want, float maxW) {
		float perPx = c.width(s, 1);
		// Width is taken as linear in size, so maxW over the width at size 1 is the largest size
		// that fits. A zero width keeps the wanted size. The floor of 3 can let a long line exceed
		// maxW, which is why most lines are also trimmed with fit.
		return Math.max(3, perPx <= 0 ? want : Math.min(want, maxW / perPx));
	}

	private static void centred(FaceCanvas c, String s, float w, float y, float px, int colour) {
		c.text(s, (w - c.width(s, px)) / 2, y, px, colour);
	}
}
