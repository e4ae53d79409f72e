// Stand-in for Forge's IModInfo: only the members this project calls.
package net.minecraftforge.forgespi.language;

public class IModInfo {
}
