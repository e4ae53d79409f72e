// Stand-in for Forge's network plumbing (the host's hooks into the stand-in channels; not a Forge class): only the members this project calls.
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The host's side of the stand-in network. There is one stand-in client in the JVM; it plays as
 * {@link #clientPlayer}. Messages to that player run the mod's client handlers at once (with
 * {@link #onClientSide()} true on the thread meanwhile); sendToServer runs the server handlers
 * with that player as the sender.
 */
public final class StandInNetwork {
    /** Who the stand-in client plays as; null = no client connected. */
    public static volatile ServerPlayer clientPlayer;

    /** Called with every channel message (decoded) and vanilla packet sent to a player, e.g. to print it. */
    public static volatile BiConsumer<ServerPlayer, Object> onSent = (p, m) -> { };

    /** Where enqueued client-side / server-side packet work runs; default: at once on the calling thread. */
    public static volatile Executor clientWork = Runnable::run;
    public static volatile Executor serverWork = Runnable::run;

    private static final ThreadLocal<Boolean> CLIENT_SIDE = ThreadLocal.withInitial(() -> false);

    private StandInNetwork() {
    }

    /** Do messages to this player run the client handlers (is it the stand-in client's player)? */
    public static boolean runsClient(ServerPlayer player) {
        ServerPlayer c = clientPlayer;
        return player != null && c != null && (player == c || player.m_20148_().equals(c.m_20148_()));
    }

    /** True while the stand-in client handles a message on this thread. */
    public static boolean onClientSide() {
        return CLIENT_SIDE.get();
    }

    public static void onClient(Runnable r) {
        side(true, r);
    }

    public static void onServer(Runnable r) {
        side(false, r);
    }

    /** Messages to the client waiting for the one it is handling (see toClient). */
    private static final ArrayDeque<Runnable> CLIENT_QUEUE = new ArrayDeque<>();
    private static boolean clientBusy;

    /**
     * A play message to the stand-in client: handled at once, or, while the client is still
     * handling another one (whose work reached the server and back), right after it, since the
     * game's client takes its messages one at a time.
     */
    public static synchronized void toClient(Runnable r) {
        CLIENT_QUEUE.add(r);
        if (clientBusy) return;
        clientBusy = true;
        try {
            for (Runnable next; (next = CLIENT_QUEUE.poll()) != null; ) onClient(next);
        } finally {
            clientBusy = false;
        }
    }

    private static void side(boolean client, Runnable r) {
        boolean was = CLIENT_SIDE.get();
        CLIENT_SIDE.set(client);
        try {
            r.run();
        } finally {
            CLIENT_SIDE.set(was);
        }
    }

    /** Reports a message or packet sent to a player to the host's hook. */
    public static void sent(ServerPlayer player, Object message) {
        BiConsumer<ServerPlayer, Object> hook = onSent;
        if (hook != null) hook.accept(player, message);
    }

    /** runLogin with the default mod list: minecraft, forge and, for a modded client, each channel's namespace. */
    public static CompletableFuture<Boolean> runLogin(Connection connection, boolean clientHasMod) {
        List<String> mods = new ArrayList<>(List.of("minecraft", "forge"));
        if (clientHasMod) {
            for (SimpleChannel c : NetworkRegistry.channels()) {
                String ns = c.getName().m_135827_();
                if (!mods.contains(ns)) mods.add(ns);
            }
        }
        return runLogin(connection, clientHasMod, mods);
    }

    /**
     * The login phase of a connecting client. First the channel check: a client without the mod
     * reports every channel absent, and a channel refusing that closes the connection with a
     * message. Then each channel's login messages go to the client (index by index); with the mod
     * the client's handlers run and their replies reach the server handlers.
     * The future gives true once every login message is answered with the connection still open,
     * false when the connection closed first (its reason is on the connection). The host should
     * post PlayerNegotiationEvent before, and also wait for the work enqueued on that event.
     */
    public static CompletableFuture<Boolean> runLogin(Connection connection, boolean clientHasMod, List<String> clientMods) {
        NetworkHooks.setConnectionData(connection, new ConnectionData(clientMods));
        for (SimpleChannel c : NetworkRegistry.channels()) {
            String serverVersion = c.getVersion();
            String clientVersion = clientHasMod ? serverVersion : NetworkRegistry.ABSENT;
            if (!c.serverAccepts(clientVersion) || (clientHasMod && !c.clientAccepts(serverVersion))) {
                connection.m_129507_(Component.m_237113_("Connection closed - mismatched mod channel list: "
                        + c.getName() + " (server " + serverVersion + ", client " + clientVersion + ")"));
                return CompletableFuture.completedFuture(false);
            }
        }
        HandshakeHandler handshake = HandshakeHandler.of(connection);
        for (SimpleChannel c : NetworkRegistry.channels()) {
            for (Object msg : c.loginMessages(connection.m_129531_())) {
                if (!connection.isConnected()) break;
                c.deliverLoginToClient(connection, msg, handshake.sent(), clientHasMod);
            }
        }
        handshake.allSent();
        return handshake.done();
    }
}
