// Stand-in for Forge's FMLJavaModLoadingContext: only the members this project calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
