/*
 * Draws the multiplayer server entries as a scrolling grid of cards and sends mouse and key input
 * back to the server list and its screen. A featured server may get a wide hero card, other online
 * servers get square cards, and LAN worlds follow. Every render and input call rebuilds the card
 * model from the list's entries and asks ServerGridLayout for positions, so the widget keeps only
 * scroll, drag, hover, double-click state and the key hit boxes between calls. Those hit boxes
 * come from the latest render, so clicks on the join and move keys depend on a frame having been
 * drawn. Selection is always read from the list and set through the screen, and the scroll offset
 * is handed to GriddedLists each frame.
 */
package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tortavik.bsp_server_utilities.ServerUtilsClientConfig;
import com.tortavik.bsp_server_utilities.compat.BuiltinServers;
import com.tortavik.bsp_server_utilities.menus.ServerGridLayout;
import com.tortavik.bsp_server_utilities.mixin.ServerEntryAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.client.gui.screens.LoadingDotsText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.ForgeHooksClient;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Card grid drawn in place of the server list; selection stays with the list. */
final class ServerGridWidget extends AbstractWidget {

	// ── palette ──
	private static final int CARD = 0xFF10151C;
	/** Tint laid over the hero card's background. */
	private static final int HERO_TINT = 0x0F19D3B0;
	private static final int BORDER = 0xFF2A2F3A;
	private static final int HOVER = 0xFF3A4150;
	private static final int TEAL = 0xFF19D3B0;
	private static final int GLOW = 0x5919D3B0;
	private static final int TEXT = 0xFFE6EAF2;
	private static final int MUTED = 0xFF9AA3B5;
	private static final int DIM_TEXT = 0xFF6B7180;
	private static final int TAG_BG = 0xD90B0E13;
	private static final int TRACK = 0xFF1C2026;
	private static final int THUMB = 0xFF3A4150;
	private static final int CORAL = 0xFFFF6B5C;
	private static final int GOLD = 0xFFFFD23A;
	private static final int WELL = 0xFF0C0E12;
	private static final int GREEN = 0xFF8FE04A;
	private static final int BAR_OFF = 0xFF2A2F3A;

	/**
	 * Texture drawn as the icon of every LAN card.
	 */
	private static final ResourceLocation NO_ICON =
			new ResourceLocation("textures/misc/unknown_server.png");

	/** Two clicks on the same card within this many milliseconds join it. */
	private static final long DOUBLE_CLICK_MS = 250;

	/** Icon brightness outside hover. */
	private static final float DIMMED = 0.85f;

	/** Hero icon size in pixels. */
	private static final int HERO_ICON = 48;

	/**
	 * Receives selection changes, join requests and tooltips.
	 */
	private final JoinMultiplayerScreen screen;
	/**
	 * Entries and the current selection are read from this list on every call rather than copied.
	 */
	private final ServerSelectionList list;
	private final Minecraft mc = Minecraft.m_91087_();

	/**
	 * Scroll offset given to the layout; kept as a double and clamped to the layout's range before
	 * each use.
	 */
	private double scroll;
	/**
	 * Set by pressing in the scrollbar column and cleared on release, or by render when the left
	 * button is found up.
	 */
	private boolean dragging;
	/**
	 * Distance from the thumb's top to the grip point, so the thumb does not jump to the pointer
	 * when a drag starts on it.
	 */
	private double dragOffset;
	@Nullable
	private Object lastSelected;
	/**
	 * Forces that scroll-into-view on the first render even when the selection has not changed.
	 */
	private boolean firstFrame = true;
	/**
	 * Card index under the pointer at the last render, or -1; narration also reads it.
	 */
	private int hovered = -1;
	/**
	 * Hit boxes of the enabled key pills from the last render; cleared and refilled every frame.
	 */
	private final List<Ui.Hit> keys = new ArrayList<>();

	@Nullable
	private Object lastClicked;
	private long lastClickAt;

	ServerGridWidget(JoinMultiplayerScreen screen, ServerSelectionList list, int x, int y, int w, int h) {
		super(x, y, w, h, Component.m_237115_("multiplayer.title"));
		this.screen = screen;
		this.list = list;
		// Restores the offset remembered for this list, so a rebuilt widget keeps its position.
		this.scroll = GriddedLists.scrollOf(list);
	}

