// Stand-in for BSP-Core's BspBounties: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** The bounty board: open bounties by id and the closed ones. Answers come at once. */
public final class BspBounties {
    /** The placer of a bounty the server placed. */
    public static final UUID SERVER = new UUID(0L, 0L);

    static final long HOUR = 3_600_000L;
    /** The longest a bounty may run. */
    static final long LONGEST = 30 * 24 * HOUR;

    public record Hunter(UUID id, String name, long acceptedMs) {}

    /** coinTier -1 means pieces. */
    public record Info(String id, UUID target, String targetName, UUID placer, String placerName, int coinTier,
                       long amount, long bonus, long bonusEndsMs, long fee, long placedMs, long endsMs,
                       String notes, String serverId, List<Hunter> hunters) {
        Info withEnds(long ends) {
            return new Info(id, target, targetName, placer, placerName, coinTier, amount, bonus, bonusEndsMs, fee,
                    placedMs, ends, notes, serverId, hunters);
        }

        Info withNotes(String text) {
            return new Info(id, target, targetName, placer, placerName, coinTier, amount, bonus, bonusEndsMs, fee,
                    placedMs, endsMs, text, serverId, hunters);
        }
    }

    public record Closed(Info bounty, String ending, long closedMs, @Nullable UUID hunter,
                         @Nullable String hunterName, String by, boolean bonusPaid) {}

    public record Target(UUID id, String name, boolean online) {}

    /** "ok" or why not, and the bounty as it now stands. */
    public record Result(String key, @Nullable Info bounty) {}

    private static final Map<String, Info> OPEN = new LinkedHashMap<>();
    private static final List<Closed> HISTORY = new ArrayList<>();
    private static long lastId;

    private BspBounties() {}

    public static synchronized List<Info> open(MinecraftServer server) {
        return List.copyOf(OPEN.values());
    }

    public static synchronized List<Closed> history(MinecraftServer server) {
        return List.copyOf(HISTORY);
    }

    /** Online players whose name holds the search, ignoring case. */
    public static void players(MinecraftServer server, String search, Consumer<List<Target>> then) {
        String want = search.toLowerCase(Locale.ROOT);
        then.accept(server.m_6846_().m_11314_().stream()
                .filter(p -> p.m_36316_().getName().toLowerCase(Locale.ROOT).contains(want))
                .map(p -> new Target(p.m_20148_(), p.m_36316_().getName(), true)).toList());
    }

    /** Staff cannot have bounties on them: "staff"; else null. */
    @Nullable
    public static String targetRefusal(MinecraftServer server, UUID target, String name) {
        ServerPlayer online = server.m_6846_().m_11259_(target);
        return online != null && BspPlayers.isAdmin(online) ? "staff" : null;
    }

    /** A bounty placed by the server on the target. */
    public static synchronized void add(MinecraftServer server, String by, UUID target, String targetName,
                                        int coinTier, long amount, long bonus, long bonusWithinMs, long durationMs,
                                        String notes, Consumer<Result> then) {
        String refusal = targetRefusal(server, target, targetName);
        String key = refusal != null ? refusal
                : amount < (coinTier < 0 ? 1000 : 1) ? "price"
                : durationMs < HOUR || durationMs > LONGEST ? "time"
                : bonus < 0 || bonus > amount ? "bonus"
                : bonus > 0 && bonusWithinMs >= durationMs ? "bonus_time" : "ok";
        if (!key.equals("ok")) {
            then.accept(new Result(key, null));
            return;
        }
        long now = System.currentTimeMillis();
        Info info = new Info("b" + (++lastId), target, targetName, SERVER, "Server", coinTier, amount, bonus,
                bonus > 0 ? now + bonusWithinMs : 0, 0, now, now + durationMs, notes, BspBank.serverId(), List.of());
        OPEN.put(info.id(), info);
        then.accept(new Result("ok", info));
    }

    /** Off the board; with refund a player placer gets the reward and bonus back in pieces. */
    public static synchronized void remove(MinecraftServer server, String id, boolean refund, String by,
                                           Consumer<Result> then) {
        Info i = OPEN.remove(id);
        if (i == null) {
            then.accept(new Result("gone", null));
            return;
        }
        HISTORY.add(new Closed(i, "REMOVED", System.currentTimeMillis(), null, null, by, false));
        if (refund && !SERVER.equals(i.placer()) && i.coinTier() < 0) {
            BspBank.credit(server, i.placer(), i.amount() + i.bonus(), by, "bounty " + id + " removed", ok -> {});
        }
        then.accept(new Result("ok", i));
    }

    /** Later by addMs, never past the longest a bounty may run. */
    public static synchronized void extend(MinecraftServer server, String id, long addMs, String by,
                                           Consumer<Result> then) {
        Info i = OPEN.get(id);
        if (i == null) {
            then.accept(new Result("gone", null));
            return;
        }
        long latest = i.placedMs() + LONGEST;
        if (i.endsMs() >= latest) {
            then.accept(new Result("max", i));
            return;
        }
        Info longer = i.withEnds(Math.min(latest, i.endsMs() + Math.max(0, addMs)));
        OPEN.put(id, longer);
        then.accept(new Result("ok", longer));
    }

    public static synchronized void blankNotes(MinecraftServer server, String id, String by, Consumer<Result> then) {
        Info i = OPEN.get(id);
        if (i == null) {
            then.accept(new Result("gone", null));
            return;
        }
        Info blank = i.withNotes("");
        OPEN.put(id, blank);
        then.accept(new Result("ok", blank));
    }
}
