// Stand-in for Compact Machines's MachineRoomUpgrades: only the members this project calls.
package dev.compactmods.machines.upgrade;

public class MachineRoomUpgrades {
}
