// Stand-in for Minecraft's GameType: only the members this project calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) { this.id = id; this.name = name; }

    public int m_46392_() { return id; }        // getId
    public String m_46405_() { return name; }   // getName

    /** byId (survival for an unknown id) */
    public static GameType m_46393_(int id) {
        for (GameType g : values()) if (g.id == id) return g;
        return SURVIVAL;
    }
}
