// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members this project calls.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.StandInNetwork;

/** A player's game-phase connection on the server. */
public class ServerGamePacketListenerImpl {
    /**
     * Host hook standing in for the mod's injecting mixins on this class (the stand-in applies no
     * mixins): called with the handler's name, "HEAD" or "RETURN", and the packet.
     */
    public interface Injection {
        void at(ServerGamePacketListenerImpl self, String method, String at, Object packet);
    }

    public static volatile Injection injection;

    /** player */
    public final ServerPlayer f_9743_;
    public final Connection connection;
    private final MinecraftServer server;
    /** Every channel message sent to this player (as the client decoded it), oldest first. */
    public final List<Object> sentMessages = new CopyOnWriteArrayList<>();
    /** Every channel message this player's client sent to the server, oldest first. */
    public final List<Object> receivedMessages = new CopyOnWriteArrayList<>();
    private boolean loggedOut;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.f_9743_ = player;
        connection.setListener(this);
    }

    /** send: the packet is kept on the connection. */
    public void m_9829_(Packet<?> packet) {
        if (!connection.isConnected()) return;
        connection.send(packet);
        StandInNetwork.sent(f_9743_, packet);
    }

    /** disconnect: closes the connection; the player is then logged out on the server thread. */
    public void m_9942_(Component reason) {
        connection.m_129507_(reason);
    }

    /** The connection closed: take the player off the server (once). */
    public void onDisconnect(Component reason) {
        synchronized (this) {
            if (loggedOut) return;
            loggedOut = true;
        }
        if (server != null) server.execute(() -> server.m_6846_().m_11286_(f_9743_));
    }

    /** handleSetCreativeModeSlot: puts the stack in the player's inventory when in creative. */
    public void m_5964_(ServerboundSetCreativeModeSlotPacket packet) {
        inject("handleSetCreativeModeSlot", "HEAD", packet);
        int index = inventoryIndex(packet.m_134561_());
        if (f_9743_.m_7500_() && index >= 0) {
            ItemStack stack = packet.m_134564_();
            f_9743_.m_150109_().m_6836_(index, stack.m_41777_());
        }
        inject("handleSetCreativeModeSlot", "RETURN", packet);
    }

    private void inject(String method, String at, Object packet) {
        Injection i = injection;
        if (i != null) i.at(this, method, at, packet);
    }

    /** Player inventory-menu slot -> inventory index: hotbar 36-44, main 9-35, armour 5-8, offhand 45. */
    private static int inventoryIndex(int menuSlot) {
        if (menuSlot >= 36 && menuSlot <= 44) return menuSlot - 36;
        if (menuSlot >= 9 && menuSlot <= 35) return menuSlot;
        if (menuSlot >= 5 && menuSlot <= 8) return 44 - menuSlot;
        if (menuSlot == 45) return 40;
        return -1;
    }
}
