// Stand-in for Forge's ChunkRenderTypeSet: only the members this project calls.
package net.minecraftforge.client;

import java.util.List;

import net.minecraft.client.renderer.RenderType;

/** The render types a block model draws in. */
public final class ChunkRenderTypeSet {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    public List<RenderType> asList() {
        return types;
    }
}
