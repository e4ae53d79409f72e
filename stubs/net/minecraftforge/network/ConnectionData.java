// Stand-in for Forge's ConnectionData: only the members this project calls.
package net.minecraftforge.network;

import java.util.List;

/** What a client said about itself at login: its mod ids. */
public class ConnectionData {
    private final List<String> modList;

    public ConnectionData(List<String> modList) {
        this.modList = List.copyOf(modList);
    }

    public List<String> getModList() {
        return modList;
    }
}
