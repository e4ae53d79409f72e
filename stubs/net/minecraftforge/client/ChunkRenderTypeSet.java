// Stand-in for Forge's ChunkRenderTypeSet: only the members this project calls.
package net.minecraftforge.client;

public class ChunkRenderTypeSet {
}
