// Stand-in for Forge's ForgeChunkManager: only the members this project calls.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
    public static class TicketOwner {
    }
}
