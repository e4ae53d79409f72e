/*
 * Shows a centred panel with the support link and close, copy and open keys, shrunk to fit the
 * window. Each frame, m_88315_ measures the panel height from the wrapped text, re-fits the scale
 * when that height changes, then draws inside a scaled pose and rebuilds the list of key hit
 * areas. A left press remembers the key under the cursor, and the release runs that key's action
 * only if the same key is still under it. Copying shows a confirmation line for three seconds,
 * which makes the panel 10 units taller.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.support.SupportLinks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the server's support link with keys to close, copy it, or open it in the
 * browser.
 */
public class SupportScreen extends Screen {
	/** Panel width. */
	static final int W = 220;

	private static final int PAD = 10;
	/** Key height. */
	private static final int KEY_H = 14;
	private static final int KEY_GAP = 4;

	private static final int HEART = -38006;
	private static final int OK = -7348150; // copied
	private static final float SMALL = 0.75f;

	/** How long the "copied" confirmation lingers before the row goes back to idle. */
	private static final long COPIED_MS = 3000;

	private final String link;
	@Nullable
	private final Screen parent;
	private final List<Ui.Hit> hits = new ArrayList<>();
	/** Scale that fits the panel on screen, never above 1. */
	private float scale = 1f;
	/** Time of the last copy, or negative while nothing was ever copied. */
	private long copiedAt = -1;
	@Nullable
	private Ui.Hit pressed;
	/** Current panel height, measured from the wrapped text. */
	private int h = 120;

	public SupportScreen(String link, @Nullable Screen parent) {
		super(Component.m_237113_(Tr.t("support.title")));
		// A malformed link leaves the screen with an empty one.
		this.link = SupportLinks.usable(link) ? SupportLinks.tidy(link) : "";
		this.parent = parent;
	}

