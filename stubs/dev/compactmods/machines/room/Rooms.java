// Stand-in for Compact Machines's Rooms: only the members this project calls.
package dev.compactmods.machines.room;

public class Rooms {
}
