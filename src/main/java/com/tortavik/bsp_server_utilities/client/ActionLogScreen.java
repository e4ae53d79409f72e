package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.LogViewPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The staff action log: a 300×220 card, centred and scaled down to fit, listing the rows held in {@link ClientLog}.
 * Everything inside the card is drawn and hit-tested in card space.
 */
public class ActionLogScreen extends Screen {

	/**
	 * The card's size in its own unscaled coordinates; left(), top() and the scale in the setup
	 * method all derive from these two values.
	 */
	static final int W = 300;
	static final int H = 220;
	private static final int PAD = 8;
	private static final int FOOTER_H = 16;

	private static final int ROW = 10;
	private static final int SCROLL_W = 3;

	/** How many of the log's rows the list shows at most. */
	private static final int SHOWN = 100;

	private static final float SMALL = 0.7f;
	private static final float TINY = 0.6f;

	/** Click targets in card coordinates, rebuilt every frame; a click is scaled back before it is hit-tested. */
	private final List<Ui.Hit> hits = new ArrayList<>();

	/** The scale the card is drawn at, so the mouse can be brought back to the card's own coordinate space. */
	private float scale = 1f;

	/** How far the list is scrolled, in rows. */
	private int scroll;

	public ActionLogScreen() {
		super(Component.m_237113_(Tr.t("log.title")));
	}

	/** Stores the server's log view in {@link ClientLog} and opens this screen. */
	public static void open(LogViewPacket view) {
		ClientLog.accept(view);
		Minecraft.m_91087_().m_91152_(new ActionLogScreen());
	}

	@Override public boolean m_7043_() { return false; }

	@Override
	protected void m_7856_() {
		// Shrink the card to fit a small window or a large GUI scale rather than letting it be clipped.
		scale = Math.min(1f, Math.min((f_96543_ - (float) PAD) / W, (f_96544_ - (float) PAD) / H));
	}

	private int left() {
		// Centres the card in scaled space, because every drawn coordinate is multiplied by scale
		// afterwards. At scale 1 in a 400-wide window this gives (400 - 300) / 2 = 50.
		return (int) ((f_96543_ / scale - W) / 2f);
	}

	private int top() {
		return (int) ((f_96544_ / scale - H) / 2f);
	}

