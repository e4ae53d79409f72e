package com.tortavik.bsp_server_utilities.support;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Picks where a second bottom-left button goes, given what other buttons
 * already take.
 *
 * Reads no game state, so it runs in tests.
 */
public final class CornerPlace {

    public static final int W = 62;
    public static final int H = 14;
    public static final int GAP = 2;
    public static final int MARGIN = 2;

    private CornerPlace() {}

    /**
     * @param blocked what other buttons take - x, y, width, height, in screen pixels
     * @param after   where to start looking, or null to start against the edge
     * @return x, y for the button, or null when it cannot fit
     */
    @Nullable
    public static int[] place(List<int[]> blocked, @Nullable int[] after, int screenW, int screenH) {
        return place(blocked, after, screenW, screenH, W);
    }

    /**
     * As above, for a button of our own width.
     */
    @Nullable
    public static int[] place(List<int[]> blocked, @Nullable int[] after, int screenW, int screenH, int w) {
        int x = after == null ? MARGIN : after[0];
        int y = after == null ? MARGIN : after[1];
        // The search stays in the left half of the screen, but the limit is at least one button
        // wide so a narrow screen still has a spot at the margin. With screenW 100 and w 62, the
        // limit is max(64, 50) = 64.
        int limit = Math.max(MARGIN + w, screenW / 2);
        // Each step moves right past a blocker or down a row; the walk is capped at 256 steps.
        for (int step = 0; step < 256; step++) {
            if (x + w > limit) {
                x = MARGIN;
                y += H + GAP;
            }
            // Once a row would run past screenH there is no room anywhere, so the search ends.
            if (y + H > screenH) {
                return null;
            }
            int[] hit = overlap(blocked, x, y, w);
            if (hit == null) {
                return new int[]{x, y};
            }
            // Jumps past the blocker's right edge plus GAP, and always moves at least one pixel so
            // the walk advances. A blocker at x 2, width 40 sends the next try to x 44.
            x = Math.max(x + 1, hit[0] + hit[2] + GAP);
        }
        return null;
    }

    /**
     * @return the blocked rectangle that a button at x, y overlaps, or null when there is none
     */
    @Nullable
    private static int[] overlap(List<int[]> blocked, int x, int y, int w) {
        for (int[] b : blocked) {
            // Edges that only touch do not count as an overlap.
            if (x < b[0] + b[2] && x + w > b[0] && y < b[1] + b[3] && y + H > b[1]) {
                return b;
            }
        }
        return null;
    }
}
