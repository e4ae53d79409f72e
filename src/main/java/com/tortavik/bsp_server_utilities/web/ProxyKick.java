package com.tortavik.bsp_server_utilities.web;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Asks the proxy to remove a player from the whole network through a plugin message, and falls
 * back to disconnecting them from this server only if they are still here
 * {@link #FALLBACK_TICKS} ticks later.
 *
 * <h3>Wire format</h3>
 * <pre>
 *   channel   bsp_server_utilities:proxy   (ResourceLocation)
 *   [byte]    version            1
 *   [UTF-8]   kind               "kick"
 *   [UUID]    player
 *   [UTF-8]   reason             component JSON, at most 262144 characters
 * </pre>
 *
 * <p>The proxy is never relied on to answer: if the player has not gone when the deadline runs
 * out, this server disconnects them itself and logs a warning with their name.</p>
 */
public final class ProxyKick {

    /** Plugin message channel the kick request is sent on. */
    public static final ResourceLocation CHANNEL = new ResourceLocation("bsp_server_utilities", "proxy");

    /**
     * Written with writeByte, so only the low 8 bits are sent.
     */
    public static final int VERSION = 1;
    public static final String KIND_KICK = "kick";

    /** Longest reason JSON written into the payload. */
    public static final int MAX_REASON = 262144;

    /**
     * Three seconds (at 20 ticks per second) to let the proxy act before this server
     * disconnects the player on its own.
     */
    public static final int FALLBACK_TICKS = 60;

    /** The reason we meant to disconnect a player with, and how long before the fallback fires. */
    private static final class Pending {
        final Component reason;
        /**
         * Only the first kick creates a Pending, so its reason and deadline win over any later
         * kick for the same player.
         */
        int ticksLeft = FALLBACK_TICKS;

        Pending(Component reason) {
            this.reason = reason;
        }
    }

    /**
     * Keyed by player UUID, holding at most one deadline each; this map's iterator tolerates
     * removals made while tick() walks it.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    // Seams, defaulting to the real send, disconnect and player lookup, so tests can swap them out.
    private static BiConsumer<ServerPlayer, byte[]> sender = ProxyKick::sendToProxy;
    private static BiConsumer<ServerPlayer, Component> disconnect = (p, why) -> p.f_8906_.m_9942_(why);
    private static BiFunction<MinecraftServer, UUID, ServerPlayer> lookup =
            (s, id) -> s.m_6846_().m_11259_(id);

    private ProxyKick() {
    }

    /**
     * The exact bytes sent on {@link #CHANNEL} for a kick request.
     */
    public static byte[] payload(UUID player, Component reason) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Field order must match the wire format in the class comment, because the receiver reads
        // the fields in that order.
        buf.writeByte(VERSION);
        buf.m_130070_(KIND_KICK);
        buf.m_130077_(player);
        buf.m_130072_(Component.Serializer.m_130703_(reason), MAX_REASON);
        // Copy the bytes out before releasing, so the returned array does not depend on the freed
        // buffer.
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        buf.release();
        return out;
    }

    /** Real dispatch: the payload goes out as a custom payload packet on {@link #CHANNEL}. */
    private static void sendToProxy(ServerPlayer p, byte[] bytes) {
        // The array is wrapped rather than copied, so callers must not change it after passing it
        // in.
        p.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(CHANNEL, new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes))));
    }

    /**
     * Sends the kick request towards the proxy and arms the local fallback.
     *
     * <p>If the send throws a {@link RuntimeException}, the player is disconnected from this
     * server right away and no fallback is armed.</p>
     */
    public static void kick(ServerPlayer player, Component reason) {
        try {
            // The payload is built inside the try, so a RuntimeException from building it lands in
            // the catch just like a failed send.
            sender.accept(player, payload(player.m_20148_(), reason));
        } catch (RuntimeException e) {
            // No deadline is armed on this path, so pending() stays false for a player
            // disconnected here.
            disconnect.accept(player, reason);
            return;
        }
        // putIfAbsent, not put: a second kick for the same player must never push the deadline
        // back out.
        PENDING.putIfAbsent(player.m_20148_(), new Pending(reason));
    }

    /**
     * Counts down the deadlines and disconnects whoever is still on this server once theirs
     * runs out. A player who already left is not found by the lookup and is simply dropped.
     */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Pre-decrement, so a fresh entry fires on the 60th call after arming: 60 drops to 59
            // on the first call and reaches 0 on the 60th.
            if (--e.getValue().ticksLeft > 0) {
                continue;
            }
            // Removed before the lookup and disconnect, so a player who already left, or a
            // disconnect that throws, still clears the entry and it never fires twice.
            it.remove();
            ServerPlayer p = lookup.apply(server, e.getKey());
            if (p != null) {
                // WARN: this only fires when the proxy did not act on the request.
                BSPServerUtilities.LOGGER.warn(
                        "{} was still on this server 3 s after the proxy was asked to kick them from the "
                                + "network: kicked from this server only, so Velocity may move them to another "
                                + "server. Check that the proxy runs BSP-Velocity Additions with its network "
                                + "kick and [networkKick] enabled = true.",
                        p.m_36316_().getName());
                disconnect.accept(p, e.getValue().reason);
            }
        }
    }

    /** Player left for any reason — their deadline must not outlive them. */
    public static void forget(UUID player) {
        PENDING.remove(player);
    }

    public static boolean pending(UUID player) {
        return PENDING.containsKey(player);
    }

    /**
     * Swaps in fakes for the send, the disconnect and the lookup so the fallback can be
     * exercised without a real proxy or player. Pass {@code null} to leave an aspect as it is.
     */
    public static void useForTests(
            @Nullable BiConsumer<ServerPlayer, byte[]> send,
            @Nullable BiConsumer<ServerPlayer, Component> kick,
            @Nullable BiFunction<MinecraftServer, UUID, ServerPlayer> find
    ) {
        if (send != null) {
            sender = send;
        }
        if (kick != null) {
            disconnect = kick;
        }
        if (find != null) {
            lookup = find;
        }
    }

    /** Puts back the real send, disconnect and lookup, and clears any armed deadlines. */
    public static void useReal() {
        sender = ProxyKick::sendToProxy;
        disconnect = (p, why) -> p.f_8906_.m_9942_(why);
        lookup = (s, id) -> s.m_6846_().m_11259_(id);
        // Clearing here stops a deadline armed in one test from firing in the next.
        PENDING.clear();
    }
}
