// Stand-in for Minecraft's Pack: only the members this project calls.
package net.minecraft.server.packs.repository;

public class Pack {
    public static class Info {
    }
    public static class Position {
    }
}
