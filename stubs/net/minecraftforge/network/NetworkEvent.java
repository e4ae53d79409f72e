// Stand-in for Forge's NetworkEvent: only the members this project calls.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
