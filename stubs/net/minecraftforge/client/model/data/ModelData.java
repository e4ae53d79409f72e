// Stand-in for Forge's ModelData: only the members this project calls.
package net.minecraftforge.client.model.data;

/** Extra data for a model; the stand-in only has the empty one. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
