/*
 * Captures one trusted client's mods, packs and shader as a reference and stores it as JSON
 * through Gson. of builds it from a ClientReport with revision 0, and withRevision copies it with
 * a new revision. toJson gives the compact form CheckData stores, and toFileJson the indented form
 * for FILE. fromJson parses either form and rebuilds the record so that no required list or string
 * inside it is null.
 */
package com.tortavik.bsp_server_utilities.check;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A trusted client's mods, packs and shader, taken as the reference other clients
 * are compared against.
 */
public record TrustedSetup(
        long takenAtMs,
        String takenBy,
        List<ClientReport.Mod> mods,
        List<ClientReport.Pack> packs,
        String shader,
        long revision) {

    public static final String FILE = "trusted_setup.json";

    /**
     * HTML escaping is off, so characters such as < and & appear literally in the output.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * List.copyOf throws on a null element, which is why fromJson drops null entries before
     * rebuilding.
     */
    public TrustedSetup {
        mods = List.copyOf(mods);
        packs = List.copyOf(packs);
    }

    public static TrustedSetup of(ClientReport r, String by, long atMs) {
        List<ClientReport.Pack> packs = new ArrayList<>(r.packs());
        return new TrustedSetup(atMs, by, r.mods(), packs, r.shader(), 0);
    }

    public TrustedSetup withRevision(long r) {
        return new TrustedSetup(takenAtMs, takenBy, mods, packs, shader, r);
    }

    @Nullable
    public ClientReport.Mod mod(String id) {
        for (ClientReport.Mod m : mods) {
            if (m.id().equals(id)) return m;
        }
        return null;
    }

    /** Matches by SHA-1 when the pack has one, otherwise by ID. */
    public boolean hasPack(ClientReport.Pack p) {
        for (ClientReport.Pack q : packs) {
            // A pack without a hash matches any trusted pack with the same ID. A pack with a hash
            // matches only the same hash, whatever its ID.
            if (p.sha1().isEmpty() ? p.id().equals(q.id()) : p.sha1().equals(q.sha1())) return true;
        }
        return false;
    }

    public String toJson() { return GSON.toJson(this); }

    public String toFileJson() { return PRETTY.toJson(this); }

    /**
     * Parses a setup from JSON. Returns null when it is malformed or incomplete; entries
     * without an ID are dropped and missing strings become empty.
     */
    @Nullable
    public static TrustedSetup fromJson(String json) {
        try {
            TrustedSetup t = GSON.fromJson(json, TrustedSetup.class);
            // A missing takenBy, mods or packs rejects the whole setup rather than defaulting it.
            if (t == null || t.takenBy() == null || t.mods() == null || t.packs() == null) return null;
            List<ClientReport.Mod> mods = new ArrayList<>();
            for (ClientReport.Mod m : t.mods()) {
                if (m == null || m.id() == null) continue;
                mods.add(new ClientReport.Mod(m.id(), nz(m.name()), nz(m.version()), nz(m.sha1())));
            }
            List<ClientReport.Pack> packs = new ArrayList<>();
            for (ClientReport.Pack p : t.packs()) {
                if (p == null || p.id() == null) continue;
                packs.add(new ClientReport.Pack(p.id(), nz(p.name()), nz(p.sha1())));
            }
            // A missing shader becomes empty, while takenAtMs and revision keep whatever Gson
            // read, zero if absent.
            return new TrustedSetup(t.takenAtMs(), t.takenBy(), mods, packs, nz(t.shader()), t.revision());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String nz(@Nullable String s) { return s == null ? "" : s; }
}
