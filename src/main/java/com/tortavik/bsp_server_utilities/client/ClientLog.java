package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.LogViewPacket;

import java.util.List;

/**
 * The last log view the server sent, with row ages carried forward on the local clock.
 */
public final class ClientLog {
    /**
     * Until the first packet arrives, the view has no rows and 7 keep days.
     */
    private static LogViewPacket view = new LogViewPacket("", 7, List.of());
    /** Client time the view arrived — rows age while it is on screen. */
    private static long receivedAt;

    private ClientLog() {}

    public static void accept(LogViewPacket packet) {
        view = packet;
        receivedAt = System.currentTimeMillis();
    }

    public static long receivedAt() {
        return receivedAt;
    }

    public static List<LogViewPacket.Row> rows() {
        return view.rows();
    }

    public static String here() {
        return view.here();
    }

    public static int keepDays() {
        return view.keepDays();
    }

    /** A row's age, carried forward by the time the view has been on screen. */
    public static long agoMs(LogViewPacket.Row row) {
        // A row 60000 ms old, in a view received 5 s ago, gives 65000.
        return row.agoMs() + (System.currentTimeMillis() - receivedAt);
    }
}