	@Nullable
	Screen parent() {
		return parent;
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_7379_() {
		f_96541_.m_91152_(parent);
	}

	@Override
	protected void m_7856_() {
		// Fits both axes with a 4-unit border on each side but never enlarges. For example, a
		// 200-wide window gives (200 - 8) / 220 ≈ 0.87. Because it reads h, it must run again
		// whenever h changes.
		scale = Math.min(1f, Math.min((f_96543_ - 8f) / W, (f_96544_ - 8f) / h));
	}

	private int left() {
		// Centres in scaled units: the window width is divided by scale first, because draw
		// positions everything inside the scaled pose.
		return (int) ((f_96543_ / scale - W) / 2f);
	}

	private int top() {
		return (int) ((f_96544_ / scale - h) / 2f);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
		m_280273_(g);
		hits.clear();
		// copiedAt stays -1 until the first copy, so nothing shows before then.
		boolean copied = copiedAt >= 0 && Util.m_137550_() - copiedAt < COPIED_MS;
		// Height from the content.
		int textH = Math.max(1, Ui.wrap(f_96547_, Tr.t("support.text"), W - 2 * PAD, SMALL).size()) * 8;
		// These steps must match the vertical advances in draw: heart 14 plus title 16 gives 30,
		// the link box is 16, and the copied line adds 3 + 7. If the two disagree, the keys fall
		// outside the panel or leave a gap.
		int wanted = PAD + 30 + textH + 6 + 16 + (copied ? 10 : 0) + 6 + KEY_H + PAD;
		if (wanted != h) {
			h = wanted;
			m_7856_(); // re-fit the scale
		}
		g.m_280168_().m_85836_();
		g.m_280168_().m_85841_(scale, scale, 1);
		// Mouse coordinates get the same scale as the drawing, so the hover tests in draw line up
		// with what is shown.
		draw(g, (int) (mouseX / scale), (int) (mouseY / scale));
		g.m_280168_().m_85849_();
	}

	private void draw(GuiGraphics g, int mx, int my) {
		Font f = f_96547_;
		List<String> lines = Ui.wrap(f, Tr.t("support.text"), W - 2 * PAD, SMALL);
		int textH = Math.max(1, lines.size()) * 8;
		boolean copied = copiedAt >= 0 && Util.m_137550_() - copiedAt < COPIED_MS;
		int x = left(), y = top();
		g.m_280509_(x, y, x + W, y + h, -267381476);
		Ui.frame(g, x, y, W, h, -11718);
		int cy = y + PAD;

		String heart = "\u2764";
		Ui.text(g, f, heart, x + (W - Ui.width(f, heart, 1.25f)) / 2, cy, HEART, 1.25f);
		cy += 14;

		Component title = Component.m_237113_(Ui.fit(f, Tr.t("support.title"), W - 2 * PAD, 1f)).m_130940_(ChatFormatting.BOLD);
		Ui.text(g, f, title, x + (W - f.m_92852_(title)) / 2, cy, -11718, 1f);
		cy += 16;

		for (String line : lines) {
			Ui.text(g, f, line, x + (W - Ui.width(f, line, SMALL)) / 2, cy, -6642763, SMALL);
			cy += 8;
		}
		cy += 6;

		// The link, shortened in the middle when it is wider than the box.
		int boxX = x + PAD, boxW = W - 2 * PAD;
		Ui.inset(g, boxX, cy, boxW, 16);
		// The box leaves 4 units of padding per side, and the text inside is drawn at the small
		// scale.
		String shown = cutMiddle(f, link, boxW - 8, SMALL);
		Ui.text(g, f, shown, x + (W - Ui.width(f, shown, SMALL)) / 2, cy + 5, -11718, SMALL);
		// Taken before cy moves past the box, so the test covers the box's own rows.
		boolean overBox = mx >= boxX && mx < boxX + boxW && my >= cy && my < cy + 16;
		int boxY = cy;
		cy += 16;
		if (copied) {
			cy += 3;
			String c = Tr.t("support.copied");
			Ui.text(g, f, c, x + (W - Ui.width(f, c, SMALL)) / 2, cy, OK, SMALL);
			cy += 7;
		}
		cy += 6;

		// Keys: close, copy and open in browser.
		String close = Tr.t("support.close"), copy = Tr.t("support.copy"), open = Tr.t("support.open");
		int wClose = Ui.width(f, close, SMALL) + 14, wCopy = Ui.width(f, copy, SMALL) + 14, wOpen = Ui.width(f, open, SMALL) + 18;
		// Centres the row on the sum of the three widths plus two gaps. The open key gets 4 more
		// units of padding than the others.
		int kx = x + (W - (wClose + wCopy + wOpen + 2 * KEY_GAP)) / 2;
		key(g, f, kx, cy, wClose, close, mx, my, Kind.GHOST, this::m_7379_);
		kx += wClose + KEY_GAP;
		key(g, f, kx, cy, wCopy, copy, mx, my, copied ? Kind.DONE : Kind.PLAIN, this::copy);
		kx += wCopy + KEY_GAP;
		key(g, f, kx, cy, wOpen, open, mx, my, Kind.GOLD, this::open);

		// The full link on hover when the box shows it shortened.
		if (overBox && !shown.equals(link)) {
			g.m_280168_().m_85836_();
			// Wraps the full link at 300 units and places it just under the box.
			g.m_280245_(f, f.m_92923_(Component.m_237113_(link), 300), mx, boxY + 20);
			g.m_280168_().m_85849_();
		}
	}

	private enum Kind {
		GHOST,
		PLAIN,
		DONE,
		GOLD
	}

	private void key(GuiGraphics g, Font f, int x, int y, int w, String label, int mx, int my,
			Kind kind, Runnable action) {
		// x, y and the mouse are all in the panel's scaled units here.
		boolean hot = mx >= x && mx < x + w && my >= y && my < y + KEY_H;
		int ink;
		switch (kind) {
			case GOLD -> {
				g.m_280509_(x, y, x + w, y + KEY_H, hot ? -7558 : -11718);
				ink = -15723236;
			}
			case GHOST -> {
				Ui.frame(g, x, y, w, KEY_H, hot ? -11718 : -14012614);
				ink = hot ? -11718 : -6642763;
			}
			default -> {
				g.m_280509_(x, y, x + w, y + KEY_H, -14012614);
				// A DONE key keeps its green frame even when not hovered, for as long as the
				// confirmation lasts.
				if (hot || kind == Kind.DONE) Ui.frame(g, x, y, w, KEY_H, kind == Kind.DONE ? OK : -11718);
				ink = -1643790;
			}
		}
		Component c = Component.m_237113_(label).m_130940_(ChatFormatting.BOLD);
		Ui.text(g, f, c, x + (w - (int) Math.ceil(f.m_92852_(c) * SMALL)) / 2, y + 4, ink, SMALL);
		// Hits are appended in draw order, and hitAt returns the first one that contains the
		// point.
		hits.add(new Ui.Hit(x, y, w, KEY_H, action));
	}

	private void copy() {
		// A link that failed SupportLinks.usable is empty here, so copying does nothing and no
		// confirmation appears.
		if (link.isEmpty()) return;
		f_96541_.f_91068_.m_90911_(link);
		copiedAt = Util.m_137550_();
	}

	private void open() {
		if (!link.isEmpty()) Util.m_137581_().m_137646_(link);
		// Closes the screen even when there is no link to open.
		m_7379_();
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Cleared on every press, so a press with another button cancels a pending left press.
		pressed = null;
		if (button == 0) {
			pressed = hitAt(mouseX, mouseY);
			if (pressed != null) return true;
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		if (button == 0 && pressed != null) {
			var was = pressed;
			pressed = null;
			var now = hitAt(mouseX, mouseY);
			// hits is rebuilt every frame, so the pressed key is matched by its position rather
			// than by object identity.
			if (now != null && now.x() == was.x() && now.y() == was.y()) now.action().run();
			return true;
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Nullable
	private Ui.Hit hitAt(double mouseX, double mouseY) {
		// Hit areas were recorded in scaled units, so the raw mouse position is divided by the
		// same scale.
		double mx = mouseX / scale, my = mouseY / scale;
		for (var hit : hits) if (hit.contains(mx, my)) return hit;
		return null;
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		if (key == 257 || key == 335 || key == 32) { // Enter / keypad-Enter / Space open the link
			open();
			return true;
		}
		if (key == 67 /* C copies the link */) {
			copy();
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}

	/** Keeps both ends of the link visible when it is wider than the box. */
	static String cutMiddle(Font font, String s, int maxW, float scale) {
		// Works in unscaled font units. For example, maxW 192 at scale 0.75 gives room 256, and
		// each side then gets half of what is left after the ellipsis.
		int room = (int) (maxW / scale);
		if (font.m_92895_(s) <= room) return s;
		String dots = "\u2026";
		int half = Math.max(0, (room - font.m_92895_(dots)) / 2);
		String start = font.m_92834_(s, half);
		// Takes the trailing part by reversing the string, keeping the leading part that fits
		// within half, then reversing that back.
		String end = font.m_92834_(new StringBuilder(s).reverse().toString(), half);
		end = new StringBuilder(end).reverse().toString();
		return start + dots + end;
	}
}
