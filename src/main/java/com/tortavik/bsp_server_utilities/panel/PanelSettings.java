package com.tortavik.bsp_server_utilities.panel;

import com.tortavik.bsp_server_utilities.log.LogEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of one display panel, shared by every block of its wall. Immutable: every change
 * is a copy. {@code revision} decides which settings win when walls join.
 */
public record PanelSettings(Mode mode, int background, List<Line> lines, Image image, String placedBy,
                            long revision, Loaded loaded, StaffView staff, LogView log, CountView count) {

    /** The background swatches, ARGB; 0 is clear. The first one is the default. */
    public static final int[] BACKGROUNDS = {
            0xFF0C0E12, 0, 0xFF1B2230,
            0xFF2A1F47, 0xFF12352F, 0xFFE6EAF2
    };
    /** The refresh choices for web pictures, in minutes; 0 is off. */
    public static final int[] REFRESH_MINUTES = {0, 5, 15, 60};

    private static final int MAX_LINES = 16;
    private static final int MAX_TEXT = 80;
    private static final int MAX_URL = 512;
    private static final int MAX_FILE = 128;
    private static final int MAX_NAME = 64;
    private static final int MAX_ROLES = 16;
    private static final int MAX_ROLE = 32;
    private static final int MAX_TITLE = 32;

    private static final LogView LOG_DEFAULT = new LogView(true, List.of(), 8);

    public enum Mode { TEXT, IMAGE, STAFF, LOG, PLAYERS }

    public enum Source { WEB, FOLDER }

    public enum Fit { INSIDE, FILL, STRETCH }

    /** A line's height as a share of the panel's height: XL is a quarter, S a third of that. */
    public enum Size {
        S(1f / 12f), M(1f / 8f), L(1f / 6f), XL(1f / 4f);

        private final float share;

        Size(float share) {
            this.share = share;
        }

        public float share() {
            return share;
        }
    }

    public enum Align { LEFT, CENTRE, RIGHT }

    /** One text line; {@code colour} is 0xRRGGBB and may hold &amp; codes in its text. */
    public record Line(String text, Size size, int colour, Align align, boolean bold) {}

    /** Where the picture comes from and how it is fitted; only one of url and file is used. */
    public record Image(Source source, String url, String file, Fit fit, int refreshMinutes) {
        public static final Image NONE = new Image(Source.WEB, "", "", Fit.INSIDE, 0);
    }

    /** A staff face: offline members too, and the groups shown (empty: all). */
    public record StaffView(boolean offline, List<String> roles) {
        public static final StaffView ALL = new StaffView(true, List.of());
    }

    /** A log face: every server or this one, the kinds shown (empty: all), how many rows. */
    public record LogView(boolean allServers, List<String> kinds, int lines) {
        public static final int[] LINE_CHOICES = {4, 6, 8, 10, 12};
    }

    /** A player-count face: its own title (empty: the counter's) and the new counts under it. */
    public record CountView(String title, boolean newCounts) {
        public static final CountView DEFAULT = new CountView("", true);
    }

    /**
     * The server's record of the picture it last loaded: the hash it is kept and sent under, what
     * was read and what was kept, when; or the error key and detail of a failed load.
     */
    public record Loaded(String hash, String format, int sourceWidth, int sourceHeight, int sourceBytes,
                         int width, int height, long loadedAt, String error, String detail) {
        public static final Loaded NONE = new Loaded("", "", 0, 0, 0, 0, 0, 0L, "", "");

        public static Loaded failed(String error, String detail) {
            return new Loaded("", "", 0, 0, 0, 0, 0, 0L, error, detail);
        }

        public boolean ok() {
            return !hash.isEmpty() && error.isEmpty();
        }
    }

    public PanelSettings {
        lines = List.copyOf(lines);
    }

    /** Settings with no picture loaded and the default views. */
    public PanelSettings(Mode mode, int background, List<Line> lines, Image image, String placedBy, long revision) {
        this(mode, background, lines, image, placedBy, revision,
                Loaded.NONE, StaffView.ALL, LOG_DEFAULT, CountView.DEFAULT);
    }

    public static PanelSettings defaults() {
        return new PanelSettings(Mode.TEXT, BACKGROUNDS[0], List.of(), Image.NONE, "", 0L);
    }

    public PanelSettings withPlacedBy(String who) {
        return new PanelSettings(mode, background, lines, image, who, revision, loaded, staff, log, count);
    }

    public PanelSettings withLoaded(Loaded l) {
        return new PanelSettings(mode, background, lines, image, placedBy, revision, l, staff, log, count);
    }

    public PanelSettings withImage(Image i) {
        return new PanelSettings(mode, background, lines, i, placedBy, revision, loaded, staff, log, count);
    }

    public PanelSettings withViews(StaffView s, LogView l) {
        return new PanelSettings(mode, background, lines, image, placedBy, revision, loaded, s, l, count);
    }

    public PanelSettings withCount(CountView c) {
        return new PanelSettings(mode, background, lines, image, placedBy, revision, loaded, staff, log, c);
    }

    PanelSettings withRevision(long r) {
        return new PanelSettings(mode, background, lines, image, placedBy, r, loaded, staff, log, count);
    }

    /**
     * Cut and cleaned to what a client may send: 16 lines of 80 characters without section signs,
     * colours as 0xRRGGBB, a background from the swatches (else the default), only http(s)
     * addresses, plain file names, a refresh from the choices, known log kinds, lower-case roles.
     */
    public PanelSettings sanitised() {
        List<Line> ls = new ArrayList<>();
        for (Line l : lines) {
            if (ls.size() >= MAX_LINES) break;
            if (l == null) continue;
            ls.add(new Line(cut(clean(l.text()), MAX_TEXT),
                    l.size() == null ? Size.M : l.size(), l.colour() & 0xFFFFFF,
                    l.align() == null ? Align.CENTRE : l.align(), l.bold()));
        }
        int bg = BACKGROUNDS[0];
        for (int b : BACKGROUNDS) {
            if (b == background) bg = b;
        }
        return new PanelSettings(mode == null ? Mode.TEXT : mode, bg, ls, clean(image),
                cut(clean(placedBy), MAX_NAME), revision, loaded == null ? Loaded.NONE : loaded,
                clean(staff), clean(log), clean(count));
    }

    private static Image clean(@Nullable Image i) {
        if (i == null) return Image.NONE;
        String url = clean(i.url()).strip();
        String lower = url.toLowerCase(Locale.ROOT);
        if (url.length() > MAX_URL || url.contains(" ")
                || !(lower.startsWith("http://") || lower.startsWith("https://"))) {
            url = "";
        }
        String file = clean(i.file()).strip();
        if (!plainName(file)) file = "";
        int refresh = 0;
        for (int m : REFRESH_MINUTES) {
            if (m == i.refreshMinutes()) refresh = m;
        }
        return new Image(i.source() == null ? Source.WEB : i.source(), url, file,
                i.fit() == null ? Fit.INSIDE : i.fit(), refresh);
    }

    private static StaffView clean(@Nullable StaffView v) {
        if (v == null) return StaffView.ALL;
        Set<String> roles = new LinkedHashSet<>();
        for (String r : v.roles()) {
            String t = r == null ? "" : cut(clean(r).strip().toLowerCase(Locale.ROOT), MAX_ROLE);
            if (!t.isEmpty() && roles.size() < MAX_ROLES) roles.add(t);
        }
        return new StaffView(v.offline(), List.copyOf(roles));
    }

    private static LogView clean(@Nullable LogView v) {
        if (v == null) return LOG_DEFAULT;
        Set<String> kinds = new LinkedHashSet<>();
        for (String k : v.kinds()) {
            // Kinds match exactly: "ITEM" is not "item".
            if (LogEntry.PUBLIC_KINDS.contains(k)) kinds.add(k);
        }
        // The smallest choice that holds the lines asked for, else the largest: 7 becomes 8.
        int[] choices = LogView.LINE_CHOICES;
        int lines = choices[choices.length - 1];
        for (int i = choices.length - 1; i >= 0; i--) {
            if (choices[i] >= v.lines()) lines = choices[i];
        }
        return new LogView(v.allServers(), List.copyOf(kinds), lines);
    }

    private static CountView clean(@Nullable CountView v) {
        if (v == null) return CountView.DEFAULT;
        String t = clean(v.title()).strip();
        if (t.length() > MAX_TITLE) t = t.substring(0, MAX_TITLE).strip();
        return new CountView(t, v.newCounts());
    }

    /** No section signs, no control characters. */
    private static String clean(@Nullable String s) {
        return s == null ? "" : s.replace("§", "").replaceAll("\\p{Cntrl}", "");
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** A file name with no way out of its folder. */
    private static boolean plainName(String name) {
        return !name.isEmpty() && name.length() <= MAX_FILE && !name.startsWith(".")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0;
    }

    // --- NBT ---

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("mode", mode.name());
        t.m_128405_("background", background);
        ListTag ls = new ListTag();
        for (Line l : lines) {
            CompoundTag lt = new CompoundTag();
            lt.m_128359_("text", l.text());
            lt.m_128359_("size", l.size().name());
            lt.m_128405_("colour", l.colour());
            lt.m_128359_("align", l.align().name());
            lt.m_128379_("bold", l.bold());
            ls.add(lt);
        }
        t.m_128365_("lines", ls);

        CompoundTag it = new CompoundTag();
        it.m_128359_("source", image.source().name());
        it.m_128359_("url", image.url());
        it.m_128359_("file", image.file());
        it.m_128359_("fit", image.fit().name());
        it.m_128405_("refresh", image.refreshMinutes());
        t.m_128365_("image", it);

        t.m_128359_("placedBy", placedBy);
        t.m_128356_("revision", revision);

        CompoundTag lo = new CompoundTag();
        lo.m_128359_("hash", loaded.hash());
        lo.m_128359_("format", loaded.format());
        lo.m_128405_("sourceWidth", loaded.sourceWidth());
        lo.m_128405_("sourceHeight", loaded.sourceHeight());
        lo.m_128405_("sourceBytes", loaded.sourceBytes());
        lo.m_128405_("width", loaded.width());
        lo.m_128405_("height", loaded.height());
        lo.m_128356_("at", loaded.loadedAt());
        lo.m_128359_("error", loaded.error());
        lo.m_128359_("detail", loaded.detail());
        t.m_128365_("loaded", lo);

        CompoundTag st = new CompoundTag();
        st.m_128379_("offline", staff.offline());
        st.m_128365_("roles", strings(staff.roles()));
        t.m_128365_("staff", st);

        CompoundTag lg = new CompoundTag();
        lg.m_128379_("all", log.allServers());
        lg.m_128365_("kinds", strings(log.kinds()));
        lg.m_128405_("lines", log.lines());
        t.m_128365_("log", lg);

        CompoundTag ct = new CompoundTag();
        ct.m_128359_("title", count.title());
        ct.m_128379_("newCounts", count.newCounts());
        t.m_128365_("count", ct);
        return t;
    }

    /** Reads {@link #save()}, cleaned; missing keys read as the defaults. */
    public static PanelSettings load(CompoundTag t) {
        PanelSettings d = defaults();
        List<Line> lines = new ArrayList<>();
        ListTag ls = t.m_128437_("lines", 10);
        for (int i = 0; i < ls.size(); i++) {
            CompoundTag lt = ls.m_128728_(i);
            lines.add(new Line(lt.m_128461_("text"), named(Size.class, lt.m_128461_("size"), Size.M),
                    lt.m_128441_("colour") ? lt.m_128451_("colour") : 0xFFFFFF,
                    named(Align.class, lt.m_128461_("align"), Align.CENTRE), lt.m_128471_("bold")));
        }

        Image image = d.image();
        if (t.m_128441_("image")) {
            CompoundTag it = t.m_128469_("image");
            image = new Image(named(Source.class, it.m_128461_("source"), Source.WEB), it.m_128461_("url"),
                    it.m_128461_("file"), named(Fit.class, it.m_128461_("fit"), Fit.INSIDE), it.m_128451_("refresh"));
        }

        Loaded loaded = d.loaded();
        if (t.m_128441_("loaded")) {
            CompoundTag lo = t.m_128469_("loaded");
            loaded = new Loaded(lo.m_128461_("hash"), lo.m_128461_("format"),
                    lo.m_128451_("sourceWidth"), lo.m_128451_("sourceHeight"), lo.m_128451_("sourceBytes"),
                    lo.m_128451_("width"), lo.m_128451_("height"), lo.m_128454_("at"),
                    lo.m_128461_("error"), lo.m_128461_("detail"));
        }

        StaffView staff = d.staff();
        if (t.m_128441_("staff")) {
            CompoundTag st = t.m_128469_("staff");
            staff = new StaffView(st.m_128471_("offline"), strings(st.m_128437_("roles", 8)));
        }

        LogView log = d.log();
        if (t.m_128441_("log")) {
            CompoundTag lg = t.m_128469_("log");
            log = new LogView(lg.m_128471_("all"), strings(lg.m_128437_("kinds", 8)), lg.m_128451_("lines"));
        }

        CountView count = d.count();
        if (t.m_128441_("count")) {
            CompoundTag ct = t.m_128469_("count");
            count = new CountView(ct.m_128461_("title"), ct.m_128471_("newCounts"));
        }

        return new PanelSettings(named(Mode.class, t.m_128461_("mode"), Mode.TEXT),
                t.m_128441_("background") ? t.m_128451_("background") : d.background(),
                lines, image, t.m_128461_("placedBy"), t.m_128454_("revision"),
                loaded, staff, log, count).sanitised();
    }

    private static ListTag strings(List<String> values) {
        ListTag l = new ListTag();
        for (String s : values) l.add(StringTag.m_129297_(s));
        return l;
    }

    private static List<String> strings(ListTag l) {
        List<String> out = new ArrayList<>();
        for (Tag t : l) out.add(t.m_7916_());
        return out;
    }

    private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(name)) return e;
        }
        return fallback;
    }
}
