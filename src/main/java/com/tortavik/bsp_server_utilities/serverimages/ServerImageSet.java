package com.tortavik.bsp_server_utilities.serverimages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * Which server image each known server has right now, as one value that all servers
 * agree on.
 *
 * <p>The entries are kept sorted by name, so two servers that have seen the same
 * folder build the same list. On top of that travels a revision number, stamped by the
 * refresh that produced this set. A set that arrives as a message with a number no
 * newer than the set a server is already holding changes nothing; that one check is
 * what keeps a late or repeated message from rolling a server back.</p>
 */
public record ServerImageSet(List<Entry> entries, long revision) {
	public static final ServerImageSet EMPTY = new ServerImageSet(List.of(), 0L);

	/**
	 * Control characters that validName and validId never let through, so a name or an id cannot
	 * cut a field or an entry short when the string is decoded.
	 */
	private static final String FIELD = "\u001F";
	private static final String ENTRY = "\u001E";

	/** One known server: the image that stands for it and what it drew as. */
	public record Entry(String name, String id, String file, int width, int height, int bytes) {}

	/** Keeps the entries sorted by name, however they arrived. */
	public ServerImageSet {
		List<Entry> sorted = new ArrayList<>(entries);
		// The sort ignores case, as of() and the name check in scan do. Two servers holding the
		// same names therefore get the same order whatever order the entries arrived in.
		sorted.sort(Comparator.comparing(e -> e.name().toLowerCase(Locale.ROOT)));
		// The stored list cannot be changed afterwards, and a null entry throws here.
		entries = List.copyOf(sorted);
	}

	/** The entry for a server, however the name is cased. */
	public @Nullable Entry of(String name) {
		for (Entry e : entries) {
			if (e.name().equalsIgnoreCase(name)) return e;
		}
		return null;
	}

	/** Every image hash in the set, once each. */
	public Set<String> ids() {
		Set<String> out = new LinkedHashSet<>();
		// A LinkedHashSet keeps name order, and two servers sharing one image give its id once.
		entries.forEach(e -> out.add(e.id()));
		return out;
	}

	/** The same entries under a different revision. */
	public ServerImageSet withRevision(long r) {return new ServerImageSet(entries, r);}

	/**
	 * Whether another set shows the same images for the same names. The revision is
	 * left out: two refreshes over the same files are the same content.
	 */
	public boolean sameImages(ServerImageSet other) {
		// With equal sizes, finding each of these names in the other set covers both directions,
		// as long as no name appears twice.
		if (entries.size() != other.entries.size()) return false;
		for (Entry e : entries) {
			Entry o = other.of(e.name());
			if (o == null || !o.id().equals(e.id())) return false;
		}
		return true;
	}

	/** One string to replicate the set as. */
	public String encode() {
		StringBuilder sb = new StringBuilder(Long.toString(revision));
		for (Entry e : entries) {
			sb.append(ENTRY).append(String.join(FIELD,
				e.name(), e.id(), e.file(),
				Integer.toString(e.width()), Integer.toString(e.height()), Integer.toString(e.bytes())));
		}
		return sb.toString();
	}

	/** The other side of {@link #encode()}, or null for a notice that is not a set. */
	public static @Nullable ServerImageSet decode(String s) {
		// A limit of -1 keeps trailing empty fields, so an entry with an empty file name still
		// splits into six. For example, "5" alone decodes to an empty set at revision 5.
		String[] parts = s.split(ENTRY, -1);
		try {
			long revision = Long.parseLong(parts[0]);
			List<Entry> out = new ArrayList<>();
			for (int i = 1; i < parts.length; i++) {
				String[] f = parts[i].split(FIELD, -1);
				// One bad entry refuses the whole notice rather than dropping that entry, so a
				// server never takes part of a set.
				if (f.length != 6 || !ServerImages.validName(f[0]) || !ServerImages.validId(f[1])) return null;
				out.add(new Entry(f[0], f[1], f[2],
					Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
			}
			return new ServerImageSet(out, revision);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// =====Saving=====
	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128356_("revision", revision);
		ListTag list = new ListTag();
		for (Entry e : entries) {
			CompoundTag c = new CompoundTag();
			c.m_128359_("name", e.name());
			c.m_128359_("id", e.id());
			c.m_128359_("file", e.file());
			c.m_128405_("width", e.width());
			c.m_128405_("height", e.height());
			c.m_128405_("bytes", e.bytes());
			list.add(c);
		}
		t.m_128365_("entries", list);
		return t;
	}

	public static ServerImageSet load(CompoundTag t) {
		// A world with nothing saved holds revision 0, so any shared set stamped above 0 replaces
		// it.
		if (t.m_128456_()) return EMPTY;
		List<Entry> out = new ArrayList<>();
		// 10: compound tags
		ListTag list = t.m_128437_("entries", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag c = list.m_128728_(i);
			// Unlike decode, a saved entry that fails the checks is dropped on its own and the
			// rest still load.
			if (!ServerImages.validName(c.m_128461_("name")) || !ServerImages.validId(c.m_128461_("id"))) continue;
			out.add(new Entry(c.m_128461_("name"), c.m_128461_("id"), c.m_128461_("file"),
				c.m_128451_("width"), c.m_128451_("height"), c.m_128451_("bytes")));
		}
		return new ServerImageSet(out, t.m_128454_("revision"));
	}
}
