// Stand-in for Forge's ObfuscationReflectionHelper: only the members this project calls.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
