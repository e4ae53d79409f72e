package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Panel picture textures, made from the bytes of {@link ClientImages}.
 *
 * <p>Bytes that are not there yet are merely asked for; nothing is displayed until
 * they land. All textures are released when the player logs out.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class ClientPanelImages {
    /** A usable texture: its id in the texture manager and the picture's size. */
    public record Texture(ResourceLocation id, int width, int height) {}

    private static final Map<String, Texture> TEXTURES = new HashMap<>();
    /** Hashes whose bytes would not become a texture: tried once, then left alone. */
    private static final Set<String> BROKEN = new HashSet<>();

    private ClientPanelImages() {}

    /** The texture for this hash, or null while the bytes are still on their way. */
    @Nullable
    public static Texture texture(String hash) {
        // A broken hash is not retried until logout clears BROKEN.
        if (hash.isEmpty() || BROKEN.contains(hash)) return null;
        Texture t = TEXTURES.get(hash);
        if (t != null) return t;
        byte[] png = ClientImages.get(hash);
        if (png == null) return null;
        try {
            // Any failure from here on, I/O or runtime, marks the hash broken.
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(png));
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "bsp_server_utilities", "panel_image/" + hash);
            // Registered before caching, so every entry in TEXTURES has a registered id.
            Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(image));
            t = new Texture(id, image.m_84982_(), image.m_85084_());
            TEXTURES.put(hash, t);
            return t;
        } catch (IOException | RuntimeException e) {
            BROKEN.add(hash);
            BSPServerUtilities.LOGGER.warn("A panel picture could not be read: {}", e.toString());
            return null;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.m_91087_();
        // Each registered id is released before the map is cleared. ClientImages is cleared too,
        // so pictures are fetched again after the next login.
        for (Texture t : TEXTURES.values()) {
            mc.m_91097_().m_118513_(t.id());
        }
        TEXTURES.clear();
        BROKEN.clear();
        ClientImages.clear();
    }
}
