// Stand-in for Compact Machines's CompactMachineItem: only the members this project calls.
package dev.compactmods.machines.machine;

public class CompactMachineItem {
}
