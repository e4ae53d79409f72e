package com.tortavik.bsp_server_utilities.support;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.network.SupportLinkPacket;
import com.tortavik.bsp_server_utilities.network.SupportOpenPacket;
import com.tortavik.bsp_server_utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The support link and the support chat line.
 *
 * <p>A player opens the link; staff change it, and each change is recorded in
 * the action log as one entry with what changed.
 *
 * <p>With shared storage active, a change is written to storage first and
 * announced to the other servers second. A write that has not completed is
 * held in memory and retried. The newest revision wins everywhere.
 */
public final class SupportService {
    private SupportService() {}

    /** The notice kind a changed record is announced under. */
    public static final String KIND_SETTINGS = "support_settings";

    private static LongSupplier clock = System::currentTimeMillis;
    private static Consumer<SupportLinkPacket> toEveryone = p -> ServerUtilsNetwork.CHANNEL.send(
            PacketDistributor.ALL.noArg(), p);
    private static BiConsumer<ServerPlayer, SupportOpenPacket> opener = ServerUtilsNetwork::sendTo;

    public enum Outcome {SAVED, UNCHANGED, NOT_ALLOWED, BAD_LINK, BAD_CHAT_LINK}

    public record Result(Outcome outcome, SupportLinks.Problem problem, SupportSettings settings) {
        public boolean saved() {
            return outcome == Outcome.SAVED;
        }
    }

    // =================================================================
    //  Changing it
    // =================================================================

    public static SupportSettings settings(MinecraftServer server) {
        return SupportData.get(server).settings();
    }

    // Edits are whole snapshots: the menu and the command each know the record
    // they are changing and carry the parts they did not touch along, so
    // "change the link" never quietly rewrites the chat line.
    public static Result edit(MinecraftServer server, @Nullable ServerPlayer by, String byName,
                              String link, String sentence, String chatLink) {
        SupportSettings now = settings(server);
        // A null player is a console or server caller: the permission check is skipped and the
        // change is credited to byName.
        if (by != null && !Perms.canEdit(by)) return new Result(Outcome.NOT_ALLOWED, SupportLinks.Problem.OK, now);

        // Both links are checked before sanitising, because sanitised() would otherwise empty a
        // failing link without saying why.
        SupportLinks.Problem p = SupportLinks.check(link);
        if (p != SupportLinks.Problem.OK) return new Result(Outcome.BAD_LINK, p, now);
        p = SupportLinks.check(chatLink);
        if (p != SupportLinks.Problem.OK) return new Result(Outcome.BAD_CHAT_LINK, p, now);

        String who = by != null ? by.m_36316_().getName() : byName;
        // Revision 0 for now; save() assigns the real one.
        SupportSettings next = new SupportSettings(link, sentence, chatLink, who, clock.getAsLong(), 0)
                .sanitised();
        // sameAs ignores the changer, the time and the revision, so saving identical values
        // writes, logs and sends nothing.
        if (next.sameAs(now)) return new Result(Outcome.UNCHANGED, SupportLinks.Problem.OK, now);
        next = save(server, next);
        // The log line compares against the record as saved, after sanitation.
        log(server, by, byName, changes(now, next));
        return new Result(Outcome.SAVED, SupportLinks.Problem.OK, next);
    }

    public static Result editLink(MinecraftServer server, @Nullable ServerPlayer by, String byName, String link) {
        SupportSettings s = settings(server);
        return edit(server, by, byName, link, s.sentence(), s.chatLink());
    }

    public static Result editSentence(MinecraftServer server, @Nullable ServerPlayer by, String byName,
                                      String sentence) {
        SupportSettings s = settings(server);
        return edit(server, by, byName, s.link(), sentence, s.chatLink());
    }

    public static Result editChatLink(MinecraftServer server, @Nullable ServerPlayer by, String byName,
                                      String chatLink) {
        SupportSettings s = settings(server);
        return edit(server, by, byName, s.link(), s.sentence(), chatLink);
    }

