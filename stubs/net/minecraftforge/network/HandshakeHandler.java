// Stand-in for Forge's HandshakeHandler: only the members this project calls.
package net.minecraftforge.network;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.Connection;

/** A connection's login exchange: the login queries still waiting for their answer. */
public class HandshakeHandler {
    /** A login-answer handler that also gets the connection's handshake. */
    @FunctionalInterface
    public interface HandshakeConsumer<MSG> {
        void accept(HandshakeHandler handler, MSG msg, Supplier<NetworkEvent.Context> ctx);
    }

    private static final Map<Connection, HandshakeHandler> HANDLERS = new WeakHashMap<>();

    private final Connection connection;
    private final Set<Integer> pending = new HashSet<>();
    private final CompletableFuture<Boolean> done = new CompletableFuture<>();
    private int nextIndex = 1;
    private boolean allSent;

    private HandshakeHandler(Connection connection) {
        this.connection = connection;
        connection.onClose(() -> done.complete(false));
        done.whenComplete((ok, e) -> forget(connection));
    }

    private static synchronized void forget(Connection connection) {
        HANDLERS.remove(connection);
    }

    static synchronized HandshakeHandler of(Connection connection) {
        return HANDLERS.computeIfAbsent(connection, HandshakeHandler::new);
    }

    /** Consumes the answer's login index first, then runs next with this connection's handshake. */
    public static <MSG extends IntSupplier> BiConsumer<MSG, Supplier<NetworkEvent.Context>> indexFirst(HandshakeConsumer<MSG> next) {
        return (msg, ctx) -> {
            HandshakeHandler h = of(ctx.get().getNetworkManager());
            next.accept(h, msg, ctx);
            h.answered(msg.getAsInt());
        };
    }

    synchronized int sent() {
        int i = nextIndex++;
        pending.add(i);
        return i;
    }

    synchronized void answered(int index) {
        pending.remove(index);
        check();
    }

    /** Every query is out; the exchange ends when the last one is answered. */
    synchronized void allSent() {
        allSent = true;
        check();
    }

    private void check() {
        if (allSent && pending.isEmpty()) done.complete(connection.isConnected());
    }

    /** True when every query was answered with the connection still open; false when it closed first. */
    CompletableFuture<Boolean> done() {
        return done;
    }
}
