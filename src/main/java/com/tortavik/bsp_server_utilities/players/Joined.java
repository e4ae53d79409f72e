package com.tortavik.bsp_server_utilities.players;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** One UNIQUE player's first join: who, when (epoch ms), and which server. */
public record Joined(UUID id, String name, long atMs, String server) {

    /**
     * Must differ from PlayerCounter's separator, which splits the count off the front of a
     * first-join notice before this form is decoded.
     */
    private static final String SEP = "\u001F";

    /** The wire form, for the storage backend's “new player” notice. */
    public String encode() {
        return String.join(SEP, id.toString(), name, Long.toString(atMs), server);
    }

    /** Parses {@link #encode()}; {@code null} for anything malformed. */
    @Nullable
    public static Joined decode(String s) {
        // Limit -1 keeps trailing empty fields.
        var f = s.split(SEP, -1);
        // Exactly id, name, atMs and server; any other field count is treated as malformed.
        if (f.length != 4) {
            return null;
        }
        // NumberFormatException extends IllegalArgumentException, so this one catch covers both a
        // bad UUID and a bad timestamp.
        try {
            return new Joined(UUID.fromString(f[0]), f[1], Long.parseLong(f[2]), f[3]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** NBT for the filesystem store. */
    public CompoundTag save() {
        var t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("name", name);
        t.m_128356_("at", atMs);
        t.m_128359_("server", server);
        return t;
    }

    /** Parses {@link #save()}; {@code null} when the id is missing. */
    @Nullable
    public static Joined load(CompoundTag t) {
        // Only the id's presence is checked; the other fields are read as the tag holds them.
        return t.m_128403_("id")
                ? new Joined(t.m_128342_("id"), t.m_128461_("name"), t.m_128454_("at"), t.m_128461_("server"))
                : null;
    }
}
