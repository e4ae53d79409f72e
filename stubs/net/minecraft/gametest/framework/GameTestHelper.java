// Stand-in for Minecraft's GameTestHelper: only the members this project calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * One running game test on a region of a level: positions are relative to the origin. The runner
 * builds it with {@link #GameTestHelper(ServerLevel, BlockPos)}, calls the test method, then
 * {@link #tick()} once per server tick until {@link #isDone()} or the timeout, and reads
 * {@link #getError()}.
 */
public class GameTestHelper {
    private record Delayed(long due, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long ticks;
    private boolean succeeded;
    private Throwable error;
    /** The last failure of a sequence still waiting, reported when the test times out. */
    private Throwable waiting;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    // ---- runner hooks ----

    /** One server tick: runs the delayed tasks now due, then advances every sequence. */
    public void tick() {
        if (isDone()) return;
        ticks++;
        try {
            List<Delayed> due = new ArrayList<>();
            delayed.removeIf(d -> d.due() <= ticks && due.add(d));
            for (Delayed d : due) {
                if (isDone()) return;
                d.task().run();
            }
            for (GameTestSequence s : List.copyOf(sequences)) {
                if (isDone()) return;
                s.tick(ticks);
            }
        } catch (Throwable t) {
            if (!succeeded && error == null) error = t;
        }
    }

    /** Succeeded or failed. */
    public boolean isDone() {
        return succeeded || error != null;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    /** Why the test failed; while it still runs, the last failure a waiting sequence saw (or null). */
    public Throwable getError() {
        if (succeeded) return null;
        return error != null ? error : waiting;
    }

    long ticks() {
        return ticks;
    }

    void waited(Throwable failure) {
        waiting = failure;
    }

    // ---- what tests call ----

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos rel) {
        return new BlockPos(origin.m_123341_() + rel.m_123341_(), origin.m_123342_() + rel.m_123342_(),
                origin.m_123343_() + rel.m_123343_());
    }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 rel) {
        return new Vec3(origin.m_123341_() + rel.f_82479_, origin.m_123342_() + rel.f_82480_,
                origin.m_123343_() + rel.f_82481_);
    }

    /** getBlockState */
    public BlockState m_177232_(BlockPos rel) {
        return level.m_8055_(m_177449_(rel));
    }

    /** setBlock */
    public void m_177245_(BlockPos rel, Block block) {
        level.m_46597_(m_177449_(rel), block.m_49966_());
    }

    /** getBlockEntity */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T m_177347_(BlockPos rel) {
        return (T) level.m_7702_(m_177449_(rel));
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** succeed */
    public void m_177412_() {
        if (error == null) succeeded = true;
    }

    /** runAfterDelay: the task runs on the tick that many ticks from now. */
    public void m_177306_(long delay, Runnable task) {
        delayed.add(new Delayed(ticks + Math.max(0, delay), task));
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        GameTestSequence s = new GameTestSequence(this);
        sequences.add(s);
        return s;
    }
}
