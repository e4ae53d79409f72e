// Stand-in for Minecraft's BakedModel: only the members this project calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
