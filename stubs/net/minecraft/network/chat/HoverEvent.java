// Stand-in for Minecraft's HoverEvent: only the members this project calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {
    }
}