    public static Result clear(MinecraftServer server, @Nullable ServerPlayer by, String byName) {
        return edit(server, by, byName, "", "", "");
    }

    /** A clean line for the action log; clearing everything reads that way too. */
    static String changes(SupportSettings was, SupportSettings now) {
        if (now.link().isEmpty() && now.sentence().isEmpty() && now.chatLink().isEmpty())
            return "cleared the support link and the support chat line";
        List<String> parts = new ArrayList<>();
        if (!was.link().equals(now.link()))
            parts.add(now.link().isEmpty() ? "removed the support link"
                    : "set the support link to " + now.link());
        if (!was.sentence().equals(now.sentence()))
            parts.add(now.sentence().isEmpty() ? "removed the support chat line"
                    : "set the support chat line to \"" + now.sentence() + "\"");
        if (!was.chatLink().equals(now.chatLink()))
            parts.add(now.chatLink().isEmpty()
                    ? "set the support chat line to use the support link"
                    : "set the support chat line's link to " + now.chatLink());
        return String.join("; ", parts);
    }

    // Local first, then storage and the notice. Clients are sent the link only
    // when it changed.
    private static SupportSettings save(MinecraftServer server, SupportSettings s) {
        SupportData data = SupportData.get(server);
        SupportSettings was = data.settings();
        // Revisions only ever rise, even when the clock stands still or goes back. With clock 1000
        // and previous revision 1000, the new revision is 1001; with clock 5000, it is 5000.
        SupportSettings next = s.withRevision(Math.max(clock.getAsLong(), was.revision() + 1));
        // This server sees the change at once, whether or not the shared write later succeeds.
        data.setSettings(next);
        Storage st = Storage.active();
        if (st != null) {
            // The write is queued, not awaited; the notice goes out without waiting for it.
            write(st, next);
            st.publish(KIND_SETTINGS, next.encode());
        }
        // Clients are only sent the link, so a change to the sentence or the chat link alone
        // broadcasts nothing.
        if (!was.link().equals(next.link())) sendToAll(next);
        return next;
    }

    // The latest record whose write to storage has not completed; cleared once
    // that write succeeds.
    @Nullable
    private static volatile SupportSettings unwritten;
    private static long lastRetry;
    /** How often a held write is tried again while Storage is active. */
    private static final long RETRY_MS = 60_000L;

    private static void write(Storage st, SupportSettings s) {
        // The record is held before the write is queued, so a write that fails or never runs is
        // retried by tick.
        synchronized (SupportService.class) {
            unwritten = s;
        }
        st.submit(() -> {
            st.backend().saveSupportSettings(s);
            // This is an identity check: a newer record held meanwhile keeps its hold when an
            // older write completes.
            synchronized (SupportService.class) {
                if (unwritten == s) unwritten = null;
            }
        });
    }

    /** Writes the held record again, at most once a minute. */
    public static void tick(MinecraftServer server) {
        SupportSettings s = unwritten;
        Storage st = Storage.active();
        // lastRetry starts at 0, so with the real clock the first retry is not delayed. After
        // that, retries are at least RETRY_MS apart.
        if (s == null || st == null || clock.getAsLong() - lastRetry < RETRY_MS) return;
        lastRetry = clock.getAsLong();
        // A local record at least as new as the held one is written instead.
        SupportSettings now = settings(server);
        // The local record can have moved on, for example through apply(). A newer revision there
        // is written in place of the held one.
        write(st, now.revision() >= s.revision() ? now : s);
    }

    public static boolean unwritten() {
        return unwritten != null;
    }

    /**
     * Takes a record from another server: newer wins, so two servers editing at
     * once still end up with the same link. Only a changed link goes out to
     * clients. A record we announced ourselves comes back here and is simply
     * not newer.
     */
    public static void apply(MinecraftServer server, SupportSettings shared) {
        SupportData data = SupportData.get(server);
        SupportSettings was = data.settings();
        // Equal revisions are ignored too. That drops our own echo, and on a tie the local record
        // stays.
        if (shared.revision() <= was.revision()) return;
        data.setSettings(shared);
        if (!was.link().equals(shared.link())) sendToAll(shared);
    }

