/*
 * Runs a small RESP server on a loopback port for tests. An accept thread hands each connection to
 * its own daemon thread running Client.serve, which reads commands with Resp.read and answers
 * AUTH, PING, SUBSCRIBE and PUBLISH. Subscriptions live in the shared channels map, and PUBLISH
 * writes to other clients' streams from the publisher's thread, so each client's writes lock on
 * that client. stop closes the listener and every connection and forgets all subscriptions;
 * restart binds the same port again, so a reconnecting client finds the server where it was.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.storage.Resp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A minimal RESP2 server for tests: {@code AUTH} (with or without a password), {@code PING},
 * {@code SUBSCRIBE} and {@code PUBLISH}. Real TCP on a local port, so it can be cut and brought
 * back like a network.
 */
public final class FakeRedis implements AutoCloseable {

    /**
     * Password an AUTH must match; an empty one lets every connection in without AUTH.
     */
    private final String password;
    private final int port;
    /**
     * Null while stopped; an accept thread runs only while this still holds the socket it was
     * started with.
     */
    private volatile ServerSocket listener;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    /**
     * Channel name to its subscribed clients; filled on SUBSCRIBE, emptied of a client when its
     * serve ends, and cleared on stop.
     */
    private final Map<String, Set<Client>> channels = new ConcurrentHashMap<>();

    private FakeRedis(String password, int port) throws IOException {
        this.password = password;
        this.port = port;
        listen();
    }

    public static FakeRedis start(String password) throws IOException {
        // The same port is used across stop and restart, so a reconnecting client
        // finds the server again. Find a free one now.
        int port;
        // Binding port 0 lets the system pick a free port; the probe closes at once and only its
        // number is kept.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        return new FakeRedis(password, port);
    }

    public int port() {
        return port;
    }

    public int subscribers(String channel) {
        Set<Client> set = channels.get(channel);
        return set == null ? 0 : set.size();
    }

    /** Drop the listener and every live connection, like a redis going away. */
    public void stop() {
        // Nulling the field ends the accept loop's condition, and closing the socket makes a
        // blocked accept throw, so that thread exits.
        ServerSocket l = listener;
        listener = null;
        if (l != null) {
            try {
                l.close();
            } catch (IOException ignored) {
            }
        }
        for (Client c : clients) {
            c.close();
        }
        clients.clear();
        channels.clear();
    }

    public void restart() throws IOException {
        // Does nothing while running, so a second restart binds nothing.
        if (listener == null) listen();
    }

    @Override
    public void close() {
        stop();
    }

    private void listen() throws IOException {
        ServerSocket l = new ServerSocket();
        // Lets the port be bound again right after stop closed it.
        l.setReuseAddress(true);
        l.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        listener = l;
        Thread t = new Thread(
                () -> {
                    // Comparing with l rather than null ends a loop from before a stop even if
                    // restart has bound a new listener.
                    while (listener == l) {
                        try {
                            Socket socket = l.accept();
                            Client client = new Client(socket);
                            clients.add(client);
                            Thread ct = new Thread(client::serve, "fake-redis-client");
                            ct.setDaemon(true);
                            ct.start();
                        } catch (IOException e) {
                            break; // listener closed
                        }
                    }
                },
                "fake-redis-accept");
        t.setDaemon(true);
        t.start();
    }

    private final class Client {
        private final Socket socket;
        private final OutputStream out;
        private boolean authed;
        private boolean subscribed;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
            this.authed = password.isEmpty();
        }

        void serve() {
            try (socket) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    Object cmdObj = Resp.read(in);
                    // Anything but a non-empty array gets an error and the loop reads on.
                    if (!(cmdObj instanceof List<?> args) || args.isEmpty()) {
                        reply("-ERR protocol\r\n");
                        continue;
                    }
                    String cmd = String.valueOf(args.get(0)).toUpperCase(Locale.ROOT);
                    if (cmd.equals("AUTH")) {
                        // Accept AUTH <pass> and AUTH <user> <pass>
                        authed = String.valueOf(args.get(args.size() - 1)).equals(password);
                        reply(authed ? "+OK\r\n"
                                : "-WRONGPASS invalid username-password pair or user is disabled.\r\n");
                        continue;
                    }
                    if (!authed) {
                        reply("-NOAUTH Authentication required.\r\n");
                        continue;
                    }
                    if (cmd.equals("PING")) {
                        // A subscribed connection answers PING as an array, like its messages
                        if (subscribed) array("pong", "");
                        else reply("+PONG\r\n");
                    } else if (cmd.equals("SUBSCRIBE") && args.size() == 2) {
                        // One channel per SUBSCRIBE; the reply's count is 1 even when this client
                        // already holds other channels.
                        String ch = String.valueOf(args.get(1));
                        channels.computeIfAbsent(ch, k -> ConcurrentHashMap.newKeySet()).add(this);
                        subscribed = true;
                        // Locked because a PUBLISH on another thread may be writing a message to
                        // this same stream.
                        synchronized (this) {
                            out.write("*3\r\n".getBytes(StandardCharsets.US_ASCII));
                            Resp.bulk(out, "subscribe");
                            Resp.bulk(out, ch);
                            out.write(":1\r\n".getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                        }
                    } else if (cmd.equals("PUBLISH") && args.size() == 3) {
                        String ch = String.valueOf(args.get(1));
                        String message = String.valueOf(args.get(2));
                        int n = 0;
                        // n counts subscribers the message reached without an IOException, and is
                        // sent back as the reply.
                        for (Client c : channels.getOrDefault(ch, Set.of())) {
                            if (c.message(ch, message)) n++;
                        }
                        reply(":" + n + "\r\n");
                    } else {
                        // Also reached by SUBSCRIBE or PUBLISH with the wrong number of arguments.
                        reply("-ERR unknown command '" + cmd + "'\r\n");
                    }
                }
            } catch (IOException ignored) {
                // Connection closed
            } finally {
                // Runs however serve ends, so a closed connection leaves no entry in clients or
                // any channel.
                clients.remove(this);
                channels.values().forEach(set -> set.remove(this));
            }
        }

        /**
         * Shares the client's lock with array and the SUBSCRIBE block, so replies and published
         * messages never interleave.
         */
        private synchronized void reply(String raw) throws IOException {
            out.write(raw.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        private synchronized void array(String... parts) throws IOException {
            // The whole array is built in memory and written in one go, e.g. "message", channel,
            // text as *3 then three bulk strings.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(("*" + parts.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
            for (String p : parts) Resp.bulk(buf, p);
            out.write(buf.toByteArray());
            out.flush();
        }

        boolean message(String channel, String message) {
            try {
                array("message", channel, message);
                return true;
            } catch (IOException e) {
                // Returning false here keeps a dead subscriber out of the publisher's count.
                return false;
            }
        }

        void close() {
            try {
                // Closing the socket makes this client's blocked read fail, which ends serve and
                // runs its cleanup.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
