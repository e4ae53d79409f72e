package com.tortavik.bsp_server_utilities.panel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * How panel blocks make up walls and panels. A wall is every same-facing panel touching another,
 * up, down, left or right; all its blocks share one set of settings. A wall is cut into panels,
 * the largest full rectangles first (at most 8 wide and 6 tall), each drawn on its own.
 *
 * <p>"Right" is as seen by someone standing in front of the face; a panel's origin is its
 * bottom-left block seen from there.
 */
public final class PanelShape {

    private static final int MAX_WIDTH = 8;
    private static final int MAX_HEIGHT = 6;
    /** A wall is followed this far and no further. */
    private static final int MAX_WALL = 256;

    /** The last revision handed out, so two saves in one millisecond still differ. */
    private static long lastRevision;

    private PanelShape() {
    }

    /** One panel: its bottom-left block, its size in blocks and its facing. */
    public record Rect(BlockPos origin, int width, int height, Direction facing) {
        /** Every block of the panel, row by row from the bottom-left. */
        public List<BlockPos> blocks() {
            List<BlockPos> out = new ArrayList<>(width * height);
            Direction right = right(facing);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    out.add(origin.m_5484_(right, x).m_6630_(y));
                }
            }
            return out;
        }
    }

    /** The direction to the right, for someone looking at a face pointing {@code facing}. */
    public static Direction right(Direction facing) {
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case WEST -> Direction.SOUTH;
            case EAST -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** Whether a loaded panel block facing {@code facing} stands at pos. */
    public static boolean isPanel(BlockGetter level, BlockPos pos, Direction facing) {
        if (level instanceof Level l && !l.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof DisplayPanelBlock
                && state.m_61143_(DisplayPanelBlock.FACING) == facing;
    }

    /** The panel holding pos: the wall cut into its largest full rectangles, the first ones first. */
    public static Rect rectOf(BlockGetter level, BlockPos pos, Direction facing) {
        Set<Long> cells = new HashSet<>();
        for (BlockPos p : wall(level, pos, facing)) cells.add(key(p, facing));
        long target = key(pos, facing);
        while (!cells.isEmpty()) {
            int[] best = largest(cells, null);
            if (x(target) >= best[0] && x(target) < best[0] + best[2]
                    && y(target) >= best[1] && y(target) < best[1] + best[3]) {
                BlockPos origin = pos.m_5484_(right(facing), best[0] - x(target)).m_6630_(best[1] - y(target));
                return new Rect(origin, best[2], best[3], facing);
            }
            for (int y = best[1]; y < best[1] + best[3]; y++) {
                for (int x = best[0]; x < best[0] + best[2]; x++) {
                    cells.remove(pack(x, y));
                }
            }
        }
        return new Rect(pos, 1, 1, facing);
    }

    /** The largest full rectangle of panels with its bottom-left block at pos. */
    public static Rect rectAt(BlockGetter level, BlockPos pos, Direction facing) {
        Set<Long> cells = new HashSet<>();
        for (BlockPos p : wall(level, pos, facing)) cells.add(key(p, facing));
        int[] best = largest(cells, key(pos, facing));
        return new Rect(pos, Math.max(1, best[2]), Math.max(1, best[3]), facing);
    }

    /**
     * Gives every block of the wall the newest settings found on it, and returns them. Walls that
     * were just joined keep the settings saved last; on equal revisions, settings naming a placer.
     */
    public static PanelSettings sync(Level level, BlockPos pos, Direction facing) {
        List<BlockPos> wall = wall(level, pos, facing);
        PanelSettings newest = null;
        for (BlockPos p : wall) {
            if (level.m_7702_(p) instanceof DisplayPanelBlockEntity be
                    && (newest == null || be.settings().revision() > newest.revision()
                    || be.settings().revision() == newest.revision() && newest.placedBy().isEmpty())) {
                newest = be.settings();
            }
        }
        if (newest == null) return PanelSettings.defaults();
        write(level, wall, newest);
        return newest;
    }

    /** Saves settings onto the whole wall under a revision newer than any on it; returns them. */
    public static PanelSettings save(Level level, BlockPos pos, Direction facing, PanelSettings settings) {
        List<BlockPos> wall = wall(level, pos, facing);
        long max = 0;
        for (BlockPos p : wall) {
            if (level.m_7702_(p) instanceof DisplayPanelBlockEntity be) {
                max = Math.max(max, be.settings().revision());
            }
        }
        PanelSettings applied = settings.withRevision(nextRevision(max));
        write(level, wall, applied);
        return applied;
    }

    private static synchronized long nextRevision(long above) {
        lastRevision = Math.max(Math.max(lastRevision + 1, above + 1), System.currentTimeMillis());
        return lastRevision;
    }

    private static void write(Level level, List<BlockPos> wall, PanelSettings settings) {
        for (BlockPos p : wall) {
            if (level.m_7702_(p) instanceof DisplayPanelBlockEntity be && !settings.equals(be.settings())) {
                be.setSettings(settings);
            }
        }
    }

    /** Every same-facing panel joined to pos, pos first. */
    private static List<BlockPos> wall(BlockGetter level, BlockPos pos, Direction facing) {
        Direction right = right(facing);
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        seen.add(pos);
        todo.add(pos);
        while (!todo.isEmpty() && out.size() < MAX_WALL) {
            BlockPos p = todo.poll();
            out.add(p);
            for (BlockPos n : new BlockPos[]{p.m_7494_(), p.m_7495_(), p.m_121945_(right), p.m_121945_(right.m_122424_())}) {
                if (!seen.contains(n) && isPanel(level, n, facing)) {
                    seen.add(n);
                    todo.add(n);
                }
            }
        }
        return out;
    }

    /**
     * The largest full rectangle of cells, as {x, y, width, height} in face coordinates; the
     * wider one on equal areas, then the one further down and left. With a corner given, only
     * rectangles starting there count.
     */
    private static int[] largest(Set<Long> cells, @Nullable Long corner) {
        List<Long> corners = new ArrayList<>(corner == null ? cells : List.of(corner));
        corners.sort(Comparator.comparingInt(PanelShape::y).thenComparingInt(PanelShape::x));
        int[] best = {0, 0, 0, 0};
        int bestArea = 0;
        for (long c : corners) {
            int x0 = x(c);
            int y0 = y(c);
            for (int w = 1; w <= MAX_WIDTH && cells.contains(pack(x0 + w - 1, y0)); w++) {
                for (int h = 1; h <= MAX_HEIGHT && row(cells, x0, y0 + h - 1, w); h++) {
                    int area = w * h;
                    if (area > bestArea || (area == bestArea && w > best[2])) {
                        best = new int[]{x0, y0, w, h};
                        bestArea = area;
                    }
                }
            }
        }
        return best;
    }

    private static boolean row(Set<Long> cells, int x0, int y, int w) {
        for (int x = x0; x < x0 + w; x++) {
            if (!cells.contains(pack(x, y))) return false;
        }
        return true;
    }

    /** A block's place on the face: x along "right", y up. */
    private static long key(BlockPos p, Direction facing) {
        return pack(u(p, facing), p.m_123342_());
    }

    private static int u(BlockPos p, Direction facing) {
        return switch (facing) {
            case NORTH -> -p.m_123341_();
            case SOUTH -> p.m_123341_();
            case WEST -> p.m_123343_();
            case EAST -> -p.m_123343_();
            default -> p.m_123341_();
        };
    }

    private static long pack(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private static int x(long k) {
        return (int) (k >> 32);
    }

    private static int y(long k) {
        return (int) k;
    }
}
