/*
 * Draws the world-selection list as a scrolling grid of cards, with card 0 as a "create world"
 * card and card i standing for the list's (i-1)th world entry. Each frame, rendering reads the
 * list's entries and current selection, scrolls to a newly selected entry, and paints the cards
 * under a scissor, then the scrollbar. Mouse, wheel and key handlers share the scroll offset, drag
 * state and the onCreate flag with rendering. They rebuild the layout from the current world count
 * on every call, so nothing about geometry is cached between frames. Selection of worlds is kept
 * in the list itself; only the Create card's cursor is tracked here.
 */
package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tortavik.bsp_server_utilities.menus.WorldGridLayout;
import com.tortavik.bsp_server_utilities.mixin.WorldListEntryAccess;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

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
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.storage.LevelSummary;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The "Create New World" card followed by every saved world, as a scrolling grid over the
 * list's geometry.
 *
 * World images are drawn 1:1 from a square source, cropped by {@code WorldGridLayout.coverRows}.
 * The cards are drawn inside a scissor so half-scrolled cards don't spill outside the grid.
 */
final class WorldGridWidget extends AbstractWidget {

    private static final int CARD = 0xFF10151C;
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

    // Translucent backdrop for the Create card.
    private static final int CREATE_BG = 0x9910151C;

    /**
     * Full date and time for the info line; DAY is the shorter fallback used when that line is too
     * wide.
     */
    private static final DateFormat DATE = new SimpleDateFormat();
    private static final DateFormat DAY = DateFormat.getDateInstance(DateFormat.SHORT);

    // Two clicks on the same card within this many milliseconds open it.
    private static final long DOUBLE_CLICK_MS = 250;

    // Brightness of world images that aren't hovered; the shader colour is reset afterwards,
    // else everything drawn after the image would be dimmed too.
    private static final float DIMMED = 0.85f;

    private final SelectWorldScreen screen;
    private final WorldSelectionList list;
    /**
     * Client instance used for the font, window handle, sound manager and screen changes.
     */
    private final Minecraft mc = Minecraft.m_91087_();

    /**
     * Scroll offset in pixels; it is clamped against a fresh layout before each use, because the
     * world count can change between calls.
     */
    private double scroll;
    private boolean dragging;
    /**
     * Distance from the thumb's top to the cursor while dragging, so the thumb keeps its grab
     * point.
     */
    private double dragOffset;
    // The Create card has no list entry to be selected by, so it owns its own flag.
    private boolean onCreate;
    // Scroll to whatever the list says is selected only when it actually changes, so it
    // doesn't fight the user's own scrolling.
    @Nullable
    private Object lastSelected;
    /**
     * Forces the scroll-to-selection step on the first render, even when the selection equals the
     * initial null.
     */
    private boolean firstFrame = true;
    // A double-click in a grid: the list holds one selected entry at a time, so a second
    // click can't be told apart from the first by selection -- only locally, by when.
    @Nullable
    private Object lastClicked;
    private long lastClickAt;
    /**
     * Card under the mouse from the last render, or -1; narration reuses it.
     */
    private int hovered = -1;

    WorldGridWidget(SelectWorldScreen screen, WorldSelectionList list,
            int x, int y, int w, int h) {
        // The message passed here becomes the fallback narration title.
        super(x, y, w, h, Component.m_237115_("selectWorld.title"));
        this.screen = screen;
        this.list = list;
    }

    /**
     * Collects only the world entries, in list order, so the index of a world plus one is its card
     * index.
     */
    private List<WorldSelectionList.WorldListEntry> worlds() {
        List<WorldSelectionList.WorldListEntry> out = new ArrayList<>();
        for (WorldSelectionList.Entry e : list.m_6702_()) {
            if (e instanceof WorldSelectionList.WorldListEntry w) out.add(w);
        }
        return out;
    }

    /**
     * Reports true while any child is not a world entry; rendering and narration treat that as the
     * list still loading.
     */
    private boolean loading() {
        for (WorldSelectionList.Entry e : list.m_6702_()) {
            if (!(e instanceof WorldSelectionList.WorldListEntry)) return true;
        }
        return false;
    }

    /** Layout for the Create card plus the given number of worlds, within this widget's bounds. */
    private WorldGridLayout.Layout layout(int worlds) {
        // One extra card for Create; the layout spans this widget's width and its top-to-bottom
        // extent.
        return WorldGridLayout.of(f_93618_, m_252907_(), m_252907_() + f_93619_, worlds + 1);
    }

