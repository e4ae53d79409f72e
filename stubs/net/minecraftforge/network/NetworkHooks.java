// Stand-in for Forge's NetworkHooks: only the members this project calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;

public class NetworkHooks {
    private static final Map<Connection, ConnectionData> DATA = new WeakHashMap<>();

    /** The mod list the client sent at login, or null. */
    public static synchronized ConnectionData getConnectionData(Connection connection) {
        return DATA.get(connection);
    }

    static synchronized void setConnectionData(Connection connection, ConnectionData data) {
        DATA.put(connection, data);
    }
}
