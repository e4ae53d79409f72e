// Stand-in for BSP-Core's BspBank: only the members this project calls.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.storage.NetworkConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Players' bank accounts: pieces, coins per tier and a log of rows. Answers come through the
 * callbacks, at once.
 */
public final class BspBank {
    public record Named(UUID id, String name) {}

    public record Account(UUID player, String name, long pieces, List<Integer> coins, boolean known) {}

    /** One log row; pieces is signed (+ in, - out), the *Left amounts are what can still be refunded. */
    public record Row(long id, long ms, String type, String with, String detail, long pieces, int coinTier,
                      int coinCount, String serverId, long refundedPieces, int refundedCoins, long refundOf,
                      long piecesLeft, int coinsLeft, boolean payment) {}

    private static final class Holder {
        String name = "";
        long pieces;
        final int[] coins = new int[BspCoins.tiers().size()];
        final List<Row> log = new ArrayList<>(); // oldest first
    }

    private static final Map<UUID, Holder> ACCOUNTS = new HashMap<>();
    private static long lastRow;

    private BspBank() {}

    /** This server's id on the network, empty when none is set. */
    static String serverId() {
        try {
            return NetworkConfig.SERVER_ID.get();
        } catch (RuntimeException notLoaded) {
            return "";
        }
    }

    private static Holder holder(MinecraftServer server, UUID player) {
        Holder h = ACCOUNTS.computeIfAbsent(player, p -> new Holder());
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) h.name = online.m_36316_().getName();
        return h;
    }

    /** Pays pieces into the player's account; then gets true. */
    public static synchronized void credit(MinecraftServer server, UUID player, long pieces, String with,
                                           String detail, Consumer<Boolean> then) {
        if (pieces <= 0) {
            then.accept(false);
            return;
        }
        Holder h = holder(server, player);
        h.pieces += pieces;
        h.log.add(new Row(++lastRow, System.currentTimeMillis(), "CREDIT", with, detail, pieces, -1, 0,
                serverId(), 0, 0, 0, pieces, 0, false));
        then.accept(true);
    }

    /** The account whose holder's name matches, ignoring case; null when none. */
    public static synchronized void findPlayer(MinecraftServer server, String name, Consumer<Named> then) {
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) {
            then.accept(new Named(online.m_20148_(), online.m_36316_().getName()));
            return;
        }
        String want = name.toLowerCase(Locale.ROOT);
        then.accept(ACCOUNTS.entrySet().stream()
                .filter(e -> e.getValue().name.toLowerCase(Locale.ROOT).equals(want))
                .map(e -> new Named(e.getKey(), e.getValue().name)).findFirst().orElse(null));
    }

    public static synchronized void account(MinecraftServer server, UUID player, Consumer<Account> then) {
        boolean known = ACCOUNTS.containsKey(player);
        Holder h = holder(server, player);
        then.accept(new Account(player, h.name, h.pieces, Arrays.stream(h.coins).boxed().toList(), known));
    }

    /** The player's log, newest first. */
    public static synchronized void log(MinecraftServer server, UUID player, Consumer<List<Row>> then) {
        Holder h = ACCOUNTS.get(player);
        List<Row> rows = h == null ? new ArrayList<>() : new ArrayList<>(h.log);
        java.util.Collections.reverse(rows);
        then.accept(rows);
    }

    /**
     * Takes back part of a row: what came in goes out again, what went out comes back. Answers
     * "ok" or why not ("no_row", "no_coins", "too_much", "not_payment", "short").
     */
    public static synchronized void refund(MinecraftServer server, UUID player, long rowId, long pieces, int coins,
                                           boolean alsoOther, String by, Consumer<String> then) {
        then.accept(refund(player, rowId, pieces, coins, alsoOther, by));
    }

    private static String refund(UUID player, long rowId, long pieces, int coins, boolean alsoOther, String by) {
        Holder h = ACCOUNTS.get(player);
        int at = -1;
        for (int i = 0; h != null && i < h.log.size(); i++) if (h.log.get(i).id() == rowId) at = i;
        if (at < 0 || h.log.get(at).type().equals("REFUND")) return "no_row";
        Row row = h.log.get(at);
        if (coins > 0 && row.coinCount() == 0) return "no_coins";
        if (pieces > row.piecesLeft() || coins > row.coinsLeft()) return "too_much";
        if (alsoOther && !row.payment()) return "not_payment";
        // Reversing an incoming row takes from the player.
        long dPieces = row.pieces() > 0 ? -pieces : pieces;
        int dCoins = row.coinCount() > 0 ? -coins : coins;
        if (h.pieces + dPieces < 0 || (coins > 0 && h.coins[row.coinTier()] + dCoins < 0)) return "short";
        h.pieces += dPieces;
        if (coins > 0) h.coins[row.coinTier()] += dCoins;
        h.log.set(at, new Row(row.id(), row.ms(), row.type(), row.with(), row.detail(), row.pieces(), row.coinTier(),
                row.coinCount(), row.serverId(), row.refundedPieces() + pieces, row.refundedCoins() + coins,
                row.refundOf(), row.piecesLeft() - pieces, row.coinsLeft() - coins, row.payment()));
        h.log.add(new Row(++lastRow, System.currentTimeMillis(), "REFUND", by, "refund of row " + rowId, dPieces,
                row.coinTier(), dCoins, serverId(), 0, 0, rowId, 0, 0, false));
        return "ok";
    }
}
