// Stand-in for Minecraft's PackMetadataSection: only the members this project calls.
package net.minecraft.server.packs.metadata.pack;

public class PackMetadataSection {
}
