// Stand-in for Compact Machines's RoomUpgradeManager: only the members this project calls.
package dev.compactmods.machines.upgrade;

public class RoomUpgradeManager {
}
