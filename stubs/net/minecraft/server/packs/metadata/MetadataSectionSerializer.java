// Stand-in for Minecraft's MetadataSectionSerializer: only the members this project calls.
package net.minecraft.server.packs.metadata;

public class MetadataSectionSerializer {
}
