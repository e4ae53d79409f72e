// Stand-in for Forge's PlayerNegotiationEvent: only the members this project calls.
package net.minecraftforge.event.entity.player;

import java.util.List;
import java.util.concurrent.Future;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

/** Posted during login; the login waits until every enqueued future is done. */
public class PlayerNegotiationEvent extends Event {
    private final Connection connection;
    private final GameProfile profile;
    private final List<Future<Void>> futures;

    public PlayerNegotiationEvent(Connection connection, GameProfile profile, List<Future<Void>> futures) {
        this.connection = connection;
        this.profile = profile;
        this.futures = futures;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public void enqueueWork(Future<Void> future) {
        futures.add(future);
    }
}