	/** Online servers (hero first), then LAN worlds; scanning is set when the
	 *  list holds any other entry. */
	private record Model(List<ServerSelectionList.Entry> cards, boolean hero, boolean scanning) {}

	/**
	 * Entries that are neither online nor LAN are not shown as cards; they only set the scanning
	 * flag.
	 */
	private Model model() {
		List<ServerSelectionList.Entry> online = new ArrayList<>();
		List<ServerSelectionList.Entry> lan = new ArrayList<>();
		boolean scanning = false;
		for (ServerSelectionList.Entry e : list.m_6702_()) {
			if (e instanceof ServerSelectionList.OnlineServerEntry)
				online.add(e);
			else if (e instanceof ServerSelectionList.NetworkServerEntry)
				lan.add(e);
			else
				scanning = true;
		}

		// Picks the first featured online entry, unless a later featured one is built in. Example:
		// A featured, then B featured and built in, gives hero B.
		String featured = ServerUtilsClientConfig.featuredServer();
		ServerSelectionList.Entry hero = null;
		for (ServerSelectionList.Entry e : online) {
			ServerData d = ((ServerSelectionList.OnlineServerEntry) e).m_99898_();
			if (ServerGridLayout.isFeatured(d.f_105363_, featured)) {
				if (BuiltinServers.isBuiltin(d)) { // a built-in server wins over any other featured one
					hero = e;
					break;
				}
				if (hero == null)
					hero = e;
			}
		}

		// Card order is hero, the other online entries in list order, then LAN; card indices used
		// by the layout are positions in this list.
		List<ServerSelectionList.Entry> cards = new ArrayList<>();
		if (hero != null) cards.add(hero);
		for (ServerSelectionList.Entry e : online)
			if (e != hero) cards.add(e);
		cards.addAll(lan);
		return new Model(cards, hero != null, scanning);
	}

	/**
	 * The layout is told how many non-hero cards exist, so five cards with a hero passes 4.
	 */
	private ServerGridLayout.Layout layout(Model m) {
		return ServerGridLayout.of(f_93618_, m_252907_(), m_252907_() + f_93619_, m.hero,
				m.cards.size() - (m.hero ? 1 : 0), m.scanning);
	}

	/**
	 * Gives -1 when nothing is selected or the selected entry is not a card, such as a scanning
	 * entry.
	 */
	private int current(Model m) {
		Object sel = list.m_93511_();
		return sel == null ? -1 : m.cards.indexOf(sel);
	}

	/**
	 * A ping counts as done only when the flag is set and the ping value is not -2.
	 */
	private static boolean pingDone(ServerData d) {
		return d.f_105369_ && d.f_105366_ != -2L;
	}

	/**
	 * Compatible means the server's protocol number equals the running game's.
	 */
	private static boolean compatible(ServerData d) {
		return d.f_105367_ == SharedConstants.m_183709_().m_132495_();
	}

	// ────────────────────────────────────────────────────────── render

	@Override
	protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Rebuilt every frame so added, removed or reordered entries show at once.
		Model m = model();
		ServerGridLayout.Layout l = layout(m);

