package com.tortavik.bsp_server_utilities.storage;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A fast way between servers. Notices are sent over a Redis channel so the
 * other servers hear about them at once instead of on the next table check.
 * If Redis is slow, or not running at all, the table check still runs, just
 * not as often (see Storage.noticeLagMs()).
 *
 * <p>One publisher thread sends queued messages; one subscriber thread
 * listens on the notice channel. {@link #publishWeb(String)} sends under the
 * same base channel name plus {@link #WEB_SUFFIX}.</p>
 */
public final class RedisLink {

    /**
     * Channel names are built from this prefix. For example, channel "main" becomes "bsp_su:main",
     * and its web channel becomes "bsp_su:main:web".
     */
    public static final String CHANNEL_PREFIX = "bsp_su:";
    public static final String WEB_SUFFIX = ":web";

    /** Everything needed to reach one Redis. */
    public record Settings(String host, int port, String username, String password, String channel) {
        public String fullChannel() {
            return CHANNEL_PREFIX + channel;
        }

        /** Where web traffic (Storage.publishWeb) goes - same base name as the notice channel. */
        public String webChannel() {
            return fullChannel() + WEB_SUFFIX;
        }

        public String describe() {
            return "redis " + host + ":" + port + ", channel " + fullChannel();
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 3_000;
    /**
     * Applies to every read. After 15 s of silence the subscriber sends a PING, and a second
     * silent 15 s ends the connection, so a dead link is noticed within about 30 s.
     */
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int MAX_QUEUE = 10_000;
    /**
     * Retry waits double after each failed attempt: 500, 1000, 2000, 4000, 8000, 16000, then
     * capped at 30000 ms. A successful connect resets the wait to 500.
     */
    private static final long FIRST_RETRY_MS = 500;
    private static final long MAX_RETRY_MS = 30_000;
    private static final long KEEPALIVE_MS = 30_000;
    private static final long CLOSE_WAIT_MS = 2_000;

    private final Settings settings;
    private final Consumer<String> onMessage;
    /**
     * Bounded, so offer() fails instead of blocking once 10,000 messages wait; those messages are
     * counted as dropped.
     */
    private final LinkedBlockingQueue<String[]> outbox = new LinkedBlockingQueue<>(MAX_QUEUE);
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread publisher;
    private final Thread subscriber;
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    /**
     * True only while the publisher holds a connected, logged-in socket. send() drops messages
     * otherwise, so nothing piles up while the link is down.
     */
    private volatile boolean publishing;
    private volatile boolean subscribed;
    private volatile boolean everSubscribed;
    private volatile Socket subscriberSocket;
    private volatile String lastError = "";
    private volatile String lastSendError = "";
    private volatile String lastReceiveError = "";

    public RedisLink(Settings settings, Consumer<String> onMessage) {
        this.settings = settings;
        this.onMessage = onMessage;
        publisher = new Thread(this::publishLoop, "bsp-su-redis-pub");
        subscriber = new Thread(this::subscribeLoop, "bsp-su-redis-sub");
        publisher.setDaemon(true);
        subscriber.setDaemon(true);
        publisher.start();
        subscriber.start();
    }

    /** Send a message to every server. Never blocks; at worst it is not sent and counted as dropped. */
    public void publish(String message) {
        send(settings.fullChannel(), message);
    }

    /** Like publish(), but on the web channel. */
    public void publishWeb(String message) {
        send(settings.webChannel(), message);
    }

    private void send(String channel, String message) {
        if (!running.get() || !publishing || !outbox.offer(new String[] {channel, message})) {
            dropped.incrementAndGet();
        }
    }

    public boolean subscribed() {
        return subscribed;
    }

    public boolean publishing() {
        return publishing;
    }

    public String status() {
        String state = subscribed && publishing ? "connected"
                : subscribed ? "receiving only" : publishing ? "sending only" : "down";
        return settings.describe() + ": " + state
                + "; sent " + sent.get() + ", received " + received.get() + ", not sent " + dropped.get()
                + (lastError.isEmpty() ? "" : " (last error: " + lastError + ")");
    }

    public void close() {
        // Set first, so send() drops new messages and the publisher returns once its queue runs
        // empty. The 2 s join gives already-queued messages a chance to go out.
        running.set(false);
        try {
            publisher.join(CLOSE_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Wakes the publisher if it is sleeping in pause() or blocked in poll().
        publisher.interrupt();
        // Closing the socket is the only way to wake a read that is still waiting.
        Socket s = subscriberSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        // Wakes the subscriber if it is sleeping in pause() between retries.
        subscriber.interrupt();
    }

    /** Open a connection and log in if a password is set. */
    private Socket connect() throws IOException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(settings.host(), settings.port()), CONNECT_TIMEOUT_MS);
            // Set only after the connect succeeds; the connect itself uses CONNECT_TIMEOUT_MS.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            // An empty password skips AUTH. With an empty username, AUTH is sent with the password
            // alone.
            if (!settings.password().isEmpty()) {
                OutputStream out = socket.getOutputStream();
                if (settings.username().isEmpty()) {
                    Resp.command(out, "AUTH", settings.password());
                } else {
                    Resp.command(out, "AUTH", settings.username(), settings.password());
                }
                if (Resp.read(socket.getInputStream()) instanceof Resp.Error e) {
                    throw new IOException("Redis refused the login: " + e.message());
                }
            }
            return socket;
        } catch (IOException | RuntimeException e) {
            // Any failure closes the half-open socket before the error reaches the retry loop.
            socket.close();
            throw e;
        }
    }

    /** Say once why the link went down, instead of flooding the log. */
    private void failed(String what, Exception e) {
        String message = what + ": " + e.getMessage();
        // Only a changed message is logged, so a Redis that stays down logs once rather than on
        // every retry. Each thread is compared with its own last message. The subscriber clears
        // its message on reconnect, so the next failure is logged again.
        boolean sending = "sending".equals(what);
        if (!message.equals(sending ? lastSendError : lastReceiveError)) {
            BSPServerUtilities.LOGGER.warn("Redis {} ({}); retrying, MySQL carries messages meanwhile",
                    message, settings.describe());
        }
        if (sending) {
            lastSendError = message;
        } else {
            lastReceiveError = message;
        }
        lastError = message;
    }

    /** Wait before trying again; false means we are shutting down. */
    private boolean pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt comes from close(); it ends the loop without checking running.
            return false;
        }
        return running.get();
    }

    private void publishLoop() {
        long retry = FIRST_RETRY_MS;
        while (running.get()) {
            try (Socket socket = connect()) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                // Retry resets only after connect() and any AUTH have succeeded.
                publishing = true;
                retry = FIRST_RETRY_MS;
                long lastUse = System.currentTimeMillis();
                while (true) {
                    // A one-second poll lets an idle publisher notice close() and run the
                    // keepalive check.
                    String[] message = outbox.poll(1, TimeUnit.SECONDS);
                    if (message == null) {
                        if (!running.get()) {
                            return;
                        }
                        if (System.currentTimeMillis() - lastUse >= KEEPALIVE_MS) {
                            // After 30 s with no traffic, a PING confirms the connection; an error
                            // reply or timeout sends the loop to reconnect.
                            Resp.command(out, "PING");
                            check(Resp.read(in));
                            lastUse = System.currentTimeMillis();
                        }
                        continue;
                    }
                    Resp.command(out, "PUBLISH", message[0], message[1]);
                    // Each PUBLISH waits for its reply before the next one, so an error reply
                    // drops the connection.
                    check(Resp.read(in));
                    sent.incrementAndGet();
                    lastUse = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                failed("sending", e);
            } finally {
                // Cleared before the queue is emptied, so send() stops adding messages that would
                // only be thrown away.
                publishing = false;
            }
            // Messages queued while the link was down are dropped and counted.
            dropped.addAndGet(outbox.size());
            outbox.clear();
            if (!pause(retry)) {
                return;
            }
            retry = Math.min(retry * 2, MAX_RETRY_MS);
        }
    }

    private void subscribeLoop() {
        long retry = FIRST_RETRY_MS;
        while (running.get()) {
            try (Socket socket = connect()) {
                // Published so close() can close this socket to wake the blocking read.
                subscriberSocket = socket;
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                Resp.command(out, "SUBSCRIBE", settings.fullChannel());
                check(Resp.read(in));
                // Set only once Redis has accepted the SUBSCRIBE.
                subscribed = true;
                retry = FIRST_RETRY_MS;
                // "connected" is logged the first time; "connected again" is logged only after a
                // logged failure.
                if (!lastError.isEmpty() || !everSubscribed) {
                    BSPServerUtilities.LOGGER.info("Redis {} ({})",
                            everSubscribed ? "connected again" : "connected", settings.describe());
                    lastError = "";
                    lastReceiveError = "";
                    everSubscribed = true;
                }
                // Any incoming frame resets this, including the PONG. Two timeouts in a row with
                // nothing read mean the link is dead.
                boolean pinged = false;
                while (running.get()) {
                    int first;
                    try {
                        first = Resp.next(in);
                    } catch (SocketTimeoutException idle) {
                        if (pinged) {
                            throw new IOException("no answer to a ping");
                        }
                        Resp.command(out, "PING");
                        pinged = true;
                        continue;
                    }
                    pinged = false;
                    Object frame = Resp.readAfter(in, first);
                    // Only a real message has three parts starting with "message".
                    if (frame instanceof java.util.List<?> list && list.size() == 3
                            && "message".equals(list.get(0)) && list.get(2) instanceof String message) {
                        received.incrementAndGet();
                        // A handler failure is logged and the connection stays up.
                        try {
                            onMessage.accept(message);
                        } catch (RuntimeException e) {
                            BSPServerUtilities.LOGGER.warn("Redis message could not be handled: {}", e.toString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // After close(), the read fails because close() shut the socket; that error is not
                // logged.
                if (running.get()) {
                    failed("receiving", e);
                }
            } finally {
                subscribed = false;
                subscriberSocket = null;
            }
            if (!pause(retry)) {
                return;
            }
            retry = Math.min(retry * 2, MAX_RETRY_MS);
        }
    }

    /**
     * Turns Redis error replies into IOException, so they take the same reconnect path as network
     * errors.
     */
    private static void check(Object reply) throws IOException {
        if (reply instanceof Resp.Error e) {
            throw new IOException(e.message());
        }
    }
}
