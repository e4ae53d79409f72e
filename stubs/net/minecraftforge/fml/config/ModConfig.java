// Stand-in for Forge's ModConfig: only the members this project calls.
package net.minecraftforge.fml.config;

public class ModConfig {
    public static class Type {
    }
}
