package com.tortavik.bsp_server_utilities.serverimages;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.ServerImageListPacket;
import com.tortavik.bsp_server_utilities.network.ServerImagePacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * The shared server images.
 *
 * <p>A staff member puts image files into
 * {@code bsp_server_utilities/server_images/} and runs REFRESH: the files are
 * checked, the set goes into the world save, every player's client is told its
 * new list, and through the storage the same set reaches the other servers too.</p>
 *
 * <p>Only files directly inside the folder count, and a second file for the same
 * server is rejected.</p>
 */
public final class ServerImages {

	public static final String FOLDER = "bsp_server_utilities/server_images";

	/** The replicated storage entry: the whole set, as one value. */
	public static final String KIND_SET = "server_images";

	/** One image is 512 by 64 at most. */
	public static final int MAX_WIDTH = 512;
	public static final int MAX_HEIGHT = 64;
	/** 256 KB. */
	public static final int MAX_BYTES = 256 * 1024;

	/** The height of the text line the image stands in, in pixels. */
	public static final int LINE = 9;
	/** The widest an image may draw in chat, in UI pixels. */
	public static final int MAX_DRAWN_WIDTH = 96;

	/** Only this many files of the folder are read. */
	public static final int MAX_FILES = 64;

	/** The sheet squeezes an image in to this width, never out to it. */
	public static final int MAX_SHEET = 256;

