package com.tortavik.bsp_server_utilities.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The judgment of one client-check report: what the block list caught, what
 * differs from the trusted setup, and whether the player is exempt.
 */
public record Verdict(
        // mods, resource packs, the stone check and the shader caught by the block list
        List<Item> refuse,
        /** mods the client reported that the trusted setup doesn't have */
        List<String> notTrustedMods,
        /** mod ids on both sides whose jars hash differently */
        List<String> fileDiffers,
        /** pack names the trusted setup doesn't have */
        List<String> notTrustedPacks,
        /** the client reported a high brightness setting */
        boolean brightness,
        /** mod ids the server was given that the client never reported */
        List<String> hidden,
        /** the player is on the exempt list: the facts are kept, but
         *  {@link #refused()} stays false */
        boolean exempt) {

    public enum What { MOD, PACK, STONE, SHADER }

    /** a refused hit: the caught name and which check caught it */
    public record Item(String name, What what) {}

    public static final Verdict CLEAN = new Verdict(List.of(), List.of(), List.of(), List.of(), false, List.of(), false);

    /**
     * List.copyOf gives the record its own unmodifiable lists, so later changes to the caller's
     * lists never reach a verdict, and encode and equals see fixed contents. A null list or null
     * element throws here.
     */
    public Verdict {
        refuse = List.copyOf(refuse);
        notTrustedMods = List.copyOf(notTrustedMods);
        fileDiffers = List.copyOf(fileDiffers);
        notTrustedPacks = List.copyOf(notTrustedPacks);
        hidden = List.copyOf(hidden);
    }

    /** a block hit on a player who isn't exempt */
    public boolean refused() { return !refuse.isEmpty() && !exempt; }

    /** how many of the flag fields are set; a CLEAN verdict counts zero */
    public int flagCount() {
        // This counts fields, not entries. Three hidden mods and nothing else count 1, and a fully
        // flagged verdict counts 6. The exempt flag never counts.
        int n = refuse.isEmpty() ? 0 : 1;
        n += notTrustedMods.isEmpty() ? 0 : 1;
        n += fileDiffers.isEmpty() ? 0 : 1;
        n += notTrustedPacks.isEmpty() ? 0 : 1;
        n += brightness ? 1 : 0;
        n += hidden.isEmpty() ? 0 : 1;
        return n;
    }

    /**
     * Judge one client report against the rules and the trusted setup.
     *
     * @param forgeMods  mod ids to compare with the reported ones; any the
     *                   client didn't report are listed as hidden
     * @param playerName who's being judged, for the exempt check
     */
    public static Verdict judge(ClientReport r, List<String> forgeMods, CheckRules rules,
                                @Nullable TrustedSetup setup, String playerName) {
        // A set, so a mod caught twice collapses into one Item, since records compare by name and
        // kind. Linked, so items keep the order they were found in.
        Set<Item> refuse = new LinkedHashSet<>();
        List<String> notTrusted = new ArrayList<>();
        List<String> differs = new ArrayList<>();
        List<String> packs = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        Set<String> reported = new HashSet<>();

        for (ClientReport.Mod m : r.mods()) {
            reported.add(m.id());
            if (blockedMod(rules, m.id(), m.name())) refuse.add(new Item(m.id(), What.MOD));
            if (setup != null) {
                ClientReport.Mod t = setup.mod(m.id());
                if (t == null) notTrusted.add(m.id());
                else if (!t.sha1().isEmpty() && !m.sha1().isEmpty() && !t.sha1().equals(m.sha1()))
                    differs.add(m.id());
            }
        }
        // mods known on the other list but not reported are hidden; the same
        // block list judges them
        for (String id : forgeMods)
            if (!reported.contains(id)) {
                hidden.add(id);
                // A hidden mod has no display name, so only a MOD entry or a word in its id can
                // catch it, and only an allow entry for its id can spare it.
                if (blockedMod(rules, id, "")) refuse.add(new Item(id, What.MOD));
            }

        for (ClientReport.Pack p : r.packs()) {
            if (blockedPack(rules, p)) refuse.add(new Item(p.name(), What.PACK));
            if (setup != null && !setup.hasPack(p)) packs.add(p.name());
        }
        // A failed stone check is refused whatever the allow list says.
        if (!r.stonePassed()) refuse.add(new Item(r.stonePack(), What.STONE));
        // a shader is refused only by a blocked word in its name
        if (!r.shader().isEmpty() && !rules.isAllowed(r.shader()) && hasWord(rules, r.shader()))
            refuse.add(new Item(r.shader(), What.SHADER));

        // Only these two lists are sorted into natural order. Packs and hidden keep their report
        // order.
        notTrusted.sort(null);
        differs.sort(null);
        // Exempt players keep their full refuse list. Only refused() reads the exempt flag.
        return new Verdict(new ArrayList<>(refuse), notTrusted, differs, packs,
                r.brightnessHigh(), hidden, rules.isExempt(playerName));
    }

    /**
     * Does the block list catch this mod? An allow entry for the id or the
     * display name wins. Otherwise it is caught by:
     *  1. a MOD entry naming the id exactly (lowercased), or
     *  2. a WORD entry contained in the id or the display name.
     */
    static boolean blockedMod(CheckRules rules, String id, String name) {
        // Allow is checked before any block entry, so an allowed id or name is never caught, even
        // by an exact MOD entry.
        if (rules.isAllowed(id) || (!name.isEmpty() && rules.isAllowed(name)))
            return false;

        String lid = id.toLowerCase(Locale.ROOT);
        for (CheckRules.Entry e : rules.block()) {
            // The id is lowercased but the entry value is not, so a MOD entry with capitals never
            // matches.
            if (e.kind() == CheckRules.Kind.MOD && e.value().equals(lid)) return true;
        }

        return hasWord(rules, id) || (!name.isEmpty() && hasWord(rules, name));
    }

    /**
     * A resource pack is blocked by a PACK entry matching its sha1, or, unless
     * its name or id is allowed, by a blocked word in either.
     */
    static boolean blockedPack(CheckRules rules, ClientReport.Pack p) {
        for (CheckRules.Entry e : rules.block()) {
            // The sha1 entries are checked before the allow list, so a pack blocked by hash stays
            // blocked even when its name is allowed. A pack with no sha1 can only be caught by a
            // word.
            if (e.kind() == CheckRules.Kind.PACK && !p.sha1().isEmpty() && e.value().equals(p.sha1())) return true;
        }
        if (rules.isAllowed(p.name()) || rules.isAllowed(p.id())) return false;
        return hasWord(rules, p.name()) || hasWord(rules, p.id());
    }

    static boolean hasWord(CheckRules rules, String text) {
        // Only the text is lowercased, so a WORD entry must already be lowercase to match.
        String t = text.toLowerCase(Locale.ROOT);
        for (CheckRules.Entry e : rules.block())
            if (e.kind() == CheckRules.Kind.WORD && t.contains(e.value())) return true;
        return false;
    }

    // control characters as separators, so names with spaces or punctuation
    // don't break the structure
    private static final String SEP = "\u001F";   // between fields
    private static final String ITEM = "\u001E";   // within a list field
    private static final String FIELD = "\u001D"; // within list entry

    public String encode() {
        List<String> items = new ArrayList<>();
        // Each item encodes as its kind name, then FIELD, then the caught name. decode splits on
        // FIELD to read the pair back.
        for (Item i : refuse) items.add(i.what().name() + FIELD + clean(i.name()));
        return String.join(SEP,
                String.join(ITEM, items),
                join(notTrustedMods),
                join(fileDiffers),
                join(notTrustedPacks),
                Boolean.toString(brightness),
                join(hidden),
                Boolean.toString(exempt));
    }

    /** drops the separator characters from a reported name so it can't break the structure */
    private static String clean(String s) {
        return s.replace(SEP, "").replace(ITEM, "").replace(FIELD, "");
    }

    private static String join(List<String> l) {
        return String.join(ITEM, l.stream().map(Verdict::clean).toList());
    }

    /** Strict on the field count: anything other than seven fields, or an
     *  unknown item kind, decodes to null. Malformed items are skipped. */
    @Nullable
    public static Verdict decode(String s) {
        // A limit of -1 keeps empty fields, so a verdict with empty lists still splits into
        // exactly seven parts.
        String[] f = s.split(SEP, -1);
        if (f.length != 7) return null;
        try {
            List<Item> items = new ArrayList<>();
            for (String i : list(f[0])) {
                String[] p = i.split(FIELD, -1);
                // An item that doesn't split into two parts is skipped. An unknown kind makes
                // valueOf throw, which fails the whole decode.
                if (p.length == 2) items.add(new Item(p[1], What.valueOf(p[0])));
            }
            return new Verdict(items, list(f[1]), list(f[2]), list(f[3]),
                    Boolean.parseBoolean(f[4]), list(f[5]), Boolean.parseBoolean(f[6]));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<String> list(String s) {
        // An empty field is an empty list, not a list holding one empty string.
        return s.isEmpty() ? List.of() : List.of(s.split(ITEM, -1));
    }
}
