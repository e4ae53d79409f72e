package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.check.ClientReport;
import com.tortavik.bsp_server_utilities.network.CheckReportPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Builds the client check report: the mod list and the selected resource packs with
 * their SHA-1 fingerprints, a test that common blocks still render as solid cubes,
 * Oculus's shader settings and the brightness setting.
 *
 * <p>Mods and fingerprints are read on a worker thread. The stone test touches the
 * client's model loader, so it runs on the game thread after each resource reload,
 * and reports read its last result.
 */
public final class ClientCheck {
    /** Blocks a clean texture pack shows as solid cubes. */
    private static final List<Block> STONE = List.of(Blocks.f_50069_, Blocks.f_152550_, Blocks.f_50122_,
            Blocks.f_50228_, Blocks.f_50334_, Blocks.f_152496_, Blocks.f_152497_, Blocks.f_50493_,
            Blocks.f_49994_, Blocks.f_49992_, Blocks.f_50652_, Blocks.f_50134_, Blocks.f_50730_,
            Blocks.f_50259_);

    /** A transparent share at or above this means the block turned see-through. */
    private static final double SEE_THROUGH = 0.25;
    /**
     * How long a report waits for the mod list, and again for the first snapshot, before falling
     * back. The two waits together can take up to 30 seconds.
     */
    private static final int WAIT_SECONDS = 15;

    /**
     * A single thread runs tasks in the order they were submitted. A report queued after start()
     * therefore finds the mod list already finished.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "BSP-Server Utilities client check");
                // Daemon, so a slow hash or read never keeps the game from exiting.
                t.setDaemon(true);
                return t;
            });
    /**
     * Hashes by path, reused while the file's size and last-modified time stay the
     * same: the hashing reads every byte.
     */
    private static final Map<Path, String[]> FINGERPRINTS = new ConcurrentHashMap<>();
    /** The mod list, read in the background from {@link #start()} on. */
    private static volatile CompletableFuture<List<ClientReport.Mod>> mods;
    /**
     * The look at the client, rebuilt after each resource reload — a report only
     * reads it, never touching the client's renderer itself. The brightness is the
     * one part read fresh with every report.
     */
    private static volatile Snapshot snapshot;

    /**
     * When stonePassed is false, stoneBlock holds the failing block's path and stonePack holds the
     * pack that supplied it (possibly empty). When it is true, both are empty.
     */
    private record Snapshot(List<PackFile> packs, boolean stonePassed, String stoneBlock,
                            String stonePack, String shader, boolean shadersOn) {}
    /**
     * file is null for packs outside the resource-pack folder. Those packs report an empty
     * fingerprint.
     */
    private record PackFile(String id, String name, Path file) {}

    /** Resources changed, but the snapshot is not taken until the loading overlay is gone. */
    private static volatile boolean reloaded = true;
    /** Whether gamma was above normal at the last once-a-second check. */
    private static boolean wasBright;
    /**
     * Only read modulo 20. Wrapping past Integer.MAX_VALUE keeps a multiple of 20 every twenty
     * ticks.
     */
    private static int ticks;

    private ClientCheck() {}

    /** Starts reading the mod list in the background. */
    public static void start() {
        // Calling this again replaces the future. The earlier read still finishes on the worker,
        // but its list is dropped.
        mods = CompletableFuture.supplyAsync(ClientCheck::readMods, WORKER);
    }

    /** Called when a resource reload finishes. */
    public static void onReload() {
        reloaded = true;
    }

