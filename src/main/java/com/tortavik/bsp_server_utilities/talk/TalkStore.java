package com.tortavik.bsp_server_utilities.talk;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Conversation storage: talks with players and their lines.
 */
public interface TalkStore {

    /**
     * Line kinds; a Talk's lastKind holds one of these, or is empty.
     */
    String KIND_STAFF = "staff";
    String KIND_PLAYER = "player";
    String KIND_END = "end";

    /** One conversation's state. {@code endedAt} zero means open. */
    record Talk(long id, UUID player, String name, long openedAt,
                String openedBy, long endedAt, String endedBy,
                long lastStaffAt, long lastPlayerAt, long toldAt,
                /* Kind of the last line; empty when none was recorded,
                 * and the stamps decide instead. */
                String lastKind) {

        /**
         * Zero is reserved for "not ended".
         */
        public boolean open() {
            return endedAt == 0;
        }

        /** The last word was staff's. */
        public boolean waitingOnPlayer() {
            // With no recorded kind, the later stamp decides; equal stamps mean neither side is
            // waited on.
            return lastKind.isEmpty()
                    ? lastStaffAt > lastPlayerAt
                    : lastKind.equals(KIND_STAFF);
        }

        /** The last word was the player's: staff are what they wait for. */
        public boolean waitingOnStaff() {
            return lastKind.isEmpty()
                    ? lastPlayerAt > lastStaffAt
                    : lastKind.equals(KIND_PLAYER);
        }

        /** A staff line came after the player was last told. */
        public boolean untold() {
            // Example: lastStaffAt 5000 and toldAt 4000 gives true; equal stamps give false.
            return lastStaffAt > toldAt;
        }
    }

    /** One line of a talk. */
    record Line(long id, String uid, long talk, UUID player, long at,
                String kind, String staff, String text, String server,
                String line) {
    }

    /** The player's open talk, if any. */
    @Nullable Talk openTalk(UUID player) throws Exception;

    /** The player's open talk, created when there is none. */
    Talk openOrCreateTalk(UUID player, String name, long at, String by)
            throws Exception;

    /** A talk by id. */
    @Nullable Talk talk(long id) throws Exception;

    /** Every talk held with the player. */
    List<Talk> talksOf(UUID player) throws Exception;

    /** Every open talk. */
    List<Talk> openTalks() throws Exception;

    /** Appends a line to its talk. */
    boolean insertTalkLine(Line line, boolean allowOpen) throws Exception;

    /** Stamps the talk with its newest line's time and kind, and its name when one is given. */
    void touchTalk(long talk, String kind, long at, String name)
            throws Exception;

    /** Ends the talk. False when there was no open one. */
    boolean endTalk(long talk, long at, String by) throws Exception;

    /** Records when the player was told of the talk. */
    void talkTold(long talk, long at) throws Exception;

    /** The lines for these ids. */
    List<Line> talkLines(List<Long> ids) throws Exception;

    /** Drops lines older than the cutoff; returns how many went. */
    int pruneTalkLines(long cutoff) throws Exception;

    /** The talks with no lines left. */
    List<Talk> talksWithoutLines(long cutoff) throws Exception;

    /** Removes these talks. */
    void deleteTalks(List<Long> ids) throws Exception;
}
