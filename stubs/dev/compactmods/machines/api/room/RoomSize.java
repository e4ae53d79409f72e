// Stand-in for Compact Machines' RoomSize: only the members this project calls.
package dev.compactmods.machines.api.room;

/** A room's size; one machine block per size. */
public enum RoomSize {
    TINY(3), SMALL(5), NORMAL(7), LARGE(9), GIANT(11), MAXIMUM(13);

    private final int inside;

    RoomSize(int inside) {
        this.inside = inside;
    }

    /** Blocks across the inside of the room. */
    public int getInternalSize() {
        return inside;
    }
}
