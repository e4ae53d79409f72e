package com.tortavik.bsp_server_utilities.menus;

/**
 * The card grid of the Select World screen as plain numbers: columns, card rectangles, scrolling,
 * the hit test, the arrow-key step and the scrollbar thumb. Card 0 is the Create card.
 */
public final class WorldGridLayout {

    /** Side margins; the 4 px scrollbar track ends at the right one. */
    static final int MARGIN = 12;
    static final int GAP = 6;
    static final int BAR = 4;
    /** Kept free between the last column and the scrollbar. */
    static final int CLEAR = 4;
    /** Free space above the first row and below the last. */
    static final int PAD = 4;
    static final int MIN_CARD = 96;
    static final int MIN_COLS = 2;
    static final int MAX_COLS = 6;
    static final int MIN_THUMB = 16;
    /** The caption block under a card's picture. */
    static final int TEXT_H = 22;

    private WorldGridLayout() {}

    /** Width of the cards' row: from the left margin to the scrollbar's clearance. */
    static int rowSpace(int width) {
        return width - MARGIN - BAR - MARGIN - CLEAR;
    }

    /** As many columns of at least MIN_CARD as fit, between 2 and 6. */
    static int columns(int width) {
        int fit = (rowSpace(width) + GAP) / (MIN_CARD + GAP);
        return Math.max(MIN_COLS, Math.min(MAX_COLS, fit));
    }

    /** The cards stretch to fill the row; less than a pixel a column is left over. */
    static int cardWidth(int width, int cols) {
        return Math.max(0, (rowSpace(width) - (cols - 1) * GAP) / cols);
    }

    static int barX(int width) {
        return width - MARGIN - BAR;
    }

    static int clamp(double v, int max) {
        return (int) Math.max(0, Math.min(max, v));
    }

    /** Least scroll that shows content rows [y, y + h) with the padding kept; the top wins. */
    static int show(int s, int y, int h, int viewH, int max) {
        if (y + h - s > viewH - PAD) s = y + h + PAD - viewH;
        if (y - s < PAD) s = y - PAD;
        return clamp(s, max);
    }

    /** {top, length} of the thumb, or null when nothing scrolls. */
    static int[] thumb(int top, int viewH, int contentH, int max, int s) {
        if (max <= 0 || viewH <= 0 || contentH <= 0) return null;
        int len = Math.min(viewH, Math.max(MIN_THUMB, (int) ((long) viewH * viewH / contentH)));
        return new int[] {top + (int) ((long) (viewH - len) * clamp(s, max) / max), len};
    }

    /** The scroll whose thumb of this length starts at thumbTop. */
    static int scrollForThumb(double thumbTop, int len, int top, int viewH, int max) {
        int track = viewH - len;
        if (track <= 0 || max <= 0) return 0;
        return clamp(Math.round((thumbTop - top) * max / track), max);
    }

    /**
     * The arrow step among n cards laid in cols columns: never round a row's end, up from the
     * first row and down from the last leave (-1), down with nothing straight below goes to the
     * last card.
     */
    static int step(int cur, int dx, int dy, int n, int cols) {
        if (cur < 0 || cur >= n) return -1;
        if (dy < 0) return cur - cols >= 0 ? cur - cols : -1;
        if (dy > 0) {
            if (cur + cols < n) return cur + cols;
            return cur / cols < (n - 1) / cols ? n - 1 : -1;
        }
        int to = cur + Integer.signum(dx);
        return to >= 0 && to < n && to / cols == cur / cols ? to : -1;
    }

    public static Layout of(int width, int top, int bottom, int cards) {
        int cols = columns(width);
        int cardW = cardWidth(width, cols);
        int imageH = Math.round(cardW * 9 / 16f);
        int cardH = imageH + TEXT_H;
        int rows = (Math.max(0, cards) + cols - 1) / cols;
        int contentH = rows == 0 ? 0 : PAD + rows * cardH + (rows - 1) * GAP + PAD;
        int viewH = Math.max(0, bottom - top);
        return new Layout(cols, cardW, imageH, cardH, MARGIN, top, bottom, barX(width),
                Math.max(0, cards), rows, contentH, Math.max(0, contentH - viewH));
    }

    /**
     * {first row, height} of a square source, as fractions, that a w x h box shows when the
     * picture covers the box and is cut equally top and bottom.
     */
    public static float[] coverRows(int w, int h) {
        if (w <= 0 || h <= 0 || h >= w) return new float[] {0f, 1f};
        float part = h / (float) w;
        return new float[] {(1f - part) / 2f, part};
    }

    public record Layout(int cols, int cardW, int imageH, int cardH, int left, int top, int bottom,
            int barX, int cards, int rows, int contentH, int maxScroll) {

        public int viewH() {
            return Math.max(0, bottom - top);
        }

        /** One row and the gap under it. */
        public int rowH() {
            return cardH + GAP;
        }

        public int cardX(int i) {
            return left + (i % cols) * (cardW + GAP);
        }

        public int cardY(int i, int scroll) {
            return top + PAD + (i / cols) * rowH() - scroll;
        }

        public int clamp(double scroll) {
            return WorldGridLayout.clamp(scroll, maxScroll);
        }

        /** The scroll, from s, that brings the whole card i into view. */
        public int scrollToShow(int s, int i) {
            if (i < 0 || i >= cards) return clamp(s);
            return show(s, PAD + (i / cols) * rowH(), cardH, viewH(), maxScroll);
        }

        /** The card under the pointer, or -1 (gaps, empty slots, outside the area). */
        public int cardAt(double mx, double my, int scroll) {
            if (my < top || my >= bottom || mx < left) return -1;
            int x = (int) Math.floor(mx - left);
            int col = x / (cardW + GAP);
            if (col >= cols || x - col * (cardW + GAP) >= cardW) return -1;
            int y = (int) Math.floor(my - top - PAD + scroll);
            if (y < 0) return -1;
            int row = y / rowH();
            if (y - row * rowH() >= cardH) return -1;
            int i = row * cols + col;
            return i < cards ? i : -1;
        }

        public int[] thumb(int scroll) {
            return WorldGridLayout.thumb(top, viewH(), contentH, maxScroll, scroll);
        }

        public int scrollForThumb(double thumbTop, int len) {
            return WorldGridLayout.scrollForThumb(thumbTop, len, top, viewH(), maxScroll);
        }

        /** The card an arrow leads to, or -1 to leave the grid; nothing chosen starts at the first world. */
        public int move(int cur, int dx, int dy) {
            if (cur < 0) return cards > 1 ? 1 : cards - 1;
            return step(cur, dx, dy, cards, cols);
        }
    }
}
