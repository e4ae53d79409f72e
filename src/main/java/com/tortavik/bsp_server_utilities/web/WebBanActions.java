/*
 * Checks each panel ban request on the calling thread, then passes its database step to the
 * storage thread through onStorage, whose future completes back on the server thread. Each action
 * returns at once an ok Answer that carries the pending future; the future later yields the real
 * Answer. On success the result goes into the WebBans cache, its id is published under
 * "bans_changed", and an ActionLog entry is written. The lookup, clock and staffCheck hooks are
 * shared static state that tests replace through useForTests and useStaffForTests.
 */
package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.LongSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Ban, unban and ban edits requested from the web panel. Only the
 * panel ranks ADMIN and OWNER may act, and only the OWNER acts on
 * staff. Database work runs on the storage thread; the results are
 * applied on the server thread.
 *
 * Request fields: "ban", "player", "name", "lengthMs" (0 = forever),
 * "reason" (up to MAX_REASON characters), "note" (up to MAX_NOTE).
 */
public final class WebBanActions {

    /**
     * The reason is measured after Broadcast.clean and strip, in UTF-16 chars, and must be 1 to
     * 160 long.
     */
    public static final int MAX_REASON = 160;
    public static final int MAX_NOTE = 500;
    /**
     * 3650 days is 315,360,000,000 ms, which is more than an int can hold, so the long literal
     * keeps the product from overflowing.
     */
    public static final long MAX_LENGTH = 3650L * 86_400_000L;

    // Replaceable in tests.
    private static BiFunction<MinecraftServer, UUID, ServerPlayer> lookup =
            (s, id) -> s.m_6846_().m_11259_(id);
    /**
     * Stamps the ban start, the edit time and the moment used for the active check.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static BiPredicate<MinecraftServer, UUID> staffCheck = WebBanActions::onRoster;

    private static final String NOT_ALLOWED = "Bans are for Admins and Owners.";
    private static final String NO_STORAGE = "Bans need the shared database: this server keeps its records alone.";

    private WebBanActions() {}

    /** Normalises line breaks, turns §, control and format characters
     *  (except newlines) into spaces, and strips the ends. */
    public static String cleanNote(String raw) {
        // CRLF must become LF before lone CRs are replaced, or "a\r\nb" would turn into two
        // newlines instead of one.
        String t = raw.replace("\r\n", "\n").replace('\r', '\n').replace('§', ' ');
        StringBuilder b = new StringBuilder(t.length());
        // Works on code points so surrogate pairs stay whole; a tab or a FORMAT character such as
        // a zero-width joiner becomes a space, while '\n' is kept.
        t.codePoints().forEach(c ->
                b.appendCodePoint(c == '\n' ? c : Character.isISOControl(c)
                        || Character.getType(c) == Character.FORMAT ? ' ' : c));
        return b.toString().strip();
    }

    /**
     * The rank is read from the request itself; a missing rank reads "" and is refused.
     */
    private static boolean admin(JsonObject request) {
        String r = str(request, "rank");
        return r.equals("ADMIN") || r.equals("OWNER");
    }

    /**
     * The step runs on the storage thread, and both the value and any exception are handed back
     * through server.execute, so stages chained with handle run on the server thread.
     */
    private static <T> CompletableFuture<T> onStorage(MinecraftServer server, Storage s,
                                                      Callable<T> step) {
        CompletableFuture<T> out = new CompletableFuture<>();
        s.submit(() -> {
            try {
                T v = step.call();
                server.execute(() -> out.complete(v));
            } catch (Exception e) {
                server.execute(() -> out.completeExceptionally(e));
            }
        });
        return out;
    }

