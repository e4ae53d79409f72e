package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.compat.BspCore;
import com.tortavik.bsp_server_utilities.network.PlayersViewPacket;
import com.tortavik.bsp_server_utilities.players.PlayerCounter;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The player counter's client side: the last view from the server and the shared
 * board that shows it.
 */
public final class ClientPlayers {
    /**
     * RGB with no alpha byte.
     */
    private static final int GOLD = 0xFFD23A;

    /**
     * volatile because boardLines() may read it on another thread. It starts as NONE until the
     * server sends a view.
     */
    private static volatile PlayersViewPacket view = PlayersViewPacket.NONE;
    /** Local instant of the last view — the elapsed time is sampled at render
     *  time, never stored as text. */
    private static long receivedAt;

    private static String boardTitle = "";

    private ClientPlayers() {}

    /** A view (or an off switch) from the server. */
    public static void accept(PlayersViewPacket packet) {
        synchronized (ClientPlayers.class) {
            view = packet;
            receivedAt = System.currentTimeMillis();
        }
        // The board is re-registered only when the title changes. Off views and empty titles keep
        // the current board.
        if (!packet.off() && !packet.title().isEmpty() && !packet.title().equals(boardTitle)) {
            registerBoard(packet.title());
        }
    }

    public static PlayersViewPacket view() {
        return view;
    }

    /** Age of the newest player entry, carried forward on the local clock. */
    public static long newestAgoMs() {
        PlayersViewPacket v;
        long at;
        synchronized (ClientPlayers.class) {
            v = view;
            at = receivedAt;
        }
        // A newest entry 120000 ms old, in a view received 30 s ago, gives 150000. The result is 0
        // when there is no newest player.
        return v.newest().isEmpty() ? 0L : v.newestAgoMs() + (System.currentTimeMillis() - at);
    }

    // ─────────── the shared board ───────────

    static void registerBoard(String title) {
        boardTitle = title;
        BspCore.registerBoard("players",
                Component.m_237113_(title), ClientPlayers::boardLines);
    }

    static void registerDefaultBoard() {
        // Only when no server title has been seen yet.
        if (boardTitle.isEmpty()) {
            registerBoard("Players of BSP");
        }
    }

    static List<BspCore.Line> boardLines() {
        PlayersViewPacket v = view;
        if (v.off()) {
            return List.of();
        }
        // "-" when there is no newest player. Otherwise the name and its age, split by a middle
        // dot.
        String newest = v.newest().isEmpty() ? "-"
                : v.newest() + " \u00B7 " + StaffFace.ago(newestAgoMs());
        return List.of(
                new BspCore.Line(Tr.t("players.board.total"), PlayerCounter.format(v.shown()), GOLD),
                new BspCore.Line(Tr.t("players.board.today"), PlayerCounter.format(v.today()), GOLD),
                new BspCore.Line(Tr.t("players.board.week"), PlayerCounter.format(v.week()), GOLD),
                new BspCore.Line(Tr.t("players.board.newest"), newest, GOLD));
    }
}
