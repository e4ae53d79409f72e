// Stand-in for Minecraft's ServerOpList: only the members this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The operators, by profile UUID (by name when a profile has no UUID). */
public class ServerOpList {
    private final Map<String, ServerOpListEntry> entries = new LinkedHashMap<>();

    private static String key(GameProfile p) {
        UUID id = p.getId();
        return id != null ? id.toString() : "name:" + p.getName();
    }

    /** add */
    public synchronized void m_11381_(ServerOpListEntry e) { entries.put(key(e.m_11373_()), e); }
    /** get: the entry of the profile, or null */
    public synchronized ServerOpListEntry m_11388_(GameProfile p) { return p == null ? null : entries.get(key(p)); }
    /** remove */
    public synchronized void m_11393_(GameProfile p) { entries.remove(key(p)); }
    /** getUserList: the operators' names */
    public synchronized String[] m_5875_() {
        return entries.values().stream().map(e -> e.m_11373_().getName()).toArray(String[]::new);
    }
}
