// Stand-in for Minecraft's Connection: only the members this project calls.
package net.minecraft.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** One client's connection: keeps the vanilla packets sent on it and how it ended. */
public class Connection {
    private final boolean memory;
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();
    private final List<Runnable> onClose = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;
    private volatile Component disconnectedReason;
    private volatile ServerGamePacketListenerImpl listener;

    /** A remote client's connection. */
    public Connection() {
        this(false);
    }

    /** memory: the in-process (singleplayer) connection. */
    public Connection(boolean memory) {
        this.memory = memory;
    }

    /** isMemoryConnection */
    public boolean m_129531_() {
        return memory;
    }

    /** disconnect: records the reason, closes, and tells the game listener (which logs the player out). */
    public void m_129507_(Component reason) {
        ServerGamePacketListenerImpl l;
        synchronized (this) {
            if (!connected) return;
            connected = false;
            disconnectedReason = reason;
            l = listener;
        }
        onClose.forEach(Runnable::run);
        if (l != null) l.onDisconnect(reason);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Why it was closed, or null while open. */
    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    /** Keeps the packet (dropped once closed). */
    public void send(Packet<?> packet) {
        if (connected) sent.add(packet);
    }

    /** Every vanilla packet sent on this connection, oldest first. */
    public List<Packet<?>> getSentPackets() {
        return sent;
    }

    public void setListener(ServerGamePacketListenerImpl listener) {
        this.listener = listener;
    }

    public ServerGamePacketListenerImpl getPacketListener() {
        return listener;
    }

    /** Runs r when the connection closes (the stand-in login waits on this). */
    public void onClose(Runnable r) {
        onClose.add(r);
        if (!connected) r.run();
    }
}