		// Polls the left button directly, so a drag also ends when the release reached some other
		// handler.
		if (dragging && GLFW.glfwGetMouseButton(mc.m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
				!= GLFW.GLFW_PRESS)
			dragging = false;

		Object selected = list.m_93511_();
		// Scrolls only when the selection changes, so a manual scroll is not undone on later
		// frames.
		if (selected != lastSelected || firstFrame) {
			int i = selected == null ? -1 : m.cards.indexOf(selected);
			if (i >= 0)
				scroll = l.scrollToShow(l.clamp(scroll), i);
			lastSelected = selected;
			firstFrame = false;
		}
		// Clamped every frame because the content, and so the range, can shrink.
		scroll = l.clamp(scroll);
		int s = (int) scroll;

		// No card is hovered while the pointer is off the grid or dragging the
		// scrollbar; pointer positions outside the grid are pushed far away.
		boolean inArea = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
				&& mouseY >= l.top() && mouseY < l.bottom();
		boolean over = !dragging && inArea;
		hovered = over ? l.cardAt(mouseX, mouseY, s) : -1;
		keys.clear();
		// Pointer positions outside the grid are moved far away, so tooltips and key hover fail
		// for parts drawn under the clip edge.
		int mx = inArea ? mouseX : -10000;
		int my = inArea ? mouseY : -10000;

		// Clips cards to the grid band; the matching pop comes after the scanning line.
		g.m_280588_(m_252754_(), l.top(), m_252754_() + f_93618_, l.bottom());
		for (int i = 0; i < l.cards(); i++) {
			int x = l.cardX(i), y = l.cardY(i, s), w = l.cardW(i), h = l.cardH(i);
			// Skips cards lying wholly above or below the visible band.
			if (y + h < l.top() || y > l.bottom())
				continue;
			ServerSelectionList.Entry e = m.cards.get(i);
			boolean hover = hovered == i;
			boolean sel = e == selected;
			if (e instanceof ServerSelectionList.OnlineServerEntry o) {
				vanillaWork(g, o, x, y, w, h, partialTick);
				if (l.isHero(i)) {
					drawHero(g, o, x, y, w, h, hover, sel, mx, my);
				} else {
					drawSquare(g, o, x, y, w, hover, sel, mx, my);
				}
				// Keys show on hover or while the game option checked here is on; hero keys sit
				// right-aligned at the bottom, square-card keys are centred just above the text
				// area.
				if (hover || mc.f_91066_.m_231828_().m_231551_())
					drawKeys(g, o, l.isHero(i) ? x + w - 6 : x + w / 2,
							l.isHero(i) ? y + h - 16 : y + w - 32 - 15, l.isHero(i), mx, my);
			} else if (e instanceof ServerSelectionList.NetworkServerEntry n) {
				drawLan(g, n, x, y, w, hover, sel);
			}
			border(g, x, y, w, h, hover, sel);
		}
		// The scanning line and its animated dots sit centred where the layout puts them.
		if (l.line()) {
			Font font = mc.f_91062_;
			int y = l.lineY(s);
			String text = Ui.fit(font, Component.m_237115_("lanServer.scanning").getString(),
					f_93618_ - 24, 1.0f);
			g.m_280056_(font, text, m_252754_() + (f_93618_ - font.m_92895_(text)) / 2, y + 1, DIM_TEXT, false);
			String dots = LoadingDotsText.m_232744_(Util.m_137550_());
			g.m_280056_(font, dots, m_252754_() + (f_93618_ - font.m_92895_(dots)) / 2, y + 11, DIM_TEXT, false);
		}
		g.m_280618_();
		// Stores the clamped offset so a new widget for this list starts where this one left off.
		GriddedLists.rememberScroll(list, scroll);

		// own scrollbar
		g.m_280509_(l.barX(), l.top(), l.barX() + 4, l.bottom(), TRACK);
		int[] thumb = l.thumb(s);
		if (thumb != null) {
			// The thumb lights while dragging or when the pointer is over it, with 1 pixel of
			// slack on each side.
			boolean onThumb = dragging
					|| mouseX >= l.barX() - 1 && mouseX < l.barX() + 4 + 1
					&& mouseY >= thumb[0] && mouseY < thumb[0] + thumb[1];
			g.m_280509_(l.barX(), thumb[0], l.barX() + 4, thumb[0] + thumb[1], onThumb ? TEAL : THUMB);
		}
	}

	/** Runs vanilla's per-entry render so its work still happens; the
	 *  zero-size scissor discards everything it draws. */
	private void vanillaWork(GuiGraphics g, ServerSelectionList.OnlineServerEntry e,
			int x, int y, int w, int h, float partialTick) {
		// indexOf gives -1 for an entry not in the list, hence the clamp to 0 below.
		int index = list.m_6702_().indexOf(e);
		g.m_280588_(0, 0, 0, 0);
		try {
			// The pointer is passed far off-screen so the entry's own hover logic finds nothing.
			e.m_6311_(g, Math.max(0, index), y, x, w, h, -10000, -10000, false, partialTick);
		} finally {
			g.m_280618_();
		}
	}

	/**
	 * A selected card gets a glow frame one pixel outside its teal frame; otherwise hover chooses
	 * the frame colour.
	 */
	private static void border(GuiGraphics g, int x, int y, int w, int h, boolean hover, boolean sel) {
		if (sel) {
			Ui.frame(g, x - 1, y - 1, w + 2, h + 2, GLOW);
			Ui.frame(g, x, y, w, h, TEAL);
		} else {
			Ui.frame(g, x, y, w, h, hover ? HOVER : BORDER);
		}
	}

