// Stand-in for Compact Machines's CompactRoomData: only the members this project calls.
package dev.compactmods.machines.room.data;

public class CompactRoomData {
    public static class RoomData {
    }
}
