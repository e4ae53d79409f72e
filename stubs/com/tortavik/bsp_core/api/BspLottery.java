// Stand-in for BSP-Core's BspLottery: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** This server's lottery: entrants pay into a pot; a draw pays it all to one of them at once. */
public final class BspLottery {
    public enum Phase { IDLE, COUNTING, DRAWING }

    public record Win(String name, long pieces, long atMs) {}

    public record Summary(long pot, int entrants, Phase phase, List<Win> lastWins) {}

    private static final Map<UUID, String> ENTRANTS = new LinkedHashMap<>();
    private static final List<Win> WINS = new ArrayList<>(); // newest first
    private static long pot;

    private BspLottery() {}

    /** Its own server's lottery is always reachable. */
    public static boolean connected() {
        return true;
    }

    /** Draws happen at once here, so the lottery is idle between them. */
    public static Phase phase() {
        return Phase.IDLE;
    }

    public static synchronized void enter(UUID player, String name, long pieces) {
        ENTRANTS.put(player, name);
        pot += Math.max(0, pieces);
    }

    public static synchronized void summary(MinecraftServer server, Consumer<Summary> then) {
        then.accept(new Summary(pot, ENTRANTS.size(), phase(), List.copyOf(WINS)));
    }

    public static synchronized void entrants(MinecraftServer server, Consumer<List<String>> then) {
        then.accept(List.copyOf(ENTRANTS.values()));
    }

    /** Answers "nobody", "empty" or "ok" (the pot went to the winner's bank). */
    public static synchronized void draw(MinecraftServer server, String by, Consumer<String> then) {
        if (ENTRANTS.isEmpty()) {
            then.accept("nobody");
            return;
        }
        if (pot <= 0) {
            then.accept("empty");
            return;
        }
        List<UUID> in = new ArrayList<>(ENTRANTS.keySet());
        UUID winner = in.get(ThreadLocalRandom.current().nextInt(in.size()));
        WINS.add(0, new Win(ENTRANTS.get(winner), pot, System.currentTimeMillis()));
        BspBank.credit(server, winner, pot, by, "lottery win", ok -> {});
        ENTRANTS.clear();
        pot = 0;
        then.accept("ok");
    }
}
