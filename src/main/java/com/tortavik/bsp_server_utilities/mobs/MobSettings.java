package com.tortavik.bsp_server_utilities.mobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * The mob cap as pure data: one live record, one wire shape, one disk shape.
 *
 * <p>The LIMIT of a chunk resolves most-specific first — chunk override,
 * then the dimension's, then the everywhere default, then none.
 */
public record MobSettings(
        int every,                    // 0 = off, 1..MAX_LIMIT otherwise
        List<DimLimit> dims,
        List<ChunkLimit> chunks,
        List<String> never,            // entity-type ids
        Drops drops,                   // counts + minutes
        long revision
) {
    public static final int OFF = 0;
    /** Highest limit any clamp allows. */
    public static final int MAX_LIMIT = 1000;
    public static final int MAX_DIMS = 64;
    public static final int MAX_CHUNKS = 200;
    public static final int MAX_NEVER = 100;
    public static final int MAX_SERVER = 64;
    public static final MobSettings DEFAULTS =
            new MobSettings(OFF, List.of(), List.of(), List.of(), Drops.DEFAULTS, 0);

    /**
     * The dropped-items rule: item and arrow counts, and an age in minutes.
     *
     * <p>Minutes are clamped to at least 1, so nothing counts as old the
     * moment it lands.
     */
    public record Drops(int items, int arrows, int minutes) {
        public static final int MAX = 10000;
        public static final int MIN_MINUTES = 1;
        public static final int MAX_MINUTES = 60;
        public static final Drops DEFAULTS = new Drops(256, 128, 5);

        public Drops sanitised() {
            // Minutes are clamped to 1..60, so 0 becomes 1 and 90 becomes 60. Counts are clamped
            // to 0..MAX.
            return new Drops(Math.max(0, Math.min(MAX, items)),
                    Math.max(0, Math.min(MAX, arrows)),
                    Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, minutes)));
        }
    }

    /** Without drops limits given, the default drops limits apply. */
    public MobSettings(int every, List<DimLimit> dims, List<ChunkLimit> chunks,
            List<String> never, long revision) {
        this(every, dims, chunks, never, Drops.DEFAULTS, revision);
    }

    public record DimLimit(String dim, int limit) {
    }

    public record ChunkLimit(String server, String dim, int x, int z, int limit) {
        public boolean is(String server, String dim, int x, int z) {
            return this.server.equals(server) && this.dim.equals(dim)
                    && this.x == x && this.z == z;
        }
    }

    /** Where a limit came from. */
    public enum From { NONE, EVERY, DIMENSION, CHUNK }

    public record Limit(int limit, From from) {
        public boolean on() {
            return limit > 0;
        }
    }

    public MobSettings {
        // List.copyOf makes the lists unmodifiable and throws on a null list or a null element.
        // Every instance therefore holds null-free, fixed lists.
        dims = List.copyOf(dims);
        chunks = List.copyOf(chunks);
        never = List.copyOf(never);
    }

    // --- sanitising ---

    private static int clamp(int n) {
        // Any limit lands in 0..MAX_LIMIT. For example, -5 becomes 0 and 1500 becomes 1000.
        return Math.max(0, Math.min(MAX_LIMIT, n));
    }

    private static String id(@Nullable String s) {
        // Ids are compared stripped and lower-cased. Null becomes "", which fails ID, so that
        // entry is dropped.
        return s == null ? "" : s.strip().toLowerCase(Locale.ROOT);
    }

    /** Enforce every structural rule: valid/clamped ids, caps, uniqueness. */
    public MobSettings sanitised() {
        List<DimLimit> d = new ArrayList<>();
        for (DimLimit x : dims) {
            String dim = x == null ? "" : id(x.dim());
            // List order is kept and the first entry for a dimension wins. Invalid ids, later
            // duplicates and entries past MAX_DIMS are dropped without error.
            if (dim.matches(ID) && d.stream().noneMatch(y -> y.dim().equals(dim))
                    && d.size() < MAX_DIMS) {
                d.add(new DimLimit(dim, clamp(x.limit())));
            }
        }
        List<ChunkLimit> c = new ArrayList<>();
        for (ChunkLimit x : chunks) {
            if (x == null || x.server() == null) continue;
            // Server names are only stripped, never lower-cased, so "Lobby" and "lobby" count as
            // different servers.
            String server = x.server().strip();
            String dim = id(x.dim());
            // The length cap and the SERVER pattern keep the name free of every separator encode
            // uses, so decode's plain splits recover it intact.
            if (server.length() <= MAX_SERVER && server.matches(SERVER)
                    && dim.matches(ID)
                    && c.stream().noneMatch(y -> y.is(server, dim, x.x(), x.z()))
                    && c.size() < MAX_CHUNKS) {
                c.add(new ChunkLimit(server, dim, x.x(), x.z(), clamp(x.limit())));
            }
        }
        List<String> n = new ArrayList<>();
        for (String x : never) {
            String type = id(x);
            if (type.matches(ID) && !n.contains(type) && n.size() < MAX_NEVER) {
                n.add(type);
            }
        }
        return new MobSettings(clamp(every), d, c, n,
                drops == null ? Drops.DEFAULTS : drops.sanitised(), revision);
    }

    // --- pure edit folds (each returns a NEW record) ---

    public MobSettings withRevision(long r) {
        return new MobSettings(every, dims, chunks, never, drops, r);
    }

    public MobSettings withEvery(int n) {
        return new MobSettings(clamp(n), dims, chunks, never, drops, revision);
    }

    public MobSettings withDrops(Drops d) {
        return new MobSettings(every, dims, chunks, never, d.sanitised(), revision);
    }

    /** {@code null} clears the dimension's override (→ everywhere default). */
    public MobSettings withDim(String dim, @Nullable Integer limit) {
        List<DimLimit> d = new ArrayList<>();
        boolean found = false;
        for (DimLimit x : dims) {
            // A dimension that already has an entry keeps its place in the list; a new one goes on
            // the end.
            if (x.dim().equals(dim)) {
                found = true;
                if (limit != null) d.add(new DimLimit(dim, clamp(limit)));
            } else {
                d.add(x);
            }
        }
        if (!found && limit != null) d.add(new DimLimit(dim, clamp(limit)));
        return new MobSettings(every, d, chunks, never, drops, revision);
    }

    /* {@code null} clears the chunk's override
     * (→ its dimension's or the default). */
    public MobSettings withChunk(String server, String dim, int x, int z,
            @Nullable Integer limit) {
        List<ChunkLimit> c = new ArrayList<>();
        boolean found = false;
        for (ChunkLimit y : chunks) {
            if (y.is(server, dim, x, z)) {
                found = true;
                if (limit != null) c.add(new ChunkLimit(server, dim, x, z, clamp(limit)));
            } else {
                c.add(y);
            }
        }
        if (!found && limit != null) c.add(new ChunkLimit(server, dim, x, z, clamp(limit)));
        return new MobSettings(every, dims, c, never, drops, revision);
    }

    public MobSettings withNever(String type, boolean add) {
        List<String> n = new ArrayList<>(never);
        // Removing first means adding never creates a duplicate, and re-adding moves the type to
        // the end.
        n.remove(type);
        if (add) n.add(type);
        return new MobSettings(every, dims, chunks, n, drops, revision);
    }

    // --- the resolution rule ---

    /** The limit (or NONE) governing one chunk, most-specific first. */
    public Limit limitFor(String server, String dim, int x, int z) {
        for (ChunkLimit c : chunks) {
            // A chunk entry wins even with limit 0, so a 0 override switches the cap off for that
            // chunk despite any dimension or everywhere limit. Clearing it with null instead falls
            // through to those.
            if (c.is(server, dim, x, z)) return new Limit(c.limit(), From.CHUNK);
        }
        for (DimLimit d : dims) {
            // A dimension entry with 0 likewise switches its chunks off, overriding every.
            if (d.dim().equals(dim)) return new Limit(d.limit(), From.DIMENSION);
        }
        return new Limit(every, every > 0 ? From.EVERY : From.NONE);
    }

    /** Is any limit set anywhere? Only the capped containers count:
     *  {@code never} is a rule, not a limit. */
    public boolean anyOn() {
        return every > 0 || dims.stream().anyMatch(d -> d.limit() > 0)
                || chunks.stream().anyMatch(c -> c.limit() > 0);
    }

    // --- the shared string form. Sanitised ids contain none of the
    //     separators, so plain split is safe; every count is parsed
    //     defensively. ---

    private static final String SEP = "\u001F";
    private static final String ID = "[a-z0-9_.-]+:[a-z0-9_./-]+";
    private static final String SERVER = "[^|;,=\u001f\n\r]+";

    public String encode() {
        StringBuilder d = new StringBuilder();
        for (DimLimit x : dims) {
            // Six fields, joined by SEP, in the order decode reads them, e.g.
            // 10<SEP>minecraft:overworld=20<SEP>lobby|minecraft:overworld|3|-4|15<SEP>minecraft:bat<SEP>256,128,5<SEP>7.
            d.append(d.length() == 0 ? "" : ",").append(x.dim()).append('=').append(x.limit());
        }
        StringBuilder c = new StringBuilder();
        for (ChunkLimit x : chunks) {
            c.append(c.length() == 0 ? "" : ";").append(x.server()).append('|')
                    .append(x.dim()).append('|').append(x.x()).append('|')
                    .append(x.z()).append('|').append(x.limit());
        }
        return String.join(SEP,
                Integer.toString(every), d, c, String.join(",", never),
                drops.items() + "," + drops.arrows() + "," + drops.minutes(),
                Long.toString(revision));
    }

    /** {@code null} on any malformed part → the caller falls back to
     *  defaults. */
    @Nullable
    public static MobSettings decode(String s) {
        // The -1 limit keeps trailing empty fields, so settings with empty lists still split into
        // exactly 6.
        String[] f = s.split(SEP, -1);
        if (f.length != 6) return null;
        try {
            List<DimLimit> d = new ArrayList<>();
            for (String x : f[1].isEmpty() ? new String[0] : f[1].split(",")) {
                int eq = x.lastIndexOf('=');
                // An entry with nothing before '=' is skipped rather than failing the whole
                // string.
                if (eq > 0) d.add(new DimLimit(x.substring(0, eq),
                        Integer.parseInt(x.substring(eq + 1))));
            }
            List<ChunkLimit> c = new ArrayList<>();
            for (String x : f[2].isEmpty() ? new String[0] : f[2].split(";")) {
                String[] p = x.split("\\|", -1);
                // A chunk entry with the wrong number of parts is skipped. A bad number anywhere
                // fails the whole decode instead.
                if (p.length != 5) continue;
                c.add(new ChunkLimit(p[0], p[1], Integer.parseInt(p[2]),
                        Integer.parseInt(p[3]), Integer.parseInt(p[4])));
            }
            List<String> n = f[3].isEmpty() ? List.of() : List.of(f[3].split(","));
            String[] dr = f[4].split(",");
            if (dr.length != 3) return null;
            Drops drops = new Drops(Integer.parseInt(dr[0]),
                    Integer.parseInt(dr[1]), Integer.parseInt(dr[2]));
            // Decoded data passes the same sanitising as any edit, so caps, clamps and uniqueness
            // hold whatever the string held.
            return new MobSettings(Integer.parseInt(f[0]), d, c, n, drops,
                    Long.parseLong(f[5])).sanitised();
        } catch (NumberFormatException broken) {
            return null;
        }
    }

    // --- disk: the record rides ONE string ---

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("encoded", encode());
        return t;
    }

    public static MobSettings load(CompoundTag t) {
        // A missing key and an undecodable value both end in DEFAULTS.
        MobSettings s = t.m_128441_("encoded") ? decode(t.m_128461_("encoded")) : null;
        return s == null ? DEFAULTS : s;
    }
}
