package com.tortavik.bsp_server_utilities.setup;

/**
 * The features the setup guide steps through, in order.
 */
public enum Feature {
    /** Set per server rather than shared. */
    WELCOME,
    /**
     * Declaration order is the guide's order. left() and closedAt() go by it, so reordering
     * changes which steps closedAt turns to later.
     */
    STAFF, RULES, LOG, AFK, CHUNKS, DESPAWN, CHECK, PANELS, PLAYERS, SERVERS;

    /** Set for this server only. No other feature is. */
    public boolean perServer() { return this == WELCOME; }

    /** Welcome can never be turned off. */
    public boolean canTurnOff() { return this != WELCOME; }

    /**
     * Whether the guide stores an off switch for it. AFK and Chunk loading keep their
     * on/off in their own settings, so the guide stores none for them.
     */
    public boolean ownSwitch() { return canTurnOff() && this != AFK && this != CHUNKS; }
}
