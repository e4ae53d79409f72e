// Stand-in for Minecraft's PackResources (with Forge's isHidden): only the members this project calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/** The files of one resource or data pack. */
public interface PackResources extends AutoCloseable {
    /** Receives each listed file. */
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }

    /** getRootResource */
    @Nullable
    IoSupplier<InputStream> m_8017_(String... path);

    /** getResource */
    @Nullable
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** listResources */
    void m_8031_(PackType type, String namespace, String startingPath, ResourceOutput output);

    /** getNamespaces */
    Set<String> m_5698_(PackType type);

    /** getMetadataSection */
    @Nullable
    <T> T m_5550_(MetadataSectionSerializer<T> serializer);

    /** packId */
    String m_5542_();

    /** isBuiltin */
    default boolean m_246538_() {
        return false;
    }

    /** Forge: left off the pack screens */
    default boolean isHidden() {
        return false;
    }

    @Override
    void close();
}