    /**
     * Maps the cursor to a card index: 0 for Create, world index + 1 for the list's m_93511_
     * entry, or -1 when that is missing or not a world.
     */
    private int current(List<WorldSelectionList.WorldListEntry> worlds) {
        if (onCreate) return 0;
        int i = list.m_93511_() instanceof WorldSelectionList.WorldListEntry w
                ? worlds.indexOf(w) : -1;
        return i < 0 ? -1 : i + 1;
    }

    private static LevelSummary summary(WorldSelectionList.WorldListEntry e) {
        // The cast goes through Object so the compiler accepts a cast to an interface the entry
        // type does not declare.
        return ((WorldListEntryAccess) (Object) e).bspSu$summary();
    }

    /** Whether the summary is a normal world rather than a symlink warning. */
    private static boolean plain(LevelSummary s) {
        return !(s instanceof LevelSummary.SymlinkLevelSummary);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        List<WorldSelectionList.WorldListEntry> worlds = worlds();
        WorldGridLayout.Layout l = layout(worlds.size());

        // The physical button is polled each frame, so a drag ends even if no release event
        // reaches this widget.
        if (dragging && GLFW.glfwGetMouseButton(mc.m_91268_().m_85439_(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) {
            dragging = false;
        }

        Object selected = list.m_93511_();
        // The grid scrolls only when the list's entry differs from the last frame. A null entry
        // leaves onCreate alone, so moving onto the Create card, which clears the list, keeps the
        // cursor there.
        if (selected != lastSelected || firstFrame) {
            if (selected != null) {
                onCreate = false;
                int i = selected instanceof WorldSelectionList.WorldListEntry w
                        ? worlds.indexOf(w) : -1;
                if (i >= 0) scroll = l.scrollToShow(l.clamp(scroll), i + 1);
            }
            lastSelected = selected;
            firstFrame = false;
        }
        scroll = l.clamp(scroll);
        int s = (int) scroll;

        // Hover is suppressed while dragging the scrollbar, so cards don't light up under the
        // sweeping cursor.
        boolean over = !dragging && mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= l.top() && mouseY < l.bottom();
        hovered = over ? l.cardAt(mouseX, mouseY, s) : -1;

        g.m_280588_(m_252754_(), l.top(), m_252754_() + f_93618_, l.bottom());
        for (int i = 0; i < l.cards(); i++) {
            int x = l.cardX(i);
            int y = l.cardY(i, s);
            // Cards lying wholly above or below the visible band are skipped; partly visible ones
            // are drawn and clipped by the scissor.
            if (y + l.cardH() < l.top() || y > l.bottom()) continue;
            if (i == 0) {
                drawCreate(g, l, x, y, hovered == 0, onCreate && this.m_93696_());
            } else {
                WorldSelectionList.WorldListEntry e = worlds.get(i - 1);
                drawWorld(g, l, e, i - 1, x, y, hovered == i, e == selected, mouseY);
            }
        }

        if (loading()) {
            // Centred in the space below the Create card.
            Font font = mc.f_91062_;
            int below = l.cardY(0, s) + l.cardH();
            // With the Create card ending at 100 and the bottom at 200, the text lands at y 141
            // and the dots at 151; the max keeps the gap non-negative when the card runs past the
            // bottom.
            int mid = below + Math.max(0, l.bottom() - below) / 2 - 9;
            String text = Ui.fit(font, Tr.t("worlds.loading"), f_93618_ - 24, 1f);
            g.m_280056_(font, text, m_252754_() + (f_93618_ - font.m_92895_(text)) / 2,
                    mid, TEXT, false);
            String dots = LoadingDotsText.m_232744_(Util.m_137550_());
            g.m_280056_(font, dots, m_252754_() + (f_93618_ - font.m_92895_(dots)) / 2,
                    mid + 10, DIM_TEXT, false);
        }

        // The scissor is lifted before the scrollbar is drawn, because the bar sits outside the
        // card band's clipping.
        g.m_280618_();
        g.m_280509_(l.barX(), l.top(), l.barX() + 4, l.bottom(), TRACK);
        int[] thumb = l.thumb(s);
        if (thumb != null) {
            // The thumb lights up while dragged or when the cursor is within one pixel of the
            // 4-pixel bar and inside the thumb's span.
            boolean onThumb = dragging || (mouseX >= l.barX() - 1 && mouseX < l.barX() + 4 + 1
                    && mouseY >= thumb[0] && mouseY < thumb[0] + thumb[1]);
            g.m_280509_(l.barX(), thumb[0], l.barX() + 4, thumb[0] + thumb[1],
                    onThumb ? TEAL : THUMB);
        }
    }

    private void drawCreate(GuiGraphics g, WorldGridLayout.Layout l,
            int x, int y, boolean hover, boolean cursor) {
        int w = l.cardW();
        int h = l.cardH();
        // The translucent fill goes first so the border and text draw over it.
        g.m_280509_(x, y, x + w, y + h, CREATE_BG);

        if (cursor) {
            // The focused Create card gets a glow ring one pixel outside a solid teal frame;
            // otherwise it gets a dashed border.
            Ui.frame(g, x - 1, y - 1, w + 2, h + 2, GLOW);
            Ui.frame(g, x, y, w, h, TEAL);
        } else {
            dashed(g, x, y, w, h, hover ? HOVER : BORDER);
        }

        Font font = mc.f_91062_;
        // Big plus above a small caption: vertically centred as a block.
        int block = 29;
        int top = y + (h - block) / 2;
        // The "+" is measured at scale 1 and doubled to match the 2x scale it is drawn at, so it
        // centres correctly.
        int plusW = font.m_92895_("+") * 2;
        Ui.text(g, font, "+", x + (w - plusW) / 2, top, TEAL, 2f);

        String words = Ui.fit(font, Tr.t("worlds.create"), w - 8, 1f);
        g.m_280056_(font, words, x + (w - font.m_92895_(words)) / 2,
                top + 9 * 2 + 3, hover || cursor ? TEXT : MUTED, false);
    }

    /**
     * Dashes are 2 pixels long every 4 pixels on all four edges; the min cuts the last dash at the
     * edge, e.g. width 10 gives dashes at 0-2, 4-6 and 8-10.
     */
    private static void dashed(GuiGraphics g, int x, int y, int w, int h, int colour) {
        for (int i = 0; i < w; i += 4) {
            int e = Math.min(x + i + 2, x + w);
            g.m_280509_(x + i, y, e, y + 1, colour);
            g.m_280509_(x + i, y + h - 1, e, y + h, colour);
        }
        for (int i = 0; i < h; i += 4) {
            int e = Math.min(y + i + 2, y + h);
            g.m_280509_(x, y + i, x + 1, e, colour);
            g.m_280509_(x + w - 1, y + i, x + w, e, colour);
        }
    }

    private void drawWorld(GuiGraphics g, WorldGridLayout.Layout l,
            WorldSelectionList.WorldListEntry e, int index,
            int x, int y, boolean hover, boolean selected, int mouseY) {
        LevelSummary sum = summary(e);
        int w = l.cardW();
        int h = l.cardH();
        int ih = l.imageH();
        Font font = mc.f_91062_;

        g.m_280509_(x, y, x + w, y + h, CARD);

        // The image sits inside the card's 1-pixel side borders and stops one pixel above the
        // caption.
        int pw = w - 2;
        int ph = ih - 1;
        if (pw > 0 && ph > 0) {
            // The entry's icon supplies the texture that is drawn into the image area.
            ResourceLocation tex = ((WorldListEntryAccess) (Object) e).bspSu$icon().m_289196_();
            // Scale 1:1 out of a square (pw x pw) source, starting at the row coverRows picks.
            float v = WorldGridLayout.coverRows(pw, ph)[0] * pw;
            // Dimmed unless hovered.
            float b = hover ? 1f : DIMMED;
            // Blending is enabled only around this draw and the tint is reset right after, so
            // later draws are neither blended nor dimmed.
            RenderSystem.enableBlend();
            g.m_280246_(b, b, b, 1f);
            // The texture size is given as pw by pw, so the source is treated as square and
            // sampled 1:1 with a vertical offset of v.
            g.m_280411_(tex, x + 1, y + 1, pw, ph, 0f, v, pw, ph, pw, pw);
            g.m_280246_(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }

        // Tags across the image's top edge.
        int tx = x + 4;
        int ty = y + 4;
        boolean first = true;
        for (Tag t : tags(sum, selected)) {
            String text = t.text;
            int tw = font.m_92895_(text) + 6;
            // A tag that would cross the right margin ends the row, except the first, which is cut
            // to the space left. For example, with x 0 and w 100 the limit is 96, so a 110-pixel
            // first tag at 4 is fitted to 86 pixels of text.
            if (tx + tw > x + w - 4) {
                if (!first) break;
                text = Ui.fit(font, text, Math.max(0, x + w - 4 - tx - 6), 1f);
                tw = font.m_92895_(text) + 6;
            }
            g.m_280509_(tx, ty, tx + tw, ty + 11, TAG_BG);
            g.m_280056_(font, text, tx + 3, ty + 2, t.colour, false);
            tx += tw + 3;
            first = false;
        }

        // Caption under the image.
        String name = sum.m_78361_();
        // Unnamed worlds fall back to the translated word plus a 1-based number, so the third
        // world reads like "World 3".
        if (name == null || name.isEmpty()) {
            name = I18n.m_118938_("selectWorld.world") + " " + (index + 1);
        }
        int room = w - 8;
        g.m_280056_(font, Ui.fit(font, name, room, 1f), x + 4, y + ih + 3, TEXT, false);

        // -1 marks a summary without a timestamp, and the date is then left out.
        String date = sum.m_78366_() != -1L ? DATE.format(new Date(sum.m_78366_())) : "";
        // Symlink summaries and summaries flagged by m_164916_ show the summary's own m_78376_
        // text in coral in place of mode and date.
        boolean bad = !plain(sum) || sum.m_164916_();
        String mode = bad ? sum.m_78376_().getString() : modeText(sum);
        String info = date.isEmpty() ? mode : mode + " · " + date;
        // When "mode · date" is too wide for a normal world, the mode is dropped, and then the
        // long date gives way to the short day format; text still too wide is passed to Ui.fit.
        if (font.m_92895_(info) > room && !date.isEmpty() && !bad) {
            info = date;
            if (font.m_92895_(info) > room) info = DAY.format(new Date(sum.m_78366_()));
        }
        g.m_280056_(font, Ui.fit(font, info, room, 1f), x + 4, y + ih + 12,
                bad ? CORAL : MUTED, false);

        // Frame last, so it sits above the image.
        if (selected) {
            Ui.frame(g, x - 1, y - 1, w + 2, h + 2, GLOW);
            Ui.frame(g, x, y, w + 0, h + 0, TEAL);
        } else {
            Ui.frame(g, x, y, w, h, hover ? HOVER : BORDER);
        }

        // Warnings about the world, shown while the image is hovered.
        if (hover && mouseY < y + ih) {
            List<FormattedCharSequence> tip = warning(sum, font);
            if (!tip.isEmpty()) screen.m_257959_(tip);
        }
    }

    private static String modeText(LevelSummary s) {
        // Hardcore replaces the game-mode key entirely; cheats are appended after a comma.
        String mode = I18n.m_118938_(s.m_78368_() ? "gameMode.hardcore"
                : "gameMode." + s.m_78367_().m_46405_());
        if (s.m_78369_()) mode += ", " + I18n.m_118938_("selectWorld.cheats");
        return mode;
    }

    private record Tag(String text, int colour) {}

    /**
     * Tags are built in display order, so later ones are the first to be dropped when the row runs
     * out of room. Symlink summaries get no status tags, but a selected one still gets the
     * selected tag.
     */
    private static List<Tag> tags(LevelSummary s, boolean selected) {
        List<Tag> out = new ArrayList<>();
        if (plain(s)) {
            if (s.m_78375_()) out.add(new Tag(Tr.t("worlds.tag.locked"), CORAL));
            // The version check runs only when m_193020_ is false and m_193021_ is true. It then
            // tags a newer world, or an older one by comparing m_193006_ values, and any other
            // case is tagged unsupported.
            if (!s.m_193020_() && s.m_193021_()) {
                if (s.m_78373_()) out.add(new Tag(Tr.t("worlds.tag.newer"), CORAL));
                else if (s.m_78371_().m_193029_().m_193006_()
                        < SharedConstants.m_183709_().m_183476_().m_193006_()) {
                    out.add(new Tag(Tr.t("worlds.tag.older"), CORAL));
                }
            } else {
                out.add(new Tag(Tr.t("worlds.tag.unsupported"), CORAL));
            }
            if (s.m_78368_()) out.add(new Tag(Tr.t("worlds.tag.hardcore"), GOLD));
            if (s.m_246454_() || s.isLifecycleExperimental()) {
                out.add(new Tag(Tr.t("worlds.tag.experimental"), GOLD));
            }
        }
        if (selected) out.add(new Tag(Tr.t("worlds.tag.selected"), TEAL));
        return out;
    }

    /** Vanilla's reasons a world can't be opened or needs care, as tooltip lines. */
    private static List<FormattedCharSequence> warning(LevelSummary s, Font font) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Only the first matching reason in this chain is shown; the experimental note is checked
        // separately below and can be added to any of them.
        if (!plain(s)) {
            out.addAll(font.m_92923_(s.m_78376_(), 175));
        } else if (s.m_78375_()) {
            out.addAll(font.m_92923_(Component.m_237115_("selectWorld.locked")
                    .m_130940_(ChatFormatting.RED), 175));
        } else if (s.m_193020_()) {
            out.addAll(font.m_92923_(Component.m_237115_("selectWorld.conversion.tooltip")
                    .m_130940_(ChatFormatting.RED), 175));
        } else if (s.m_78372_() && s.m_78373_()) {
            out.add(Component.m_237115_("selectWorld.tooltip.fromNewerVersion1")
                    .m_130940_(ChatFormatting.RED).m_7532_());
            out.add(Component.m_237115_("selectWorld.tooltip.fromNewerVersion2")
                    .m_130940_(ChatFormatting.RED).m_7532_());
        }
        if (plain(s) && s.isLifecycleExperimental()) {
            out.addAll(font.m_92923_(Component.m_237115_("forge.experimentalsettings.tooltip"), 200));
        }
        return out;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Inactive or hidden widgets, other buttons and clicks outside the bounds are passed on
        // with false.
        if (!this.f_93623_ || !this.f_93624_ || button != GLFW.GLFW_MOUSE_BUTTON_LEFT
                || !this.m_5953_(mouseX, mouseY)) {
            return false;
        }
        List<WorldSelectionList.WorldListEntry> worlds = worlds();
        WorldGridLayout.Layout l = layout(worlds.size());
        int s = l.clamp(scroll);

        int[] thumb = l.thumb(s);
        // The scrollbar's hit zone reaches 2 pixels beyond each side of the 4-pixel bar, wider
        // than the hover zone in rendering.
        if (thumb != null && mouseX >= l.barX() - 2 && mouseX < l.barX() + 4 + 2) {
            if (mouseY >= thumb[0] && mouseY < thumb[0] + thumb[1]) {
                // A grab on the thumb keeps the cursor's offset within it, so the thumb does not
                // jump.
                dragOffset = mouseY - thumb[0];
            } else {
                // Track-jump so dragging from here starts where the thumb now sits.
                dragOffset = thumb[1] / 2.0;
                // For example, with a 30-pixel thumb the offset is 15, so the thumb's centre moves
                // under the cursor.
                scroll = l.scrollForThumb(mouseY - dragOffset, thumb[1]);
            }
            dragging = true;
            return true;
        }

        int i = l.cardAt(mouseX, mouseY, s);
        if (i < 0) return false;
        // The Create card opens its screen at once, on a single click.
        if (i == 0) {
            onCreate = true;
            create();
            return true;
        }

        WorldSelectionList.WorldListEntry e = worlds.get(i - 1);
        // Disabled worlds take the click but can't be selected.
        if (summary(e).m_164916_()) return true;

        // Clicking a world moves the cursor off Create and hands the entry to list.m_6987_.
        onCreate = false;
        list.m_6987_(e);

        long now = Util.m_137550_();
        // Two clicks count as a double click only on the same entry within DOUBLE_CLICK_MS, timed
        // by Util.m_137550_.
        if (e == lastClicked && now - lastClickAt < DOUBLE_CLICK_MS) {
            // The third click starts fresh rather than opening the world twice.
            lastClicked = null;
            e.m_101704_();
            return true;
        }
        lastClicked = e;
        lastClickAt = now;
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        // Drags that did not start on the scrollbar are not consumed.
        if (!dragging) return false;
        WorldGridLayout.Layout l = layout(worlds().size());
        // The thumb height is taken from a fresh layout, since the world count may have changed
        // since the grab.
        int[] thumb = l.thumb(l.clamp(scroll));
        if (thumb != null) scroll = l.scrollForThumb(mouseY - dragOffset, thumb[1]);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A release is consumed only when it ends a scrollbar drag.
        if (dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        WorldGridLayout.Layout l = layout(worlds().size());
        // The wheel is ignored when everything fits or the cursor is outside the widget, so the
        // screen can use it.
        if (l.maxScroll() <= 0 || !this.m_5953_(mouseX, mouseY)) return false;
        // Each wheel step moves half a row: with rowH 60 and delta 1 the offset drops by 30, and a
        // negative delta scrolls down.
        scroll = l.clamp(scroll - delta * (l.rowH() / 2.0));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_) return false;
        List<WorldSelectionList.WorldListEntry> worlds = worlds();
        int cur = current(worlds);

        if (CommonInputs.m_278691_(key)) {
            if (cur == 0) {
                create();
                return true;
            }
            // On a world card, Enter activates the list's m_101684_ entry. It returns false when
            // there is none, so the screen can handle the key.
            Optional<WorldSelectionList.WorldListEntry> chosen = list.m_101684_();
            chosen.ifPresent(WorldSelectionList.WorldListEntry::m_101704_);
            return chosen.isPresent();
        }

        // Arrow keys move between cards; anything else is left to the screen.
        int dx = 0;
        int dy = 0;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT -> dx = -1;
            case GLFW.GLFW_KEY_RIGHT -> dx = 1;
            case GLFW.GLFW_KEY_UP -> dy = -1;
            case GLFW.GLFW_KEY_DOWN -> dy = 1;
            default -> { return false; }
        }
        WorldGridLayout.Layout l = layout(worlds.size());
        // l.move returns -1 when the step would leave the grid, and the key is then left
        // unconsumed.
        int to = l.move(cur, dx, dy);
        if (to < 0) return false;

        if (to == 0) {
            onCreate = true;
            // The list is cleared so no world stays marked while the cursor is on Create.
            list.m_6987_(null);
        } else {
            onCreate = false;
            list.m_6987_(worlds.get(to - 1));
        }
        // The grid scrolls to the new card at once, without waiting for the render's selection
        // check.
        scroll = l.scrollToShow(l.clamp(scroll), to);
        return true;
    }

    @Override
    public void m_93692_(boolean focused) {
        super.m_93692_(focused);
        // The cursor is placed only on gaining focus with nothing chosen, while
        // mc.m_264529_().m_264505_() holds and the list has finished loading.
        if (!focused || onCreate || list.m_93511_() != null || !mc.m_264529_().m_264505_()
                || loading()) {
            return;
        }
        // Keyboard focus with nothing selected: put the cursor on the first card.
        List<WorldSelectionList.WorldListEntry> worlds = worlds();
        // With no worlds, the cursor goes to the Create card; otherwise to the first world, card
        // 1.
        if (worlds.isEmpty()) {
            onCreate = true;
        } else {
            list.m_6987_(worlds.get(0));
        }
        WorldGridLayout.Layout l = layout(worlds.size());
        scroll = l.scrollToShow(l.clamp(scroll), worlds.isEmpty() ? 0 : 1);
    }

    /** Plays the click sound and opens vanilla's create-world screen with this screen as parent. */
    private void create() {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
        // This screen is passed as the parent of the create-world screen.
        CreateWorldScreen.m_232896_(mc, screen);
    }

    /**
     * Card 0 gets a custom label and any other card uses its world entry's own narration.
     */
    private Component narration(List<WorldSelectionList.WorldListEntry> worlds, int card) {
        if (card == 0) return Component.m_237110_("narrator.select", Tr.t("worlds.create"));
        return worlds.get(card - 1).m_142172_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        List<WorldSelectionList.WorldListEntry> worlds = worlds();
        if (loading()) {
            out.m_169146_(NarratedElementType.TITLE,
                    Component.m_237115_("selectWorld.loading_list"));
            return;
        }
        int cur = current(worlds);
        // With focus, narration reads the cursor card and its 1-based position among all cards,
        // Create included. Without focus it reads the hovered card, whose index is checked against
        // the current world count. Otherwise it falls back to the widget's message.
        if (this.m_93696_() && cur >= 0) {
            out.m_169146_(NarratedElementType.TITLE, narration(worlds, cur));
            out.m_169146_(NarratedElementType.POSITION,
                    Component.m_237110_("narrator.position.list", cur + 1, worlds.size() + 1));
        } else if (hovered >= 0 && hovered <= worlds.size()) {
            out.m_169146_(NarratedElementType.TITLE, narration(worlds, hovered));
        } else {
            out.m_169146_(NarratedElementType.TITLE, this.m_6035_());
        }
    }
}
