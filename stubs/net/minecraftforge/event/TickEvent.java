// Stand-in for Forge's TickEvent: only the members this project calls.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class Phase {
    }
    public static class RenderTickEvent {
    }
    public static class ServerTickEvent {
    }
}
