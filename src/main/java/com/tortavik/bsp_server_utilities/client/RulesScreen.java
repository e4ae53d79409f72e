package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.RulesAnswerPacket;
import com.tortavik.bsp_server_utilities.network.RulesOpenPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.rules.RuleSet;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The rules on the player's screen, as one card.
 *
 * <p>When an answer is asked for, every rule must be ticked before the player can agree, or the
 * player can leave the server instead; otherwise the card is read-only. Without a parent screen
 * it cannot be closed with Esc while an answer is asked for.
 */
public class RulesScreen extends Screen {

	/** Card size in GUI pixels at scale 1; scaled down to fit small windows. */
	static final int W = 300;
	static final int H = 220;

	/** Inner padding of the card. */
	private static final int PAD = 8;
	private static final int LIST_TOP_GAP = 4;
	private static final int FOOTER_H = 16;

	/** Padding above and below the text of each rule row. */
	private static final int ROW_PAD = 4;

	private static final int TICK = 9;
	/** Width reserved for the rule number. */
	private static final int NUM_W = 11;
	private static final int SCROLL_W = 3;
	private static final int WHEEL_STEP = 14;

	/** Text scales for body text and small labels. */
	private static final float SMALL = 0.7f;
	private static final float TINY = 0.6f;

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

	private final RulesOpenPacket rules;

	/** Screen to return to on close; null when the rules are shown on their own. */
	@Nullable
	private final Screen parent;

	/** Which rules the player has ticked; the ticked indexes are sent on agree. */
	private final boolean[] ticked;

	private final List<Ui.Hit> hits = new ArrayList<>();

	private float scale = 1;
	private int scroll;
	/** Total height of the laid-out rules, measured each frame for the scroll limit. */
	private int contentH;

	public RulesScreen(RulesOpenPacket rules) {
		this(rules, null);
	}

	public RulesScreen(RulesOpenPacket rules, @Nullable Screen parent) {
		super(Component.m_237113_(rules.heading()));
		this.rules = rules;
		this.parent = parent;
		// The length is fixed at the rule count, and copyTicksFrom relies on it.
		this.ticked = new boolean[rules.rules().size()];
	}

	RulesOpenPacket packet() {
		return rules;
	}

	private boolean allTicked() {
		for (boolean t : ticked) if (!t) return false;
		return true;
	}

	private int tickedCount() {
		int n = 0;
		for (boolean t : ticked) if (t) n++;
		return n;
	}

	// ─── Not escapable while it is a gate ───────────────────────────────────

	@Override
	public boolean m_6913_() {
		// Esc only fails when an answer is asked for and there is no parent screen.
		return !rules.agree() || parent != null;
	}

