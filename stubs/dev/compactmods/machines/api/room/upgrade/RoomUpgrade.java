// Stand-in for Compact Machines's RoomUpgrade: only the members this project calls.
package dev.compactmods.machines.api.room.upgrade;

public class RoomUpgrade {
}
