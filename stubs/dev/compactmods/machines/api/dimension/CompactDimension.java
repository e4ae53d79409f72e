// Stand-in for Compact Machines's CompactDimension: only the members this project calls.
package dev.compactmods.machines.api.dimension;

public class CompactDimension {
}
