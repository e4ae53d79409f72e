// Stand-in for Minecraft's PlayerList: only the members this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The players online and the operators. Host use: {@link #placeNewPlayer(ServerPlayer)} at login
 * and {@link #m_11286_(ServerPlayer)} at logout post Forge's login and logout events.
 */
public class PlayerList {
    /**
     * Host hook for login checks that run after the vanilla ones (as an injecting mixin on
     * canPlayerLogin would): the first non-null answer refuses the login.
     */
    public static final List<BiFunction<SocketAddress, GameProfile, Component>> loginChecks = new CopyOnWriteArrayList<>();

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();
    private int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public MinecraftServer m_7873_() { return server; }                     // getServer
    /** getPlayers: the live list (safe to walk while players leave) */
    public List<ServerPlayer> m_11314_() { return players; }
    public int m_11309_() { return players.size(); }                        // getPlayerCount
    public int m_11310_() { return maxPlayers; }                            // getMaxPlayers
    public void setMaxPlayers(int max) { maxPlayers = max; }
    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    /** getPlayerByName, any case */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ----- operators
    public ServerOpList m_11307_() { return ops; }                          // getOps
    public boolean m_11303_(GameProfile p) { return ops.m_11388_(p) != null; } // isOp
    /** op: level 4 */
    public void m_5749_(GameProfile p) { ops.m_11381_(new ServerOpListEntry(p, 4, false)); }
    /** deop */
    public void m_5750_(GameProfile p) { ops.m_11393_(p); }

    // ----- login and logout
    /** canPlayerLogin: null lets the player in, else the refusal. */
    public Component m_6418_(SocketAddress address, GameProfile profile) {
        if (players.size() >= maxPlayers && !(ops.m_11388_(profile) != null && ops.m_11388_(profile).m_11364_()))
            return Component.m_237115_("multiplayer.disconnect.server_full");
        for (BiFunction<SocketAddress, GameProfile, Component> check : loginChecks) {
            Component refusal = check.apply(address, profile);
            if (refusal != null) return refusal;
        }
        return null;
    }

    /** Host: the player joins: into its level and the list, then Forge's login event. */
    public void placeNewPlayer(ServerPlayer player) {
        server.m_129927_().m_10991_(player.m_36316_());
        ServerLevel level = player.m_284548_();
        if (level == null) level = server.m_129783_();
        player.setLevel(level);
        level.m_8834_(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: Forge's logout event, then out of its level and the list. */
    public void m_11286_(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().m_143261_(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        player.m_9230_();
    }

    /** broadcastSystemMessage: to every player and the console */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : players) p.m_240418_(message, overlay);
    }
}
