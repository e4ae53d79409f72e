package com.tortavik.bsp_server_utilities.rooms;

import java.util.List;
import java.util.Map;

/** A snapshot of the shared room table. */
public record RoomTable(Map<String, Long> heard, List<RoomRow> rows) {

    /**
     * A table with no heard servers and no rows, backed by immutable collections.
     */
    public static final RoomTable EMPTY = new RoomTable(Map.of(), List.of());
}
