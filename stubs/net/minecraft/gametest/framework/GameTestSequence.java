// Stand-in for Minecraft's GameTestSequence: only the members this project calls.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Steps run in order by the helper's ticks: as many as are ready on one tick; a wait step is
 * tried again on each tick until its assertions hold.
 */
public class GameTestSequence {
    /** One step; true once finished. */
    private interface Step {
        boolean run(long tick);
    }

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    void tick(long tick) {
        while (!steps.isEmpty() && steps.peekFirst().run(tick)) steps.pollFirst();
    }

    /** thenWaitUntil: retried each tick while it fails an assertion. */
    public GameTestSequence m_177552_(Runnable check) {
        steps.add(tick -> {
            try {
                check.run();
            } catch (GameTestAssertException notYet) {
                helper.waited(notYet);
                return false;
            }
            helper.waited(null);
            return true;
        });
        return this;
    }

    /** thenExecute: runs once; a failure fails the test. */
    public GameTestSequence m_177562_(Runnable task) {
        steps.add(tick -> {
            task.run();
            return true;
        });
        return this;
    }

    /** thenIdle: waits that many ticks. */
    public GameTestSequence m_177544_(int ticks) {
        steps.add(new Step() {
            private long since = -1;

            @Override
            public boolean run(long tick) {
                if (since < 0) since = tick;
                return tick - since >= ticks;
            }
        });
        return this;
    }

    /** thenExecuteAfter */
    public GameTestSequence m_177546_(int ticks, Runnable task) {
        return m_177544_(ticks).m_177562_(task);
    }

    /** thenSucceed */
    public void m_177543_() {
        steps.add(tick -> {
            helper.m_177412_();
            return true;
        });
    }
}
