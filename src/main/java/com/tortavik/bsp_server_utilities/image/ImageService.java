package com.tortavik.bsp_server_utilities.image;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.network.ImageChunkPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.panel.PanelShape;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpTimeoutException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Pictures for display panels. The server fetches a web address or reads a file from the images
 * folder, off the server thread, scales it down to what the panel needs, keeps it as a PNG under
 * its hash and sends it to players in pieces when their client asks. Players never contact the
 * address themselves.
 *
 * <p>Panels showing a picture are tracked: web pictures with a refresh time are fetched again
 * when it comes, and a picture whose bytes the server no longer holds (after a restart) is
 * loaded again.
 */
public final class ImageService {

    public static final String FOLDER = "bsp_server_utilities/images";

    /** No side may be longer, and no picture hold more pixels, before it is decoded. */
    private static final int MAX_SIDE = 8192;
    private static final long MAX_PIXELS = 8192L * 4096L;
    /** The editor lists this many files of the folder. */
    private static final int MAX_FILES = 200;
    /** One player gets the same picture at most once in this time. */
    private static final long ASK_AGAIN_MS = 5_000L;

    /** One file of the images folder: its name, its size in bytes, its size in pixels. */
    public record FolderFile(String name, long bytes, int width, int height) {}

    /** A picture made ready: the PNG bytes and what the panel records about them. */
    public record Picture(byte[] png, PanelSettings.Loaded loaded) {}

    /** A tracked panel block: its settings and when its web picture is due again (-1: never). */
    private record Tracked(PanelSettings settings, long due) {}

    /** One load in flight: which wall, which picture. */
    private record Job(ServerLevel level, BlockPos origin, PanelSettings.Source source, String url, String file) {}

