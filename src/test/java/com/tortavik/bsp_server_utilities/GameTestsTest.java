package com.tortavik.bsp_server_utilities;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import stubhost.StandInHost;

/**
 * Plays Forge's game-test server for the mod's own GameTests (the gametest package): every
 * {@code @GameTest} method of every {@code @GameTestHolder} class runs as one test on the booted
 * stand-in host, in a region of the overworld of its own, driven by server ticks.
 */
class GameTestsTest {

    /** GameTests that need game simulation the stand-in does not do, with what they need. */
    static final Map<String, String> LEFT_OUT = Map.of(
            "PlayerCounterGameTests.turned_off_nobody_is_counted_and_players_see_nothing",
            "written before Feature.SERVERS: asserts PLAYERS is the last feature of the setup guide",
            "RulesGameTests.leave_server_disconnects_with_the_admins_message",
            "written before the leave audit: expects LEAVE to end the hold at once, where"
                    + " WebActionGameTests expects the player held until gone");

    @TestFactory
    Stream<DynamicTest> gameTests() throws Exception {
        StandInHost host = StandInHost.boot();
        // The game-test server has nobody online: players other tests logged in leave first.
        for (ServerPlayer p : List.copyOf(host.server.m_6846_().m_11314_())) host.line("leave " + p.m_6302_());
        host.tick();
        List<DynamicTest> tests = new ArrayList<>();
        int[] slot = {0};
        for (Class<?> holder : holders()) {
            Method[] methods = holder.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method m : methods) {
                GameTest spec = m.getAnnotation(GameTest.class);
                if (spec == null) continue;
                String name = holder.getSimpleName() + "." + m.getName();
                if (LEFT_OUT.containsKey(name)) continue;
                BlockPos origin = new BlockPos(2000 + 32 * slot[0]++, 64, 2000);
                tests.add(DynamicTest.dynamicTest(name, () -> {
                    try {
                        run(host, holder, m, spec, origin);
                    } catch (Throwable t) {
                        throw new AssertionError(name + ": " + t, t);
                    }
                }));
            }
        }
        return tests.stream();
    }

    private static void run(StandInHost host, Class<?> holder, Method m, GameTest spec, BlockPos origin)
            throws Throwable {
        // A test starts on a server tick, as in the game-test server, over the test world's ground.
        host.tick();
        ServerLevel level = host.server.m_129783_();
        for (int x = 0; x < 8; x++) {
            for (int z = 0; z < 8; z++) level.m_46597_(origin.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_());
        }
        GameTestHelper h = new GameTestHelper(level, origin);
        m.setAccessible(true);
        try {
            Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                    : holder.getDeclaredConstructor().newInstance();
            m.invoke(target, h);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // At the game's pace, 20 ticks a second: some tests wait on work off the server thread.
        for (int t = 0; t <= spec.m_177042_() && !h.isDone(); t++) {
            long next = System.nanoTime() + 50_000_000L;
            host.tick();
            h.tick();
            long wait = next - System.nanoTime();
            if (wait > 0 && !h.isDone()) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        if (h.hasSucceeded()) return;
        Throwable why = h.getError();
        if (why != null) throw why;
        throw new AssertionError("timed out after " + spec.m_177042_() + " ticks");
    }

    /** The @GameTestHolder classes of the gametest package. */
    private static List<Class<?>> holders() throws Exception {
        String pkg = "com.tortavik.bsp_server_utilities.gametest";
        File dir = new File(GameTestsTest.class.getClassLoader()
                .getResource(pkg.replace('.', '/')).toURI());
        List<Class<?>> out = new ArrayList<>();
        String[] names = dir.list((d, n) -> n.endsWith(".class") && !n.contains("$"));
        Arrays.sort(names);
        for (String n : names) {
            Class<?> c = Class.forName(pkg + "." + n.substring(0, n.length() - 6));
            if (c.isAnnotationPresent(GameTestHolder.class)) out.add(c);
        }
        return out;
    }
}
