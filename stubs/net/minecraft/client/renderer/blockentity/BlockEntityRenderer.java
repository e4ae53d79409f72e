// Stand-in for Minecraft's BlockEntityRenderer: only the members this project calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderer {
}
