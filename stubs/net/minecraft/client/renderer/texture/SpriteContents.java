// Stand-in for Minecraft's SpriteContents: only the members this project calls.
package net.minecraft.client.renderer.texture;

public class SpriteContents {
}