    private static void log(MinecraftServer server, @Nullable ServerPlayer by, String byName, String text) {
        LogEntry e;
        if (by != null) {
            Optional<Staff.Role> role = ActionLog.tracked(by);
            // A player the action log does not track is logged under a fallback role.
            e = ActionLog.entryFor(by, role.orElse(new Staff.Role("", "Admin", 0xFFD23A)), "cmd", text);
        } else {
            e = ActionLog.entryForServer(byName, "cmd", text);
        }
        ActionLog.record(server, e);
    }

    // =================================================================
    //  Opening it
    // =================================================================

    /** Sends the open packet; false when there is no link, nothing opens. */
    public static boolean open(ServerPlayer player) {
        SupportSettings s = settings(player.f_8924_);
        // No link means no packet is sent.
        if (!s.hasLink()) return false;
        opener.accept(player, new SupportOpenPacket(s.link()));
        return true;
    }

    // =================================================================
    //  Clients
    // =================================================================

    public static SupportLinkPacket view(SupportSettings s) {
        return new SupportLinkPacket(s.link());
    }

    public static void sendTo(ServerPlayer player) {
        ServerUtilsNetwork.sendTo(player, view(settings(player.f_8924_)));
    }

    private static void sendToAll(SupportSettings s) {
        toEveryone.accept(view(s));
    }

    public static void onLogin(ServerPlayer player) {
        // Every player gets the current link on joining, since broadcasts only cover players
        // already online.
        sendTo(player);
    }

    /** A change made on another server, brought in by a storage notice. */
    public static void registerNotices() {
        Storage.on(KIND_SETTINGS, (srv, n) -> {
            SupportSettings s = SupportSettings.decode(n.payload());
            // A payload that does not decode is dropped.
            if (s != null) apply(srv, s);
        });
    }

    /**
     * Reconciles with the shared store on server start; a record written later
     * by another server arrives as a notice instead.
     */
    public static void onServerStarted(MinecraftServer server) {
        Storage s = Storage.active();
        if (s == null) return;
        // The record is read here, before the task is submitted, so the queued task reads nothing
        // from the server.
        SupportSettings mine = settings(server);
        s.submit(() -> {
            SupportSettings shared = s.backend().loadSupportSettings();
            // On equal revisions the else branch runs, and apply() ignores the tie.
            if (shared == null || mine.revision() > shared.revision()) {
                // Ours is newer or the store has none: write it, and announce
                // it when the store held an older one.
                s.backend().saveSupportSettings(mine);
                // When the store was empty, nothing is announced.
                if (shared != null) s.publish(KIND_SETTINGS, mine.encode());
            } else {
                // The stored record is applied on the server thread, not on the storage task.
                server.execute(() -> apply(server, shared));
            }
        });
    }

    // =================================================================
    //  Test support
    // =================================================================

    /** Injects the clock and the broadcast, so saves and the retry run offline and deterministic. */
    public static void useForTests(LongSupplier testClock, @Nullable Consumer<SupportLinkPacket> everyone) {
        clock = testClock;
        // The retry timer and the held record are reset, so each test starts with nothing pending.
        lastRetry = 0;
        unwritten = null;
        toEveryone = everyone != null ? everyone : p -> ServerUtilsNetwork.CHANNEL.send(
                PacketDistributor.ALL.noArg(), p);
    }

    /** Back to the real clock, broadcast and opener. */
    public static void useReal() {
        // Passing null restores the real broadcast.
        useForTests(System::currentTimeMillis, null);
        opener = ServerUtilsNetwork::sendTo;
    }

    public static void useOpenerForTests(BiConsumer<ServerPlayer, SupportOpenPacket> o) {
        opener = o;
    }

    /** Writes a record directly, without the save path. */
    public static void restoreForTests(MinecraftServer server, SupportSettings s) {
        SupportData.get(server).setSettings(s);
    }
}