	/**
	 * Tints the icon darker unless hovered, then resets the colour so later draws are not tinted.
	 */
	private static void icon(GuiGraphics g, ResourceLocation tex, int x, int y, int size, boolean hover) {
		float b = hover ? 1.0f : DIMMED;
		RenderSystem.enableBlend();
		g.m_280246_(b, b, b, 1.0f);
		g.m_280411_(tex, x, y, size, size, 0.0f, 0.0f, size, size, size, size);
		g.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
		RenderSystem.disableBlend();
	}

	private record Tag(String text, int colour, @Nullable Component hover) {}

	/**
	 * Tag order is LAN or incompatible, then the built-in badge, then selected; only the badge
	 * carries a tooltip.
	 */
	private static List<Tag> tags(ServerData d, boolean lan, boolean selected) {
		List<Tag> out = new ArrayList<>();
		if (lan) {
			out.add(new Tag(Tr.t("servers.tag.lan"), TEAL, null));
		} else {
			if (!compatible(d))
				out.add(new Tag(Tr.t("servers.tag.incompatible"), CORAL, null));
			if (BuiltinServers.isBuiltin(d) && BuiltinServers.badgeVisible())
				out.add(new Tag(BuiltinServers.badge().getString().toUpperCase(Locale.ROOT),
						GOLD, BuiltinServers.description()));
		}
		if (selected)
			out.add(new Tag(Tr.t("worlds.tag.selected"), TEAL, null));
		return out;
	}

	/**
	 * Tags run left to right with 3-pixel gaps. Example: 30 pixels left and a 40-pixel first tag
	 * gives text fitted to 24; under 12 pixels of text room, nothing is drawn.
	 */
	private void drawTags(GuiGraphics g, List<Tag> tags, int x, int y, int right, int mouseX, int mouseY) {
		Font font = mc.f_91062_;
		boolean first = true;
		for (Tag t : tags) {
			String text = t.text;
			int tw = font.m_92895_(text) + 6;
			if (x + tw > right) {
				// only the first tag is truncated to fit; later ones are dropped
				if (!first || right - x - 6 < 12)
					return;
				text = Ui.fit(font, text, right - x - 6, 1.0f);
				tw = font.m_92895_(text) + 6;
			}
			g.m_280509_(x, y, x + tw, y + 11, TAG_BG);
			g.m_280056_(font, text, x + 3, y + 2, t.colour, false);
			// the pill's tooltip shows only while hovering the pill itself
			if (t.hover != null && mouseX >= x && mouseX < x + tw && mouseY >= y && mouseY < y + 11)
				screen.m_99707_(List.of(t.hover));
			x += tw + 3;
			first = false;
		}
	}

	/**
	 * Five bars, 3 pixels apart. A done ping of 200 ms lights 4; incompatible or a negative ping
	 * lights 1 in coral.
	 */
	private void pingBars(GuiGraphics g, ServerData d, int index, int x, int y) {
		int colour = GREEN;
		int lit;
		if (!compatible(d) || pingDone(d) && d.f_105366_ < 0L) {
			lit = 1;
			colour = CORAL;
		} else if (pingDone(d)) {
			lit = d.f_105366_ < 150L ? 5 : d.f_105366_ < 300L ? 4 : d.f_105366_ < 600L ? 3 : d.f_105366_ < 1000L ? 2 : 1;
		} else {
			// While pinging, the step runs 0 to 7 once per 100 ms, so lit cycles 1,2,3,4,5,4,3,2;
			// the index offset puts cards out of phase.
			int step = (int) (Util.m_137550_() / 100L + index * 2L & 7L);
			lit = 1 + (step > 4 ? 8 - step : step);
			lit = Math.min(5, lit);
			colour = TEAL;
		}
		// Bars are bottom-aligned at y + 8 and grow left to right.
		int[] heights = {2, 3, 5, 6, 8};
		for (int i = 0; i < 5; i++) {
			int bx = x + i * 3;
			g.m_280509_(bx, y + 8 - heights[i], bx + 2, y + 8, i < lit ? colour : BAR_OFF);
		}
	}

