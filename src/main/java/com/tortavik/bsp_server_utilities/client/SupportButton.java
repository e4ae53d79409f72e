package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.ServerUtilsClientConfig;
import com.tortavik.bsp_server_utilities.support.CornerPlace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The support key in the player's inventory corner. It is only shown while the client
 * has a support link; its spot is resolved through {@link CornerPlace}.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class SupportButton {
	/** Button footprint. */
	static final int W = 62;
	static final int H = 14;
	/** Gap kept after a neighbour in the shared row. */
	static final int GAP = 2;
	static final int MARGIN = 2;

	/** Rows reserved above and below the container panel. */
	private static final int TAB_ROWS = 32;

	/**
	 * Class name of bsp_core's inventory button, kept as a string so there is no
	 * compile dependency.
	 */
	static final String BSP_CORNER = "com.tortavik.bsp_core.client.TeamInventoryButton$Corner";
	/** Class name of bsp_region_guard's inventory button. */
	static final String RG_CORNER = "com.tortavik.bsp_region_guard.client.BannedInventoryButton$Corner";

	private static final int BG = -267381476;
	private static final int TQ = -15084624; // stroke when hovered
	private static final int DIM = -14012614; // stroke when idle
	private static final int MUTED = -6642763;
	private static final int HEART = -38006;

	private SupportButton() {
	}

	/**
	 * A fresh Corner is added on each init of either inventory screen. The config switch is read
	 * here only, so changing it affects screens built afterwards.
	 */
	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (!ServerUtilsClientConfig.supportButton()) return;
		// Survival inventory and creative inventory only.
		if (event.getScreen() instanceof InventoryScreen
				|| event.getScreen() instanceof CreativeModeInventoryScreen) {
			// Both checked screen types extend AbstractContainerScreen, so this cast always holds.
			event.addListener(new Corner((AbstractContainerScreen<?>) event.getScreen()));
		}
	}

	/**
	 * Hides every key while the open recipe book leaves no room beside the panel.
	 */
	@SubscribeEvent
	public static void onRenderPre(ScreenEvent.Render.Pre event) {
		// Only the survival inventory is checked here; the creative screen keeps its key at any
		// width.
		if (!(event.getScreen() instanceof InventoryScreen inv) || !bookHidesWidgets(inv)) return;
		for (GuiEventListener child : inv.m_6702_()) {
			// Clearing both flags together keeps area() reporting no key during this pre-render
			// step.
			if (child instanceof Corner c) {
				c.f_93624_ = false;
				c.placed = false; // area(inv) returns null without this
			}
		}
	}

	/**
	 * @return whether the recipe book is open on a screen too narrow to keep the key
	 *         beside it.
	 */
	private static boolean bookHidesWidgets(InventoryScreen inv) {
		// 379 is the same width threshold place() uses for the book offset; change both together.
		return inv.f_96543_ < 379
				&& inv.m_5564_().m_100385_();
	}

	/**
	 * @return {x, y, w, h} or {@code null} when the key is not there (gated, not placed
	 *         yet, or no usable link).
	 */
	@Nullable
	public static int[] area(@Nullable Screen screen) {
		if (screen == null) return null;
		for (GuiEventListener child : screen.m_6702_()) {
			if (child instanceof Corner c && c.f_93624_ && c.placed) {
				return new int[] { c.m_252754_(), c.m_252907_(), W, H };
			}
		}
		return null;
	}

	/**
	 * Where the key sits this frame, or {@code null} when there is no free spot.
	 */
	@Nullable
	static int[] place(AbstractContainerScreen<?> screen, AbstractWidget self) {
		// The rectangles are {x, y, w, h}, in the same form area() returns.
		List<int[]> blocked = new ArrayList<>();
		// Top row of bsp_core's button and where that row ends, so this key can join it.
		int rowY = Integer.MAX_VALUE;
		int rowEnd = -1;
		for (GuiEventListener child : screen.m_6702_()) {
			// This key and hidden widgets never count as obstacles, so the key cannot be blocked
			// by its own spot from the last frame.
			if (!(child instanceof AbstractWidget w) || w == self || !w.f_93624_) continue;
			String name = w.getClass().getName();
			// The region guard and talk hub buttons do not block this key.
			String hub = "com.tortavik.bsp_server_utilities.client.TalkButton$Corner";
			if (name.equals(RG_CORNER) || name.equals(hub)) continue;
			blocked.add(new int[] { w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_() });
			// bsp_core widgets both block space and anchor the row. The topmost one sets rowY;
			// others on that same row only push rowEnd right; lower ones are ignored. Example: two
			// at y 2, x 2 and 24, width 20, give rowEnd 46.
			if (name.equals(BSP_CORNER)) {
				if (w.m_252907_() < rowY) {
					rowY = w.m_252907_();
					rowEnd = w.m_252754_() + w.m_5711_() + GAP;
				} else if (w.m_252907_() == rowY) {
					rowEnd = Math.max(rowEnd, w.m_252754_() + w.m_5711_() + GAP);
				}
			}
		}
		// The container panel plus the tab rows above and below it.
		blocked.add(new int[] { screen.getGuiLeft(), screen.getGuiTop() - TAB_ROWS,
				screen.getXSize(), screen.getYSize() + TAB_ROWS * 2 });
		// The open recipe book.
		if (screen instanceof InventoryScreen inv && inv.m_5564_().m_100385_()) {
			// Worked numbers for a 400-wide screen: bx = (400-147)/2 - 86 = 40, so the blocked
			// strip runs from x 8 and is 179 wide. Below 379 the 86 shift is dropped.
			int bx = (screen.f_96543_ - 147) / 2
					- (screen.f_96543_ < 379 ? 0 : 86);
			blocked.add(new int[] { bx - 32, (screen.f_96544_ - 166) / 2, 147 + 32, 166 });
		}
		// rowEnd stays -1 only when no visible bsp_core widget was seen; then null is passed as
		// the row hint.
		return CornerPlace.place(blocked, rowEnd < 0 ? null : new int[] { rowEnd, rowY },
				screen.f_96543_, screen.f_96544_);
	}

	/**
	 * The key itself: a dark slab with a coloured ring, scaled heart + label.
	 */
	static void drawKey(GuiGraphics g, int x, int y, boolean hot) {
		// Outer fill then a fill inset by 1 leaves a 1-pixel ring whose colour follows hover.
		g.m_280509_(x, y, x + W, y + H, hot ? TQ : DIM);
		g.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, BG);
		Font font = Minecraft.m_91087_().f_91062_;
		String heart = "\u2764";
		String label = Tr.t("support.button");
		float s = 0.75f;
		// Width after the 0.75 scale, rounded up. With a heart 8 and label 40 wide: (8+2+40)*0.75
		// = 37.5, so 38, and the text starts (62-38)/2 = 12 in.
		int total = (int) Math.ceil((font.m_92895_(heart) + 2 + font.m_92895_(label)) * s);
		// Push and pop must pair, so the scale applies to this text only.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x + (W - total) / 2f, y + 4, 0);
		g.m_280168_().m_85841_(s, s, 1);
		g.m_280056_(font, heart, 0, 0, HEART, false);
		// The label's x is in unscaled font units because it is drawn after the scale.
		g.m_280056_(font, label, font.m_92895_(heart) + 2, 0, hot ? 1692592 : 10134453, false);
		g.m_280168_().m_85849_();
	}

	/**
	 * A key of the given width with a plain centred label and no heart.
	 */
	static void drawPlainKey(GuiGraphics g, int x, int y, int w, String label) {
		g.m_280509_(x, y, x + w, y + H, DIM);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + H - 1, BG);
		Font font = Minecraft.m_91087_().f_91062_;
		g.m_280168_().m_85836_();
		// The scaled width is width*0.75, so half of it is width*3/8. A 40-wide label starts 15
		// left of the centre.
		g.m_280168_().m_252880_(x + w / 2f - font.m_92895_(label) * 3 / 8f, y + 4, 0);
		g.m_280168_().m_85841_(0.75f, 0.75f, 1);
		g.m_280056_(font, label, 0, 0, 10134453, false);
		g.m_280168_().m_85849_();
	}

	static final class Corner extends Button {
		private final AbstractContainerScreen<?> screen;
		boolean placed;

		Corner(AbstractContainerScreen<?> screen) {
			// The 2,2 spot is never shown: the key starts hidden and render moves it before
			// drawing.
			super(2, 2, W, H, Component.m_237113_(Tr.t("support.button")),
					b -> open(screen), f_252438_);
			this.screen = screen;
			f_93624_ = false;
			m_257544_(Tooltip.m_257550_(Component.m_237113_(Tr.t("support.button.tip"))));
		}

		private static void open(AbstractContainerScreen<?> screen) {
			// The link is read again at click time; an empty one opens nothing.
			String link = ClientSupport.link();
			if (!link.isEmpty()) Minecraft.m_91087_().m_91152_(new SupportScreen(link, screen));
		}

		@Override
		public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
			// Recomputed every frame, so the key appears or hides as soon as the link changes.
			f_93624_ = !ClientSupport.link().isEmpty()
					&& !(screen instanceof InventoryScreen inv && bookHidesWidgets(inv));
			// Reset first, so every hidden outcome leaves area() returning null.
			placed = false;
			if (f_93624_) {
				int[] at = place(screen, this);
				if (at == null) {
					// No free spot: hide rather than cover.
					f_93624_ = false;
				} else {
					m_252865_(at[0]);
					m_253211_(at[1]);
					placed = true;
				}
			}
			// Called last so it works with this frame's position.
			super.m_88315_(g, mouseX, mouseY, partialTick);
		}

		@Override
		protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
			SupportButton.drawKey(g, m_252754_(), m_252907_(), m_198029_());
		}
	}
}
