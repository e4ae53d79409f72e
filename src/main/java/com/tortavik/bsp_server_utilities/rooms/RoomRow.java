package com.tortavik.bsp_server_utilities.rooms;

import com.tortavik.bsp_server_utilities.compat.CompactMachines;

import java.util.UUID;

/** One Compact Machine room row. Pure data. */
public record RoomRow(String server, int x, int z, UUID owner, int size, String name, String machine,
                      int machines, String state, long graceUntil, String reason, boolean told,
                      String ownerName) {

    public static final String ACTIVE = "active";
    public static final String GRACE = "grace";

    /** Maximum length of a room name. */
    public static final int NAME_MAX = 64;

    /** Maximum length of an owner name. */
    public static final int OWNER_NAME_MAX = 16;

    /** Whether the row counts toward its owner: active and with a real owner. */
    public boolean counts() {
        // The null check must come before the equals call. A grace row never counts.
        return ACTIVE.equals(state) && owner != null && !CompactMachines.NO_OWNER.equals(owner);
    }
}