    /** Places a network ban, kicks the player if online here, and logs it. */
    public static WebActions.Answer ban(MinecraftServer server, JsonObject request,
                                        String id, String by) {
        Storage s = Storage.active();
        UUID who = uuid(str(request, "player"));
        String reason = Broadcast.clean(str(request, "reason")).strip();
        String note = cleanNote(str(request, "note"));
        String name = str(request, "name");
        long length = number(request, "lengthMs");
        // The checks run in order and the first failure gives the message. With lengthMs 30_000
        // the answer is the minute-to-ten-years message, 0 passes as permanent, and a missing
        // value (-2) fails the range check.
        String why = !admin(request) ? NOT_ALLOWED
                : s == null ? NO_STORAGE
                : who == null || !name.matches("[A-Za-z0-9_]{1,16}") ? "No such player."
                : reason.isEmpty() || reason.length() > MAX_REASON
                ? "A reason of 1 to " + MAX_REASON + " characters (they see it)."
                : note.length() > MAX_NOTE ? "The note is longer than " + MAX_NOTE + " characters."
                : length != 0L && (length < 60_000L || length > MAX_LENGTH)
                ? "A ban lasts from a minute to ten years, or for good." : null;
        // The staff check runs only after every other check has passed and only when the rank is
        // not OWNER.
        if (why == null && !str(request, "rank").equals("OWNER") && staff(server, who))
            why = name + " is staff: only the Owner bans staff.";
        if (why != null) return new WebActions.Answer(id, false, why);
        long now = clock.getAsLong();
        // untilMs is 0 for a permanent ban and now + length otherwise; the id 0 is replaced by the
        // id that insertBan returns.
        StorageBackend.Ban draft = new StorageBackend.Ban(0, who, name, reason, note, by, now,
                length == 0 ? 0 : now + length, 0, "", 0);
        return new WebActions.Answer(id, true, "", null,
                onStorage(server, s, () -> s.backend().insertBan(draft)).handle((banId, t) -> {
                    if (t != null) {
                        return new WebActions.Answer(id, false,
                                "The ban could not be written: " + WebActions.cause(t));
                    }
                    // Rebuilds the ban with its real id so the cache and the kick screen show it.
                    StorageBackend.Ban b = new StorageBackend.Ban(banId, who, name, reason, note,
                            by, now, draft.untilMs(), 0, "", 0);
                    WebBans.put(b);
                    s.publish("bans_changed", String.valueOf(banId));
                    // Only a player online on this server is kicked; the reply says whether they
                    // left.
                    ServerPlayer p = lookup.apply(server, who);
                    if (p != null)
                        ProxyKick.kick(p, WebBans.screen(b));
                    String len = length == 0 ? "permanent" : WebBans.left(length);
                    ActionLog.record(server, ActionLog.entryForServer(by + " (panel)", "cmd",
                            "ban " + name + " (" + len + "): " + reason));
                    JsonObject data = new JsonObject();
                    data.addProperty("ban", banId);
                    return new WebActions.Answer(id, true,
                            name + " is banned from the network (" + len + ")"
                                    + (p != null ? " and has left it." : "."), data, null);
                }));
    }

    /** Lifts the ban with the given id, but only if it belongs to the
     *  given player. */
    public static WebActions.Answer unban(MinecraftServer server, JsonObject request,
                                          String id, String by) {
        Storage s = Storage.active();
        // A missing or non-numeric "ban" reads as -2 and is refused by the banId <= 0 test.
        long banId = number(request, "ban");
        UUID who = uuid(str(request, "player"));
        // When several checks fail, the message is picked in this order: rank, then storage, then
        // "No such ban.".
        if (!admin(request) || s == null || banId <= 0L || who == null)
            return new WebActions.Answer(id, false, !admin(request) ? NOT_ALLOWED
                    : s == null ? NO_STORAGE : "No such ban.");
        // Only the Owner lifts a ban on staff.
        if (!str(request, "rank").equals("OWNER") && staff(server, who))
            return new WebActions.Answer(id, false,
                    "They are staff: only the Owner lifts a ban on staff.");
        long now = clock.getAsLong();
        return new WebActions.Answer(id, true, "", null, onStorage(server, s, () -> {
            // The stored ban must belong to the requested player, so an id that points at someone
            // else's ban lifts nothing.
            StorageBackend.Ban b = s.backend().ban(banId);
            return b != null && b.player().equals(who)
                    && s.backend().liftBan(banId, by, now) ? b : null;
        }).handle((b, t) -> {
            // A null ban with no exception covers a missing ban, a player mismatch, or liftBan
            // returning false; all three give the "lifted or ended" answer.
            if (t == null && b != null) {
                WebBans.forget(b.player(), b.id());
                WebBans.reload(server);
                s.publish("bans_changed", String.valueOf(banId));
                ActionLog.record(server, ActionLog.entryForServer(by + " (panel)", "cmd",
                        "unban " + b.name()));
                return new WebActions.Answer(id, true, b.name() + " may join again.");
            }
            return new WebActions.Answer(id, false, t != null
                    ? "The ban could not be lifted: " + WebActions.cause(t)
                    : "That ban was lifted or has ended already.");
        }));
    }

