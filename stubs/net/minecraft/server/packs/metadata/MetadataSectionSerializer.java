// Stand-in for Minecraft's MetadataSectionSerializer: only the members this project calls.
package net.minecraft.server.packs.metadata;

/** Names one kind of section of a pack.mcmeta; the stand-in reads no files. */
public interface MetadataSectionSerializer<T> {
}
