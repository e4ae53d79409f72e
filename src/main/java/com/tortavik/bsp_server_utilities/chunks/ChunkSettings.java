/*
 * An immutable value for chunk unloading settings: an on/off switch, an away timeout in minutes,
 * exempt mod ids, always-loaded players and a revision. sanitised normalises and clamps these
 * values, and decode passes every parsed result through it. encode joins the five fields with a
 * control-character separator, and decode reverses that, returning null on a wrong field count or
 * an unparsable number or UUID. The NBT form stores that same string under one key, and load falls
 * back to DEFAULTS when the key is absent or the string can't be read.
 */
package com.tortavik.bsp_server_utilities.chunks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * User-facing settings for chunk unloading. Shared across servers via
 * the storage backend; the newest write wins, decided by
 * {@link #revision}.
 */
public record ChunkSettings(
        boolean enabled,
        int minutes,
        List<String> exemptMods,
        List<ChunkSettings.Player> alwaysLoaded,
        long revision
) {

    /** A player's id, with a name kept for display. */
    public record Player(UUID id, String name) {
    }

    public static final int MIN_MINUTES = 1;
    public static final int MAX_MINUTES = 60;
    public static final int MAX_EXEMPT = 32;
    public static final int MAX_ALWAYS = 64;

    public static final ChunkSettings DEFAULTS = new ChunkSettings(true, 5, List.of(), List.of(), 0L);

    /**
     * Both lists become unmodifiable copies, so callers can't change a record's contents
     * afterwards.
     */
    public ChunkSettings {
        exemptMods = List.copyOf(exemptMods);
        alwaysLoaded = List.copyOf(alwaysLoaded);
    }

    /** Trim, dedupe and clamp the values. */
    public ChunkSettings sanitised() {
        // Ids are stripped and lowercased, then kept only when they are 1 to 64 characters of a-z,
        // 0-9, underscore, dot or hyphen, and never bsp_core, which exempt already covers; "
        // Create " becomes "create". The cap of 32 applies after dedupe.
        List<String> mods = exemptMods.stream()
                .map(m -> m == null ? "" : m.strip().toLowerCase(Locale.ROOT))
                .filter(m -> m.matches("[a-z0-9_.-]{1,64}") && !m.equals(ChunkTickets.BSP_CORE))
                .distinct().limit(MAX_EXEMPT).toList();
        List<Player> players = new ArrayList<>();
        for (Player p : alwaysLoaded) {
            // The first entry for an id wins, and duplicates are skipped before the cap check, so
            // they don't count toward the 64.
            if (p == null || p.id() == null || players.stream().anyMatch(x -> x.id().equals(p.id())))
                continue;
            if (players.size() >= MAX_ALWAYS) break;
            // Only letters, digits and underscore survive, cut to 16 characters:
            // "Steve-Builder_123" becomes "SteveBuilder_123".
            String n = p.name() == null ? "" : p.name().replaceAll("[^A-Za-z0-9_]", "");
            players.add(new Player(p.id(), n.length() > 16 ? n.substring(0, 16) : n));
        }
        // Minutes are clamped to 1..60, so 0 becomes 1 and 90 becomes 60.
        return new ChunkSettings(enabled, Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, minutes)),
                mods, players, revision);
    }

    public ChunkSettings withRevision(long r) {
        return new ChunkSettings(enabled, minutes, exemptMods, alwaysLoaded, r);
    }

    public long awayMs() {
        // The long literal makes the multiplication run in long arithmetic; 5 minutes gives
        // 300000.
        return minutes * 60_000L;
    }

    public boolean alwaysLoaded(UUID player) {
        return alwaysLoaded.stream().anyMatch(p -> p.id().equals(player));
    }

    /** {@code bsp_core} is always exempt. */
    public boolean exempt(String modId) {
        // The match is exact, and ids stored by sanitised are already lowercase.
        return ChunkTickets.BSP_CORE.equals(modId) || exemptMods.contains(modId);
    }

    // ENCODING

    private static final String SEP = "\u001f";

    /** Compact one-field encoding for the shared store and the wire. */
    public String encode() {
        StringBuilder players = new StringBuilder();
        for (Player p : alwaysLoaded) {
            if (players.length() > 0) players.append(',');
            players.append(p.id()).append(':').append(p.name());
        }
        return String.join(SEP,
                Boolean.toString(enabled),
                Integer.toString(minutes),
                String.join(",", exemptMods),
                players,
                Long.toString(revision));
    }

    /** Parse {@link #encode()}, or null when it cannot be read. */
    @Nullable
    public static ChunkSettings decode(String s) {
        // A limit of -1 keeps trailing empty fields, so empty lists still yield five fields.
        String[] f = s.split(SEP, -1);
        if (f.length != 5) return null;
        try {
            List<Player> players = new ArrayList<>();
            // Each entry splits at its first colon; with no colon the name is empty.
            for (String p : f[3].isEmpty() ? new String[0] : f[3].split(",")) {
                int c = p.indexOf(':');
                players.add(new Player(UUID.fromString(c < 0 ? p : p.substring(0, c)),
                        c < 0 ? "" : p.substring(c + 1)));
            }
            return new ChunkSettings(Boolean.parseBoolean(f[0]), Integer.parseInt(f[1]),
                    f[2].isEmpty() ? List.of() : List.of(f[2].split(",")),
                    players, Long.parseLong(f[4])).sanitised();
        } catch (IllegalArgumentException e) {
            return null; // a mangled row reads as no settings
        }
    }

    // NBT (the world-local copy)

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("encoded", encode());
        return t;
    }

    public static ChunkSettings load(CompoundTag t) {
        ChunkSettings s = t.m_128441_("encoded") ? decode(t.m_128461_("encoded")) : null;
        return s == null ? DEFAULTS : s;
    }
}