	/**
	 * Checks in order incompatible, still pinging, negative ping, then the ping time.
	 */
	private static Component pingWords(ServerData d) {
		if (!compatible(d))
			return Component.m_237115_("multiplayer.status.incompatible");
		if (!pingDone(d))
			return Component.m_237115_("multiplayer.status.pinging");
		if (d.f_105366_ < 0L)
			return Component.m_237115_("multiplayer.status.no_connection");
		return Component.m_237110_("multiplayer.status.ping", d.f_105366_);
	}

	/**
	 * An incompatible server shows its version text in red instead of a player count.
	 */
	private static Component countWords(ServerData d) {
		if (!compatible(d))
			return d.f_105368_.m_6881_().m_130940_(ChatFormatting.RED);
		return d.f_105364_ == null ? Component.m_237119_() : d.f_105364_;
	}

	/**
	 * Paints the player-count line and the ping bars, ending at
	 * {@code right}, and installs the hover tooltips over them. Returns
	 * the left edge of the count text, or the left edge of the bars if there
	 * was no room and the count was not painted.
	 */
	private int countAndBars(GuiGraphics g, ServerData d, int index, int left, int right, int y, int mouseX, int mouseY) {
		Font font = mc.f_91062_;
		// The five bars span 14 pixels and end at right.
		int barsX = right - 14;
		pingBars(g, d, index, barsX, y);
		if (mouseX >= barsX - 1 && mouseX < right + 1 && mouseY >= y - 1 && mouseY < y + 9)
			screen.m_99707_(Collections.singletonList(pingWords(d)));

		Component count = countWords(d);
		int cw = font.m_92852_(count);
		// The count is right-aligned 5 pixels left of the bars and is dropped entirely when it
		// would cross left.
		int cx = barsX - 5 - cw;
		if (cx < left)
			return barsX;
		g.m_280614_(font, count, cx, y, MUTED, false);
		// the player list tooltip is offered only for incompatible servers or
		// after a successful ping
		boolean listed = !compatible(d) || pingDone(d) && d.f_105366_ >= 0L;
		if (listed && !d.f_105370_.isEmpty()
				&& mouseX >= cx && mouseX < cx + cw && mouseY >= y - 1 && mouseY < y + 9)
			screen.m_99707_(d.f_105370_);
		return cx;
	}

	/** Forge's mod-info ping indicator and its tooltip. */
	private void forgeInfo(GuiGraphics g, ServerData d, int x, int y, int w, int mouseX, int mouseY) {
		// The Forge indicator gets the pointer relative to its own origin, 8 pixels below the card
		// top.
		ForgeHooksClient.drawForgePingInfo(screen, d, g, x, y + 8, w - 4, mouseX - x, mouseY - (y + 8));
	}

	private void drawHero(GuiGraphics g, ServerSelectionList.OnlineServerEntry e,
			int x, int y, int w, int h, boolean hover, boolean sel, int mouseX, int mouseY) {
		ServerData d = e.m_99898_();
		Font font = mc.f_91062_;
		g.m_280509_(x, y, x + w, y + h, CARD);
		g.m_280509_(x, y, x + w, y + h, HERO_TINT);

		// The icon is vertically centred with a one-pixel well around it.
		int ix = x + 6, iy = y + (h - HERO_ICON) / 2;
		g.m_280509_(ix - 1, iy - 1, ix + HERO_ICON + 1, iy + HERO_ICON + 1, WELL);
		icon(g, ((ServerEntryAccess) e).bspSu$icon().m_289196_(), ix, iy, HERO_ICON, hover);

		int tx = ix + HERO_ICON + 8;
		int right = x + w - 6;
		int index = list.m_6702_().indexOf(e);
		// The count may not extend left of 40 pixels past the text start.
		int countLeft = countAndBars(g, d, index, tx + 40, right, y + 7, mouseX, mouseY);

		// a crowded row truncates the name rather than dropping the tags
		List<Tag> tags = tags(d, false, sel);
		// Example: room 200 with tags needing 60 gives the name 137; tags needing 150 give it 100,
		// half the row.
		int room = Math.max(0, countLeft - 8 - tx);
		int tagsW = 0;
		for (Tag t : tags)
			tagsW += font.m_92895_(t.text) + 6 + 3;
		// the name always keeps at least half the row
		int nameRoom = tags.isEmpty() ? room : Math.max(room / 2, room - tagsW - 3);
		String name = Ui.fit(font, d.f_105362_, nameRoom, 1.0f);
		g.m_280056_(font, name, tx, y + 7, TEXT, false);
		// Tags start 6 pixels after the fitted name and must stop 6 pixels short of the count.
		drawTags(g, tags, tx + font.m_92895_(name) + 6, y + 5, countLeft - 6, mouseX, mouseY);

		List<FormattedCharSequence> motd = font.m_92923_(
				d.f_105365_ == null ? Component.m_237119_() : d.f_105365_, Math.max(1, right - 22 - tx));
		for (int i = 0; i < Math.min(2, motd.size()); i++)
			g.m_280649_(font, motd.get(i), tx, y + 22 + 11 * i, MUTED, false);

		forgeInfo(g, d, x, y, w, mouseX, mouseY);
	}

