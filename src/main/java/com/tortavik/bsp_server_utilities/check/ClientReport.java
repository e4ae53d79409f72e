/*
 * Describes a client's mods, packs, shader, stone check and brightness, and moves that description
 * over the network or as text. The compact constructor truncates the lists and the top-level
 * strings to fixed caps. encode writes a format number, the counts and every field in a fixed
 * order, and decode reads them back in that same order with the same caps. toText wraps the
 * encoded bytes in Base64 and fromText reverses this, returning null on any runtime failure.
 */
package com.tortavik.bsp_server_utilities.check;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * What the client reports about itself: its mods, resource packs, shader, the stone
 * check result and its brightness setting.
 */
public record ClientReport(
        List<ClientReport.Mod> mods,
        List<ClientReport.Pack> packs,
        String shader,
        boolean shadersOn,
        boolean stonePassed,
        /** The block and pack of the stone check. */
        String stoneBlock, String stonePack,
        double brightness) {

    /**
     * Written first and checked first by decode; a report with a changed layout but the same
     * number would be misread.
     */
    public static final int FORMAT = 1;
    public static final int MAX_MODS = 1024;
    public static final int MAX_PACKS = 64;

    /**
     * Per-field length caps, used both to cut strings before writing and as the read limit in
     * decode; for example a 70-character mod ID is written as its first 64 characters.
     */
    static final int ID = 64;
    static final int NAME = 128;
    static final int VERSION = 64;
    static final int SHA1 = 40;

    /**
     * A report that passes the stone check and has brightness 1.0, so brightnessHigh is false for
     * it.
     */
    public static final ClientReport EMPTY =
            new ClientReport(List.of(), List.of(), "", false, true, "", "", 1.0);

    public record Mod(String id, String name, String version, String sha1) { }

    public record Pack(String id, String name, String sha1) { }

    public ClientReport {
        // Lists longer than the cap keep only their head: 2000 mods become the first 1024. Fields
        // inside each Mod and Pack are not cut here; encode cuts them.
        mods = List.copyOf(mods.subList(0, Math.min(MAX_MODS, mods.size())));
        packs = List.copyOf(packs.subList(0, Math.min(MAX_PACKS, packs.size())));
        shader = cut(shader, NAME);
        stoneBlock = cut(stoneBlock, ID);
        stonePack = cut(stonePack, NAME);
    }

    /**
     * The small margin above 1.0 means exactly 1.0, the default and decode fallback, does not
     * count as high.
     */
    public boolean brightnessHigh() { return brightness > 1.0001; }

    @Nullable
    public Mod mod(String id) {
        for (Mod m : mods) {
            if (m.id().equals(id)) return m;
        }
        return null;
    }

    /**
     * Null becomes empty so nothing null is written. The cut counts UTF-16 chars.
     */
    static String cut(@Nullable String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(FORMAT);
        buf.m_130130_(mods.size());
        for (Mod m : mods) {
            // Each value is cut to the same limit that is passed with it and that decode reads
            // with.
            buf.m_130072_(cut(m.id(), ID), ID);
            buf.m_130072_(cut(m.name(), NAME), NAME);
            buf.m_130072_(cut(m.version(), VERSION), VERSION);
            buf.m_130072_(cut(m.sha1(), SHA1), SHA1);
        }
        buf.m_130130_(packs.size());
        for (Pack p : packs) {
            buf.m_130072_(cut(p.id(), NAME), NAME);
            buf.m_130072_(cut(p.name(), NAME), NAME);
            buf.m_130072_(cut(p.sha1(), SHA1), SHA1);
        }
        buf.m_130072_(shader, NAME);
        buf.writeBoolean(shadersOn);
        buf.writeBoolean(stonePassed);
        buf.m_130072_(stoneBlock, ID);
        buf.m_130072_(stonePack, NAME);
        buf.writeDouble(brightness);
    }

    public static ClientReport decode(FriendlyByteBuf buf) {
        int format = buf.m_130242_();
        if (format != FORMAT) {
            // Unknown formats are rejected rather than guessed at.
            throw new DecoderException("client check report format " + format);
        }
        int n = buf.m_130242_();
        // Counts are checked before the list is sized, so a negative or huge count from the wire
        // never allocates.
        if (n < 0 || n > MAX_MODS) throw new DecoderException("client check report with " + n + " mods");
        List<Mod> mods = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            mods.add(new Mod(
                    buf.m_130136_(ID), buf.m_130136_(NAME), buf.m_130136_(VERSION), buf.m_130136_(SHA1)));
        }
        int k = buf.m_130242_();
        if (k < 0 || k > MAX_PACKS) throw new DecoderException("client check report with " + k + " packs");
        List<Pack> packs = new ArrayList<>(k);
        for (int i = 0; i < k; i++) {
            // Pack IDs use the NAME cap on both sides, not ID.
            packs.add(new Pack(buf.m_130136_(NAME), buf.m_130136_(NAME), buf.m_130136_(SHA1)));
        }
        String shader = buf.m_130136_(NAME);
        boolean on = buf.readBoolean();
        boolean passed = buf.readBoolean();
        String block = buf.m_130136_(ID);
        String pack = buf.m_130136_(NAME);
        double brightness = buf.readDouble();
        // NaN and infinite brightness become 1.0, which brightnessHigh treats as not high.
        return new ClientReport(mods, packs, shader, on, passed, block, pack,
                Double.isFinite(brightness) ? brightness : 1.0);
    }

    /** Base64 of the encoded report. */
    public String toText() {
        // The buffer is released in finally even if encode throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            encode(buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return Base64.getEncoder().encodeToString(bytes);
        } finally {
            buf.release();
        }
    }

    @Nullable
    public static ClientReport fromText(String text) {
        FriendlyByteBuf buf = null;
        try {
            // Invalid Base64 throws IllegalArgumentException and a bad payload throws
            // DecoderException; both end up as null. buf stays null if wrapping failed, hence the
            // guarded release.
            buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(Base64.getDecoder().decode(text)));
            return decode(buf);
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (buf != null) buf.release();
        }
    }
}