	private static final byte[] PNG = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.+-]{1,64}");
	private static final Pattern ID = Pattern.compile("[0-9a-f]{40}");

	/**
	 * One file in the folder, and what came of checking it.
	 *
	 * <p>{@code problem} is empty for a file we can use, and otherwise the plain reason
	 * it was turned away: an animation, a size, a broken file.</p>
	 */
	public record FileInfo(String server, String file, int width, int height, int bytes, String id, String problem) {
		public boolean usable() {return problem.isEmpty();}
	}

	/**
	 * What REFRESH would do: the servers it would add, the ones whose image it would
	 * swap, and the ones whose file went away. {@code applied} says whether it did anything.
	 */
	public record Plan(List<String> added, List<String> replaced, List<String> removed, boolean applied) {
		public boolean changes() {return !added.isEmpty() || !replaced.isEmpty() || !removed.isEmpty();}
		/** Replacing and removing need to be confirmed; adding does not. */
		public boolean needsConfirm() {return !replaced.isEmpty() || !removed.isEmpty();}
	}

	/** Which image ids each player's client has been sent. */
	private static final Map<UUID, Set<String>> SENT = new HashMap<>();
	/** The image files on their way from the shared storage, by hash. */
	private static final Set<String> FETCHING = new HashSet<>();

	/** What REFRESH stamps the set with. Tests set this so they can read it back. */
	private static LongSupplier clock = System::currentTimeMillis;
	/** The folder to read, instead of the real one, while the tests use it. */
	private static @Nullable Path testFolder;
	/** Where the packets go. The real send, or a seam the tests read from. */
	private static BiConsumer<ServerPlayer, Object> sender = ServerUtilsNetwork::sendTo;

	private record Cached(long size, FileTime modified, Read read) {}

	/** The images already checked, by full file name: a refresh only reads the ones that changed. */
	private static Map<String, Cached> cache = Map.of();

	private ServerImages() {}

	// =====The folder=====

	/** The feature is switched off. */
	public static boolean off() {return Switches.off(Feature.SERVERS);}

	public static ServerImageSet set(MinecraftServer server) {return ServerImagesData.get(server).set();}

	/** The bytes of a shared image, or null while they are still on their way. */
	public static @Nullable byte[] bytes(MinecraftServer server, String id) {return ServerImagesData.get(server).bytes(id);}

	public static boolean validName(String name) {return NAME.matcher(name).matches();}
	public static boolean validId(String id) {return ID.matcher(id).matches();}

	public static Path folder() {
		return testFolder != null ? testFolder : FMLPaths.CONFIGDIR.get().resolve(FOLDER);
	}

	/** One file and what came of checking it, with the bytes when it is usable. */
	public record Read(FileInfo info, @Nullable byte[] png) {
		@Nullable
		public byte[] png() {
			return png;
		}
	}

	/**
	 * The folder, read: every image we can use, in file name order, with the problem
	 * for the ones we cannot. One image per server name; a second file for the same
	 * name is rejected.
	 *
	 * <p>A file that has not changed since the last read keeps what it was: its size and
	 * its last-modified are checked against the last read, and only a difference reads
	 * the bytes and checks the image again.</p>
	 */
	public static List<Read> scan() {
		Path dir = folder();
		List<Read> out = new ArrayList<>();
		try {
			Files.createDirectories(dir);
			List<Path> paths = new ArrayList<>();
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.{png,PNG}")) {
				for (Path p : stream) if (Files.isRegularFile(p)) paths.add(p);
			}
			// The order decides two things: which files fall inside MAX_FILES, and which of two
			// files for one server is kept (the earlier one).
			paths.sort((a, b) -> a.getFileName().toString()
				.compareToIgnoreCase(b.getFileName().toString()));

			Set<String> taken = new HashSet<>();
			Map<String, Cached> seen = new HashMap<>();
			for (Path p : paths.subList(0, Math.min(MAX_FILES, paths.size()))) {
				String file = p.getFileName().toString();
				// This drops the four-character ".png": "lobby.png" gives "lobby".
				String server = file.substring(0, file.length() - 4);
				Read r;
				try {
					long size = Files.size(p);
					FileTime modified = Files.getLastModifiedTime(p);
					String key = p.toAbsolutePath().toString();
					Cached before = cache.get(key);
					// The same size and modified time reuse the earlier result, problem included.
					// A file changed without moving either is not read again.
					if (before != null && before.size() == size && before.modified().equals(modified)) {
						r = before.read();
					} else {
						// A file over the limit is never read. Its long size is clamped so it fits
						// the int field.
						if (size > MAX_BYTES) r = new Read(new FileInfo(server, file, 0, 0, (int)Math.min(Integer.MAX_VALUE, size), "", "over 256 KB"), null);
						else {
							byte[] png = Files.readAllBytes(p);
							FileInfo info = check(server, file, png);
							// Only usable images are squeezed, and the cached result holds the
							// squeezed bytes and their id.
							r = info.usable() ? fitSheet(new Read(info, png)) : new Read(info, null);
						}
					}
					// Only files read without an exception enter the cache, so an unreadable file
					// is read again on the next scan.
					seen.put(key, new Cached(size, modified, r));
				} catch (IOException | RuntimeException e) {
					r = new Read(new FileInfo(server, file, 0, 0, 0, "", "unreadable"), null);
				}
				// Names are claimed only by usable files and compared in lowercase. A broken
				// earlier file does not block a later good one. This runs after the cache, so the
				// "second file" verdict is never cached.
				if (r.info().usable() && !taken.add(server.toLowerCase(Locale.ROOT))) {
					FileInfo i = r.info();
					r = new Read(new FileInfo(i.server(), i.file(), i.width(), i.height(), i.bytes(), "", "a second file for " + i.server()), null);
				}
				out.add(r);
			}
			// The cache is replaced whole, so files that went away drop out. When listing the
			// folder fails, the cache stays as it was and the list comes back empty.
			cache = Map.copyOf(seen);
		} catch (IOException e) {
			BSPServerUtilities.LOGGER.warn("Server Utilities could not read {}: {}", dir, e.toString());
		}
		return out;
	}

	/**
	 * Checks one image: a PNG, not animated, at most 512 wide and 64
	 * tall, not wider than {@link #MAX_DRAWN_WIDTH} where the chat draws it, still whole
	 * when the decoder reads it. Returns the reason when it has one, or
	 * just the size and the id when the image will do.
	 */
	public static FileInfo check(String server, String file, byte[] png) {
		if (!validName(server)) return new FileInfo(server, file, 0, 0, png.length, "", "not a server name");
		if (png.length > MAX_BYTES) return new FileInfo(server, file, 0, 0, png.length, "", "over 256 KB");
		// 33 bytes is the 8-byte signature plus a whole first chunk of 13 data bytes (4 length + 4
		// type + 13 + 4 CRC). Width and height sit at offsets 16 and 20, inside that chunk.
		if (png.length < 33 || !Arrays.equals(png, 0, 8, PNG, 0, 8))
			return new FileInfo(server, file, 0, 0, png.length, "", "not a PNG");

		ByteBuffer buf = ByteBuffer.wrap(png);
		// ByteBuffer reads big-endian by default, the byte order PNG uses. A width with its top
		// bit set reads negative here and is turned away below.
		int width = buf.getInt(16), height = buf.getInt(20);
		int at = 8;
		// Each chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, so the next one
		// starts at at + 12 + length. For example, a 13-byte first chunk at 8 moves on to 33.
		while (at + 8 <= png.length) {
			int length = buf.getInt(at);
			String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
			// This is tested before the length check, so a file that is both animated and damaged
			// reports "animated".
			if (type.equals("acTL")) return new FileInfo(server, file, width, height, png.length, "", "animated");
			// This keeps at + 12 + length inside the array, and rejects a length whose top bit
			// made it negative.
			if (length < 0 || length > png.length - at - 12) return new FileInfo(server, file, width, height, png.length, "", "broken");
			if (type.equals("IDAT")) break; // an animation control chunk comes before the image data
			at += 12 + length;
		}
		if (width <= 0 || height <= 0) return new FileInfo(server, file, width, height, png.length, "", "broken");
		if (width > MAX_WIDTH || height > MAX_HEIGHT)
			return new FileInfo(server, file, width, height, png.length, "", width + " x " + height + " is over " + MAX_WIDTH + " x " + MAX_HEIGHT);
		// The image is drawn 9 px tall with its ratio kept. 512 x 64 draws ceil(512*9/64) = 72 px
		// and passes; 200 x 16 draws ceil(112.5) = 113 px and is rejected.
		if (drawnWidth(width, height) > MAX_DRAWN_WIDTH)
			return new FileInfo(server, file, width, height, png.length, "", "too wide: " + drawnWidth(width, height) + " px in chat, over " + MAX_DRAWN_WIDTH);

		try {
			// The chunk walk only sees the layout; a full decode is what finds damaged image data.
			// A null result means no reader took the bytes.
			if (ImageIO.read(new ByteArrayInputStream(png)) == null) return new FileInfo(server, file, width, height, png.length, "", "broken");
		} catch (IOException | RuntimeException e) {
			return new FileInfo(server, file, width, height, png.length, "", "broken");
		}
		// The id is the hash of the file's bytes, so the same picture saved again with other bytes
		// gets a new id.
		return new FileInfo(server, file, width, height, png.length, idOf(png), "");
	}

	/**
	 * An image over {@link #MAX_SHEET} wide, with its scale kept, squeezed in to that
	 * width. One that already fits comes back as it is.
	 */
	static Read fitSheet(Read r) {
		FileInfo i = r.info();
		if (r.png() == null || i.width() <= MAX_SHEET) return r;
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(r.png()));
			// The ratio is kept and the height never drops to 0. 512 x 64 becomes 256 x 32; 300 x
			// 7 becomes 256 x round(5.97) = 6.
			int w = MAX_SHEET, h = Math.max(1, Math.round(i.height() * (float)MAX_SHEET / i.width()));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "png", out);
			byte[] png = out.toByteArray();
			// The size and the id now describe the re-encoded bytes, not the file on disk.
			return new Read(new FileInfo(i.server(), i.file(), w, h, png.length, idOf(png), ""), png);
		} catch (IOException | RuntimeException e) {
			return new Read(new FileInfo(i.server(), i.file(), i.width(), i.height(), i.bytes(), "", "broken"), null);
		}
	}

	/** The width the chat draws an image at, in UI pixels: the line is 9 px, the scale is kept. */
	public static int drawnWidth(int width, int height) {
		// A height of 0 or below gives 0 instead of dividing by zero.
		return height <= 0 ? 0 : (int)Math.ceil(width * (double)LINE / height);
	}

	/** The SHA-1 of the bytes, in hex: the image's id. */
	public static String idOf(byte[] png) {
		try {
			// HexFormat.of() writes lowercase digits, the only form the ID pattern accepts.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(png));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/** Against what is there now: what would be added, swapped and removed. */
	public static Plan plan(ServerImageSet now, List<Read> files) {
		List<String> added = new ArrayList<>();
		List<String> replaced = new ArrayList<>();
		List<String> removed = new ArrayList<>();
		Set<String> kept = new HashSet<>();
		for (Read r : files) {
			if (!r.info().usable()) continue;
			// Lowercased so a file renamed only in case still counts as the same server, neither
			// added nor removed.
			kept.add(r.info().server().toLowerCase(Locale.ROOT));
			ServerImageSet.Entry e = now.of(r.info().server());
			if (e == null) added.add(r.info().server());
			else if (!e.id().equals(r.info().id())) replaced.add(e.name());
		}
		for (ServerImageSet.Entry e : now.entries())
			if (!kept.contains(e.name().toLowerCase(Locale.ROOT))) removed.add(e.name());
		return new Plan(List.copyOf(added), List.copyOf(replaced), List.copyOf(removed), false);
	}

	/**
	 * Rebuilds the set from the folder, saves it, and sends it to everyone.
	 *
	 * <p>A refresh that would replace or remove an image happens only when it is
	 * told to: without {@code confirmed} the plan comes back and nothing has moved.
	 * One that would only add passes on its own.</p>
	 */
	public static Plan refresh(MinecraftServer server, @Nullable ServerPlayer by, String byName, boolean confirmed) {
		List<Read> files = scan();
		ServerImageSet now = set(server);
		Plan plan = plan(now, files);
		// With nothing to change, nothing is saved and the revision stays. An unconfirmed replace
		// or remove comes back with applied false and the world untouched.
		if (!plan.changes() || (plan.needsConfirm() && !confirmed)) return plan;
		SetupService.touched(server, Feature.SERVERS);

		ServerImagesData data = ServerImagesData.get(server);
		List<ServerImageSet.Entry> entries = new ArrayList<>();
		Map<String, byte[]> bytes = new LinkedHashMap<>();
		for (Read r : files) {
			if (!r.info().usable() || r.png() == null) continue;
			FileInfo i = r.info();
			entries.add(new ServerImageSet.Entry(i.server(), i.id(), i.file(), i.width(), i.height(), i.bytes()));
			bytes.put(i.id(), r.png());
			// The bytes are stored before the set, so the sendToAll below finds every image.
			data.put(i.id(), r.png());
		}
		// The stamp is now, and always past the old one: an older copy is refused as a replay.
		ServerImageSet next = new ServerImageSet(entries, Math.max(clock.getAsLong(), now.revision() + 1));
		data.setSet(next);
		Storage st = Storage.active();
		// The bytes are saved before the notice goes out, so a server that fetches on the notice
		// finds them in the storage.
		if (st != null) st.submit(() -> {
			st.backend().saveServerImages(next, bytes);
			st.publish(KIND_SET, next.encode());
		});
		sendToAll(server);
		log(server, by, byName, describe(new Plan(plan.added(), plan.replaced(), plan.removed(), true)));
		return new Plan(plan.added(), plan.replaced(), plan.removed(), true);
	}

	public static String describe(Plan p) {
		List<String> parts = new ArrayList<>();
		if (!p.added().isEmpty()) parts.add("added " + String.join(", ", p.added()));
		if (!p.replaced().isEmpty()) parts.add("replaced " + String.join(", ", p.replaced()));
		if (!p.removed().isEmpty()) parts.add("removed " + String.join(", ", p.removed()));
		return "refreshed the server images: " + (parts.isEmpty() ? "nothing changed" : String.join("; ", parts));
	}

	private static void log(MinecraftServer server, @Nullable ServerPlayer by, String byName, String text) {
		LogEntry e;
		if (by != null) {
			Optional<Staff.Role> role = ActionLog.tracked(by);
			e = ActionLog.entryFor(by, role.orElse(new Staff.Role("", "Admin", 0xFFD23A)), "cmd", text);
		} else e = ActionLog.entryForServer(byName, "cmd", text);
		ActionLog.record(server, e);
	}

	// =====One world=====

	/** Takes a shared set, when it is newer than the one this world has. */
	public static void apply(MinecraftServer server, ServerImageSet shared) {
		ServerImagesData data = ServerImagesData.get(server);
		// An equal revision is ignored too, so a repeat of the held set does nothing.
		if (shared.revision() <= data.set().revision()) return;
		data.setSet(shared);
		// Players get the list now. Images whose bytes are still on their way follow when the
		// fetch lands.
		fetchMissing(server);
		sendToAll(server);
	}

	/** Pulls the bytes of every image in the set that this server does not have yet. */
	public static void fetchMissing(MinecraftServer server) {
		Storage s = Storage.active();
		if (s == null) return;
		for (String id : set(server).ids()) {
			// add is false while the same id is already being fetched, so each id has one fetch at
			// a time.
			if (ServerImagesData.get(server).has(id) || !FETCHING.add(id)) continue;
			s.submit(() -> {
				byte[] png = s.backend().loadServerImage(id);
				// The result is handled back on the server thread.
				server.execute(() -> {
					// The id is removed on every outcome, so a failed fetch is tried again on the
					// next fetchMissing.
					FETCHING.remove(id);
					if (png == null) BSPServerUtilities.LOGGER.warn(
						"Server image {} is in the set but not in the shared storage; its server reads as text until the next REFRESH", id);
					else if (!idOf(png).equals(id)) BSPServerUtilities.LOGGER.warn(
						"Server image {} came back changed from the shared storage; not used", id);
					else if (set(server).ids().contains(id)) {
						ServerImagesData.get(server).put(id, png);
						sendToAll(server);
					}
				});
			});
		}
	}

	// =====Talking to clients=====

	/** The set as it goes over the wire: one name per image, and nothing big inside it. */
	public static ServerImageListPacket list(MinecraftServer server) {
		if (off()) return new ServerImageListPacket(false, List.of());
		List<ServerImageListPacket.Item> items = new ArrayList<>();
		for (ServerImageSet.Entry e : set(server).entries()) items.add(new ServerImageListPacket.Item(e.name(), e.id()));
		return new ServerImageListPacket(true, items);
	}

	/** The whole set for one player: the list, then the bytes of every image in it. */
	public static void sendTo(ServerPlayer player) {
		// The list goes out even while the feature is off, carrying the off flag; the images do
		// not.
		sender.accept(player, list(player.f_8924_));
		if (off()) return;
		for (String id : set(player.f_8924_).ids()) sendImage(player, id);
	}

	/**
	 * Sends one image to one player, and only when they have not had it yet, so an
	 * image crosses their line once. True when they have it, as far as this knows.
	 */
	public static boolean sendImage(ServerPlayer player, String id) {
		if (SENT.getOrDefault(player.m_20148_(), Set.of()).contains(id)) return true;
		byte[] png = bytes(player.f_8924_, id);
		// Nothing is marked when the bytes are missing, so the send after the fetch lands still
		// delivers the image.
		if (png == null) return false;
		SENT.computeIfAbsent(player.m_20148_(), k -> new HashSet<>()).add(id);
		sender.accept(player, new ServerImagePacket(id, png));
		return true;
	}

	/** Sends the usable images from a scan to an admin, each one once. */
	public static void sendFolderImages(ServerPlayer admin, List<Read> files) {
		for (Read r : files) if (r.info().usable() && r.png() != null) {
			// This shares the record with sendImage, so an image an admin already has from the
			// folder is not sent again once it is in the set.
			if (SENT.computeIfAbsent(admin.m_20148_(), k -> new HashSet<>()).add(r.info().id()))
				sender.accept(admin, new ServerImagePacket(r.info().id(), r.png()));
		}
	}

	/** The set to everyone, once a refresh or a shared set moved it. */
	private static void sendToAll(MinecraftServer server) {
		for (ServerPlayer p : server.m_6846_().m_11314_()) sendTo(p);
	}

	public static void onLogin(ServerPlayer player) {
		SENT.remove(player.m_20148_()); // a new session starts with nothing sent
		fetchMissing(player.f_8924_); // images of the set this server still lacks
		sendTo(player);
	}

	public static void onLogout(ServerPlayer player) {SENT.remove(player.m_20148_());}

	public static void switched(MinecraftServer server) {sendToAll(server);}

	public static boolean wasSent(UUID player, String id) {return SENT.getOrDefault(player, Set.of()).contains(id);}

	/** The notice that a refresh happened, somewhere: every server takes the same set. */
	public static void registerNotices() {
		Storage.on(KIND_SET, (srv, n) -> {
			ServerImageSet s = ServerImageSet.decode(n.payload());
			if (s != null) apply(srv, s);
		});
	}

	public static void onServerStarted(MinecraftServer server) {
		// Per-player and in-flight state from an earlier run in the same process is dropped.
		SENT.clear();
		FETCHING.clear();
		Storage s = Storage.active();
		if (s == null) return;
		s.submit(() -> {
			ServerImageSet shared = s.backend().loadServerImages();
			if (shared == null) {
				// The shared storage has no set yet: the images this world knows go up, so every
				// other server can show them from then on.
				ServerImageSet ours = set(server);
				if (!ours.entries().isEmpty()) {
					Map<String, byte[]> bytes = new LinkedHashMap<>();
					ours.ids().forEach(id -> {
						byte[] png = bytes(server, id);
						if (png != null) bytes.put(id, png);
					});
					// The world's set goes up with its own revision. The ids of missing bytes are
					// left out of the map.
					s.backend().saveServerImages(ours, bytes);
				}
			} else server.execute(() -> {
				apply(server, shared);
				fetchMissing(server);
			});
		});
	}

	// =====Test seam=====

	public static void useForTests(LongSupplier testClock, @Nullable Path folder,
		@Nullable BiConsumer<ServerPlayer, Object> packets) {
		clock = testClock;
		testFolder = folder;
		// A null sender restores the real network send.
		sender = packets != null ? packets : ServerUtilsNetwork::sendTo;
	}

	public static void useReal() {useForTests(System::currentTimeMillis, null, null);}
}
