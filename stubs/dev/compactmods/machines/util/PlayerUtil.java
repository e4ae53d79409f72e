// Stand-in for Compact Machines's PlayerUtil: only the members this project calls.
package dev.compactmods.machines.util;

public class PlayerUtil {
}
