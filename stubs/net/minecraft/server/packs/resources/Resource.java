// Stand-in for Minecraft's Resource: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

/** One file and the pack it comes from. */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    /** sourcePackId */
    public String m_215506_() {
        return source.m_5542_();
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }
}
