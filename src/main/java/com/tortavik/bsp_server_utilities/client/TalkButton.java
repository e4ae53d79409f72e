/*
 * Adds a Corner button to the survival and creative inventory screens and, on every draw, decides
 * whether it shows and where. Its render recomputes visibility from the talk state and client
 * config, then asks place for a spot clear of other visible widgets, the container with its tab
 * margins, and a side panel on survival screens; with no spot it hides. onRenderPre clears
 * visibility and placement on narrow survival screens under the same panel condition. area lets
 * other code read the rectangle the button currently occupies.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.ServerUtilsClientConfig;
import com.tortavik.bsp_server_utilities.support.CornerPlace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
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
 * A message button in the inventory screens that runs {@code /su talk}. It is placed clear
 * of the other corner buttons and stays hidden when no free spot is found.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class TalkButton {

  /**
   * W and H are the button size; GAP is left after the team/support row, and W is also the width
   * CornerPlace must fit.
   */
  static final int W = 66, H = 14, GAP = 2;
  /**
   * Margin in pixels added above and below the container and to the left of the side panel.
   */
  private static final int TAB_ROWS = 32;

  private static final int BG = 0xF010151C, TQ = 0xFF19D3B0, DIM = 0xFF2A2F3A;
  private static final int MUTED = 0xFF9AA3B5, VIOLET = 0xFFB58CFF, RED = 0xFFFF5A4F;

  /** Class names of the corner buttons, matched by name. */
  static final String CORNER =
      "com.tortavik.bsp_server_utilities.client.TalkButton$Corner";
  /**
   * Matched by class name, so a rename of that nested class would stop it being treated as part of
   * the corner row.
   */
  private static final String SUPPORT_CORNER =
      "com.tortavik.bsp_server_utilities.client.SupportButton$Corner";

  private TalkButton() {
  }

  // ── Screen hooks ──────────────────────────────────────────────────────────────

  @SubscribeEvent
  public static void onScreenInit(ScreenEvent.Init.Post event) {
    // Only these two screen types get the button, and both are container screens as the Corner
    // constructor needs.
    if (!(event.getScreen() instanceof InventoryScreen)
        && !(event.getScreen() instanceof CreativeModeInventoryScreen)) {
      return;
    }
    event.addListener(new Corner((AbstractContainerScreen<?>) event.getScreen()));
  }

  @SubscribeEvent
  public static void onRenderPre(ScreenEvent.Render.Pre event) {
    if (event.getScreen() instanceof InventoryScreen inv
        && inv.f_96543_ < 379 && inv.m_5564_().m_100385_()) {
      // Clearing placed as well means area reports nothing for this screen until a Corner render
      // places it again.
      for (GuiEventListener child : inv.m_6702_()) {
        if (child instanceof Corner c) {
          c.f_93624_ = false;
          c.placed = false;
        }
      }
    }
  }

  /**
   * The screen rectangle the button occupies right now, `{x, y, w, h}`, or `null`
   * when it is not being drawn (no screen, hidden, or nowhere uncrowded was found).
   */
  public static int @Nullable [] area(@Nullable Screen screen) {
    if (screen == null) return null;
    for (GuiEventListener child : screen.m_6702_()) {
      // Width and height come from the constants, not from the widget.
      if (child instanceof Corner c && c.f_93624_ && c.placed) {
        return new int[] {c.m_252754_(), c.m_252907_(), W, H};
      }
    }
    return null;
  }

  /** Whether the button should be drawn at all. */
  static boolean shown() {
    return ClientTalk.open() && ServerUtilsClientConfig.messageButton();
  }

  /** Blinks twice a second while talk is waiting. */
  static boolean flashOn() {
    // Integer division by 500 and parity flip the result every 500 units of that clock, and only
    // while talk is waiting.
    return ClientTalk.waiting() && Util.m_137550_() / 500 % 2 == 0;
  }

  /** @return {@code {x, y}}, or {@code null} to stay hidden. */
  private static int @Nullable [] place(AbstractContainerScreen<?> screen, AbstractWidget self) {
    // Every visible widget except this one and the banned-inventory corner becomes a blocked
    // rectangle {x, y, w, h}.
    List<int[]> blocked = new ArrayList<>();
    int rowY = Integer.MAX_VALUE;
    int rowEnd = -1;
    for (GuiEventListener child : screen.m_6702_()) {
      if (!(child instanceof AbstractWidget w) || w == self || !w.f_93624_) continue;
      // The banned-inventory corner button does not block this one.
      String name = child.getClass().getName();
      if (name.equals("com.tortavik.bsp_region_guard.client.BannedInventoryButton$Corner")) {
        continue;
      }
      blocked.add(new int[] {w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_()});
      // Track where the top row of team and support corner buttons ends.
      if (name.equals("com.tortavik.bsp_core.client.TeamInventoryButton$Corner")
              || name.equals(SUPPORT_CORNER)) {
        // Keeps the end of the topmost team or support row: a higher button restarts it, an equal
        // one extends it; buttons at x 10 and 78, both 66 wide on the same y, give rowEnd 78 + 66
        // + 2 = 146.
        if (w.m_252907_() < rowY) {
          rowY = w.m_252907_();
          rowEnd = w.m_252754_() + w.m_5711_() + GAP;
        } else if (w.m_252907_() == rowY) {
          rowEnd = Math.max(rowEnd, w.m_252754_() + w.m_5711_() + GAP);
        }
      }
    }
    // The container itself, stretched TAB_ROWS above and below.
    blocked.add(new int[] {
        screen.getGuiLeft(), screen.getGuiTop() - TAB_ROWS,
        screen.getXSize(), screen.getYSize() + TAB_ROWS * 2});

    if (screen instanceof InventoryScreen inv && inv.m_5564_().m_100385_()) {
      // Left edge of the 147 by 166 panel, moved 86 left on screens at least 379 wide; width 400
      // gives (400 - 147) / 2 - 86 = 126 - 86 = 40.
      int bx = (inv.f_96543_ - 147) / 2 - (inv.f_96543_ < 379 ? 0 : 86);
      blocked.add(new int[] {bx - TAB_ROWS, (inv.f_96544_ - 166) / 2, 147 + TAB_ROWS, 166});
    }

    // With no team or support button there is no row to follow, and CornerPlace gets null.
    int[] key = rowEnd < 0 ? null : new int[] {rowEnd, rowY};
    return CornerPlace.place(blocked, key, screen.f_96543_, screen.f_96544_, W);
  }

  /** Draws the button face. */
  static void drawKey(GuiGraphics g, int x, int y, boolean hot, boolean flash) {
    // Frame colour: RED while flashing, else TQ when hot, else DIM.
    int edge = flash ? RED : hot ? TQ : DIM;
    g.m_280509_(x, y, x + W, y + H, edge);
    g.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, BG);

    Font font = Minecraft.m_91087_().f_91062_;
    String icon = "\u2709";
    String label = Tr.t("talk.button");
    float scale = 0.75f;
    // Icon, 2-pixel gap and label measured unscaled, then scaled and rounded up, so the pair is
    // centred within W.
    int total = (int) Math.ceil((font.m_92895_(icon) + 2 + font.m_92895_(label)) * scale);
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(x + (W - total) / 2f, y + 4, 0);
    g.m_280168_().m_85841_(scale, scale, 1);
    // Colours are masked to drop the alpha byte before drawing.
    g.m_280056_(font, icon, 0, 0, (flash ? RED : VIOLET) & 0xffffff, false);
    g.m_280056_(font, label, font.m_92895_(icon) + 2, 0,
        (flash ? RED : hot ? TQ : MUTED) & 0xffffff, false);
    g.m_280168_().m_85849_();
  }

  static final class Corner extends Button {

    private final AbstractContainerScreen<?> screen;
    boolean placed;
    /** The tooltip depends on this, so it is rebuilt only when it changes. */
    private boolean wasWaiting;

    Corner(AbstractContainerScreen<?> screen) {
      // Starts at (2, 2) and hidden; its real position and visibility are set on each render.
      super(2, 2, W, H, Component.m_237113_(Tr.t("talk.button")), b -> open(), f_252438_);
      this.screen = screen;
      this.f_93624_ = false;
      tip();
    }

    private void tip() {
      wasWaiting = ClientTalk.waiting();
      m_257544_(Tooltip.m_257550_(Component.m_237113_(
          Tr.t(wasWaiting ? "talk.button.tip_waiting" : "talk.button.tip"))));
    }

    private static void open() {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91074_ != null && ClientTalk.open()) {
        mc.f_91074_.f_108617_.m_246623_("su talk");
      }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      // Visibility and position are worked out again every frame, so a change in talk state or in
      // other corner buttons moves or hides it at once.
      this.f_93624_ = shown();
      placed = false;
      if (f_93624_) {
        int[] at = place(screen, this);
        if (at == null) {
          this.f_93624_ = false;
        } else {
          m_252865_(at[0]);
          m_253211_(at[1]);
          placed = true;
        }
      }
      // Rebuilds the tooltip only when the waiting state has changed since it was last built.
      if (wasWaiting != ClientTalk.waiting()) tip();
      super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      // Replaces the default button face with drawKey at the current position.
      drawKey(g, m_252754_(), m_252907_(), m_198029_(), flashOn());
    }
  }
}
