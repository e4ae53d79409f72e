package com.tortavik.bsp_server_utilities.talk;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Conversations between staff and a player, over any {@link TalkStore}.
 * <ul>
 * <li>a staff line opens a conversation when none is open;</li>
 * <li>whether the conversation ended while a line was written is answered by
 *     the insert itself.</li>
 * </ul>
 *
 * <p>Every method is given its time, so tests can run on clocks that stand
 * still.
 */
public final class TalkBook {
    private TalkBook() {
    }

    /** The longest line, in characters. */
    public static final int MAX_TEXT = 256;

    /** Ninety days: how long a line of conversation is kept before it is pruned. */
    public static final long KEEP_MS = 90L * 24 * 60 * 60 * 1000;

    /** How long a conversation without lines is left alone before pruning ends or drops it. */
    static final long OPENING_MS = 60 * 1000;

    /** The signed fields, in one fixed order, so they sign and verify the same way. */
    public static String signed(UnaryOperator<String> sign, String uid, long talk, UUID player, String name,
                                long at, String kind, String staff, String text, String server) {
        // The property order is the signed text. Reordering, renaming or adding a field changes
        // every signature.
        JsonObject o = new JsonObject();
        o.addProperty("type", "talk");
        o.addProperty("v", 1);
        o.addProperty("uid", uid);
        o.addProperty("talk", talk);
        o.addProperty("player", player.toString());
        o.addProperty("name", name);
        o.addProperty("at", at);
        o.addProperty("kind", kind);
        o.addProperty("staff", staff);
        o.addProperty("text", text);
        o.addProperty("server", server);
        String s = sign.apply(o.toString());
        // A null signature is stored as an empty string.
        return s == null ? "" : s;
    }

    /** The name as stored: at most 32 characters, trimmed before the line is signed. */
    static String clip(String name) {
        // The bound is in UTF-16 chars, not code points.
        return name.length() <= 32 ? name : name.substring(0, 32);
    }

    private static TalkStore.Line line(UnaryOperator<String> sign, long talk, UUID player, String name, long at,
                                       String kind, String staff, String text, String server) {
        // Each attempt gets a fresh uid, so a retried line never reuses one.
        String uid = UUID.randomUUID().toString();
        return new TalkStore.Line(0, uid, talk, player, at, kind, staff, text, server,
                signed(sign, uid, talk, player, name, at, kind, staff, text, server));
    }

    /** What writing produced: the conversation, the line, and whether this one opened it. */
    public record Written(TalkStore.Talk talk, TalkStore.Line line, boolean opened) {
    }

    /**
     * Staff write. Opens the conversation in the same step when none exists.
     *
     * @throws Exception the store's own, when it fails.
     */
    public static Written staffWrites(TalkStore s, UUID player, String name, String staff, String text,
                                      long at, String server, UnaryOperator<String> sign) throws Exception {
        // The length is counted in UTF-16 chars.
        if (text.isEmpty() || text.length() > MAX_TEXT)
            throw new IllegalArgumentException("a line of 1 to " + MAX_TEXT + " characters");
        String by = clip(staff);
        // A conversation may end between finding it and inserting, so the
        // insert is refused when its conversation has: then it is tried again,
        // three times in all.
        for (int tries = 0; ; tries++) {
            TalkStore.Talk before = s.openTalk(player);
            TalkStore.Talk t = before != null ? before
                    : s.openOrCreateTalk(player, name, at, by);
            // Opened here only when none was open and this call created it.
            boolean opened = before == null && t.openedAt() == at && t.openedBy().equals(by);

            TalkStore.Line l = line(sign, t.id(), player, name, at, "staff", by, text, server);
            if (s.insertTalkLine(l, true)) {
                s.touchTalk(t.id(), "staff", at, name);
                // Re-read so the caller sees the touched record; if it cannot be read, the earlier
                // one is returned.
                TalkStore.Talk now = s.talk(t.id());
                return new Written(now != null ? now : t, l, opened);
            }
            if (tries >= 2) throw new IllegalStateException("the conversation kept ending while a line was written");
        }
    }

