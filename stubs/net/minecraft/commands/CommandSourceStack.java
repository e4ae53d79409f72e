// Stand-in for Minecraft's CommandSourceStack: only the members this project calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
