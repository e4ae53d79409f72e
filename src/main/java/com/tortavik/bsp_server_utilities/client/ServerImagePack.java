/*
 * Answers client resource lookups in the bsp_server_utilities namespace straight from memory held
 * by ServerImageFont. A request for the font path gets JSON that fontJson builds at that moment. A
 * texture path gets the PNG stored under the id taken from the path. Listing offers only the font
 * file. Every time the font is served, fontJson also records which ids it listed. One shared
 * instance backs the Pack that pack() builds.
 */
package com.tortavik.bsp_server_utilities.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jetbrains.annotations.Nullable;

/**
 * A pack that does not exist in any file: it serves the server-image font file and the images
 * the server has sent, straight from memory. Nothing is saved to disk.
 */
final class ServerImagePack implements PackResources {
    static final String ID = "bsp_server_utilities_server_images";

    /**
     * The same value is given as both bounds in Pack.Info and again in the metadata section, so
     * change all three together.
     */
    private static final int FORMAT = 15;

    private static final String FONT = "font/server_tags.json";
    /** Namespace-relative directory of the image texture files. */
    static final String TEXTURE_DIR = "server_tags/";
    private static final String TEXTURES = "textures/" + TEXTURE_DIR;

    private static final ServerImagePack INSTANCE = new ServerImagePack();

    static Pack pack() {
        Component title = Component.m_237113_("BSP-Server Utilities server images");
        // The supplier ignores its argument and always hands back the single INSTANCE; close()
        // does nothing, so that instance stays usable.
        return Pack.m_245512_(ID, title, true, i -> INSTANCE, new Pack.Info(
            title, FORMAT, FORMAT, FeatureFlagSet.m_246902_(), true),
            PackType.CLIENT_RESOURCES, Pack.Position.TOP, true, PackSource.f_10528_);
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> m_8017_(String... path) {
        return null; // nothing is served from the pack root
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES || !location.m_135827_().equals("bsp_server_utilities")) return null;
        String path = location.m_135815_();
        if (path.equals(FONT)) {
            // The JSON is built when the lookup happens, not when the stream is opened, so the
            // glyph set is fixed at this call.
            byte[] json = ServerImageFont.fontJson().getBytes(StandardCharsets.UTF_8);
            return () -> new ByteArrayInputStream(json);
        }
        if (path.startsWith(TEXTURES) && path.endsWith(".png")) {
            // The id is the text between the prefix and the extension:
            // "textures/server_tags/abc.png" gives "abc".
            byte[] png = ServerImageFont.png(path.substring(TEXTURES.length(), path.length() - 4));
            // An id with no stored image yields null, so the loader treats it as missing.
            return png == null ? null : () -> new ByteArrayInputStream(png);
        }
        return null;
    }

    /**
     * The filter passes only when FONT starts with startingPath plus a slash, so a listing of
     * "font" reaches the file and one of "textures" gets nothing.
     */
    @Override
    public void m_8031_(PackType type, String namespace, String startingPath,
                        ResourceOutput resourceOutput) {
        // Only the font file is listed; the images are fetched directly by their location.
        if (type != PackType.CLIENT_RESOURCES || !namespace.equals("bsp_server_utilities")
                || !FONT.startsWith(startingPath + "/")) return;
        ResourceLocation font = ResourceLocation.fromNamespaceAndPath("bsp_server_utilities", FONT);
        // Going through the lookup means a listing also builds fresh JSON and updates the listed
        // ids.
        IoSupplier<InputStream> json = m_214146_(type, font);
        if (json != null) resourceOutput.accept(font, json);
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? Set.of("bsp_server_utilities") : Set.of();
    }

    @Override
    @Nullable
    public <T> T m_5550_(MetadataSectionSerializer<T> serializer) {
        // Only the pack section is answered; any other section yields null.
        return serializer == PackMetadataSection.f_243696_
            ? (T) new PackMetadataSection(
                Component.m_237113_("BSP-Server Utilities server images"), FORMAT)
            : null;
    }

    @Override
    public String m_5542_() {
        return ID;
    }

    @Override
    public boolean m_246538_() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return true; // not offered on the resource pack screen
    }

    @Override
    public void close() {}
}