	/** With a parent, closing returns to it. */
	@Override
	public void m_7379_() {
		if (parent != null) this.f_96541_.m_91152_(parent);
		else super.m_7379_();
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	// ─── Layout ─────────────────────────────────────────────────────────────

	@Override
	protected void m_7856_() {
		// Shrink the card to fit small windows; never enlarge it.
		scale = Math.min(1, Math.min((f_96543_ - 8f) / W, (f_96544_ - 8f) / H));
	}

	private int left() {
		// This is in unscaled card units, because the pose is scaled by scale before draw runs.
		return (int) (((f_96543_ / scale) - W) / 2);
	}

	private int top() {
		return (int) (((f_96544_ / scale) - H) / 2);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
		m_280273_(g); // dim what is behind the card

		// Hit areas are rebuilt each frame, so a click acts on what the last frame drew.
		hits.clear();
		g.m_280168_().m_85836_();
		g.m_280168_().m_85841_(scale, scale, 1);
		// The mouse is mapped into card units so hover tests match the drawn positions. Clicks do
		// the same.
		draw(g, (int) (mouseX / scale), (int) (mouseY / scale));
		g.m_280168_().m_85849_();
	}

	private void draw(GuiGraphics g, int mx, int my) {
		int x = left(), y = top();
		g.m_280509_(x, y, x + W, y + H, 0xF010151C);
		Ui.frame(g, x, y, W, H, 0xFF19D3B0); // the page: one 1px frame

		// Top row: the heading, with the tick count or the read-only note at the right.
		String right = rules.agree()
			? Tr.t("rules.ticked", tickedCount(), ticked.length) : Tr.t("rules.read_only");
		int rightW = Ui.width(f_96547_, right, TINY);
		Ui.text(g, f_96547_, right, x + W - PAD - rightW, y + 9,
			rules.agree() && allTicked() ? 0xFF19D3B0 : 0xFF9AA3B5, TINY);

		String heading = Ui.fit(f_96547_, rules.heading().toUpperCase(Locale.ROOT), W - 24 - rightW, 1f);
		Ui.text(g, f_96547_, Component.m_237113_(heading).m_130940_(ChatFormatting.BOLD),
			x + PAD, y + 7, 0xFF19D3B0, 1f);

		int iy = y + 20;
		List<String> intro = Ui.wrap(f_96547_, rules.intro(), W - 2 * PAD, SMALL);
		// Only the first three intro lines are shown, 7 pixels apart. Any further lines are
		// dropped.
		for (int i = 0; i < Math.min(3, intro.size()); i++, iy += (int) (SMALL * 10)) {
			Ui.text(g, f_96547_, intro.get(i), x + PAD, iy, 0xFF9AA3B5, SMALL);
		}

		int lx = x + PAD, ly = iy + LIST_TOP_GAP;
		// The list fills down to a gap above the footer row.
		int lh = y + H - PAD - FOOTER_H - LIST_TOP_GAP - ly;
		int lw = W - 2 * PAD - SCROLL_W - 2;

		Ui.inset(g, lx, ly, lw, lh);
		drawRules(g, lx, ly, lw, lh, mx, my);
		drawScrollBar(g, lx + lw + 2, ly, lh);

		int fy = y + H - PAD - FOOTER_H;
		if (rules.agree()) {
			String leave = Tr.t("rules.leave_server");
			int leaveW = Ui.width(f_96547_, leave, TINY) + 16;
			key(g, x + PAD, fy, leaveW, leave, KeyStyle.LEAVE, mx, my, this::leave);

			String agree = Tr.t("rules.agree");
			int agreeW = Math.max(52, Ui.width(f_96547_, agree, TINY) + 20);
			key(g, x + W - PAD - agreeW, fy, agreeW, agree, allTicked() ? KeyStyle.TEAL : KeyStyle.LOCKED,
				mx, my, allTicked() ? this::agree : null);

			// Between the buttons: whether every rule has been ticked yet.
			String hint = Ui.fit(f_96547_, Tr.t(allTicked() ? "rules.every_rule_ticked" : "rules.tick_every_rule"),
				W - 32 - leaveW - agreeW, TINY);
			int hintW = Ui.width(f_96547_, hint, TINY);
			Ui.text(g, f_96547_, hint, x + (W - hintW) / 2, fy + 5, allTicked() ? 0xFF19D3B0 : 0xFF9AA3B5, TINY);
		} else {
			// When the player agreed, if that is known.
			if (rules.agreedAtMs() > 0) {
				// Shown in the system time zone. A value of 0 or less means the date is unknown,
				// so nothing is drawn.
				String when = DAY.format(Instant.ofEpochMilli(rules.agreedAtMs()).atZone(ZoneId.systemDefault()));
				Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("rules.you_agreed_on", when), W - 84, TINY),
					x + PAD, fy + 5, 0xFF9AA3B5, TINY);
			}

			String close = Tr.t("rules.close");
			int closeW = Math.max(52, Ui.width(f_96547_, close, TINY) + 20);
			key(g, x + W - PAD - closeW, fy, closeW, close, KeyStyle.GHOST, mx, my, this::m_7379_);
		}

	}

	// ─── The rules list ─────────────────────────────────────────────────────

	private void drawRules(GuiGraphics g, int lx, int ly, int lw, int lh, int mx, int my) {
		List<RuleSet.Rule> list = rules.rules();
		if (list.isEmpty()) {
			Ui.text(g, f_96547_, Ui.fit(f_96547_, Tr.t("rules.no_rules"), lw - 8, SMALL), lx + 5, ly + 5, 0xFF9AA3B5, SMALL);
			contentH = 0;
			return;
		}

		// Uses contentH from the previous frame. On the first frame it is 0, so scroll starts
		// clamped at 0. Wheel input can push scroll out of range, and this brings it back.
		int maxScroll = Math.max(0, contentH - lh);
		scroll = Mth.m_14045_(scroll, 0, maxScroll);

		Ui.scissor(g, lx + 1, ly + 1, lx + lw - 1, ly + lh - 1);

		int textX = lx + 4 + NUM_W;
		// When an answer is asked for, room is kept for the tick box at the right.
		int textW = lw - PAD - NUM_W - (rules.agree() ? TICK + 6 : 0);
		int ry = ly + 1 - scroll;
		int total = 0;

		for (int i = 0; i < list.size(); i++) {
			RuleSet.Rule r = list.get(i);
			List<String> body = Ui.wrap(f_96547_, r.text(), textW, SMALL);
			// Example: a rule with two body lines is 4 + 9 + 2 * 7 + 4 = 31 pixels tall.
			int rowH = ROW_PAD + 9 + body.size() * (int) (SMALL * 10) + ROW_PAD;

			if (i > 0) g.m_280509_(lx + 1, ry, lx + lw - 1, ry + 1, 0xFF1C222C);

			// Rows outside the list are still measured, so contentH covers every rule.
			boolean visible = ry + rowH > ly && ry < ly + lh;
			if (visible) {
				boolean hover = rules.agree() && mx >= lx && mx < lx + lw && my >= Math.max(ry, ly) && my < Math.min(ry + rowH, ly + lh);
				if (hover) g.m_280509_(lx + 1, ry + 1, lx + lw - 1, ry + rowH, 0x2219D3B0);

				Ui.text(g, f_96547_, Integer.toString(i + 1), lx + 4, ry + ROW_PAD + 1, 0xFF19D3B0, SMALL);
				Ui.text(g, f_96547_, Component.m_237113_(Ui.fit(f_96547_, r.title(), textW, 1f))
					.m_130940_(ChatFormatting.BOLD), textX, ry + ROW_PAD, 0xFFE6EAF2, 1f);

				int by = ry + ROW_PAD + 10;
				for (String line : body) {
					Ui.text(g, f_96547_, line, textX, by, 0xFF9AA3B5, SMALL);
					by += (int) (SMALL * 10);
				}

				if (rules.agree()) {
					int tx = lx + lw - PAD / 2 - TICK, ty = ry + ROW_PAD;
					drawTick(g, tx, ty, ticked[i]);

					int index = i;
					int top = Math.max(ry, ly);
					int bottom = Math.min(ry + rowH, ly + lh);
					// The hit area is clipped to the visible part of the list, so a half-scrolled
					// row can't be toggled from outside the list.
					hits.add(new Ui.Hit(lx, top, lw, bottom - top,
						() -> ticked[index] = !ticked[index]));
				}
			}

			ry += rowH;
			total += rowH;
		}

		// The extra 2 covers the 1-pixel gap above the first row and the matching one at the
		// bottom.
		contentH = total + 2;
		g.m_280618_();
	}

	/** Drawn from fills rather than a font glyph. */
	private static void drawTick(GuiGraphics g, int x, int y, boolean on) {
		if (on) {
			g.m_280509_(x, y, x + TICK, y + TICK, 0xFF19D3B0);
			g.m_280509_(x + 2, y + 4, x + 3, y + 6, 0xFF10151C);
			g.m_280509_(x + 3, y + 5, x + 4, y + 7, 0xFF10151C);
			g.m_280509_(x + 4, y + 4, x + 5, y + 6, 0xFF10151C);
			g.m_280509_(x + 5, y + 3, x + 6, y + 5, 0xFF10151C);
			g.m_280509_(x + 6, y + 2, x + 7, y + 4, 0xFF10151C);
		} else {
			Ui.frame(g, x, y, TICK, TICK, 0xFF9AA3B5);
		}
	}

	/** Always drawn; the thumb fills the track when everything fits. */
	private void drawScrollBar(GuiGraphics g, int x, int y, int h) {
		g.m_280509_(x, y, x + SCROLL_W, y + h, 0xFF2A2F3A);
		if (contentH <= h) {
			g.m_280509_(x, y, x + SCROLL_W, y + h, 0xFF9AA3B5);
			return;
		}
		// The thumb is proportional with a minimum of 10. Example: h 147 and contentH 300 give 72.
		int thumb = Math.max(10, h * h / contentH);
		int ty = y + (h - thumb) * scroll / Math.max(1, contentH - h);
		g.m_280509_(x, ty, x + SCROLL_W, ty + thumb, 0xFF9AA3B5);
	}

	// ─── Buttons ────────────────────────────────────────────────────────────

	private enum KeyStyle { TEAL, LOCKED, LEAVE, GHOST }

	private void key(GuiGraphics g, int x, int y, int w, String label, KeyStyle style,
			int mx, int my, Runnable action) {
		// A null action gives no hover and no hit area, so the LOCKED agree key does nothing.
		boolean hover = action != null && mx >= x && mx < x + w && my >= y && my < y + 16;

		int text;
		switch (style) {
			case TEAL -> {
				g.m_280509_(x, y, x + w, y + 16, hover ? 0xFF4FE3C6 : 0xFF19D3B0);
				text = 0xFF10151C;
			}
			case LOCKED -> {
				g.m_280509_(x, y, x + w, y + 16, 0x6619D3B0);
				text = 0x9910151C;
			}
			case LEAVE -> {
				if (hover) g.m_280509_(x, y, x + w, y + 16, 0x33FF6B5C);
				Ui.frame(g, x, y, w, 16, 0xFF5A2A2A);
				text = 0xFFFF6B5C;
			}
			default -> {
				if (hover) g.m_280509_(x, y, x + w, y + 16, 0x222A2F3A);
				Ui.frame(g, x, y, w, 16, 0xFF2A2F3A);
				text = 0xFF9AA3B5;
			}
		}

		String s = Ui.fit(f_96547_, label, w - 6, TINY);
		Ui.text(g, f_96547_, Component.m_237113_(s).m_130940_(ChatFormatting.BOLD),
			x + (w - Ui.width(f_96547_, s, TINY)) / 2, y + 5, text, TINY);
		if (action != null) hits.add(new Ui.Hit(x, y, w, 16, action));
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		double mx = mouseX / scale, my = mouseY / scale;
		if (button == 0) {
			// Loops over a copy, so an action that changes hits cannot disturb the loop.
			for (Ui.Hit hit : List.copyOf(hits)) {
				if (hit.contains(mx, my)) {
					hit.action().run();
					return true;
				}
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Each notch moves one WHEEL_STEP whatever the size of delta. The range is clamped on the
		// next draw.
		scroll -= (int) Math.signum(delta) * WHEEL_STEP;
		return true;
	}

	// ─── Results ────────────────────────────────────────────────────────────

	private void agree() {
		if (parent != null) {
			// Opened to re-read: nothing is sent, the screen just closes.
			m_7379_();
			return;
		}
		List<Integer> indexes = new ArrayList<>();
		// Agree can only be clicked once every rule is ticked, so this lists every index from 0
		// up.
		for (int i = 0; i < ticked.length; i++) if (ticked[i]) indexes.add(i);
		ClientRules.answered();
		ServerUtilsNetwork.CHANNEL.sendToServer(new RulesAnswerPacket(
			RulesAnswerPacket.Action.AGREE, rules.version(), rules.revision(), indexes));
		super.m_7379_();
	}

	private void leave() {
		if (parent != null) {
			// Opened to re-read: not a choice to leave the server, so nothing is sent.
			m_7379_();
			return;
		}
		ClientRules.answered();
		// Unlike agree, this does not close the screen.
		ServerUtilsNetwork.CHANNEL.sendToServer(new RulesAnswerPacket(
			RulesAnswerPacket.Action.LEAVE, rules.version(), rules.revision(), List.of()));
	}

	/** Carries ticks and scroll over from a screen showing the same revision. */
	void copyTicksFrom(RulesScreen other) {
		// A different revision or rule count leaves this screen unticked and at the top.
		if (other.rules.revision() == rules.revision() && other.ticked.length == ticked.length) {
			System.arraycopy(other.ticked, 0, ticked, 0, ticked.length);
			scroll = other.scroll;
		}
	}
}
