package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.menus.WorldGridLayout;

import java.util.Arrays;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The picture grid of the world picker.
 *
 * Everything here is in {@link WorldGridLayout}: columns, card rectangles,
 * scroll clamping, the hit test, the keyboard step, the scrollbar thumb and
 * the cover-crop rows. The screen draws and routes from those numbers, so
 * the numbers are the thing to lock.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WorldGridGameTests {

    private static final String EMPTY = "empty";

    /** Columns follow the pick-screen width, and never more than six. */
    @GameTest(m_177046_ = EMPTY)
    public void world_grid_columns_follow_the_width(GameTestHelper h) {
        int[][] cases = {{480, 4}, {576, 5}, {640, 6}, {960, 6}, {300, 2}, {200, 2}};
        for (int[] c : cases) {
            WorldGridLayout.Layout l = WorldGridLayout.of(c[0], 48, 206, 8);
            h.m_246336_(l.cols() == c[1], "a " + c[0] + " px wide screen has " + c[1]
                    + " columns: " + l.cols());
            // Cards stretch to fill what the minimum leaves over; the floor of
            // the minimum holds as long as the columns are what they are.
            h.m_246336_(c[0] < 300 || l.cardW() >= 96,
                    "cards are at least 96 wide when the screen allows: " + l);
        }
        // The cap: a very wide screen stretches the cards, six stay six.
        WorldGridLayout.Layout wide = WorldGridLayout.of(1920, 48, 1016, 8);
        h.m_246336_(wide.cols() == 6 && wide.cardW() > 96,
                "never more than 6 columns; the cards stretch instead: " + wide);
        h.m_177412_();
    }

    /** Cards keep inside the margins, fill the row up to the scrollbar, and
     *  carry a 16:9 picture over their text block. */
    @GameTest(m_177046_ = EMPTY)
    public void world_grid_cards_fit_inside_the_margins(GameTestHelper h) {
        for (int w : new int[]{480, 576, 640, 960, 1280}) {
            WorldGridLayout.Layout l = WorldGridLayout.of(w, 48, 300, 30);
            int lastRight = l.cardX(l.cols() - 1) + l.cardW();
            h.m_246336_(l.cardX(0) >= 12,
                    w + ": the first column starts inside the 12 px margin: " + l);
            h.m_246336_(lastRight <= l.barX() - 4,
                    w + ": the last column ends clear of the scrollbar: " + lastRight + " / " + l.barX());
            // The 4 px track ends at the 12 px right margin, so at 480 wide barX is 464.
            h.m_246336_(l.barX() + 4 == w - 12,
                    w + ": the 4 px track sits inside the right margin");
            // The cards fill the row: less than a pixel is left for the cols.
            h.m_246336_(l.barX() - 4 - lastRight < l.cols(),
                    w + ": the cards fill the row (less than a pixel a column left over)");
            // A card 160 wide gets a picture 90 high and a card height of 112. The width times 9
            // is an int before the float divide.
            h.m_246336_(l.imageH() == Math.round(l.cardW() * 9 / 16f) && l.cardH() == l.imageH() + 22,
                    w + ": 16:9 pictures over a 22 px text block: " + l);
            h.m_246336_(l.cardX(1) - (l.cardX(0) + l.cardW()) == 6,
                    w + ": 6 px between cards");
        }
        // On a small screen a row and a half show at once.
        WorldGridLayout.Layout small = WorldGridLayout.of(480, 48, 206, 8);
        h.m_246336_(small.viewH() >= 4 + small.rowH() + small.cardH() / 2,
                "a row and a half show at 480 x 270: " + small);
        h.m_177412_();
    }

    /** Scrolling stops at the real end, an open card needs the whole card in
     *  view, and the thumb follows the scroll. */
    @GameTest(m_177046_ = EMPTY)
    public void world_grid_scrolls_within_its_content(GameTestHelper h) {
        // A count of 1 is the create card alone.
        WorldGridLayout.Layout one = WorldGridLayout.of(480, 48, 206, 1);
        h.m_246336_(one.maxScroll() == 0 && one.thumb(0) == null && one.rows() == 1,
                "no worlds: only the create card, nothing to scroll: " + one);
        h.m_246336_(one.cardAt(one.cardX(0) + 5, one.cardY(0, 0) + 5, 0) == 0,
                "the create card is card 0");
        // At 4 columns, 1 % cols is 1, the empty slot right of the create card.
        h.m_246336_(one.cardAt(one.cardX(1 % one.cols()) + 5, one.cardY(0, 0) + 5, 0) == -1,
                "no card where there is none");

        // 31 cards at 4 columns fill ceil(31 / 4) = 8 rows.
        WorldGridLayout.Layout l = WorldGridLayout.of(480, 48, 206, 31); // 31 cards (create + 30 worlds), 4 cols
        h.m_246336_(l.rows() == 8 && l.maxScroll() == l.contentH() - l.viewH(),
                "30 worlds scroll to their last row: " + l);
        h.m_246336_(l.clamp(-50.0) == 0 && l.clamp(1_000_000.0) == l.maxScroll(), "the position is clamped");
        // Opening card 30 (the last): the scroll lands with its card in view.
        int last = l.scrollToShow(0, 30);
        h.m_246336_(l.cardY(30, last) + l.cardH() <= l.bottom() && l.cardY(30, last) >= l.top(),
                "the last card scrolled into view: " + last);
        h.m_246336_(l.scrollToShow(last, 30) == last, "a card in view does not move the grid");
        // Backing out to card 1, the first world, scrolls back up.
        int back = l.scrollToShow(last, 1);
        h.m_246336_(l.cardY(1, back) >= l.top() && back == 0, "back to the first row: " + back);

        int[] t = l.thumb(0);
        int[] end = l.thumb(l.maxScroll());
        // A thumb is {top, length}, and 16 px is its least length.
        h.m_246336_(t != null && t[0] == l.top() && t[1] >= 16,
                "the thumb starts at the top: " + Arrays.toString(t));
        h.m_246336_(end[0] + end[1] == l.bottom(), "and ends at the bottom: " + Arrays.toString(end));

        // Dragging the thumb maps its top back to the scroll position.
        h.m_246336_(l.scrollForThumb(end[0], end[1]) == l.maxScroll() && l.scrollForThumb(l.top() - 40, t[1]) == 0,
                "dragging the thumb maps back to the position");

        // A click in the gap between cards hits none.
        int gapX = l.cardX(0) + l.cardW() + 2; // inside the gap, between columns 0 and 1
        h.m_246336_(l.cardAt(gapX, l.cardY(0, 0) + 5, 0) == -1, "a click in the gap between cards is on none");

        // Scrolled right down, the first row sits above the area without
        // being clickable, and the last row is clickable where the area ends.
        int bottomRowY = l.cardY(28, l.maxScroll()); // 31 cards, 4 cols: card 28 starts row 7
        h.m_246336_(l.cardY(2, l.maxScroll()) + l.cardH() < l.top(), "the first row is scrolled out of the area at the bottom");
        // One pixel above the area, where card 2's rectangle lies once scrolled out, must still
        // hit nothing.
        h.m_246336_(l.cardAt(l.cardX(2) + 3, l.top() - 1, l.maxScroll()) == -1,
                "above the area is no card, even where a scrolled-out card would be");
        h.m_246336_(l.cardAt(l.cardX(0) + 3, bottomRowY + 3, l.maxScroll()) == 28,
                "a click on the last row at the bottom finds its card: "
                        + l.cardAt(l.cardX(0) + 3, bottomRowY + 3, l.maxScroll()));
        h.m_177412_();
    }

    /** The keyboard step: left/right and up/down walk the grid, the step off
     *  either edge leaves it, and nothing chosen means the first world. */
    @GameTest(m_177046_ = EMPTY)
    public void world_grid_arrows_move_across_the_grid(GameTestHelper h) {
        WorldGridLayout.Layout l = WorldGridLayout.of(480, 48, 206, 8); // 4 cols, cards 0..7
        h.m_246336_(l.cols() == 4, "4 columns at 480");
        h.m_246336_(l.move(1, 1, 0) == 2 && l.move(2, -1, 0) == 1, "left and right step one card");
        // Card 3 ends row 0 and card 4 starts row 1. A result of -1 means the focus leaves the
        // grid.
        h.m_246336_(l.move(3, 1, 0) == -1 && l.move(4, -1, 0) == -1,
                "never round the end of a row: the focus moves on instead");
        // A row step is one column count: 1 + 4 = 5.
        h.m_246336_(l.move(1, 0, 1) == 5 && l.move(5, 0, -1) == 1, "up and down step a row");
        h.m_246336_(l.move(1, 0, -1) == -1, "up from the first row leaves the grid (to the search box)");
        h.m_246336_(l.move(5, 0, 1) == -1, "down from the last row leaves the grid (to the buttons)");

        // On a grid whose last row is not full, down from a column with
        // nothing below lands on the last card rather than leaving the grid.
        WorldGridLayout.Layout ragged = WorldGridLayout.of(480, 48, 206, 6); // 6 cards, row 1 holds cards 4 and 5
        // Card 3 + 4 = 7 does not exist among cards 0..5, so the step lands on card 5, the last.
        h.m_246336_(ragged.move(3, 0, 1) == 5, "down with nothing straight below goes to the last card");
        h.m_246336_(ragged.move(0, 0, 1) == 4, "down from the create card goes to the card below it");
        // -1 stands for nothing chosen, and any direction then gives card 1.
        h.m_246336_(ragged.move(-1, 0, 1) == 1 && ragged.move(-1, -1, 0) == 1,
                "with nothing chosen any arrow starts at the first world");
        WorldGridLayout.Layout none = WorldGridLayout.of(480, 48, 206, 1);
        h.m_246336_(none.move(-1, 0, 1) == 0, "with no world it starts at the create card");
        h.m_177412_();
    }

    /** The cover crop: a wide card shows the middle band of a square icon,
     *  and the crop is centered. */
    @GameTest(m_177046_ = EMPTY)
    public void world_grid_pictures_cover_their_box(GameTestHelper h) {
        // 16:9 box over a square icon: the middle 9/16 of the source, and
        // equal cuts top and bottom.
        float[] r = WorldGridLayout.coverRows(160, 90);
        // coverRows gives the first row and the height as fractions of the source. A 160 x 90 box
        // shows 90 / 160 = 0.5625 of the square, starting at (1 - 0.5625) / 2 = 0.21875.
        h.m_246336_(Math.abs(r[0] - 0.21875f) < 1e-5 && Math.abs(r[1] - 0.5625f) < 1e-5,
                "a 16:9 box shows the middle 9/16 of the square icon: " + Arrays.toString(r));
        h.m_246336_(Math.abs(r[0] * 2 + r[1] - 1f) < 1e-5, "cut equally top and bottom");
        // A square box shows the whole icon.
        float[] sq = WorldGridLayout.coverRows(64, 64);
        h.m_246336_(sq[0] == 0f && sq[1] == 1f, "a square box shows the whole icon");
        h.m_177412_();
    }
}
