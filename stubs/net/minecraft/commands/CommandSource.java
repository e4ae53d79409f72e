// Stand-in for Minecraft's CommandSource: only the members this project calls.
package net.minecraft.commands;

public class CommandSource {
}
