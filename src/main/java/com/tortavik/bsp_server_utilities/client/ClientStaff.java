package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.StaffViewPacket;

import java.util.List;

/** Client-side view-model for the {@code staff_online} display kind (fed by the server push). */
public final class ClientStaff {

    private static List<StaffViewPacket.Row> rows = List.of();
    /**
     * Wall-clock time of the last push, used to age the rows between pushes.
     */
    private static long receivedAt;

    private ClientStaff() {}

    public static void accept(StaffViewPacket p) {
        rows = p.rows();
        receivedAt = System.currentTimeMillis();
    }

    public static List<StaffViewPacket.Row> rows() {
        return rows;
    }

    /** Milliseconds since the row was last seen, advanced by the time since the push arrived; 0 if unknown. */
    public static long agoMs(StaffViewPacket.Row r) {
        // A row sent as 60000 ms ago, with the push 5000 ms old, gives 65000; zero or negative
        // stays 0.
        return r.agoMs() <= 0 ? 0 : r.agoMs() + (System.currentTimeMillis() - receivedAt);
    }
}
