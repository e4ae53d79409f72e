// Stand-in for Forge's PacketDistributor: only the members this project calls.
package net.minecraftforge.network;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who a server-to-client message goes to. */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(s -> List.of(s.get()));
    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(s -> allPlayers());

    private final Function<Supplier<T>, Collection<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, Collection<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> arg) {
        return new PacketTarget(() -> players.apply(arg));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> players.apply(() -> null));
    }

    private static Collection<ServerPlayer> allPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }

    /** A resolved target: the players, worked out when the message is sent. */
    public static class PacketTarget {
        private final Supplier<Collection<ServerPlayer>> players;

        PacketTarget(Supplier<Collection<ServerPlayer>> players) {
            this.players = players;
        }

        public Collection<ServerPlayer> players() {
            return players.get();
        }
    }
}
