package com.tortavik.bsp_server_utilities.afk;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * The server-wide AFK configuration.
 * <ul>
 *   <li>{@code enabled}: whether AFK detection is on</li>
 *   <li>{@code afkMinutes}: idle this long and the player counts as AFK</li>
 *   <li>{@code kick}: whether idle players are kicked</li>
 *   <li>{@code kickMinutes}: idle this long and the player is kicked (only
 *       while {@code kick} is on)</li>
 *   <li>{@code message}: the kick message</li>
 *   <li>{@code macros}: whether the macro pattern watch is on</li>
 *   <li>{@code revision}: version counter of this state</li>
 * </ul>
 */
public record AfkSettings(
        boolean enabled,
        int afkMinutes,
        boolean kick,
        int kickMinutes,
        String message,
        boolean macros,
        long revision) {

    public static final int MIN_AFK = 1;
    public static final int MAX_AFK = 60;
    public static final int MIN_KICK = 5;
    public static final int MAX_KICK = 240;
    public static final int MAX_MESSAGE = 160;
    public static final String DEFAULT_MESSAGE =
            "You were idle for too long. Come back any time!";

    /** Defaults: enabled, AFK after 5 min, kicking off (30 min), macro watch on. */
    public static final AfkSettings DEFAULTS =
            new AfkSettings(true, 5, false, 30, DEFAULT_MESSAGE, true, 0L);

    /**
     * Clamp the minutes into legal ranges and clean the message: formatting
     * and control characters become spaces, it is trimmed and cut to
     * {@link #MAX_MESSAGE}, and an empty one falls back to the default.
     */
    public AfkSettings sanitised() {
        // The replacement runs before the strip, so a message made only of formatting or control
        // characters, or a null one, strips to empty and falls back to DEFAULT_MESSAGE.
        String msg = message == null ? "" : message.replace('\u00a7', ' ')
                .replaceAll("\\p{Cntrl}", " ").strip();
        // The cut comes after the strip, so a message cut at 160 characters may end in a space.
        if (msg.length() > MAX_MESSAGE) msg = msg.substring(0, MAX_MESSAGE);
        return new AfkSettings(
                enabled,
                clamp(afkMinutes, MIN_AFK, MAX_AFK),
                kick,
                clamp(kickMinutes, MIN_KICK, MAX_KICK),
                msg.isEmpty() ? DEFAULT_MESSAGE : msg,
                macros,
                revision);
    }

    private static int clamp(int v, int lo, int hi) {
        // Assumes lo <= hi. For example, clamp(0, 1, 60) is 1 and clamp(300, 5, 240) is 240.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * The with* copies do not sanitise, so ranges hold only after sanitised() has run.
     */
    public AfkSettings withRevision(long revision) {
        return new AfkSettings(enabled, afkMinutes, kick, kickMinutes, message, macros, revision);
    }

    public AfkSettings withEnabled(boolean v) {
        return new AfkSettings(v, afkMinutes, kick, kickMinutes, message, macros, revision);
    }

    public AfkSettings withAfkMinutes(int v) {
        return new AfkSettings(enabled, v, kick, kickMinutes, message, macros, revision);
    }

    public AfkSettings withKick(boolean v) {
        return new AfkSettings(enabled, afkMinutes, v, kickMinutes, message, macros, revision);
    }

    public AfkSettings withKickMinutes(int v) {
        return new AfkSettings(enabled, afkMinutes, kick, v, message, macros, revision);
    }

    public AfkSettings withMessage(String v) {
        return new AfkSettings(enabled, afkMinutes, kick, kickMinutes, v, macros, revision);
    }

    public AfkSettings withMacros(boolean v) {
        return new AfkSettings(enabled, afkMinutes, kick, kickMinutes, message, v, revision);
    }

    public long afkMs() {
        // The long literal makes this long arithmetic. For example, 5 minutes gives 300_000 ms.
        return afkMinutes * 60_000L;
    }

    public long kickMs() {
        return kickMinutes * 60_000L;
    }

    // --- text codec: separator-joined fields ---

    private static final String SEP = "\u001f";

    /**
     * Revision is sixth and macros is last, out of record order, so a six-field string without the
     * macro flag still decodes; decode must read the same order.
     */
    public String encode() {
        return String.join(SEP,
                Boolean.toString(enabled), Integer.toString(afkMinutes),
                Boolean.toString(kick), Integer.toString(kickMinutes),
                message, Long.toString(revision), Boolean.toString(macros));
    }

    /** Six fields means no macro flag; default it on. */
    @Nullable
    public static AfkSettings decode(String s) {
        // A limit of -1 keeps trailing empty fields, so an empty last field still counts toward
        // six or seven.
        String[] f = s.split(SEP, -1);
        if (f.length != 6 && f.length != 7) return null;
        try {
            // parseBoolean never throws and reads anything but "true" as false, so only the number
            // fields can fail.
            boolean macros = f.length == 6 || Boolean.parseBoolean(f[6]);
            return new AfkSettings(Boolean.parseBoolean(f[0]), Integer.parseInt(f[1]),
                    Boolean.parseBoolean(f[2]), Integer.parseInt(f[3]), f[4],
                    macros,
                    Long.parseLong(f[5])).sanitised();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --- NBT codec ---

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("enabled", enabled);
        tag.m_128405_("afk", afkMinutes);
        tag.m_128379_("kick", kick);
        tag.m_128405_("kickAfter", kickMinutes);
        tag.m_128359_("message", message);
        tag.m_128379_("macros", macros);
        tag.m_128356_("revision", revision);
        return tag;
    }

    public static AfkSettings load(CompoundTag tag) {
        // Missing numbers in a non-empty tag are clamped by sanitised() below.
        if (tag.m_128456_()) return DEFAULTS;
        // Tags without "macros" default the macro watch on.
        boolean macros = !tag.m_128441_("macros") || tag.m_128471_("macros");
        return new AfkSettings(
                tag.m_128471_("enabled"),
                tag.m_128451_("afk"),
                tag.m_128471_("kick"),
                tag.m_128451_("kickAfter"),
                tag.m_128461_("message"),
                macros,
                tag.m_128454_("revision")).sanitised();
    }
}
