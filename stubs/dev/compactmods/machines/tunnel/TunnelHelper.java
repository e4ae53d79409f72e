// Stand-in for Compact Machines's TunnelHelper: only the members this project calls.
package dev.compactmods.machines.tunnel;

public class TunnelHelper {
}
