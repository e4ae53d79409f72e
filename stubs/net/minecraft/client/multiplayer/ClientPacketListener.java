// Stand-in for Minecraft's ClientPacketListener: only the members this project calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * The client's side of its connection. A command typed on the client runs on the server (on its
 * thread) as the player of the connection; the host may set other senders for commands and chat.
 */
public class ClientPacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;
    private Consumer<String> commandSender = this::runOnServer;
    private Consumer<String> chatSender = message -> {};

    public ClientPacketListener(Connection connection, GameProfile localGameProfile) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection m_104910_() {
        return connection;
    }

    public GameProfile m_105144_() {
        return localGameProfile;
    }

    /** Sends a command (without the leading slash). */
    public void m_246623_(String command) {
        commandSender.accept(command);
    }

    /** Sends a chat message. */
    public void m_246175_(String message) {
        chatSender.accept(message);
    }

    public FeatureFlagSet m_247016_() {
        return FeatureFlagSet.m_246902_();
    }

    private void runOnServer(String command) {
        ServerGamePacketListenerImpl server = connection.getPacketListener();
        if (server == null) return;
        ServerPlayer player = server.f_9743_;
        player.f_8924_.execute(() -> player.f_8924_.m_129892_().m_230957_(player.m_20203_(), command));
    }

    public void setCommandSender(Consumer<String> sender) {
        this.commandSender = sender;
    }

    public void setChatSender(Consumer<String> sender) {
        this.chatSender = sender;
    }
}
