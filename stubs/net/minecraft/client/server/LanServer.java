// Stand-in for Minecraft's LanServer: only the members this project calls.
package net.minecraft.client.server;

/** A world opened to LAN, as found by the scanner. */
public class LanServer {
    private final String motd;
    private final String address;

    public LanServer(String motd, String address) {
        this.motd = motd;
        this.address = address;
    }

    public String m_120078_() {
        return motd;
    }

    public String m_120079_() {
        return address;
    }
}
