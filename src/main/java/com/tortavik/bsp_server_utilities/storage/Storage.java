package com.tortavik.bsp_server_utilities.storage;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The one place that shares information between servers: notices, web
 * values and player chat.
 *
 * <p>The rest of the mod only ever talks to this class: it gives notices so
 * other servers can react through {@link #publish}.</p>
 *
 * <p>MySQL always carries notices. When Redis is connected it carries them
 * instantly, and the table check only runs at the safety poll interval
 * instead of the normal one - {@link #noticeLagMs()} says how far behind
 * things can be.</p>
 *
 * <p>Database work never touches the server thread: it goes on our own
 * thread instead, and what has to happen in the world is handed back to the
 * server thread.</p>
 */
public final class Storage {

    /** Notices fetched per table check. */
    private static final int NOTICE_BATCH = 100;
    /** Notices already handled, kept so none is handled twice. */
    private static final int SEEN_LIMIT = 20_000;
    private static final long FLUSH_MS = 5_000;
    /** How often old notices are thrown away. */
    private static final long PRUNE_EVERY_MS = 3_600_000;
    /** Notices are only useful for a moment after they happen: keep a day. */
    private static final long NOTICE_KEEP_MS = 86_400_000;
    /**
     * Past this age, a notice found during the table check is skipped
     * instead of acted on.
     */
    public static final long TABLE_NOTICE_MAX_AGE_MS = 600_000;

    /**
     * Compared by identity. loop() returns on it and drain() skips it.
     */
    private static final Runnable STOP = () -> {
    };

    /** What to do when another server announced a kind of message. */
    private static final Map<String, BiConsumer<MinecraftServer, StorageBackend.Notice>> HANDLERS =
            new ConcurrentHashMap<>();

    /** A piece of database work; throwing marks it as failed. */
    public interface Task {
        void run() throws Exception;
    }

    @Nullable
    private static volatile Storage active;

    private final MinecraftServer server;
    private final StorageBackend backend;
    private final String serverId;
    private final int pollSeconds;
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(true);
    @Nullable
    private final Thread worker;

    /**
     * -1 means the database has not been initialised yet; ready() moves it to 0 or above.
     */
    private volatile long lastNoticeId = -1;
    private volatile long lastPollMs;
    private volatile long lastPruneMs;
    private volatile String lastError = "";
    private volatile int errors;
    private volatile int delivered;
    @Nullable
    private volatile RedisLink redis;
    /**
     * Replaced by the configured value in start() when Redis is set up.
     */
    private volatile int safetyPollSeconds = 30;
    /**
     * 0 means no notice has arrived only through the table, so noticeLagMs() reports no lag.
     */
    private volatile long tableOnlyAt;
    private static final long TABLE_ONLY_MEMORY_MS = 600_000;
    /**
     * Insertion-ordered, so the oldest uid is evicted once 20,000 are held. An evicted uid would
     * be handled again if it arrived again. Synchronized because the server thread and publish()
     * callers both add to it.
     */
    private final Set<String> seen = Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(
                    new java.util.LinkedHashMap<String, Boolean>(256, 0.75f, false) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                            return size() > SEEN_LIMIT;
                        }
                    }));

    private final java.util.List<java.util.function.Consumer<StorageBackend.Notice>> noticeListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    private Storage(MinecraftServer server, StorageBackend backend, String serverId, int pollSeconds,
                    boolean threaded) {
        this.server = server;
        this.backend = backend;
        this.serverId = serverId;
        this.pollSeconds = pollSeconds;
        // The first prune runs an hour after start. lastPollMs starts at 0, so the first table
        // check runs on the first loop pass.
        this.lastPruneMs = System.currentTimeMillis();
        if (threaded) {
            worker = new Thread(this::loop, "bsp-su-storage");
            worker.setDaemon(true);
            worker.start();
        } else {
            worker = null;
        }
    }

    /**
     * Connect and take over, stopping any storage that was running before.
     */
    public static void start(MinecraftServer server) {
        // Any previous storage is closed before the settings are read again.
        stop();
        StorageSettings.Resolved settings = StorageSettings.current();
        settings.notes().forEach(note -> BSPServerUtilities.LOGGER.info(
                "BSP-Server Utilities storage: {}", note));
        if (!settings.shared()) {
            BSPServerUtilities.LOGGER.info(
                    "BSP-Server Utilities keeps its records on this server only (server id '{}')",
                    settings.serverId());
            return;
        }
        JdbcBackend backend = new JdbcBackend(settings.database());
        Storage s = new Storage(server, backend, settings.serverId(),
                settings.pollSeconds(), true);
        active = s;
        // Connect (and verify the database) on our own thread, not the server's.
        s.submit(() -> { });
        if (settings.redis() != null) {
            // Must be set before connectRedis so the first loop pass after subscribing uses the
            // safety interval.
            s.safetyPollSeconds = settings.safetyPollSeconds();
            s.connectRedis(settings.redis());
        }
    }

    /** A storage without a worker thread, for code that drains by hand. */
    public static Storage startWith(MinecraftServer server, StorageBackend backend, String serverId) {
        // With no worker thread, submitted tasks run only when drain() is called.
        Storage s = new Storage(server, backend, serverId, 5, false);
        s.submit(() -> { });
        return s;
    }

    /** Stop all storage work and let go of the database. */
    public static void stop() {
        Storage s = active;
        // Cleared before close() so callers of active() stop using a storage that is shutting
        // down.
        active = null;
        if (s != null) {
            s.close();
        }
    }

    /** For tests: set the active storage. */
    public static void useForTests(@Nullable Storage s) {
        active = s;
    }

    /** The running storage, or null when records stay on this server only. */
    @Nullable
    public static Storage active() {
        return active;
    }

    public static String currentServerId() {
        Storage s = active;
        return s != null ? s.serverId : StorageSettings.current().serverId();
    }

    /** Register what to do when another server announces $kind. */
    public static void on(String kind, BiConsumer<MinecraftServer, StorageBackend.Notice> handler) {
        HANDLERS.put(kind, handler);
    }

    // ---- instance API ------------------------------------------------------

    public String serverId() {
        return serverId;
    }

    public StorageBackend backend() {
        return backend;
    }

    /**
     * Turn on the fast way between servers. Safe to call again to point at a
     * different Redis.
     */
    public void connectRedis(RedisLink.Settings settings) {
        RedisLink old = redis;
        if (old != null) {
            // The old link is closed first so two subscribers never deliver at once.
            old.close();
        }
        redis = new RedisLink(settings, this::onRedisMessage);
    }

    @Nullable
    public RedisLink redis() {
        return redis;
    }

    /**
     * How far behind a notice published now can reach this server. With Redis
     * subscribed it is instant, unless a notice recently arrived only through
     * the table; then the safety poll interval applies. Without Redis it is
     * the normal poll interval.
     */
    public long noticeLagMs() {
        if (redis != null && redis.subscribed()) {
            // The table check lags by up to its interval plus a 2 s margin. For example,
            // safetyPollSeconds 30 gives 32,000 ms, and pollSeconds 5 gives 7,000 ms.
            return System.currentTimeMillis() - tableOnlyAt < TABLE_ONLY_MEMORY_MS
                    ? safetyPollSeconds * 1000L + 2000L : 0L;
        }
        return pollSeconds * 1000L + 2000L;
    }

    public void close() {
        RedisLink r = redis;
        if (r != null) {
            // Redis is closed first so no more messages are handed to the server thread while the
            // work queue finishes.
            r.close();
            redis = null;
        }
        if (worker != null) {
            // STOP joins the back of the queue, so tasks already queued run before the worker
            // exits, within the 5 s join.
            work.add(STOP);
            try {
                worker.join(5_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            drain();
        }
        running.set(false);
        try {
            backend.close();
        } catch (Exception e) {
            BSPServerUtilities.LOGGER.debug("closing the storage: {}", e.toString());
        }
    }

    /** A one-line summary of the storage state. */
    public String status() {
        RedisLink r = redis;
        return backend.describe() + ", this server '" + serverId + "', "
                + (lastError.isEmpty() ? "no errors" : errors + " errors, last: " + lastError)
                + ", " + delivered + " notices handled"
                + (r == null ? ", no Redis" : "; " + r.status());
    }

    // ---- the tasks other components use ------------------------------------

    /** Connect once, on the worker thread, before anything else runs. */
    private void ready() throws Exception {
        // Safe to call on every task. If init() or latestNoticeId() throws, the cursor stays -1
        // and the next task tries again.
        if (lastNoticeId >= 0) {
            return;
        }
        backend.init();
        // Notices older than now are history: only new ones get handled.
        lastNoticeId = Math.max(0, backend.latestNoticeId());
        BSPServerUtilities.LOGGER.info(
                "BSP-Server Utilities storage connected: {} (this server is '{}')",
                backend.describe(), serverId);
    }

    /** The database is up and notices are being followed. */
    public boolean isReady() {
        return lastNoticeId >= 0;
    }

    /**
     * Run a piece of work with the database, off the server thread. A failure
     * is counted and logged once per distinct error.
     */
    public void submit(Task task) {
        work.add(() -> {
            try {
                ready();
                // Every task passes through ready(), so no task touches the database before it has
                // been initialised.
                task.run();
            } catch (Exception e) {
                errors++;
                String message = e.toString();
                if (!message.equals(lastError)) {
                    BSPServerUtilities.LOGGER.warn("BSP-Server Utilities storage: {}", message);
                }
                lastError = message;
            }
        });
    }

    /** A task that keeps $queued set until it runs - so callers coalesce repeats. */
    public void submit(java.util.concurrent.atomic.AtomicBoolean queued, Task task) {
        work.add(() -> {
            // Cleared before the task runs, not after. Anything added from this point queues a
            // fresh task, and anything added earlier is picked up by this run.
            queued.set(false);
            try {
                ready();
                task.run();
            } catch (Exception e) {
                errors++;
                String message = e.toString();
                if (!message.equals(lastError)) {
                    BSPServerUtilities.LOGGER.warn("BSP-Server Utilities storage: {}", message);
                }
                lastError = message;
            }
        });
    }

    /** Like submit, but $failed is told of the error as well. */
    public void submit(Task task, java.util.function.Consumer<Exception> failed) {
        work.add(() -> {
            try {
                ready();
                task.run();
            } catch (Exception e) {
                errors++;
                String message = e.toString();
                if (!message.equals(lastError)) {
                    BSPServerUtilities.LOGGER.warn("BSP-Server Utilities storage: {}", message);
                }
                lastError = message;
                // An exception thrown by the callback is ignored so it cannot hide the original
                // error.
                try {
                    failed.accept(e);
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    /** Run whatever is queued right now, without waiting. */
    public void drain() {
        Runnable r;
        while ((r = work.poll()) != null) {
            // Skipped, so a manual drain never stops anything.
            if (r != STOP) {
                r.run();
            }
        }
    }

    private void loop() {
        while (running.get()) {
            try {
                Runnable r = work.poll(1, TimeUnit.SECONDS);
                if (r == STOP) {
                    return;
                }
                if (r != null) {
                    r.run();
                }
                long now = System.currentTimeMillis();
                // With Redis subscribed, the table is only a backstop and is checked at the slower
                // safety interval.
                long every = (redis != null && redis.subscribed() ? safetyPollSeconds : pollSeconds) * 1000L;
                if (now - lastPollMs >= every) {
                    lastPollMs = now;
                    // Only queues the check; it runs as a task on a later pass.
                    pollNotices();
                }
                if (now - lastPruneMs >= PRUNE_EVERY_MS) {
                    lastPruneMs = now;
                    pruneNotices(now - NOTICE_KEEP_MS);
                }
                if (now - lastChatFlushMs >= FLUSH_MS) {
                    lastChatFlushMs = now;
                    // Rows put back after a failed write get another try here.
                    if (!chatRows.isEmpty() && chatQueued.compareAndSet(false, true)) {
                        submit(chatQueued, this::saveChatRows);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A bug in one task must not take the only worker thread with it.
                BSPServerUtilities.LOGGER.warn("BSP-Server Utilities storage worker: {}", e.toString());
            }
        }
    }

    // ---- notices -----------------------------------------------------------

    /** Delete notices older than a given time. */
    public void pruneNotices(long beforeMs) {
        submit(() -> {
            int n = backend.pruneNotices(beforeMs);
            if (n > 0) {
                BSPServerUtilities.LOGGER.debug(
                        "BSP-Server Utilities: {} old notices deleted", n);
            }
        });
    }

    /** Tell every other server about $kind. */
    public void publish(String kind, String payload) {
        // A random uid identifies the notice on both paths so the receiver can drop the second
        // copy.
        StorageBackend.Notice n = new StorageBackend.Notice(0, UUID.randomUUID().toString(),
                System.currentTimeMillis(), serverId, kind, payload);
        // The sender never handles its own notices - let alone twice when Redis
        // and MySQL both deliver it.
        seen.add(n.uid());
        RedisLink r = redis;
        if (r != null) {
            // The Redis send never blocks. The database write below happens even when Redis is up,
            // because the table check is the backstop.
            r.publish(encode(n));
        }
        submit(() -> backend.publish(n));
    }

    /** Run a listener for every notice handled from another server. */
    public void onNotice(java.util.function.Consumer<StorageBackend.Notice> listener) {
        noticeListeners.add(listener);
    }

    // ---- the website ---------------------------------------------------

    /**
     * Send a value on the web channel. With $keep the newest value is also
     * saved to the database; calls made before that write runs only save the
     * latest one.
     */
    public void publishWeb(String kind, String payload, boolean keep) {
        long now = System.currentTimeMillis();
        RedisLink r = redis;
        if (r != null) {
            r.publishWeb(encode(new StorageBackend.Notice(0, UUID.randomUUID().toString(), now, serverId, kind, payload)));
        }
        // A task is queued only when no row was waiting. If three calls happen before it runs,
        // only the third value is written.
        if (keep && webRow.getAndSet(new Object[] {now, payload}) == null) {
            submit(() -> {
                Object[] row = webRow.getAndSet(null);
                if (row != null) {
                    backend.saveWebServer(serverId, (Long) row[0], (String) row[1]);
                }
            });
        }
    }

    private final java.util.concurrent.atomic.AtomicReference<Object[]> webRow
            = new java.util.concurrent.atomic.AtomicReference<>();

    // ---- player chat ---------------------------------------------------------

    /** Chat rows that may wait for the database at once; more are dropped. */
    public static final int MAX_CHAT_WAITING = 2_000;
    private final ConcurrentLinkedQueue<StorageBackend.WebChat> chatRows = new ConcurrentLinkedQueue<>();
    private final AtomicInteger chatWaiting = new AtomicInteger();
    private final AtomicBoolean chatQueued = new AtomicBoolean();
    private final AtomicLong chatDropped = new AtomicLong();
    private volatile long lastChatFlushMs;

    /**
     * Send one chat line on the web channel and save its row to the database;
     * rows are written in batches.
     */
    public void publishChat(String kind, String payload, StorageBackend.WebChat row) {
        publishWeb(kind, payload, false);
        // While the database cannot keep up, rows past MAX_CHAT_WAITING are dropped
        // instead of piling up in memory.
        if (chatWaiting.incrementAndGet() > MAX_CHAT_WAITING) {
            chatWaiting.decrementAndGet();
            chatDropped.incrementAndGet();
            return;
        }
        chatRows.add(row);
        if (chatQueued.compareAndSet(false, true)) {
            submit(chatQueued, this::saveChatRows);
        }
    }

    private void saveChatRows() throws Exception {
        java.util.List<StorageBackend.WebChat> rows = new java.util.ArrayList<>();
        StorageBackend.WebChat r;
        while ((r = chatRows.poll()) != null) {
            rows.add(r);
            // Each row taken out frees its slot.
            chatWaiting.decrementAndGet();
        }
        try {
            backend.saveWebChat(rows);
        } catch (Exception e) {
            // Put the rows back to be written on the next try, up to the same cap.
            for (StorageBackend.WebChat back : rows) {
                if (chatWaiting.incrementAndGet() > MAX_CHAT_WAITING) {
                    chatWaiting.decrementAndGet();
                    chatDropped.incrementAndGet();
                    continue;
                }
                chatRows.add(back);
            }
            // Rethrown so submit() counts and logs the failure.
            throw e;
        }
    }

    public long chatDropped() {
        return chatDropped.get();
    }

    public static String encode(StorageBackend.Notice n) {
        // Newline-separated, with the payload last so it may contain newlines; the other four
        // fields must not contain any.
        return n.uid() + "\n" + n.createdAt() + "\n" + n.source() + "\n"
                + n.kind() + "\n" + n.payload();
    }

    @Nullable
    static StorageBackend.Notice decode(String message) {
        // Limit 5 keeps newlines inside the payload. "u\n1\ns\nk\na\nb" gives the payload "a\nb".
        String[] parts = message.split("\n", 5);
        if (parts.length < 5) {
            return null;
        }
        try {
            // id 0: a notice received over Redis has no table id.
            return new StorageBackend.Notice(0, parts[0], Long.parseLong(parts[1]),
                    parts[2], parts[3], parts[4]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Came through the instant channel. Hand it to the main thread at once. */
    private void onRedisMessage(String message) {
        StorageBackend.Notice n = decode(message);
        // Malformed messages are dropped. Handling moves from the subscriber thread to the server
        // thread.
        if (n != null) {
            server.execute(() -> handle(n));
        }
    }

    // ---- worker thread -----------------------------------------------------

    /** Check the database for new notices and give them to the main thread. */
    public void pollNotices() {
        submit(() -> {
            // At most 100 rows per check; the rest follow on later checks because the cursor only
            // moves past rows that were fetched.
            List<StorageBackend.Notice> rows = backend.fetchNoticesAfter(lastNoticeId, NOTICE_BATCH);
            // 600,000 ms is 10 minutes.
            long oldest = System.currentTimeMillis() - TABLE_NOTICE_MAX_AGE_MS;
            for (StorageBackend.Notice n : rows) {
                lastNoticeId = Math.max(lastNoticeId, n.id());
                // The cursor moves past every row, but stale rows are skipped
                // rather than acted on late.
                if (n.createdAt() < oldest) {
                    continue;
                }
                server.execute(() -> handle(n, true));
            }
        });
    }

    private void handle(StorageBackend.Notice n) {
        handle(n, false);
    }

    private void handle(StorageBackend.Notice n, boolean fromTable) {
        // The instant channel and the table check can both hand us the same
        // message: the first one to arrive wins, the other is an echo.
        if (!seen.add(n.uid())) {
            return;
        }
        // Also catches this server's own notices when their uid is no longer in seen.
        if (n.source().equals(serverId)) {
            return;
        }
        if (fromTable && redis != null && redis.subscribed()) {
            // Redis was subscribed but this notice reached us through the table
            // first, so noticeLagMs() falls back to the safety poll for a while.
            tableOnlyAt = System.currentTimeMillis();
        }
        // Counts every notice from another server, whether or not a handler exists for its kind.
        delivered++;
        BiConsumer<MinecraftServer, StorageBackend.Notice> handler = HANDLERS.get(n.kind());
        if (handler != null) {
            try {
                handler.accept(server, n);
            } catch (RuntimeException e) {
                BSPServerUtilities.LOGGER.warn(
                        "Notice {} from {} could not be handled: {}", n.kind(), n.source(), e.toString());
            }
        }
        for (var l : noticeListeners) {
            l.accept(n);
        }
    }

    /**
     * Tests only: give a message in as if another server had sent it, so its
     * handler runs now - without waiting for the worker thread.
     */
    public void deliverForTests(StorageBackend.Notice n) {
        // Runs on the caller's thread and goes through the same duplicate and own-server checks.
        handle(n);
    }

    /** How many notices were handled so far. */
    public int delivered() {
        return delivered;
    }

    /** Work that is still waiting. */
    public int queued() {
        return work.size();
    }
}
