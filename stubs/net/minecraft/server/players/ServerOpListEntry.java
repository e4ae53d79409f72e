// Stand-in for Minecraft's ServerOpListEntry: only the members this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

/** One operator: the profile, the permission level, and whether they may join a full server. */
public class ServerOpListEntry {
    private final GameProfile user;
    private final int level;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        this.user = user;
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public GameProfile m_11373_() { return user; }               // getUser
    public int m_11363_() { return level; }                      // getLevel
    public boolean m_11364_() { return bypassesPlayerLimit; }    // getBypassesPlayerLimit
}
