// Stand-in for Minecraft's MultiBufferSource: only the members this project calls.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
