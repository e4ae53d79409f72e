// Stand-in for Forge's SimpleChannel: only the members this project calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.StandInNetwork;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message channel: a table of message classes by id. Every message really goes through its
 * encoder and decoder; the decoded copy reaches the receiving side's handler (see StandInNetwork).
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInNetwork");

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /** One registered message kind. */
    private record Message<M>(Class<M> type, int id, NetworkDirection direction,
                              BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
                              ToIntFunction<M> loginIndexGetter, BiConsumer<M, Integer> loginIndexSetter,
                              Function<Boolean, List<Pair<String, M>>> loginPackets) {
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version.get();
    }

    /** Does the client accept the version the server reports? */
    public boolean clientAccepts(String serverVersion) {
        return clientAcceptedVersions.test(serverVersion);
    }

    /** Does the server accept the version the client reports? */
    public boolean serverAccepts(String clientVersion) {
        return serverAcceptedVersions.test(clientVersion);
    }

    /**
     * Does the other end of this connection have the channel? The one stand-in server runs every
     * channel of the JVM, so: while the connection is open.
     */
    public boolean isRemotePresent(Connection connection) {
        return connection != null && connection.isConnected();
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    private synchronized void register(Message<?> m) {
        if (m.id() < 0 || m.id() > 255) throw new IllegalArgumentException("Message id " + m.id() + " out of range on " + name);
        if (byId.containsKey(m.id())) throw new IllegalArgumentException("Message id " + m.id() + " registered twice on " + name);
        if (byClass.containsKey(m.type())) throw new IllegalArgumentException(m.type().getName() + " registered twice on " + name);
        byId.put(m.id(), m);
        byClass.put(m.type(), m);
    }

    @SuppressWarnings("unchecked")
    private Message<Object> lookup(Object msg) {
        Message<?> m = byClass.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + msg.getClass().getName() + " on channel " + name);
        return (Message<Object>) m;
    }

    // --- sending ---

    /** To the target's players (server to client). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer p : target.players()) deliverToPlayer(p, message);
    }

    /** From the stand-in client to the server, as the player the client plays as. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = StandInNetwork.clientPlayer;
        if (sender == null) {
            LOGGER.warn("No client connection: {} not sent", message.getClass().getSimpleName());
            return;
        }
        deliverToServer(sender, message);
    }

    /** Answers the message ctx belongs to, on the same connection. */
    public <M> void reply(M message, NetworkEvent.Context ctx) {
        Connection conn = ctx.getNetworkManager();
        switch (ctx.getDirection()) {
            case LOGIN_TO_CLIENT -> {
                Object copy = roundTrip(message, ctx.getLoginIndex());
                if (copy != null) StandInNetwork.onServer(() ->
                        handle(copy, new NetworkEvent.Context(NetworkDirection.LOGIN_TO_SERVER, conn, null, ctx.getLoginIndex())));
            }
            case LOGIN_TO_SERVER -> {
                Object copy = roundTrip(message, ctx.getLoginIndex());
                if (copy != null) StandInNetwork.onClient(() ->
                        handle(copy, new NetworkEvent.Context(NetworkDirection.LOGIN_TO_CLIENT, conn, null, ctx.getLoginIndex())));
            }
            case PLAY_TO_CLIENT -> {
                ServerGamePacketListenerImpl l = conn == null ? null : conn.getPacketListener();
                ServerPlayer sender = l != null ? l.f_9743_ : StandInNetwork.clientPlayer;
                if (sender != null) deliverToServer(sender, message);
            }
            case PLAY_TO_SERVER -> {
                if (ctx.getSender() != null) deliverToPlayer(ctx.getSender(), message);
            }
        }
    }

    // --- stand-in plumbing (StandInNetwork) ---

    /** A message to one player: kept on their connection and, for the stand-in client's player, handled there. */
    public void deliverToPlayer(ServerPlayer player, Object message) {
        ServerGamePacketListenerImpl l = player.f_8906_;
        if (l != null && !l.connection.isConnected()) return;
        Object copy = roundTrip(message, 0);
        if (copy == null) return;
        if (l != null) l.sentMessages.add(copy);
        StandInNetwork.sent(player, copy);
        if (StandInNetwork.runsClient(player)) {
            Connection conn = l == null ? null : l.connection;
            StandInNetwork.toClient(() -> handle(copy, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, conn, null, 0)));
        }
    }

    /** A message from sender's client, handled on the server with sender in the context. */
    public void deliverToServer(ServerPlayer sender, Object message) {
        ServerGamePacketListenerImpl l = sender.f_8906_;
        Connection conn = l == null ? null : l.connection;
        if (conn != null && !conn.isConnected()) return;
        Object copy = roundTrip(message, 0);
        if (copy == null) return;
        if (l != null) l.receivedMessages.add(copy);
        StandInNetwork.onServer(() -> handle(copy, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, conn, sender, 0)));
    }

    /** The login messages this channel sends a connecting client (local: the in-process connection). */
    public List<Object> loginMessages(boolean local) {
        List<Object> out = new ArrayList<>();
        byId.values().stream().sorted((a, b) -> Integer.compare(a.id(), b.id())).forEach(m -> {
            if (m.loginPackets() != null) {
                for (Pair<String, ?> p : m.loginPackets().apply(local)) out.add(p.getRight());
            }
        });
        return out;
    }

    /** A login query to the client under index; the client's handler runs when clientRuns. */
    public void deliverLoginToClient(Connection conn, Object message, int index, boolean clientRuns) {
        Object copy = roundTrip(message, index);
        if (copy != null && clientRuns) {
            StandInNetwork.onClient(() -> handle(copy, new NetworkEvent.Context(NetworkDirection.LOGIN_TO_CLIENT, conn, null, index)));
        }
    }

    /**
     * Encodes the message (errors reach the sender, as in the game), then decodes it as the
     * receiver would; a decode error is logged and the message dropped (null).
     */
    public Object roundTrip(Object message, int loginIndex) {
        Message<Object> m = lookup(message);
        if (m.loginIndexSetter() != null) m.loginIndexSetter().accept(message, loginIndex);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(m.id());
            if (m.direction().isLogin()) buf.m_130130_(loginIndex);
            if (m.encoder() != null) m.encoder().accept(message, buf);
            try {
                return decode(buf);
            } catch (RuntimeException e) {
                LOGGER.error("Could not decode {} on channel {}", m.type().getSimpleName(), name, e);
                return null;
            }
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private Object decode(FriendlyByteBuf buf) {
        int id = buf.readByte() & 0xFF;
        Message<Object> m = (Message<Object>) byId.get(id);
        if (m == null) throw new IllegalStateException("Unknown message id " + id);
        int index = m.direction().isLogin() ? buf.m_130242_() : 0;
        Object out = m.decoder() == null ? null : m.decoder().apply(buf);
        if (out == null) throw new IllegalStateException("No message decoded for id " + id);
        if (m.loginIndexSetter() != null) m.loginIndexSetter().accept(out, index);
        return out;
    }

    /** Hands a received message to its handler, if it was sent the way it is registered. */
    private void handle(Object message, NetworkEvent.Context ctx) {
        Message<Object> m = lookup(message);
        if (m.direction() != ctx.getDirection()) {
            LOGGER.error("{} is registered for {} but arrived {}; ignored", m.type().getSimpleName(), m.direction(), ctx.getDirection());
            return;
        }
        if (m.consumer() == null) {
            LOGGER.error("{} has no handler", m.type().getSimpleName());
            return;
        }
        try {
            m.consumer().accept(message, () -> ctx);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Error handling {} ({})", m.type().getSimpleName(), ctx.getDirection(), e);
        }
    }

    /** Builds one message registration; add() registers it. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private ToIntFunction<M> loginIndexGetter;
        private BiConsumer<M, Integer> loginIndexSetter;
        private Function<Boolean, List<Pair<String, M>>> loginPackets;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> loginIndex(ToIntFunction<M> getter, BiConsumer<M, Integer> setter) {
            this.loginIndexGetter = getter;
            this.loginIndexSetter = setter;
            return this;
        }

        /** The login messages to send a connecting client; the argument tells whether the connection is local. */
        public MessageBuilder<M> buildLoginPacketList(Function<Boolean, List<Pair<String, M>>> loginPackets) {
            this.loginPackets = loginPackets;
            return this;
        }

        /** The handler runs through the context's enqueueWork (the receiving side's main thread). */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        /** The handler runs as the message arrives. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            channel.register(new Message<>(type, id, direction, encoder, decoder, consumer,
                    loginIndexGetter, loginIndexSetter, loginPackets));
        }
    }
}
