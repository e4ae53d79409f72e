// Stand-in for Minecraft's ServerPlayer: only the members this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player on the server: its connection, game mode and the messages it was sent. Every message
 * is kept in {@link #messages} and printed as "[to NAME] text" through {@link #printer}.
 */
public class ServerPlayer extends Player {
    /** Host hook: where messages to players are printed (default standard output). */
    public static Consumer<String> printer = System.out::println;

    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    /** latency in ms */
    public int f_8943_;
    /** Every system message this player was sent, in order. */
    public final List<Component> messages = Collections.synchronizedList(new ArrayList<>());
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, new Connection());
    }

    /** A player on the given connection (the host's login passes the client's connection). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, Connection connection) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, connection, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }   // serverLevel
    @Override public MinecraftServer m_20194_() { return f_8924_; }     // getServer

    // ----- messages
    /** sendSystemMessage */
    @Override public void m_213846_(Component message) { m_240418_(message, false); }
    /** sendSystemMessage(message, overlay): kept and printed */
    public void m_240418_(Component message, boolean overlay) {
        messages.add(message);
        printer.accept("[to " + m_6302_() + "] " + (overlay ? "(action bar) " : "") + message.getString());
    }
    /** displayClientMessage */
    @Override public void m_5661_(Component message, boolean overlay) { m_240418_(message, overlay); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }

    // ----- permissions and game mode
    /** getPermissionLevel: the op level from the server's ops list, else 0 */
    @Override protected int m_8088_() { return f_8924_.m_129944_(m_36316_()); }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }   // isCreative
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }  // isSpectator
    /** setGameMode */
    public boolean m_143403_(GameType mode) { return f_8941_.m_143473_(mode); }
    /** setExperienceLevels */
    public void m_9174_(int levels) { f_36078_ = levels; }

    // ----- connection
    /** hasDisconnected */
    public boolean m_9232_() { return disconnected; }
    /** disconnect: marks the player gone (the player list calls it on removal) */
    public void m_9230_() { disconnected = true; }

    // ----- movement
    /** teleportTo(level, x, y, z, yRot, xRot): moves across levels with Forge's dimension event. */
    public void m_8999_(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        m_7678_(x, y, z, yRot, xRot);
        if (to != from) {
            ResourceKey<Level> fromKey = from.m_46472_();
            from.removeEntity(this);
            setLevel(to);
            to.m_8834_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, to.m_46472_()));
        }
    }

    /** playNotifySound: no sound in the stand-in */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    /**
     * drop(fullStack): throws one item (or the whole stack) of the selected slot; Forge's toss event
     * may cancel, then the item is not added to the level.
     */
    public boolean m_182294_(boolean fullStack) {
        ItemStack selected = m_150109_().m_36056_();
        if (selected.m_41619_()) return false;
        ItemStack thrown = m_150109_().m_7407_(m_150109_().f_35977_, fullStack ? selected.m_41613_() : 1);
        ItemEntity item = m_36176_(thrown, true);
        if (item == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return true;
        m_9236_().m_7967_(item);
        return true;
    }
}
