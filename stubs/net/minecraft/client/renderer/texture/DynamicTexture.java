// Stand-in for Minecraft's DynamicTexture: only the members this project calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
