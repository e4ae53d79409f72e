// Stand-in for Compact Machines's RoomSize: only the members this project calls.
package dev.compactmods.machines.api.room;

public class RoomSize {
}
