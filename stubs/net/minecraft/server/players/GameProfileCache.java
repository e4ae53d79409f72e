// Stand-in for Minecraft's GameProfileCache: only the members this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Profiles seen by this server, by name (any case) and by UUID. */
public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();

    /** add */
    public void m_10991_(GameProfile profile) {
        if (profile.getName() != null) byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        if (profile.getId() != null) byId.put(profile.getId(), profile);
    }
    /** get(name) */
    public Optional<GameProfile> m_10996_(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
    /** get(UUID) */
    public Optional<GameProfile> m_11002_(UUID id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }
}