	/** What the list draws: the first rows of the log, up to {@link #SHOWN}. */
	private static List<LogViewPacket.Row> rows() {
		List<LogViewPacket.Row> all = ClientLog.rows();
		// Returns at most SHOWN rows and is empty when the log is empty. It is a subList of
		// whatever ClientLog.rows() returns.
		return all.subList(0, Math.min(SHOWN, all.size()));
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
		m_280273_(g);
		// Click targets are rebuilt on every draw, so targets from the previous frame must not
		// survive and fire.
		hits.clear();

		// The card is drawn scaled, so the mouse is brought into card space before anything is hit-tested. The
		// tooltip is placed in screen space, outside the scaled pose.
		g.m_280168_().m_85836_();
		g.m_280168_().m_85841_(scale, scale, 1f);
		String tip = draw(g, (int) (mouseX / scale), (int) (mouseY / scale));
		g.m_280168_().m_85849_();
		if (tip != null) g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(tip), 220), mouseX, mouseY);
	}

	private String draw(GuiGraphics g, int mx, int my) {
		int x = left(), y = top();
		g.m_280509_(x, y, x + W, y + H, 0xf010151c);
		Ui.frame(g, x, y, W, H, 0xff19d3b0);

		String sub = Tr.t("log.screen_sub", ClientLog.keepDays());
		int subW = Ui.width(f_96547_, sub, TINY);
		Ui.text(g, f_96547_, sub, x + W - PAD - subW, y + 9, 0xff9aa3b5, TINY);
		String title = Ui.fit(f_96547_, Tr.t("log.title"), W - 2 * PAD - 8 - subW, 1f);
		Ui.text(g, f_96547_, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD), x + PAD, y + 7, 0xff19d3b0, 1f);

		int iy = y + 20;
		List<String> intro = Ui.wrap(f_96547_, Tr.t("log.intro"), W - 2 * PAD, SMALL);
		for (String line : intro.subList(0, Math.min(2, intro.size()))) {
			Ui.text(g, f_96547_, line, x + PAD, iy, 0xff9aa3b5, SMALL);
			iy += 7;
		}

		int lx = x + PAD, ly = iy + 4;
		int lw = W - 2 * PAD - SCROLL_W - 2;
		int lh = y + H - PAD - FOOTER_H - 4 - ly;
		Ui.inset(g, lx, ly, lw, lh);
		String tip = drawRows(g, lx, ly, lw, lh, mx, my);

		int fy = y + H - PAD - FOOTER_H;
		String close = Tr.t("log.close");
		int closeW = Math.max(52, Ui.width(f_96547_, close, TINY) + 20);
		Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("log.screen_hint"), W - 2 * PAD - closeW - 8, TINY),
				x + PAD, fy + 5, 0xff9aa3b5, TINY);
		int kx = x + W - PAD - closeW;
		if (mx >= kx && mx < kx + closeW && my >= fy && my < fy + FOOTER_H) g.m_280509_(kx, fy, kx + closeW, fy + FOOTER_H, 0x222a2f3a);
		Ui.frame(g, kx, fy, closeW, FOOTER_H, 0xff2a2f3a);
		Ui.text(g, f_96547_, Component.m_237113_(close).m_130940_(ChatFormatting.BOLD),
				kx + (closeW - Ui.width(f_96547_, close, TINY)) / 2, fy + 5, 0xff9aa3b5, TINY);
		hits.add(new Ui.Hit(kx, fy, closeW, FOOTER_H, this::m_7379_));

		return tip;
	}

	/** Draws the rows and returns the full text of a cut-off row under the cursor, for the tooltip to finish it. */
	private String drawRows(GuiGraphics g, int lx, int ly, int lw, int lh, int mx, int my) {
		List<LogViewPacket.Row> rows = rows();
		// With two intro lines the list starts 38 px below the card top, so lh = 220 - 8 - 16 - 4
		// - 38 = 154 and (154 - 4) / 10 = 15 rows fit.
		int visible = (lh - 4) / ROW;
		// The wheel handler moves scroll without bounds. This clamp keeps it between 0 and rows -
		// visible.
		scroll = Mth.m_14045_(scroll, 0, Math.max(0, rows.size() - visible));
		drawScrollBar(g, lx + lw + 2, ly, lh, rows.size(), visible);

		if (rows.isEmpty()) {
			Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("log.none"), lw - 10, SMALL), lx + 5, ly + 5, 0xff9aa3b5, SMALL);
			return null;
		}

		int srvW = 0;
		for (LogViewPacket.Row r : rows) srvW = Math.max(srvW, Ui.width(f_96547_, r.server(), TINY));
		// The server column is as wide as the widest label, capped at 56, plus 6 px of padding.
		srvW = Math.min(srvW, 56) + 6;

		int agoX = lx + 4, whoX = lx + 30, whatX = lx + 86;
		int whatW = lw - (whatX - lx) - srvW - 8;

		String tip = null;
		for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
			LogViewPacket.Row r = rows.get(scroll + i);
			int ry = ly + 3 + i * ROW;
			if (i > 0) g.m_280509_(lx + 1, ry - 1, lx + lw - 1, ry, 0xff1c222c);

			Ui.text(g, f_96547_, StaffFace.ago(ClientLog.agoMs(r)), agoX, ry + 2, 0xff9aa3b5, TINY);

			Ui.text(g, f_96547_, Component.m_237113_(Ui.fit(f_96547_, r.actor(), whatX - whoX - 4, SMALL))
					.m_130940_(ChatFormatting.BOLD), whoX, ry + 1, 0xff000000 | r.colour(), SMALL);

			String what = Ui.fit(f_96547_, r.text(), whatW, SMALL);
			Ui.text(g, f_96547_, what, whatX, ry + 1, 0xffe6eaf2, SMALL);

			int sx = lx + lw - 4 - srvW;
			g.m_280509_(sx, ry, sx + srvW, ry + 8, 0xff1b2230);
			Ui.text(g, f_96547_, Ui.fit(f_96547_, r.server(), srvW - 4, TINY), sx + 3, ry + 2, 0xff9aa3b5, TINY);

			// The tooltip appears only when fit shortened the text.
			if (!what.equals(r.text()) && mx >= lx && mx < lx + lw && my >= ry && my < ry + ROW) tip = r.text();
		}
		return tip;
	}

	/** A slim scroll bar at the right edge of the list. */
	private void drawScrollBar(GuiGraphics g, int x, int y, int h, int total, int visible) {
		g.m_280509_(x, y, x + SCROLL_W, y + h, 0xff2a2f3a);
		if (total <= visible) { g.m_280509_(x, y, x + SCROLL_W, y + h, 0xff9aa3b5); return; }
		// The thumb is never shorter than 10 px. Example: h = 154, 15 visible rows and 100 in
		// total give 154 * 15 / 100 = 23.
		int thumb = Math.max(10, h * visible / total);
		int ty = y + (h - thumb) * scroll / Math.max(1, total - visible);
		g.m_280509_(x, ty, x + SCROLL_W, ty + thumb, 0xff9aa3b5);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		double mx = mouseX / scale, my = mouseY / scale;
		// The loop runs over a copy, so an action that changes hits cannot disturb the iteration.
		if (button == 0) for (Ui.Hit hit : List.copyOf(hits)) if (hit.contains(mx, my)) { hit.action().run(); return true; }
		return super.m_6375_(mouseX, mouseY, button);
	}

	/** Scrolls the list three rows per wheel step. */
	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// One wheel event moves three rows, whatever the delta's size. The next draw clamps the
		// result.
		scroll -= (int) Math.signum(delta) * 3;
		return true;
	}
}
