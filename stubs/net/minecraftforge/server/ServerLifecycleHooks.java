// Stand-in for Forge's ServerLifecycleHooks: only the members this project calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** For the host: set when a server starts (also done on ServerAboutToStartEvent), null when gone. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
