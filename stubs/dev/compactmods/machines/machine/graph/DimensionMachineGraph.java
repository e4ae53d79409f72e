// Stand-in for Compact Machines's DimensionMachineGraph: only the members this project calls.
package dev.compactmods.machines.machine.graph;

public class DimensionMachineGraph {
}
