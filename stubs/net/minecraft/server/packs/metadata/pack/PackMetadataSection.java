// Stand-in for Minecraft's PackMetadataSection: only the members this project calls.
package net.minecraft.server.packs.metadata.pack;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** The "pack" section: a description and a pack format. */
public class PackMetadataSection {
    /** TYPE */
    public static final MetadataSectionSerializer<PackMetadataSection> f_243696_ = new MetadataSectionSerializer<>() {
    };

    private final Component description;
    private final int packFormat;

    public PackMetadataSection(Component description, int packFormat) {
        this.description = description;
        this.packFormat = packFormat;
    }

    public Component description() {
        return description;
    }

    public int packFormat() {
        return packFormat;
    }
}
