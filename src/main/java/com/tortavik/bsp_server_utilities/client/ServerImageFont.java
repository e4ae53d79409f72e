package com.tortavik.bsp_server_utilities.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.network.ServerImageListPacket;
import com.tortavik.bsp_server_utilities.serverimages.ServerImages;
import com.tortavik.bsp_server_utilities.serverimages.ServerTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Unit;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The glyphs themselves. Each image becomes a single private-use character in the
 * {@code bsp_server_utilities:server_tags} font, served by the virtual pack, with the vanilla font
 * as fallback; language keys for server names then resolve to that character. Adding providers
 * means reloading the font manager, which is done in the background once new images have settled.
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class ServerImageFont {
    private ServerImageFont() {}

    /**
     * The private-use range 0xEC00 to 0xF8FF holds 0xF8FF - 0xEC00 + 1 = 3328 characters; once
     * next passes LAST, receive stores no further images.
     */
    private static final int FIRST = 0xEC00, LAST = 0xF8FF; // private use area
    /**
     * A reload starts only after this many end-of-tick checks pass with no new image, which is
     * half a second at 20 ticks a second.
     */
    private static final int QUIET_TICKS = 10;
    static final int HEIGHT = 9, ASCENT = 8;

    /** Probed once a tick: if another mod has replaced the language it no longer shows us. */
    private static final String PROBE = "bsp_server_utilities.server_image.~probe";
    /**
     * PROBE resolves to this random value only through Wrapped, so no language file can hold a
     * matching value.
     */
    private static final String TOKEN = UUID.randomUUID().toString();

    /** What the server sends: image id -> the PNG. */
    private static final Map<String, byte[]> IMAGES = new LinkedHashMap<>();
    /**
     * Characters are handed out in arrival order and never reused, because next only ever grows.
     */
    private static final Map<String, Integer> CHARS = new HashMap<>(); // id -> private-use char
    private static int next = FIRST;

    /** What we can draw: lowercased server name -> the image id. */
    private static Map<String, String> servers = Map.of();

    /** The ids the font provider lists, as of the last time the font file was served. */
    private static volatile Map<String, Integer> listed = Map.of();

    /** Ready-made chat text: language key -> glyph. */
    private static volatile Map<String, String> glyphs = Map.of();

    /**
     * wanted asks for a font reload; reloading stops a second reload from starting while one is
     * still running.
     */
    private static boolean wanted, reloading;
    private static int quiet;

    /**
     * Replaces the whole server table. When the packet is off, the table empties and every glyph
     * goes away.
     */
    public static void accept(ServerImageListPacket packet) {
        Map<String, String> next = new HashMap<>();
        if (packet.on()) for (ServerImageListPacket.Item item : packet.items()) {
            // Locale.ROOT keeps the lowercasing independent of the default locale. With duplicate
            // names, the last item wins.
            next.put(item.server().toLowerCase(Locale.ROOT), item.id());
        }
        servers = Map.copyOf(next);
        rebuild();
    }

    /** A downloaded image. */
    public static void receive(String id, byte[] png) {
        // A known id is ignored, so its first PNG and its character stay fixed.
        if (IMAGES.containsKey(id) || !ServerImages.validId(id)) return;
        // A PNG whose own header claims a ridiculous size is rejected without being decoded.
        if (png.length < 24 || next > LAST) return;
        ByteBuffer buf = ByteBuffer.wrap(png);
        // ByteBuffer reads big-endian by default, which matches PNG's byte order.
        int width = buf.getInt(16), height = buf.getInt(20); // IHDR follows the 8-byte signature
        if (width <= 0 || height <= 0 || width > 512 || height > 64) return;
        // fontJson and png read IMAGES and CHARS under this same lock.
        synchronized (IMAGES) {
            IMAGES.put(id, png);
            // An image wider than 256px gets no character in the font; it is still kept, so the
            // preview still shows it.
            if (width > 256) return;
            CHARS.put(id, next++);
        }
        wanted = true; // the font provider is reloaded in the background, shortly after things settle
        // Each new image restarts the countdown, so a burst of images leads to one reload.
        quiet = 0;
    }

    /** Whether chat text about this server would have a picture instead of its name. */
    public static boolean drawn(String server) {
        // True only once a served font file has listed the image and rebuild has run since.
        return glyphs.containsKey(ServerTag.key(server));
    }

    // --- reloading, and rewriting text as it is displayed ------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The probe only comes back as TOKEN while a Wrapped is in place.
        if (!TOKEN.equals(Language.m_128107_().m_118919_(PROBE, ""))) {
            Language.m_128114_(new Wrapped(Language.m_128107_())); // wrap again whenever the probe is lost
        }
        // Waits for any running reload to finish first, and then for QUIET_TICKS quiet ticks.
        if (wanted && !reloading && ++quiet >= QUIET_TICKS) reload();
    }

    private static void reload() {
        // wanted is cleared before the reload starts, so an image arriving during the reload sets
        // it again and gets a reload of its own afterwards.
        wanted = false;
        reloading = true;
        Minecraft mc = Minecraft.m_91087_();
        FontManager fonts;
        try {
            // If this fails, no retry happens until another image arrives and sets wanted again.
            fonts = ObfuscationReflectionHelper.getPrivateValue(Minecraft.class, mc, "f_91045_");
        } catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.warn("Server images: could not reach the font manager; they show after the next resource reload (F3+T): {}", e.toString());
            reloading = false;
            return;
        }
        // Reload only the font manager the game holds, so the new providers are picked up.
        net.minecraft.server.packs.resources.ReloadInstance instance =
            SimpleReloadInstance.m_203834_(
                mc.m_91098_(),
                List.of(fonts),
                Util.m_183991_(),
                mc,
                CompletableFuture.completedFuture(Unit.INSTANCE),
                false
            );
        // Completion is handed back to the client thread. rebuild runs even after a failure, using
        // whatever the font file last listed.
        instance.m_7237_().whenComplete((v, err) -> mc.execute(() -> {
            reloading = false;
            if (err != null) {
                BSPServerUtilities.LOGGER.warn("Server images: the font reload failed: {}", err.toString());
            }
            rebuild(); // only now are the new glyphs in the font
        }));
    }

    /**
     * Builds keys from listed rather than CHARS. An image that has a character but is not yet in
     * the loaded font keeps its server shown as plain text.
     */
    private static void rebuild() {
        Map<String, Integer> drawnNow = listed;
        Map<String, String> out = new HashMap<>();
        servers.forEach((name, id) -> {
            Integer c = drawnNow.get(id);
            if (c != null) out.put("bsp_server_utilities.server_image." + name, Character.toString(c));
        });
        // The immutable copy is published through the volatile field, so readers never see a
        // half-built map.
        glyphs = Map.copyOf(out);
    }

    /** Called while the font files are served: one bitmap provider per image, the vanilla font after. */
    static String fontJson() {
        Map<String, Integer> now;
        synchronized (IMAGES) {
            // Takes a snapshot under the lock; the JSON is then built without holding the lock.
            now = Map.copyOf(CHARS);
        }
        JsonArray providers = new JsonArray();
        now.forEach((id, c) -> {
            JsonObject bitmap = new JsonObject();
            bitmap.addProperty("type", "bitmap");
            bitmap.addProperty("file", "bsp_server_utilities:" + ServerImagePack.TEXTURE_DIR + id + ".png");
            bitmap.addProperty("height", HEIGHT);
            bitmap.addProperty("ascent", ASCENT);
            JsonArray chars = new JsonArray();
            chars.add(Character.toString(c));
            bitmap.add("chars", chars);
            providers.add(bitmap);
        });
        JsonObject fallback = new JsonObject();
        fallback.addProperty("type", "reference");
        fallback.addProperty("id", "minecraft:default");
        // The vanilla font comes last, so every character other than the glyphs still renders as
        // normal.
        providers.add(fallback);
        JsonObject font = new JsonObject();
        font.add("providers", providers);
        listed = now; // the ids the provider file actually lists, at the moment it lists them
        return font.toString();
    }

    @Nullable
    static byte[] png(String id) {
        synchronized (IMAGES) {
            return IMAGES.get(id);
        }
    }

    // --- the client screen's own preview -------------------------------------------------------

    /** A received image, ready to be drawn directly - for the preview in the client settings. */
    public record Texture(ResourceLocation id, int width, int height) {}

    private static final Map<String, Texture> TEXTURES = new HashMap<>();

    /** Uploads the image as a texture, once; {@code null} while we have no such image. */
    @Nullable
    public static Texture texture(String id) {
        // An empty id never reaches the texture or image lookups.
        if (id.isEmpty()) return null;
        Texture t = TEXTURES.get(id);
        if (t != null) return t;
        byte[] png = png(id);
        if (png == null) return null;
        try {
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(png));
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                "bsp_server_utilities", "server_image_preview/" + id);
            Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(image));
            // The size comes from the decoded image, not from the header read in receive.
            t = new Texture(rl, image.m_84982_(), image.m_85084_());
            TEXTURES.put(id, t);
            return t;
        } catch (IOException | RuntimeException e) {
            // The content may well not be a valid PNG.
            BSPServerUtilities.LOGGER.warn("A server image could not be read: {}", e.toString());
            return null;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // IMAGES and CHARS are kept, so images already received keep their characters, and
        // resending them is ignored.
        servers = Map.of();
        glyphs = Map.of();
        // Release the preview textures.
        Minecraft mc = Minecraft.m_91087_();
        for (Texture t : TEXTURES.values()) mc.m_91097_().m_118513_(t.id());
        TEXTURES.clear();
    }

    /**
     * Wraps the current language: server-image keys resolve to their glyph and the probe key to
     * the token; everything else is delegated to the wrapped language.
     */
    static final class Wrapped extends Language {
        private final Language base;

        Wrapped(Language base) {
            this.base = base;
        }

        @Override
        public String m_118919_(String key, String fallback) {
            // The prefix test sends every other key straight to the base language. A server-image
            // key with no glyph also falls through to the base.
            if (key.startsWith("bsp_server_utilities.server_image.")) {
                if (key.equals(PROBE)) return TOKEN;
                String glyph = glyphs.get(key);
                if (glyph != null) return glyph;
            }
            return base.m_118919_(key, fallback);
        }

        @Override
        public boolean m_6722_(String key) {
            // Agrees with the string lookup: the probe and every glyph key count as present.
            return key.equals(PROBE) || glyphs.containsKey(key) || base.m_6722_(key);
        }

        @Override
        public boolean m_6627_() {
            return base.m_6627_();
        }

        @Override
        public FormattedCharSequence m_5536_(FormattedText text) {
            return base.m_5536_(text);
        }

        @Override
        public Map<String, String> getLanguageData() {
            return base.getLanguageData();
        }
    }

}