    /**
     * Player writes, into a still-open conversation. None open means the caller
     * has nothing to send, and nothing was written.
     */
    public static @Nullable Written playerWrites(TalkStore s, UUID player, String name, String text, long at,
                                                 String server, UnaryOperator<String> sign) throws Exception {
        if (text.isEmpty() || text.length() > MAX_TEXT)
            throw new IllegalArgumentException("a line of 1 to " + MAX_TEXT + " characters");
        TalkStore.Talk t = s.openTalk(player);
        // No open conversation: nothing is written and the caller sends nothing.
        if (t == null) return null;
        TalkStore.Line l = line(sign, t.id(), player, name, at, "player", "", text, server);
        // The insert is refused when the conversation closed while the line was written.
        if (!s.insertTalkLine(l, true)) return null;
        s.touchTalk(t.id(), "player", at, name);
        TalkStore.Talk now = s.talk(t.id());
        return new Written(now != null ? now : t, l, false);
    }

    /** Ends the conversation and leaves its line; null when none was open. */
    public static @Nullable Written end(TalkStore s, UUID player, String staff, long at, String server,
                                        UnaryOperator<String> sign) throws Exception {
        TalkStore.Talk t = s.openTalk(player);
        return t == null ? null : endTalk(s, t, staff, at, server, sign);
    }

    // Ends the conversation if it is still open, and writes its end line.
    private static @Nullable Written endTalk(TalkStore s, TalkStore.Talk t, String staff, long at, String server,
                                             UnaryOperator<String> sign) throws Exception {
        String by = clip(staff);
        // False means another call ended it first. Then no end line is written and null is
        // returned.
        if (!s.endTalk(t.id(), at, by)) return null;
        TalkStore.Line l = line(sign, t.id(), t.player(), t.name(), at, "end", by, "", server);
        // The insert's result is not checked. The conversation has already been ended above either
        // way.
        s.insertTalkLine(l, false);
        TalkStore.Talk now = s.talk(t.id());
        return new Written(now != null ? now : t, l, false);
    }

    /** What one round of maintenance dealt with. */
    public record Pruned(int lines, List<Written> ended, int dropped) {
    }

    /**
     * Lines older than {@link #KEEP_MS} go; a conversation left without lines is
     * ended when still open, and dropped when it ended before the cutoff.
     *
     * @throws Exception the store refused something; everything up to that
     *         point stays done.
     */
    public static Pruned prune(TalkStore s, long now, String server, UnaryOperator<String> sign) throws Exception {
        // Lines older than now minus 90 days go.
        int lines = s.pruneTalkLines(now - KEEP_MS);

        List<Written> ended = new ArrayList<>();
        List<Long> drop = new ArrayList<>();
        // The one-minute cutoff spares a conversation just opened whose first line is still being
        // written.
        for (TalkStore.Talk t : s.talksWithoutLines(now - OPENING_MS)) {
            if (t.open()) {
                // Ended by pruning, so no staff name is recorded.
                Written w = endTalk(s, t, "", now, server, sign);
                if (w != null) ended.add(w);
            } else if (t.endedAt() < now - OPENING_MS) {
                drop.add(t.id());
            }
        }
        // The delete is called even when nothing is to be dropped.
        s.deleteTalks(drop);
        return new Pruned(lines, ended, drop.size());
    }

    /** One player's conversations, with their lines. */
    public record History(List<TalkStore.Talk> talks, List<TalkStore.Line> lines) {
        public @Nullable TalkStore.Talk open() {
            // The first open conversation, in the order talksOf returns them.
            return talks.stream().filter(TalkStore.Talk::open).findFirst().orElse(null);
        }
    }

    public static History history(TalkStore s, UUID player) throws Exception {
        List<TalkStore.Talk> talks = s.talksOf(player);
        // The lines of all the conversations are fetched in one call.
        List<TalkStore.Line> lines = s.talkLines(talks.stream().map(TalkStore.Talk::id).toList());
        return new History(talks, lines);
    }

    /** What the player sees: the open conversation and nothing else. */
    public static History playerView(TalkStore s, UUID player) throws Exception {
        TalkStore.Talk t = s.openTalk(player);
        return t == null
                ? new History(List.of(), List.of())
                : new History(List.of(t), s.talkLines(List.of(t.id())));
    }
}