	private void drawSquare(GuiGraphics g, ServerSelectionList.OnlineServerEntry e, int x, int y, int w,
			boolean hover, boolean sel, int mouseX, int mouseY) {
		ServerData d = e.m_99898_();
		Font font = mc.f_91062_;
		// The icon well is the square minus 32 pixels, leaving room for the name, MOTD and count
		// rows below it.
		int ih = w - 32;
		g.m_280509_(x, y, x + w, y + w, CARD);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + ih, WELL);
		int size = iconSize(w, ih);
		icon(g, ((ServerEntryAccess) e).bspSu$icon().m_289196_(), x + (w - size) / 2, y + (ih - size) / 2, size, hover);
		// With Forge data the tags stop 24 pixels from the right, keeping the top-right corner for
		// the Forge indicator.
		drawTags(g, tags(d, false, sel), x + 4, y + 4, d.forgeData != null ? x + w - 24 : x + w - 4, mouseX, mouseY);

		int room = w - 8;
		g.m_280056_(font, Ui.fit(font, d.f_105362_, room, 1.0f), x + 4, y + ih + 3, TEXT, false);
		List<FormattedCharSequence> motd = font.m_92923_(
				d.f_105365_ == null ? Component.m_237119_() : d.f_105365_, Math.max(1, room));
		// one MOTD line on square cards
		if (!motd.isEmpty())
			g.m_280649_(font, motd.get(0), x + 4, y + ih + 12, MUTED, false);
		int index = list.m_6702_().indexOf(e);
		countAndBars(g, d, index, x + 4, x + w - 4, y + ih + 22, mouseX, mouseY);

