// Stand-in for Forge's FMLPaths: only the members this project calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
