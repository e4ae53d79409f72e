// Stand-in for Compact Machines's CompactMachineBlockEntity: only the members this project calls.
package dev.compactmods.machines.machine;

public class CompactMachineBlockEntity {
}
