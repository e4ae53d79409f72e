// Stand-in for Minecraft's Util: only the members this project calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getPlatform */
    public static OS m_137581_() {
        return OS.INSTANCE;
    }

    /** backgroundExecutor */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    /** The desktop: there is none in the stand-in, so opened addresses are only recorded. */
    public static final class OS {
        static final OS INSTANCE = new OS();
        private final List<String> opened = new ArrayList<>();

        private OS() {
        }

        /** openUri(String) */
        public synchronized void m_137646_(String uri) {
            opened.add(uri);
        }

        /** Every address asked to be opened, oldest first. */
        public synchronized List<String> opened() {
            return List.copyOf(opened);
        }
    }
}