    /** Rebuilds the snapshot once the loading overlay is gone, and afterwards reacts to
     *  gamma changes. */
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so this runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // reloaded starts true, so the first tick that passes this check also takes the first
        // snapshot.
        if (reloaded && mc.m_91265_() == null) {
            // Cleared before look(). A reload that finishes during it sets the flag again, and the
            // next tick takes a fresh snapshot.
            reloaded = false;
            snapshot = look(mc);
            // Every new snapshot goes to the server unasked, when connected.
            sendInGame(mc);
        }
        // Gamma is re-checked once a second.
        if (++ticks % 20 == 0 && mc.f_91074_ != null) {
            // The 1.0001 threshold leaves room for rounding at the normal setting, so exactly 1.0
            // does not count as bright.
            boolean bright = mc.f_91066_.m_231927_().m_231551_() > 1.0001;
            if (bright != wasBright) {
                wasBright = bright;
                sendInGame(mc);
            }
        }
    }

    /**
     * Sends a report that was not asked for, after a resource reload or a gamma
     * change, when the server has this mod's channel.
     */
    private static void sendInGame(Minecraft mc) {
        if (mc.f_91074_ == null || mc.m_91403_() == null
                || !ServerUtilsNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_())) {
            return;
        }
        // Read here, on the game thread; build() then runs on the worker.
        double brightness = mc.f_91066_.m_231927_().m_231551_();
        WORKER.execute(() -> {
            ClientReport r = build(brightness);
            // Sent from the game thread. The check is repeated because the connection may close
            // while the report is built.
            mc.execute(() -> {
                if (mc.m_91403_() != null) {
                    ServerUtilsNetwork.CHANNEL.sendToServer(new CheckReportPacket(r));
                }
            });
        });
    }

    /**
     * Builds the report off the main thread, then sends it through {@code reply};
     * a report that fails to build is answered with {@link ClientReport#EMPTY}.
     */
    public static void answer(Consumer<ClientReport> reply) {
        Minecraft mc = Minecraft.m_91087_();
        // Read on the game thread, before the work goes to the worker.
        double brightness = mc.f_91066_.m_231927_().m_231551_();
        // reply is called on the worker thread, not the game thread.
        WORKER.execute(() -> {
            ClientReport r;
            try {
                r = build(brightness);
            } catch (RuntimeException ex) {
                BSPServerUtilities.LOGGER.error("Client check report failed", ex);
                r = ClientReport.EMPTY;
            }
            reply.accept(r);
        });
    }

    /**
     * Assembles the report, waiting up to {@link #WAIT_SECONDS} each for the mod list
     * and for the first snapshot.
     */
    private static ClientReport build(double brightness) {
        List<ClientReport.Mod> m;
        try {
            // Without a prior start(), the full read runs right here on the worker, fingerprints
            // included.
            m = mods != null ? mods.get(WAIT_SECONDS, TimeUnit.SECONDS) : readMods();
        } catch (Exception ex) {
            // Not ready in time: the list goes without its fingerprints.
            m = readMods(false);
        }

        // One local copy, so a report never mixes two snapshots.
        Snapshot s = snapshot;
        if (s == null) {
            try {
                // Only reached before the first tick snapshot. The result is used for this report
                // alone and not stored in snapshot.
                s = Minecraft.m_91087_().m_18691_(
                        () -> look(Minecraft.m_91087_())).get(WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // No look taken in time: an empty snapshot that passes the stone test.
                s = new Snapshot(List.of(), true, "", "", "", false);
            }
        }
        // Pack hashes are taken per report against the files as they are now. FINGERPRINTS keeps
        // repeat reports cheap.
        List<ClientReport.Pack> packs = new ArrayList<>();
        for (PackFile p : s.packs()) {
            packs.add(new ClientReport.Pack(p.id(), p.name(),
                    p.file() == null ? "" : fingerprint(p.file())));
        }

        return new ClientReport(m, packs, s.shader(), s.shadersOn(),
                s.stonePassed(), s.stoneBlock(), s.stonePack(), brightness);
    }

    private static List<ClientReport.Mod> readMods() {
        return readMods(true);
    }

    private static List<ClientReport.Mod> readMods(boolean withFiles) {
        List<ClientReport.Mod> out = new ArrayList<>();
        for (IModInfo info : ModList.get().getMods()) {
            String sha1 = "";
            if (withFiles) {
                try {
                    // fingerprint() already returns "" on I/O errors. This catch covers runtime
                    // failures from the mod info lookups.
                    sha1 = fingerprint(info.getOwningFile().getFile().getFilePath());
                } catch (RuntimeException ignored) {
                    // A jar that will not open is a gap in the report, not a reason to drop the whole thing.
                }
            }
            out.add(new ClientReport.Mod(info.getModId(), info.getDisplayName(),
                    info.getVersion().toString(), sha1));
        }
        // Sorted by id, so the order does not depend on load order.
        out.sort(Comparator.comparing(ClientReport.Mod::id));
        return out;
    }

    /** Reads the client's visible look into a snapshot — game thread only. */
    private static Snapshot look(Minecraft mc) {
        // Packs from the resource-pack folder have ids starting with "file/"; only
        // those get a file to fingerprint.
        List<PackFile> packs = new ArrayList<>();
        Path dir = mc.m_245161_();
        for (Pack p : mc.m_91099_().m_10524_()) {
            String id = p.m_10446_();
            // The built-in packs are left out of the report.
            if (id.equals("vanilla") || id.equals("mod_resources")) continue;
            // "file/" is five characters, so "file/MyPack.zip" resolves to dir/MyPack.zip.
            Path file = id.startsWith("file/") ? dir.resolve(id.substring(5)) : null;
            packs.add(new PackFile(id, p.m_10429_().getString(), file));
        }

        String failed = "";
        String culprit = "";
        try {
            // The first failing block ends the test. Only one block and one pack are ever
            // reported.
            for (Block b : STONE) {
                if (!solid(mc, b.m_49966_())) {
                    ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(b);
                    failed = id.m_135815_();
                    culprit = culprit(mc, id);
                    break;
                }
            }
        } catch (RuntimeException ex) {
            // A stone test that cannot run leaves the check passed.
            BSPServerUtilities.LOGGER.warn("Client check stone test could not run", ex);
        }

        String[] shader = shader();
        // The test passes exactly when no block failed. An exception partway through leaves failed
        // empty, so the test passes.
        return new Snapshot(List.copyOf(packs), failed.isEmpty(), failed, culprit,
                shader[0], shader[1].equals("true"));
    }

    /** Is this state rendered in a single render type as a cube facing every direction,
     *  with no see-through face? */
    private static boolean solid(Minecraft mc, BlockState state) {
        BakedModel model = mc.m_91289_().m_110910_(state);
        RandomSource rand = RandomSource.m_216335_(42);
        ChunkRenderTypeSet types = model.getRenderTypes(state, rand, ModelData.EMPTY);
        // The model must list exactly one render type, and that type must be m_110451_().
        if (!types.contains(RenderType.m_110451_()) || types.asList().size() != 1) {
            return false;
        }
        Set<Direction> faces = EnumSet.noneOf(Direction.class);
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction d : Direction.values()) {
            // Reseeded with 42 before every query, so models with random variants give the same
            // quads on every run.
            rand.m_188584_(42);
            quads.addAll(model.getQuads(state, d, rand, ModelData.EMPTY, RenderType.m_110451_()));
        }
        rand.m_188584_(42);
        // Quads with no cull direction are checked too. Their own direction also counts toward the
        // six.
        quads.addAll(model.getQuads(state, null, rand, ModelData.EMPTY, RenderType.m_110451_()));
        for (BakedQuad q : quads) {
            faces.add(q.m_111306_());
            double see = seeThrough(q.m_173410_().m_245424_());
            if (see >= SEE_THROUGH) {
                return false;
            }
        }
        // Every one of the six directions must appear among the quads.
        return faces.size() == 6;
    }

    /**
     * The share of transparent texels, sampled on a grid of about 64 per side at most;
     * an empty sprite counts as fully transparent.
     */
    private static double seeThrough(SpriteContents c) {
        // A 16×16 sprite gives step 1, so all 256 texels are read. A 512×512 sprite gives step 8,
        // so 64×64 = 4096 samples. A 100×1000 sprite gives step 15, so 7×67 samples.
        int step = Math.max(1, Math.max(c.m_246492_(), c.m_245330_()) / 64);
        int seen = 0;
        int clear = 0;
        for (int y = 0; y < c.m_245330_(); y += step) {
            for (int x = 0; x < c.m_246492_(); x += step) {
                seen++;
                if (c.m_245970_(0, x, y)) {
                    clear++;
                }
            }
        }
        // seen is zero only for a sprite with no width or height.
        return seen == 0 ? 1.0 : (double) clear / seen;
    }

    /**
     * The non-vanilla pack that supplies the block's blockstate, model or texture,
     * named as the player sees it — the last of the three found wins; empty when
     * none comes from such a pack.
     */
    private static String culprit(Minecraft mc, ResourceLocation block) {
        String ns = block.m_135827_();
        String path = block.m_135815_();
        String best = "";
        for (ResourceLocation at : List.of(
                ResourceLocation.fromNamespaceAndPath(ns, "blockstates/" + path + ".json"),
                ResourceLocation.fromNamespaceAndPath(ns, "models/block/" + path + ".json"),
                ResourceLocation.fromNamespaceAndPath(ns, "textures/block/" + path + ".png"))) {
            // The stack is empty when no loaded pack has this file.
            List<Resource> stack = mc.m_91098_().m_213829_(at);
            if (!stack.isEmpty()) {
                // The top resource of the stack is the one that gets loaded.
                String id = stack.get(stack.size() - 1).m_215506_();
                if (!id.equals("vanilla") && !id.equals("mod_resources")) {
                    // Later lookups overwrite earlier ones: a texture pack beats a model pack,
                    // which beats a blockstate pack.
                    best = id;
                }
            }
        }
        if (best.isEmpty()) return "";
        Pack p = mc.m_91099_().m_10507_(best);
        // Falls back to the raw pack id when that id is no longer known.
        return p != null ? p.m_10429_().getString() : best;
    }

    /**
     * Oculus's shader pack and whether shaders are on, read from its own config file.
     */
    private static String[] shader() {
        if (!ModList.get().isLoaded("oculus")) return new String[]{"", "false"};
        // The first file that exists and loads wins. A file that fails to load falls through to
        // the next name.
        for (String name : List.of("oculus.properties", "iris.properties")) {
            Path f = FMLPaths.CONFIGDIR.get().resolve(name);
            if (!Files.isRegularFile(f)) continue;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
                return new String[]{
                        p.getProperty("shaderPack", ""),
                        p.getProperty("enableShaders", "false").strip()};
            } catch (Exception ignored) {
                // A properties file the player left half-written is not worth a crash.
            }
        }
        return new String[]{"", "false"};
    }

    /** SHA-1 of a file, or of a folder pack's contents by relative path; empty on failure. */
    static String fingerprint(Path file) {
        try {
            // Folders use -1 as their size, so their cache key rests on the folder's own modified
            // time.
            long size = Files.isDirectory(file) ? -1L : Files.size(file);
            long time = Files.getLastModifiedTime(file).toMillis();
            String[] known = FINGERPRINTS.get(file);
            // The key is "size:time", for example "2048:1234".
            if (known != null && known[0].equals(size + ":" + time)) {
                return known[1];
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            if (Files.isDirectory(file)) {
                try (Stream<Path> all = Files.walk(file)) {
                    // Sorted, so the same contents give the same hash whatever the walk order.
                    // Backslashes become slashes, so the hash agrees across operating systems.
                    for (Path p : all.filter(Files::isRegularFile).sorted().toList()) {
                        sha.update(file.relativize(p).toString()
                                .replace('\\', '/')
                                .getBytes(StandardCharsets.UTF_8));
                        digest(sha, p, buf);
                    }
                }
            } else {
                digest(sha, file, buf);
            }
            String hex = HexFormat.of().formatHex(sha.digest());
            FINGERPRINTS.put(file, new String[]{size + ":" + time, hex});
            return hex;
        } catch (Exception e) {
            // Any failure, including a missing file, gives "" and caches nothing.
            return "";
        }
    }

    private static void digest(MessageDigest sha, Path file, byte[] buf) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            // Stops at end of stream, where read returns -1.
            while ((n = in.read(buf)) > 0) {
                sha.update(buf, 0, n);
            }
        }
    }
}
