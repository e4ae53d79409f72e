// Stand-in for Forge's ModList: only the members this project calls.
package net.minecraftforge.fml;

public class ModList {
}
