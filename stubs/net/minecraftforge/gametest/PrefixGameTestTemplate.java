// Stand-in for Forge's PrefixGameTestTemplate: only the members this project calls.
package net.minecraftforge.gametest;

public @interface PrefixGameTestTemplate {
}
