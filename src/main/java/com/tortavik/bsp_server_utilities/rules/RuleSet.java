/*
 * Models the server rulebook and the gate's heading, intro and leave texts as an immutable value,
 * and the with-methods return changed copies. sanitised and clean bring any value within the MAX_
 * limits. load always sanitises what it reads, so data from NBT is clamped even if it was saved
 * unclamped. save and load share the keys heading, intro, leave, version, revision and rules, and
 * each rule is a compound of title and text.
 */
package com.tortavik.bsp_server_utilities.rules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The server's rulebook plus the flow's own messages. Immutable: every change produces
 *  a new value; NBT round-trips through {@link CompoundTag} here. */
public record RuleSet(String heading, String intro, String leaveMessage, List<Rule> rules,
                      int version, long revision) {

    public static final int MAX_RULES = 20;
    public static final int MAX_TITLE = 48;
    public static final int MAX_TEXT = 400;
    public static final int MAX_HEADING = 32;
    public static final int MAX_INTRO = 160;
    public static final int MAX_LEAVE = 160;

    public static final String DEFAULT_HEADING = "Server rules";
    public static final String DEFAULT_INTRO = "Tick each rule to show you have read it, then press AGREE.";
    public static final String DEFAULT_LEAVE = "You need to agree to the rules to play. Come back any time.";

    public record Rule(String title, String text) {
    }

    /**
     * Copying makes the rule list unmodifiable whatever list the caller passes in. List.copyOf
     * throws on a null list or a null element.
     */
    public RuleSet {
        rules = List.copyOf(rules);
    }

    public static RuleSet defaults() {
        return new RuleSet(DEFAULT_HEADING, DEFAULT_INTRO, DEFAULT_LEAVE, List.of(), 1, 0L);
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    /** Clamp everything to the limits and drop rules with a blank title. */
    public RuleSet sanitised() {
        // Rules are filtered in order. A title that cleans to empty is dropped before the cap is
        // checked, so blank entries never use up one of the MAX_RULES slots, and once 20 rules are
        // kept the rest are skipped. A blank heading falls back to the default, but a blank intro
        // or leave message stays empty. A version below 1 is raised to 1, and the revision is kept
        // as it is.
        List<Rule> out = new ArrayList<>();
        for (Rule r : rules) {
            String title = clean(r.title(), MAX_TITLE, true);
            if (title.isEmpty() || out.size() >= MAX_RULES) {
                continue;
            }
            out.add(new Rule(title, clean(r.text(), MAX_TEXT, false)));
        }
        String h = clean(heading, MAX_HEADING, true);
        return new RuleSet(
                h.isEmpty() ? DEFAULT_HEADING : h,
                clean(intro, MAX_INTRO, false),
                clean(leaveMessage, MAX_LEAVE, false),
                out, Math.max(1, version), revision);
    }

    public RuleSet withRules(List<Rule> newRules) {
        return new RuleSet(heading, intro, leaveMessage, newRules, version, revision);
    }

    public RuleSet withTexts(String newHeading, String newIntro, String newLeave) {
        return new RuleSet(newHeading, newIntro, newLeave, rules, version, revision);
    }

    public RuleSet withVersion(int newVersion) {
        return new RuleSet(heading, intro, leaveMessage, rules, newVersion, revision);
    }

    public RuleSet withRevision(long newRevision) {
        return new RuleSet(heading, intro, leaveMessage, rules, version, newRevision);
    }

    /** Strip section signs (formatting codes) and control characters; newlines survive only in
     *  multi-line fields. {@code null} in, empty string out. */
    static String clean(String s, int max, boolean oneLine) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' && !oneLine) {
                b.append('\n');
            } else if ((Character.isISOControl(c) || c == '§')) {
                b.append(c == '\n' || c == '\t' ? ' ' : "");
            } else {
                b.append(c);
            }
        }
        String t = b.toString().strip();
        // Truncation counts UTF-16 chars, and the result is stripped again so a cut that lands on
        // spaces leaves no trailing whitespace. For example, max 5 on "ab   cd" gives "ab   " and
        // then "ab".
        return t.length() > max ? t.substring(0, max).strip() : t;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("heading", heading);
        tag.m_128359_("intro", intro);
        tag.m_128359_("leave", leaveMessage);
        tag.m_128405_("version", version);
        tag.m_128356_("revision", revision);
        ListTag list = new ListTag();
        for (Rule r : rules) {
            CompoundTag rt = new CompoundTag();
            rt.m_128359_("title", r.title());
            rt.m_128359_("text", r.text());
            list.add(rt);
        }
        tag.m_128365_("rules", list);
        return tag;
    }

    public static RuleSet load(CompoundTag tag) {
        List<Rule> rules = new ArrayList<>();
        // 10 = compound tag type
        for (Tag t : tag.m_128437_("rules", 10)) {
            // The cast holds because the list was requested with the compound element type.
            CompoundTag rt = (CompoundTag) t;
            rules.add(new Rule(rt.m_128461_("title"), rt.m_128461_("text")));
        }
        // Sanitising here clamps all stored text and raises a version below 1 to 1 before the
        // value is used.
        return new RuleSet(tag.m_128461_("heading"), tag.m_128461_("intro"),
                tag.m_128461_("leave"), rules, tag.m_128451_("version"), tag.m_128454_("revision")).sanitised();
    }
}
