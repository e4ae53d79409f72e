// Stand-in for Forge's NetworkEvent: only the members this project calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInNetwork");

    /** What a handler knows about the message it got. */
    public static class Context {
        private final NetworkDirection direction;
        private final Connection connection;
        private final ServerPlayer sender;
        private final int loginIndex;
        private boolean packetHandled;

        /** sender: the player who sent it (server side), else null; loginIndex: a login message's index. */
        public Context(NetworkDirection direction, Connection connection, ServerPlayer sender, int loginIndex) {
            this.direction = direction;
            this.connection = connection;
            this.sender = sender;
            this.loginIndex = loginIndex;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public Connection getNetworkManager() {
            return connection;
        }

        /** The sending player on the server side; null on the client and during login. */
        public ServerPlayer getSender() {
            return sender;
        }

        public int getLoginIndex() {
            return loginIndex;
        }

        /**
         * Runs the work on the receiving side through StandInNetwork.clientWork / serverWork (by
         * default at once); errors are logged, as the game's loop does.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            boolean client = direction.getReceptionSide().isClient();
            CompletableFuture<Void> done = new CompletableFuture<>();
            Runnable task = () -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.error("Error handling a {} message", direction, e);
                    done.completeExceptionally(e);
                }
            };
            if (client) StandInNetwork.clientWork.execute(() -> StandInNetwork.onClient(task));
            else StandInNetwork.serverWork.execute(() -> StandInNetwork.onServer(task));
            return done;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
