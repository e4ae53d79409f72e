// Stand-in for BuiltinServers' main class: only the members this project calls.
package io.github.lucaargolo.builtinservers;

import io.github.lucaargolo.builtinservers.mixed.MixedServerInfo;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

/** Servers the modpack ships, put into the player's server list; and whether their badge shows. */
public final class BuiltinServers {
    public static final Config CONFIG = new Config();

    public static final class Config {
        private volatile boolean badgeVisible = true;

        public boolean isBadgeVisible() {
            return badgeVisible;
        }

        public void setBadgeVisible(boolean visible) {
            badgeVisible = visible;
        }
    }

    private BuiltinServers() {}

    /** One of its configured servers joins the saved server list, marked as built in. */
    public static ServerData addServer(String name, String ip) {
        ServerData entry = new Builtin(name, ip);
        new ServerList().add(entry);
        return entry;
    }

    private static final class Builtin extends ServerData implements MixedServerInfo {
        Builtin(String name, String ip) {
            super(name, ip, false);
        }

        @Override
        public boolean builtinservers_isBuiltin() {
            return true;
        }
    }
}
