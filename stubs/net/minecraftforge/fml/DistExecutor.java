// Stand-in for Forge's DistExecutor: only the members this project calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
