// Stand-in for Minecraft's ServerList: only the members this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved servers. The stand-in keeps one list for the life of the JVM (its servers.dat);
 * every ServerList reads and changes that same list.
 */
public class ServerList {
    private static final List<ServerData> SAVED = new ArrayList<>();

    public ServerData get(int index) {
        return SAVED.get(index);
    }

    public void add(ServerData server) {
        SAVED.add(server);
    }

    public void remove(ServerData server) {
        SAVED.remove(server);
    }

    public void swap(int a, int b) {
        ServerData first = SAVED.get(a);
        SAVED.set(a, SAVED.get(b));
        SAVED.set(b, first);
    }

    public int m_105445_() {
        return SAVED.size();
    }
}