    private static final Map<ServerLevel, Map<BlockPos, Tracked>> TRACKED = new HashMap<>();
    /** Blocks whose picture is to be loaded again on the next tick. */
    private static final Map<ServerLevel, Set<BlockPos>> RELOAD = new HashMap<>();
    private static final Set<Job> LOADING = new HashSet<>();
    /** hash -> PNG, least recently used first. */
    private static final LinkedHashMap<String, byte[]> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    private static long cacheBytes;
    /** player -> hash -> when it was last sent to them. */
    private static final Map<UUID, Map<String, Long>> ASKED = new HashMap<>();
    private static int ticks;

    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Server Utilities panel images");
        t.setDaemon(true);
        return t;
    });

    private ImageService() {
    }

    // --- the images folder ---

    /** config/bsp_server_utilities/images, made when missing. */
    public static Path folder() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve(FOLDER);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            BSPServerUtilities.LOGGER.warn("Server Utilities could not make {}: {}", dir, e.toString());
        }
        return dir;
    }

    /** The pictures in the folder, by name, with their sizes; files that are not pictures left out. */
    public static List<FolderFile> folderFiles() {
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder())) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                if (plainName(name) && Files.isRegularFile(p)
                        && (lower.endsWith(".png") || lower.endsWith(".jpg")
                        || lower.endsWith(".jpeg") || lower.endsWith(".gif"))) {
                    paths.add(p);
                }
            }
        } catch (IOException e) {
            BSPServerUtilities.LOGGER.warn("Server Utilities could not list the panel images: {}", e.toString());
        }
        paths.sort((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()));
        List<FolderFile> out = new ArrayList<>();
        for (Path p : paths) {
            if (out.size() >= MAX_FILES) break;
            try (ImageInputStream in = ImageIO.createImageInputStream(p.toFile())) {
                ImageReader reader = reader(in);
                if (reader == null) continue;
                try {
                    out.add(new FolderFile(p.getFileName().toString(), Files.size(p),
                            reader.getWidth(0), reader.getHeight(0)));
                } finally {
                    reader.dispose();
                }
            } catch (IOException | RuntimeException ignored) {
                // Not a picture this server can read: not offered.
            }
        }
        return out;
    }

    /** A file directly inside the folder, by its plain name; never anything outside it. */
    public static Optional<Path> resolve(String name) {
        if (!plainName(name)) return Optional.empty();
        Path dir = folder().toAbsolutePath().normalize();
        Path p = dir.resolve(name).normalize();
        if (!dir.equals(p.getParent()) || !Files.isRegularFile(p)) return Optional.empty();
        return Optional.of(p);
    }

    private static boolean plainName(String name) {
        return !name.isEmpty() && name.length() <= 128 && !name.startsWith(".")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0
                && name.chars().noneMatch(Character::isISOControl);
    }

    // --- reading pictures ---

    /**
     * Reads a PNG, JPEG or GIF (its first frame), refuses it when it is not one or has too many
     * pixels, scales it down (never up) so its longer side is at most the panel's longer side
     * times pixelsPerBlock, and re-saves it as a PNG under its hash.
     */
    public static Picture process(byte[] bytes, int wBlocks, int hBlocks, int pixelsPerBlock) throws ImageException {
        BufferedImage src;
        String format;
        int w;
        int h;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            ImageReader reader = reader(in);
            if (reader == null) throw new ImageException("not_an_image", "");
            try {
                w = reader.getWidth(0);
                h = reader.getHeight(0);
                if (w <= 0 || h <= 0) throw new ImageException("not_an_image", "");
                // Checked from the header, before any pixel is decoded.
                if (w > MAX_SIDE || h > MAX_SIDE || (long) w * h > MAX_PIXELS) {
                    throw new ImageException("too_many_pixels", w + " x " + h);
                }
                format = reader.getFormatName().toUpperCase(Locale.ROOT);
                src = reader.read(0);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw new ImageException("not_an_image", "");
        }
        if (src == null) throw new ImageException("not_an_image", "");

        int bound = Math.max(1, Math.max(wBlocks, hBlocks) * pixelsPerBlock);
        double k = Math.min(1.0, bound / (double) Math.max(w, h));
        int tw = Math.max(1, (int) Math.round(w * k));
        int th = Math.max(1, (int) Math.round(h * k));
        BufferedImage out = scale(src, tw, th);

        byte[] png;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (!ImageIO.write(out, "png", buf)) throw new IOException("no PNG writer");
            png = buf.toByteArray();
        } catch (IOException e) {
            throw new ImageException("not_an_image", "");
        }
        return new Picture(png, new PanelSettings.Loaded(hash(png), format, w, h, bytes.length,
                tw, th, System.currentTimeMillis(), "", ""));
    }

    @Nullable
    private static ImageReader reader(@Nullable ImageInputStream in) throws IOException {
        if (in == null) return null;
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) return null;
        ImageReader reader = readers.next();
        reader.setInput(in, true, true);
        return reader;
    }

    /** Halved while it is more than twice too big, then scaled to the exact size. */
    private static BufferedImage scale(BufferedImage src, int tw, int th) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage cur = src.getType() == BufferedImage.TYPE_INT_ARGB ? src : draw(src, w, h);
        while (w / 2 >= tw && h / 2 >= th) {
            w /= 2;
            h /= 2;
            cur = draw(cur, w, h);
        }
        return w == tw && h == th ? cur : draw(cur, tw, th);
    }

    private static BufferedImage draw(BufferedImage src, int w, int h) {
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return dst;
    }

    /** The MD5 of the bytes, 32 lower-case hex digits: the name a picture is kept and asked for under. */
    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bytes behind an http or https address, at most maxBytes of them, within timeoutSeconds.
     * Refused as bad_address, http (with the status), too_big, timed_out or unreachable.
     */
    public static byte[] fetch(String url, int maxBytes, int timeoutSeconds) throws ImageException {
        URI uri;
        URL at;
        try {
            uri = new URI(url.strip());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new ImageException("bad_address", "");
            }
            at = uri.toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new ImageException("bad_address", "");
        }
        int ms = timeoutSeconds * 1000;
        long deadline = System.currentTimeMillis() + ms;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) at.openConnection();
            c.setConnectTimeout(ms);
            c.setReadTimeout(ms);
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "image/png, image/jpeg, image/gif, image/*;q=0.8");
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new ImageException("http", Integer.toString(status));
            long length = c.getContentLengthLong();
            if (length > maxBytes) throw tooBig(maxBytes);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 65_536);
                byte[] buf = new byte[16_384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (out.size() + n > maxBytes) throw tooBig(maxBytes);
                    out.write(buf, 0, n);
                    if (System.currentTimeMillis() > deadline) {
                        throw new ImageException("timed_out", Integer.toString(timeoutSeconds));
                    }
                }
                return out.toByteArray();
            }
        } catch (SocketTimeoutException | HttpTimeoutException e) {
            throw new ImageException("timed_out", Integer.toString(timeoutSeconds));
        } catch (IOException e) {
            throw new ImageException("unreachable", uri.getHost());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static ImageException tooBig(int maxBytes) {
        return new ImageException("too_big", Integer.toString(maxBytes / 1024));
    }

    /** A panel's picture, read and made ready on the calling thread, within the config's limits. */
    public static Picture loadNow(PanelSettings.Image image, int wBlocks, int hBlocks) throws ImageException {
        int max = ServerUtilsConfig.getOr(ServerUtilsConfig.IMAGES_MAX_DOWNLOAD_KB, 4096) * 1024;
        byte[] bytes = switch (image.source()) {
            case WEB -> {
                if (image.url().isBlank()) throw new ImageException("no_source", "");
                yield fetch(image.url(), max, ServerUtilsConfig.getOr(ServerUtilsConfig.IMAGES_TIMEOUT_SECONDS, 10));
            }
            case FOLDER -> {
                if (image.file().isBlank()) throw new ImageException("no_source", "");
                Path p = resolve(image.file()).orElseThrow(() -> new ImageException("no_file", image.file()));
                try {
                    if (Files.size(p) > max) throw tooBig(max);
                    yield Files.readAllBytes(p);
                } catch (IOException e) {
                    throw new ImageException("no_file", image.file());
                }
            }
        };
        return process(bytes, wBlocks, hBlocks,
                ServerUtilsConfig.getOr(ServerUtilsConfig.IMAGES_PIXELS_PER_BLOCK, 128));
    }

    // --- panels ---

    /**
     * Loads the picture of the panel at pos in the background; the result is applied on the
     * server thread. A load of the same picture for the same panel already under way is not
     * started again.
     */
    public static void load(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof DisplayPanelBlock)
                || !(level.m_7702_(pos) instanceof DisplayPanelBlockEntity be)
                || be.settings().mode() != PanelSettings.Mode.IMAGE) {
            return;
        }
        PanelSettings.Image image = be.settings().image();
        PanelShape.Rect rect = PanelShape.rectOf(level, pos, state.m_61143_(DisplayPanelBlock.FACING));
        Job job = new Job(level, rect.origin(), image.source(), image.url(), image.file());
        if (!LOADING.add(job)) return;
        MinecraftServer server = level.m_7654_();
        WORKERS.execute(() -> {
            Picture picture = null;
            PanelSettings.Loaded loaded;
            try {
                picture = loadNow(image, rect.width(), rect.height());
                loaded = picture.loaded();
            } catch (ImageException e) {
                loaded = PanelSettings.Loaded.failed(e.key(), e.detail());
            } catch (RuntimeException | OutOfMemoryError e) {
                BSPServerUtilities.LOGGER.warn("A panel picture could not be loaded: {}", e.toString());
                loaded = PanelSettings.Loaded.failed("not_an_image", "");
            }
            Picture done = picture;
            PanelSettings.Loaded result = loaded;
            server.execute(() -> {
                LOADING.remove(job);
                apply(level, pos, image, done, result);
            });
        });
    }

    /**
     * Writes a load's result onto the panel's wall and keeps the bytes to send, unless the panel
     * has since been given another picture: then the result is dropped.
     */
    public static void apply(ServerLevel level, BlockPos pos, PanelSettings.Image image,
                             @Nullable Picture picture, PanelSettings.Loaded loaded) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof DisplayPanelBlock)
                || !(level.m_7702_(pos) instanceof DisplayPanelBlockEntity be)
                || !sameSource(be.settings().image(), image)) {
            return;
        }
        // The bytes are kept first, so the panels tracked with the new hash find them.
        if (picture != null && loaded.ok()) keep(loaded.hash(), picture.png());
        PanelShape.save(level, pos, state.m_61143_(DisplayPanelBlock.FACING), be.settings().withLoaded(loaded));
    }

    private static boolean sameSource(PanelSettings.Image a, PanelSettings.Image b) {
        return a.source() == b.source() && a.url().equals(b.url()) && a.file().equals(b.file());
    }

    /** The PNG kept under this hash, or null. */
    @Nullable
    public static synchronized byte[] cached(String hash) {
        return CACHE.get(hash);
    }

    /** Keeps a PNG, dropping the least recently used others past the config's cache size. */
    private static synchronized void keep(String hash, byte[] png) {
        byte[] old = CACHE.put(hash, png);
        cacheBytes += png.length - (old == null ? 0 : old.length);
        long limit = ServerUtilsConfig.getOr(ServerUtilsConfig.IMAGES_CACHE_MB, 64) * 1024L * 1024L;
        Iterator<Map.Entry<String, byte[]>> it = CACHE.entrySet().iterator();
        while (cacheBytes > limit && it.hasNext()) {
            Map.Entry<String, byte[]> e = it.next();
            // The newest picture stays even when it alone is over the limit.
            if (e.getKey().equals(hash)) continue;
            cacheBytes -= e.getValue().length;
            it.remove();
        }
    }

    /**
     * Follows a panel block's settings: a web picture with a refresh time gets a timer, and a
     * picture whose bytes this server does not hold (as after a restart) is loaded again.
     */
    public static void track(ServerLevel level, BlockPos pos, PanelSettings settings) {
        Map<BlockPos, Tracked> blocks = TRACKED.computeIfAbsent(level, k -> new HashMap<>());
        if (settings.mode() != PanelSettings.Mode.IMAGE) {
            untrack(level, pos);
            return;
        }
        PanelSettings.Image image = settings.image();
        long due = -1;
        if (image.source() == PanelSettings.Source.WEB && !image.url().isEmpty() && image.refreshMinutes() > 0) {
            Tracked old = blocks.get(pos);
            if (old != null && old.due() >= 0 && sameSource(old.settings().image(), image)
                    && old.settings().image().refreshMinutes() == image.refreshMinutes()) {
                due = old.due();
            } else {
                long from = settings.loaded().loadedAt() > 0 ? settings.loaded().loadedAt() : System.currentTimeMillis();
                due = from + image.refreshMinutes() * 60_000L;
            }
        }
        blocks.put(pos, new Tracked(settings, due));
        if (settings.loaded().ok() && cached(settings.loaded().hash()) == null) {
            RELOAD.computeIfAbsent(level, k -> new HashSet<>()).add(pos);
        }
    }

    public static void untrack(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Tracked> blocks = TRACKED.get(level);
        if (blocks != null) blocks.remove(pos);
        Set<BlockPos> reload = RELOAD.get(level);
        if (reload != null) reload.remove(pos);
    }

    /** When the panel block's web picture is fetched again, in epoch ms; null without a timer. */
    @Nullable
    public static Long nextRefresh(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Tracked> blocks = TRACKED.get(level);
        Tracked t = blocks == null ? null : blocks.get(pos);
        return t == null || t.due() < 0 ? null : t.due();
    }

    /** Loads what is to be loaded again, and once a second the web pictures that are due. */
    public static void tick(MinecraftServer server) {
        // Levels of a server that has stopped are forgotten.
        TRACKED.keySet().removeIf(l -> l.m_7654_() != server);
        RELOAD.keySet().removeIf(l -> l.m_7654_() != server);
        // While panels are off nothing shows, so nothing is fetched.
        if (Switches.off(Feature.PANELS)) return;

        if (!RELOAD.isEmpty()) {
            Map<ServerLevel, Set<BlockPos>> now = new HashMap<>(RELOAD);
            RELOAD.clear();
            now.forEach((level, blocks) -> {
                for (BlockPos pos : blocks) {
                    Tracked t = tracked(level, pos);
                    if (t != null && t.settings().loaded().ok() && cached(t.settings().loaded().hash()) == null
                            && level.m_46749_(pos)) {
                        load(level, pos);
                    }
                }
            });
        }

        if (++ticks % 20 != 0) return;
        long now = System.currentTimeMillis();
        List<Runnable> loads = new ArrayList<>();
        TRACKED.forEach((level, blocks) -> blocks.entrySet().forEach(e -> {
            Tracked t = e.getValue();
            if (t.due() >= 0 && t.due() <= now) {
                e.setValue(new Tracked(t.settings(), now + t.settings().image().refreshMinutes() * 60_000L));
                BlockPos pos = e.getKey();
                if (level.m_46749_(pos)) loads.add(() -> load(level, pos));
            }
        }));
        loads.forEach(Runnable::run);
    }

    @Nullable
    private static Tracked tracked(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Tracked> blocks = TRACKED.get(level);
        return blocks == null ? null : blocks.get(pos);
    }

    /** A player left: what they were sent is forgotten. */
    public static void forget(UUID player) {
        ASKED.remove(player);
    }

    /**
     * A client asks for the picture behind a hash: it goes out in pieces. One the server does not
     * hold is loaded again for the panels that show it, and the client's next ask gets it.
     */
    public static void request(ServerPlayer player, String hash) {
        byte[] png = cached(hash);
        if (png == null) {
            TRACKED.forEach((level, blocks) -> blocks.forEach((pos, t) -> {
                if (t.settings().loaded().hash().equals(hash)) {
                    RELOAD.computeIfAbsent(level, k -> new HashSet<>()).add(pos);
                }
            }));
            return;
        }
        Map<String, Long> asked = ASKED.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        long now = System.currentTimeMillis();
        Long last = asked.get(hash);
        if (last != null && now - last < ASK_AGAIN_MS) return;
        asked.put(hash, now);
        for (ImageChunkPacket part : ImageChunkPacket.split(hash, png)) {
            ServerUtilsNetwork.sendTo(player, part);
        }
    }
}
