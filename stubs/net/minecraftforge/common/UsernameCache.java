// Stand-in for Forge's UsernameCache: only the members this project calls.
package net.minecraftforge.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Last known name of every player who logged in (filled on PlayerLoggedInEvent). */
public class UsernameCache {
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

    private UsernameCache() {
    }

    public static void setUsername(UUID id, String name) {
        if (id != null && name != null) NAMES.put(id, name);
    }

    public static String getLastKnownUsername(UUID id) {
        return NAMES.get(id);
    }

    /** An unmodifiable copy of the cache. */
    public static Map<UUID, String> getMap() {
        return Map.copyOf(NAMES);
    }
}