    /** Changes the reason, note and end of an active ban and stamps the
     *  change time. */
    public static WebActions.Answer edit(MinecraftServer server, JsonObject request,
                                         String id, String by) {
        Storage s = Storage.active();
        long banId = number(request, "ban");
        // -2 from a missing value fails the range check below, so only 0, -1 or 60_000..MAX_LENGTH
        // get through.
        long length = number(request, "lengthMs"); // 0 forever, -1 keeps the end
        UUID who = uuid(str(request, "player"));
        String reason = Broadcast.clean(str(request, "reason")).strip();
        String note = cleanNote(str(request, "note"));
        String why = !admin(request) ? NOT_ALLOWED
                : s == null ? NO_STORAGE
                : banId <= 0L || who == null ? "No such ban."
                : !str(request, "rank").equals("OWNER") && staff(server, who)
                ? "They are staff: only the Owner changes a ban on staff."
                : reason.isEmpty() || reason.length() > MAX_REASON
                ? "A reason of 1 to " + MAX_REASON + " characters (they see it)."
                : note.length() > MAX_NOTE ? "The note is longer than " + MAX_NOTE + " characters."
                : length != 0L && length != -1L && (length < 60_000L || length > MAX_LENGTH)
                ? "A ban lasts from a minute to ten years, or for good." : null;
        if (why != null) return new WebActions.Answer(id, false, why);
        long now = clock.getAsLong();
        return new WebActions.Answer(id, true, "", null, onStorage(server, s, () -> {
            StorageBackend.Ban b = s.backend().ban(banId);
            // Only a ban that is active now and belongs to the requested player can be edited;
            // anything else returns null.
            if (b == null || !b.activeAt(now) || !b.player().equals(who)) return null;
            // The new end counts from the edit time, not from the original start: with lengthMs
            // 3_600_000 the ban ends an hour after now, while -1 keeps b.untilMs().
            long until = length == -1L ? b.untilMs() : (length == 0 ? 0 : now + length);
            return s.backend().editBan(banId, until, reason, note, now)
                    ? new StorageBackend.Ban(banId, b.player(), b.name(), reason, note,
                    b.by(), b.atMs(), until, 0, "", now) : null;
        }).handle((b, t) -> {
            if (t == null && b != null) {
                // forget followed by put replaces the cached entry with the edited one.
                WebBans.forget(b.player(), b.id());
                WebBans.put(b);
                WebBans.reload(server);
                s.publish("bans_changed", String.valueOf(banId));
                // The text shows the time still left from now, so a kept end reports what remains
                // of it.
                String len = b.untilMs() == 0 ? "permanent"
                        : "ends in " + WebBans.left(b.untilMs() - now);
                ActionLog.record(server, ActionLog.entryForServer(by + " (panel)", "cmd",
                        "ban edit " + b.name() + " (" + len + "): " + reason));
                return new WebActions.Answer(id, true, b.name() + "'s ban was changed (" + len + ").");
            }
            return new WebActions.Answer(id, false, t != null
                    ? "The ban could not be changed: " + WebActions.cause(t)
                    : "That ban was lifted or has ended already.");
        }));
    }

    /** Staff if online here with a staff role, or on the staff roster. */
    private static boolean staff(MinecraftServer server, UUID who) {
        // The roster is asked only when the player is not online here with a staff role.
        ServerPlayer here = lookup.apply(server, who);
        return (here != null && Staff.roleOf(here).isPresent()) || staffCheck.test(server, who);
    }

    @Nullable
    private static UUID uuid(String s) {
        try {
            // An empty or malformed string throws IllegalArgumentException and reads as null,
            // which every action refuses.
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A missing or non-primitive field reads as "", which then fails the name, UUID or reason
     * checks.
     */
    private static String str(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** A missing or unreadable number reads as -2, which every check
     *  rejects, rather than 0 (which would mean a permanent ban). */
    private static long number(JsonObject json, String key) {
        try {
            // A missing key gives null and so a NullPointerException, and a non-numeric string
            // throws NumberFormatException; both are caught here.
            return json.get(key).getAsLong();
        } catch (RuntimeException e) {
            return -2L;
        }
    }

    private static boolean onRoster(MinecraftServer server, UUID who) {
        // Fetches the roster on every call and scans it for a matching id.
        return StaffDirectory.roster(server).stream().anyMatch(m -> m.id().equals(who));
    }

    public static void useForTests(@Nullable BiFunction<MinecraftServer, UUID, ServerPlayer> find,
                                   @Nullable LongSupplier testClock) {
        // Passing null puts back the real lookup or clock; staffCheck is always reset, so
        // useStaffForTests must be called afterwards.
        lookup = find != null ? find : (s, id) -> s.m_6846_().m_11259_(id);
        clock = testClock != null ? testClock : System::currentTimeMillis;
        staffCheck = WebBanActions::onRoster;
    }

    /** Replaces the staff roster check in tests. */
    public static void useStaffForTests(BiPredicate<MinecraftServer, UUID> test) {
        // This override stays until the next useForTests call.
        staffCheck = test;
    }
}
