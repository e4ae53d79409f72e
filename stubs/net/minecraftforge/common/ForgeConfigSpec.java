// Stand-in for Forge's ForgeConfigSpec: only the members this project calls.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue {
    }
    public static class IntValue {
    }
}
