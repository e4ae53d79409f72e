package com.tortavik.bsp_server_utilities.support;

import com.tortavik.bsp_server_utilities.players.PlayersSettings;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * The support link as stored.
 *
 * <p>{@code link} is the support link; {@code chatLink}, when set, replaces it
 * as the address of the support chat line. Only links that pass the check
 * survive sanitation.
 *
 * <p>{@code sentence} is the support chat line, at most {@link #MAX_SENTENCE}
 * characters.
 */
public record SupportSettings(String link, String sentence, String chatLink, String by, long atMs, long revision) {
    /** The longest chat line, in characters. */
    public static final int MAX_SENTENCE = 200;
    /** The longest remembered changer's name, in characters. */
    public static final int MAX_BY = 32;
    /** The marker for the link in the chat line. */
    public static final String LINK = "{link}";

    /**
     * Revision 0: any record that went through save() has a higher one, so it wins over NONE.
     */
    public static final SupportSettings NONE = new SupportSettings("", "", "", "", 0, 0);

    /** Unit separator: joins and splits the wire form. */
    private static final String SEP = "\u001F";

    /** Each field cleaned; a field that fails its check is emptied. */
    public SupportSettings sanitised() {
        // The revision passes through untouched. A negative time becomes 0.
        return new SupportSettings(
                cleanLink(link),
                cleanSentence(sentence),
                cleanLink(chatLink),
                PlayersSettings.clean(by, MAX_BY, ""),
                Math.max(0, atMs), revision);
    }

    /** Tidied form of a support link; empty when it fails the check. */
    public static String cleanLink(@Nullable String s) {
        String t = SupportLinks.tidy(s);
        return SupportLinks.check(t) == SupportLinks.Problem.OK ? t : "";
    }

    /** The chat line: format characters removed, bounded to {@link #MAX_SENTENCE}. */
    public static String cleanSentence(@Nullable String s) {
        // Characters of type FORMAT (Unicode Cf, such as zero-width marks) are removed before the
        // length bound is applied. Null stays null for clean() to handle.
        String t = s == null ? null : s.codePoints()
                .filter(c -> Character.getType(c) != Character.FORMAT)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        return PlayersSettings.clean(t, MAX_SENTENCE, "");
    }

    public boolean hasLink() {
        return !link.isEmpty();
    }

    /** Where the chat line points: the chat link when set, the support link otherwise. */
    public String chatAddress() {
        // An empty chat link falls back to the support link. Clearing the chat link therefore
        // keeps the chat line pointing at the support link.
        return chatLink.isEmpty() ? link : chatLink;
    }

    /** There is a line to send, and a link for it to point at. */
    public boolean hasChatLine() {
        return !sentence.isEmpty() && !chatAddress().isEmpty();
    }

    /** Two records that read the same to everyone, whatever the revision says. */
    public boolean sameAs(SupportSettings o) {
        // Only the three visible fields are compared; by, atMs and revision are not.
        return link.equals(o.link) && sentence.equals(o.sentence) && chatLink.equals(o.chatLink);
    }

    public SupportSettings withRevision(long r) {
        return new SupportSettings(link, sentence, chatLink, by, atMs, r);
    }

    /** The wire form: one string, for the notices to the other servers. */
    public String encode() {
        return String.join(SEP, link, sentence, chatLink, by, Long.toString(atMs), Long.toString(revision));
    }

    /** Sanitised again on the way in; null when the form is wrong. */
    @Nullable
    public static SupportSettings decode(String s) {
        // The limit -1 keeps trailing empty fields, so the field count stays six.
        String[] f = s.split(SEP, -1);
        if (f.length != 6) return null;
        try {
            // A decoded record is sanitised, so a link that fails the check arrives empty.
            return new SupportSettings(f[0], f[1], f[2], f[3],
                    Long.parseLong(f[4]), Long.parseLong(f[5])).sanitised();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("link", link);
        t.m_128359_("sentence", sentence);
        t.m_128359_("chatLink", chatLink);
        t.m_128359_("by", by);
        t.m_128356_("at", atMs);
        t.m_128356_("revision", revision);
        return t;
    }

    public static SupportSettings load(CompoundTag t) {
        // An empty tag, as in a world that has never saved one, reads as NONE.
        if (t.m_128456_()) return NONE;
        return new SupportSettings(
                t.m_128461_("link"),
                t.m_128461_("sentence"),
                t.m_128461_("chatLink"),
                t.m_128461_("by"),
                t.m_128454_("at"),
                t.m_128454_("revision")).sanitised();
    }
}
