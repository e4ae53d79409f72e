package com.tortavik.bsp_server_utilities.players;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * The shared player-counter settings: offset (added to the real count), display
 * title and the welcome line, plus the revision for last-write-wins.
 */
public record PlayersSettings(int offset, String title, String welcome, long revision) {

    /**
     * Applied by clean, both in sanitised and in the title and welcome commands.
     */
    public static final int MAX_TITLE = 32;
    public static final int MAX_WELCOME = 160;
    /** The two welcome-line placeholders. */
    public static final String NAME = "{name}";
    public static final String NUMBER = "{number}";

    /** The defaults when nobody has touched the settings yet. */
    public static final String DEFAULT_TITLE = "Players of BSP";
    public static final String DEFAULT_WELCOME = "Welcome {name}, player number {number} on BSP!";

    /**
     * Revision 0, so any stamped revision (clock ms, or at least 1) beats the defaults in apply.
     */
    public static final PlayersSettings DEFAULTS =
            new PlayersSettings(0, DEFAULT_TITLE, DEFAULT_WELCOME, 0L);

    /**
     * Same separator as Joined; a settings notice travels alone, with nothing split off in front.
     */
    private static final String SEP = "\u001F";

    /** Cleaned the way every write (local and decoded notice) must pass. */
    public PlayersSettings sanitised() {
        return new PlayersSettings(
                offset,
                clean(title, MAX_TITLE, DEFAULT_TITLE),
                clean(welcome, MAX_WELCOME, DEFAULT_WELCOME),
                revision);
    }

    /** One line: § and control characters become spaces, trimmed to {@code max}, blank becomes the fallback. */
    public static String clean(@Nullable String s, int max, String fallback) {
        // § is the legacy formatting prefix, so replacing it keeps stored text from carrying
        // formatting codes; control characters are replaced before the strip.
        String t = s == null ? "" : s.replace('§', ' ').replaceAll("\\p{Cntrl}", " ").strip();
        // Cut after the first strip, then stripped again, so a cut landing after a space leaves
        // none trailing.
        if (t.length() > max) {
            t = t.substring(0, max).strip();
        }
        // Blank, or only § and control characters, becomes the fallback, so title and welcome are
        // never empty.
        return t.isEmpty() ? fallback : t;
    }

    public PlayersSettings withOffset(int o) {
        return new PlayersSettings(o, title, welcome, revision);
    }

    public PlayersSettings withTitle(String t) {
        return new PlayersSettings(offset, t, welcome, revision);
    }

    public PlayersSettings withWelcome(String w) {
        return new PlayersSettings(offset, title, w, revision);
    }

    public PlayersSettings withRevision(long r) {
        return new PlayersSettings(offset, title, welcome, r);
    }

    /** real + offset, saturating at zero — the number every player actually sees. */
    public int shown(int real) {
        // Worked in long so it cannot overflow: real 10 with offset −25 shows 0; Integer.MAX_VALUE
        // with offset 5 stays Integer.MAX_VALUE.
        return (int) Math.max(0, Math.min((long) Integer.MAX_VALUE, (long) real + offset));
    }

    /** The wire form: offset, title, welcome, revision — separator-joined. */
    public String encode() {
        return String.join(SEP, Integer.toString(offset), title, welcome, Long.toString(revision));
    }

    /** Parses {@link #encode()}; {@code null} for anything malformed. */
    @Nullable
    public static PlayersSettings decode(String s) {
        var f = s.split(SEP, -1);
        // Exactly four fields; the −1 limit keeps an empty title or welcome as its own field,
        // which sanitised then turns into the default.
        if (f.length != 4) {
            return null;
        }
        try {
            // Texts from other servers are cleaned here too; the revision is kept as sent so apply
            // can compare it.
            return new PlayersSettings(
                    Integer.parseInt(f[0]), f[1], f[2], Long.parseLong(f[3])).sanitised();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** NBT for the filesystem store. */
    public CompoundTag save() {
        var t = new CompoundTag();
        t.m_128405_("offset", offset);
        t.m_128359_("title", title);
        t.m_128359_("welcome", welcome);
        t.m_128356_("revision", revision);
        return t;
    }

    /** Parses {@link #save()}, cleaned; an empty tag is the defaults (fresh world). */
    public static PlayersSettings load(CompoundTag t) {
        // An empty tag means the store was never saved with settings.
        if (t.m_128456_()) {
            return DEFAULTS;
        }
        return new PlayersSettings(
                t.m_128451_("offset"), t.m_128461_("title"), t.m_128461_("welcome"),
                t.m_128454_("revision")).sanitised();
    }
}
