// Stand-in for Forge's MinecraftForge: only the members this project calls.
package net.minecraftforge.common;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftForge {
    /** The game-wide bus: server, player, level and tick events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");

    static {
        // Forge's own bookkeeping, as the real loader does it.
        EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerAboutToStartEvent e) ->
                ServerLifecycleHooks.setCurrentServer(e.getServer()));
        EVENT_BUS.addListener(EventPriority.LOWEST, (ServerStoppedEvent e) -> {
            if (ServerLifecycleHooks.getCurrentServer() == e.getServer()) ServerLifecycleHooks.setCurrentServer(null);
        });
        EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerEvent.PlayerLoggedInEvent e) ->
                UsernameCache.setUsername(e.getEntity().m_20148_(), e.getEntity().m_36316_().getName()));
    }

    private MinecraftForge() {
    }
}
