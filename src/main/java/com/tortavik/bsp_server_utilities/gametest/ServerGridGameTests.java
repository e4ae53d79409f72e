package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.menus.ServerGridLayout;
import com.tortavik.bsp_server_utilities.menus.WorldGridLayout;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The pure math of the Servers browser grid: the featured server is card 0 above
 * a row of squares, the scanning line closes the content, and the arrows walk
 * the same order.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class ServerGridGameTests {

	/**
	 * With prefixing off, every test uses this template name as is.
	 */
	private static final String EMPTY = "empty";

	@GameTest(m_177046_ = EMPTY)
	public void server_grid_puts_the_featured_server_on_top_and_squares_below(GameTestHelper h) {
		// several screen widths; the grid matches the Select World one
		for (int w : new int[] { 480, 576, 640, 960 }) {
			// The count excludes the featured server when it is on, so with it the squares are
			// cards 1 to 7 and card 0 is the featured one.
			ServerGridLayout.Layout l = ServerGridLayout.of(w, 32, 206, true, 7, true);
			WorldGridLayout.Layout worlds = WorldGridLayout.of(w, 32, 206, 8);
			h.m_246336_(l.cols() == worlds.cols() && l.cardW() == worlds.cardW(),
					w + ": the same columns and card width as the Select World grid: " + l);

			// card 0 is the featured server: full row width
			h.m_246336_(l.isHero(0) && l.cardX(0) == l.left() && l.cardW(0) == l.rowW()
					&& l.cardH(0) == 60,
					w + ": card 0 is the featured server, as wide as a row of squares");

			// below it the squares, same width as the featured card and one gap away
			int lastRight = l.cardX(l.cols()) + l.cardW(l.cols());
			// Squares start at card 1, so card cols is the last square of the first row.
			h.m_246336_(lastRight == l.left() + l.rowW(),
					w + ": the squares' row ends where the featured card ends");
			h.m_246336_(l.cardW(1) == l.cardH(1), w + ": the other servers are squares");
			h.m_246336_(l.cardY(1, 0) == l.cardY(0, 0) + 60 + 6,
					w + ": the squares start a gap below the featured card");
			// 12 is the left margin and 4 the clearance kept before the scrollbar.
			h.m_246336_(l.cardX(0) >= 12
					&& l.left() + l.rowW() <= l.barX() - 4,
					w + ": inside the margins, clear of the scrollbar");
		}

		// without the featured server every server is a plain square, from the top
		ServerGridLayout.Layout none = ServerGridLayout.of(480, 32, 206, false, 3, true);
		// Without the featured card the first square starts 4 below the top of 32, at 36.
		h.m_246336_(!none.isHero(0) && none.cardW(0) == none.cardH(0)
				&& none.cardY(0, 0) == 36,
				"without the featured server every server is a square, from the top");
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void server_grid_scrolls_to_the_scanning_line(GameTestHelper h) {
		// 12 squares in 4 columns are 3 rows
		ServerGridLayout.Layout l = ServerGridLayout.of(480, 32, 206, true, 12, true);
		h.m_246336_(l.rows() == 3, "12 squares in 4 columns are 3 rows");

		// the content ends with the scanning line, not the last row
		int bottomOfLine = l.lineY(0) + 20 + 4;
		// Content height is measured from the top of 32: the line's y, its height of 20 and 4
		// below, minus that top.
		h.m_246336_(l.contentH() == bottomOfLine - 32,
				"the content ends after the scanning line: " + l.contentH());
		h.m_246336_(l.maxScroll() == l.contentH() - l.viewH(),
				"it scrolls to the end of the content");
		// The last row's height is cardW() because squares are as tall as they are wide; 6 is the
		// gap between rows.
		h.m_246336_(l.lineY(0) == l.cardY(12, 0) + l.cardW() + 6,
				"the line sits a gap under the last row");

		// scrolling to the last square brings its whole card in
		int last = l.scrollToShow(0, 12);
		h.m_246336_(l.cardY(12, last) + l.cardH(12) <= l.bottom(),
				"the last square scrolls into view");

		// and back to the top reaches the featured card
		h.m_246336_(l.scrollToShow(l.maxScroll(), 0) == 0,
				"the featured card scrolls back to the top");

		// its full width is it: a click anywhere on the card means card 0
		h.m_246336_(l.cardAt(l.cardX(0) + 2, l.cardY(0, 0) + 2, 0) == 0
				&& l.cardAt(l.cardX(0) + l.rowW() - 2, l.cardY(0, 0) + 2, 0) == 0,
				"the whole width of the featured card is card 0");

		// the scanning line is no card: a click on it is not a server
		h.m_246336_(l.cardAt(l.left() + 2, l.lineY(l.maxScroll()) + 5, l.maxScroll()) == -1,
				"the scanning line is no card");

		// a few on a big screen fit without scrolling
		ServerGridLayout.Layout few = ServerGridLayout.of(960, 32, 476, true, 2, true);
		// A null thumb means no scrollbar is drawn when nothing scrolls.
		h.m_246336_(few.maxScroll() == 0 && few.thumb(0) == null,
				"a few servers on a big screen do not scroll");

		// no server at all: only the scanning line
		ServerGridLayout.Layout empty = ServerGridLayout.of(480, 32, 206, false, 0, true);
		// With no cards at all, the line takes the first square's place at 36.
		h.m_246336_(empty.cards() == 0 && empty.lineY(0) == 36,
				"no server at all: only the scanning line");
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void server_grid_arrows_reach_the_featured_card(GameTestHelper h) {
		// 6 squares in 4 columns: two rows
		ServerGridLayout.Layout l = ServerGridLayout.of(480, 32, 206, true, 6, true);

		// down from the featured card reaches the first square, up from the first
		// row goes back to it, and every other way leaves the grid
		h.m_246336_(l.move(0, 0, 1) == 1, "down from the featured card goes to the first square");
		// move takes the card, then the column step, then the row step; -1 means leaving the grid.
		h.m_246336_(l.move(0, 1, 0) == -1 && l.move(0, -1, 0) == -1 && l.move(0, 0, -1) == -1,
				"left, right and up leave the grid from the featured card");
		h.m_246336_(l.move(3, 0, -1) == 0 && l.move(1, 0, -1) == 0,
				"up from any square of the first row goes to the featured card");

		// a row walks square by square and stops at its end
		h.m_246336_(l.move(1, 1, 0) == 2 && l.move(4, 1, 0) == -1,
				"right steps along a row and stops at its end");

		// between rows the arrows go straight down, else to the row's last square
		h.m_246336_(l.move(2, 0, 1) == 6 && l.move(4, 0, 1) == 6,
				"down from the first row: straight below, else the last square");
		// Card 4 is in the fourth column, and the second row holds only 5 and 6, so down falls
		// back to 6.
		h.m_246336_(l.move(6, 0, -1) == 2 && l.move(6, 0, 1) == -1,
				"up from the second row; down from the last leaves the grid");

		// nothing chosen: an arrow starts the walk at the featured card
		h.m_246336_(l.move(-1, 0, 1) == 0, "with nothing chosen an arrow starts at the featured card");

		// without a featured card up from the first row leaves the grid; with
		// nothing chosen an arrow starts at the first square
		ServerGridLayout.Layout plain = ServerGridLayout.of(480, 32, 206, false, 6, true);
		// Without the featured server, card 0 is the first square and the squares have nothing
		// above them.
		h.m_246336_(plain.move(1, 0, -1) == -1 && plain.move(-1, 1, 0) == 0,
				"without one, up from the first row leaves the grid");
		h.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public void server_grid_knows_the_featured_server_by_its_address(GameTestHelper h) {
		String bsp = "servernet.example";
		// the featured domain matches a host under it, whatever its case or port
		h.m_246336_(ServerGridLayout.isFeatured("minecraft.servernet.example", bsp),
				"the network's address");
		// Case is ignored and the port is dropped before matching.
		h.m_246336_(ServerGridLayout.isFeatured("Minecraft.ServerNet.Example:25565", bsp),
				"any case, with a port");
		h.m_246336_(ServerGridLayout.isFeatured("servernet.example.", bsp)
						&& ServerGridLayout.isFeatured(" servernet.example ", bsp),
				"the domain itself, a trailing dot, spaces");
		// but a lookalike on another domain is not it
		h.m_246336_(!ServerGridLayout.isFeatured("notservernet.example", bsp),
				"a name that only ends with the same letters is not it");
		// The domain has to end the host after a dot boundary, not just appear in it.
		h.m_246336_(!ServerGridLayout.isFeatured("servernet.example.evil.net", bsp),
				"nor one with the domain in the middle");
		h.m_246336_(!ServerGridLayout.isFeatured("mc.hypixel.net", bsp),
				"another server is not it");
		// and nothing is featured when the setting is unset
		h.m_246336_(!ServerGridLayout.isFeatured("minecraft.servernet.example", "")
						&& !ServerGridLayout.isFeatured("x", null),
				"an empty setting features nothing");
		// an IPv6 address with a port comes in brackets
		h.m_246336_(ServerGridLayout.isFeatured("[2001:db8::1]:25565", "2001:db8::1")
						&& !ServerGridLayout.isFeatured("2001:db8::1", bsp),
				"an IPv6 address in brackets");
		h.m_177412_();
	}
}
