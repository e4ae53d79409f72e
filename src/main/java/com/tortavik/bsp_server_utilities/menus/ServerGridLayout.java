package com.tortavik.bsp_server_utilities.menus;

import java.util.Locale;

/**
 * The card grid of the Multiplayer screen as plain numbers. With a featured server it is card 0,
 * a full-row "hero" card on top; the other servers are squares below it, in the Select World
 * grid's columns and card width. The scanning line, when shown, closes the content.
 */
public final class ServerGridLayout {

	static final int GAP = WorldGridLayout.GAP;
	static final int PAD = WorldGridLayout.PAD;
	static final int HERO_H = 60;
	/** The scanning line's height; PAD stays free below it. */
	static final int LINE_H = 20;

	private ServerGridLayout() {}

	public static Layout of(int width, int top, int bottom, boolean hero, int squares, boolean scanning) {
		int cols = WorldGridLayout.columns(width);
		int cardW = WorldGridLayout.cardWidth(width, cols);
		int n = Math.max(0, squares);
		int rows = (n + cols - 1) / cols;
		// Content offset just past the last card and its gap.
		int end = PAD + (hero ? HERO_H + GAP : 0) + rows * (cardW + GAP);
		int contentH;
		if (scanning)
			contentH = end + LINE_H + PAD;
		else
			contentH = end == PAD ? 0 : end - GAP + PAD;
		int viewH = Math.max(0, bottom - top);
		return new Layout(hero, n, scanning, cols, cardW, WorldGridLayout.MARGIN,
				cols * cardW + (cols - 1) * GAP, top, bottom, WorldGridLayout.barX(width), rows,
				contentH, Math.max(0, contentH - viewH));
	}

	/**
	 * Whether host (an address, maybe with a port, IPv6 in brackets) is the featured domain or a
	 * host under it; case, spaces and a trailing dot do not count. An empty domain features nothing.
	 */
	public static boolean isFeatured(String host, String domain) {
		if (host == null || domain == null) return false;
		String d = bare(domain);
		while (d.startsWith(".")) d = d.substring(1);
		if (d.isEmpty()) return false;
		String h = bare(host);
		if (h.isEmpty()) return false;
		return h.equals(d) || h.endsWith("." + d);
	}

	/** Lower case, without spaces, port, IPv6 brackets or trailing dots. */
	private static String bare(String address) {
		String s = address.trim().toLowerCase(Locale.ROOT);
		if (s.startsWith("[")) {
			int close = s.indexOf(']');
			s = close < 0 ? s.substring(1) : s.substring(1, close);
		} else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
			// one colon: host:port; more are a bare IPv6 address
			s = s.substring(0, s.indexOf(':'));
		}
		while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		return s.trim();
	}

	public record Layout(boolean hero, int squares, boolean line, int cols, int cardW, int left, int rowW,
			int top, int bottom, int barX, int rows, int contentH, int maxScroll) {

		public int viewH() {
			return Math.max(0, bottom - top);
		}

		/** Every card: the hero (when on) and the squares. */
		public int cards() {
			return squares + (hero ? 1 : 0);
		}

		public boolean isHero(int i) {
			return hero && i == 0;
		}

		/** Position of card i among the squares. */
		private int square(int i) {
			return hero ? i - 1 : i;
		}

		/** Content offset of the first row of squares. */
		private int squaresY() {
			return PAD + (hero ? HERO_H + GAP : 0);
		}

		public int cardX(int i) {
			return isHero(i) ? left : left + (square(i) % cols) * (cardW + GAP);
		}

		/** Content offset of card i's top. */
		private int offset(int i) {
			return isHero(i) ? PAD : squaresY() + (square(i) / cols) * (cardW + GAP);
		}

		public int cardY(int i, int scroll) {
			return top + offset(i) - scroll;
		}

		public int cardW(int i) {
			return isHero(i) ? rowW : cardW;
		}

		public int cardH(int i) {
			return isHero(i) ? HERO_H : cardW;
		}

		/** Top of the scanning line: a gap under the last card, or at the first card's place. */
		public int lineY(int scroll) {
			return top + squaresY() + rows * (cardW + GAP) - scroll;
		}

		public int clamp(double scroll) {
			return WorldGridLayout.clamp(scroll, maxScroll);
		}

		/** The scroll, from s, that brings the whole card i into view. */
		public int scrollToShow(int s, int i) {
			if (i < 0 || i >= cards()) return clamp(s);
			return WorldGridLayout.show(s, offset(i), cardH(i), viewH(), maxScroll);
		}

		/** The card under the pointer, or -1 (gaps, empty slots, the scanning line, outside the area). */
		public int cardAt(double mx, double my, int scroll) {
			if (my < top || my >= bottom || mx < left || mx >= left + rowW) return -1;
			int y = (int) Math.floor(my - top + scroll);
			if (hero && y >= PAD && y < PAD + HERO_H) return 0;
			y -= squaresY();
			if (y < 0) return -1;
			int row = y / (cardW + GAP);
			if (y - row * (cardW + GAP) >= cardW) return -1;
			int x = (int) Math.floor(mx - left);
			int col = x / (cardW + GAP);
			if (col >= cols || x - col * (cardW + GAP) >= cardW) return -1;
			int q = row * cols + col;
			return q < squares ? q + (hero ? 1 : 0) : -1;
		}

		public int[] thumb(int scroll) {
			return WorldGridLayout.thumb(top, viewH(), contentH, maxScroll, scroll);
		}

		public int scrollForThumb(double thumbTop, int len) {
			return WorldGridLayout.scrollForThumb(thumbTop, len, top, viewH(), maxScroll);
		}

		/**
		 * The card an arrow leads to, or -1 to leave the grid. The hero only leads down to the
		 * first square, and up from the first row of squares leads to it; nothing chosen starts
		 * at card 0.
		 */
		public int move(int cur, int dx, int dy) {
			if (cur < 0) return cards() > 0 ? 0 : -1;
			if (cur >= cards()) return -1;
			if (isHero(cur)) return dx == 0 && dy > 0 && squares > 0 ? 1 : -1;
			int q = square(cur);
			if (hero && dy < 0 && q < cols) return 0;
			int to = WorldGridLayout.step(q, dx, dy, squares, cols);
			return to < 0 ? -1 : to + (hero ? 1 : 0);
		}
	}
}
