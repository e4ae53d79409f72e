// Stand-in for Compact Machines's TunnelConnectionGraph: only the members this project calls.
package dev.compactmods.machines.tunnel.graph;

public class TunnelConnectionGraph {
}