		ForgeHooksClient.drawForgePingInfo(screen, d, g, x, y - 6, w - 4, mouseX - x, mouseY - (y - 6));
	}

	/** Icon size for a square card: grows with the card width, but stays
	 *  inside the icon well and is never smaller than 8. */
	private static int iconSize(int w, int ih) {
		// Example: width 100 gives a well of 68 and an icon of min(60, 56) = 56.
		return Math.max(8, Math.min(ih - 8, w - 44));
	}

	private void drawLan(GuiGraphics g, ServerSelectionList.NetworkServerEntry e, int x, int y, int w, boolean hover, boolean sel) {
		Font font = mc.f_91062_;
		int ih = w - 32;
		g.m_280509_(x, y, x + w, y + w, CARD);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + ih, WELL);
		int size = iconSize(w, ih);
		icon(g, NO_ICON, x + (w - size) / 2, y + (ih - size) / 2, size, hover);
		// No server data is needed here because the LAN branch of tags reads none; the pointer is
		// passed as -1.
		drawTags(g, tags(null, true, sel), x + 4, y + 4, x + w - 4, -1, -1);

		int room = w - 8;
		g.m_280056_(font, Ui.fit(font, Component.m_237115_("lanServer.title").getString(), room, 1.0f),
				x + 4, y + ih + 3, TEXT, false);
		g.m_280056_(font, Ui.fit(font, e.m_99838_().m_120078_(), room, 1.0f), x + 4, y + ih + 12, MUTED, false);
		// the address respects the "hide server address" option
		String address = mc.f_91066_.f_92124_
				? Component.m_237115_("selectServer.hiddenAddress").getString()
				: e.m_99838_().m_120079_();
		g.m_280056_(font, Ui.fit(font, address, room, 1.0f), x + 4, y + ih + 22, DIM_TEXT, false);
	}

	private void drawKeys(GuiGraphics g, ServerSelectionList.OnlineServerEntry e, int x, int y, boolean rightAligned, int mouseX, int mouseY) {
		Font font = mc.f_91062_;
		// An entry no longer in the list gets no keys, since both swaps need its index.
		int index = list.m_6702_().indexOf(e);
		if (index < 0)
			return;
		// the arrows are active only where a swap can actually move the server
		boolean earlier = index > 0;
		// The last movable position is bounded by the count of the screen's server collection.
		boolean later = index < screen.m_99732_().m_105445_() - 1;
		String join = Tr.t("servers.join");
		int jw = font.m_92895_(join) + 8;
		int kw = 13, gap = 3;
		int total = kw + gap + jw + gap + kw;
		// Example: a join label 30 pixels wide gives jw 38 and a row of 13 + 3 + 38 + 3 + 13 = 70.
		int left = rightAligned ? x - total : x - total / 2;

		// The index is captured now; the swap runs on a later click.
		key(g, left, y, kw, "<", earlier, mouseX, mouseY, () -> ((ServerEntryAccess) e).bspSu$swap(index, index - 1));
		key(g, left + kw + gap, y, jw, join, true, mouseX, mouseY, () -> {
			// Selects first so the join acts on this card.
			select(e);
			screen.m_99729_();
		});
		key(g, left + kw + gap + jw + gap, y, kw, ">", later, mouseX, mouseY,
				() -> ((ServerEntryAccess) e).bspSu$swap(index, index + 1));
	}

	/** A key that can't act is drawn dimmed and registers no hit, so the
	 *  row keeps its layout. */
	private void key(GuiGraphics g, int x, int y, int w, String text, boolean on,
			int mouseX, int mouseY, Runnable action) {
		Font font = mc.f_91062_;
		// A disabled key never lights, whatever the pointer does.
		boolean hot = on && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 11;
		g.m_280509_(x, y, x + w, y + 11, TAG_BG);
		Ui.frame(g, x, y, w, 11, hot ? TEAL : HOVER);
		g.m_280056_(font, text, x + (w - font.m_92895_(text)) / 2, y + 2,
				!on ? DIM_TEXT : hot ? TEAL : TEXT, false);
		// Disabled keys add no hit box, so clicks on them fall through to the card.
		if (on)
			keys.add(new Ui.Hit(x, y, w, 11, action));
	}

	// ────────────────────────────────────────────────────────── input

	/** The list owns selection/activation; we only steer it. */
	private void select(ServerSelectionList.Entry e) {
		// Routing selection through the screen keeps the screen's own reactions to selection in
		// step.
		screen.m_99700_(e);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Only a left click on an active, visible widget inside its bounds is handled.
		if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mouseX, mouseY))
			return false;
		Model m = model();
		ServerGridLayout.Layout l = layout(m);
		int s = l.clamp(scroll);

		int[] thumb = l.thumb(s);
		// The scrollbar's click zone is 2 pixels wider on each side than the drawn track.
		if (thumb != null && mouseX >= l.barX() - 2 && mouseX < l.barX() + 4 + 2) {
			if (mouseY >= thumb[0] && mouseY < thumb[0] + thumb[1]) {
				// Pressing on the thumb keeps the grip point, so the thumb follows without a jump.
				dragOffset = mouseY - thumb[0];
			} else {
				// Pressing on the track centres the thumb on the pointer at once.
				dragOffset = thumb[1] / 2.0;
				scroll = l.scrollForThumb(mouseY - dragOffset, thumb[1]);
			}
			dragging = true;
			return true;
		}

		// key pills answer only inside the visible grid area
		if (mouseY >= l.top() && mouseY < l.bottom())
			for (Ui.Hit k : List.copyOf(keys))
				if (k.contains(mouseX, mouseY)) {
					k.action().run();
					return true;
				}

		// A click on a gap between cards falls through.
		int i = l.cardAt(mouseX, mouseY, s);
		if (i < 0)
			return false;
		ServerSelectionList.Entry e = m.cards.get(i);
		select(e);
		long now = Util.m_137550_();
		// Two clicks on the same card under 250 ms apart join it; clearing lastClicked makes a
		// third click start a new pair.
		if (e == lastClicked && now - lastClickAt < DOUBLE_CLICK_MS) {
			lastClicked = null;
			screen.m_99729_();
			return true;
		}
		lastClicked = e;
		lastClickAt = now;
		return true;
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
		if (!dragging)
			return false;
		// Scroll follows the pointer less the grip offset; thumb length comes from the current
		// layout.
		ServerGridLayout.Layout l = layout(model());
		int[] thumb = l.thumb(l.clamp(scroll));
		if (thumb != null)
			scroll = l.scrollForThumb(mouseY - dragOffset, thumb[1]);
		return true;
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		// Only a release ending a scrollbar drag is consumed.
		if (dragging) {
			dragging = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		ServerGridLayout.Layout l = layout(model());
		// The wheel is ignored when the content fits or the pointer is outside.
		if (l.maxScroll() <= 0 || !m_5953_(mouseX, mouseY))
			return false;
		// One notch moves half a card plus gap; with cards 100 wide that is 53.
		scroll = l.clamp(scroll - delta * (l.cardW() + 6) / 2);
		return true;
	}

	@Override
	public boolean m_7933_(int key, int scanCode, int modifiers) {
		if (!f_93623_ || !f_93624_)
			return false;
		Model m = model();
		int cur = current(m);

		// Enter/space join the selection, but only while something is selected
		if (CommonInputs.m_278691_(key))
			if (cur < 0)
				return false;
			else {
				screen.m_99729_();
				return true;
			}

		// Arrows become a step in the grid: right and down are positive.
		int dx = 0, dy = 0;
		switch (key) {
			case GLFW.GLFW_KEY_RIGHT -> dx = 1;
			case GLFW.GLFW_KEY_LEFT -> dx = -1;
			case GLFW.GLFW_KEY_DOWN -> dy = 1;
			case GLFW.GLFW_KEY_UP -> dy = -1;
			default -> { return false; }
		}
		// With Shift held, the selected online entry handles the arrow as
		// down (right/down) or up (left/up).
		if (Screen.m_96638_()) {
			// Any Shift-arrow on a selected online entry is consumed, whatever the entry does with
			// it.
			if ((Object) list.m_93511_() instanceof ServerSelectionList.OnlineServerEntry o) {
				o.m_7933_(dx >= 0 && dy >= 0 ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_UP,
						scanCode, modifiers);
				return true;
			}
			return false;
		}
		ServerGridLayout.Layout l = layout(m);
		// The layout returns -1 when there is no card in that direction, and the key is left for
		// others.
		int to = l.move(cur, dx, dy);
		if (to < 0)
			return false;
		select(m.cards.get(to));
		// The new selection is scrolled into view straight away rather than waiting for the next
		// render.
		scroll = l.scrollToShow(l.clamp(scroll), to);
		return true;
	}

	@Override
	public void m_93692_(boolean focused) {
		super.m_93692_(focused);
		// Gaining focus with nothing selected, while the condition read from the client holds,
		// selects the first card, the hero if any.
		if (focused && list.m_93511_() == null && mc.m_264529_().m_264505_()) {
			Model m = model();
			if (!m.cards.isEmpty()) {
				select(m.cards.get(0));
				ServerGridLayout.Layout l = layout(m);
				scroll = l.scrollToShow(l.clamp(scroll), 0);
			}
		}
	}

	@Override
	protected void m_168797_(NarrationElementOutput out) {
		// Narrates the focused selection with its position, else the hovered card, else scanning
		// when no cards exist, else the widget title.
		Model m = model();
		int cur = current(m);
		if (m_93696_() && cur >= 0) {
			out.m_169146_(NarratedElementType.TITLE, m.cards.get(cur).m_142172_());
			out.m_169146_(NarratedElementType.POSITION,
					Component.m_237110_("narrator.position.list", cur + 1, m.cards.size()));
		} else if (hovered >= 0 && hovered < m.cards.size()) {
			out.m_169146_(NarratedElementType.TITLE, m.cards.get(hovered).m_142172_());
		} else if (m.scanning && m.cards.isEmpty()) {
			out.m_169146_(NarratedElementType.TITLE, Component.m_237115_("lanServer.scanning"));
		} else {
			out.m_169146_(NarratedElementType.TITLE, m_6035_());
		}
	}
}
