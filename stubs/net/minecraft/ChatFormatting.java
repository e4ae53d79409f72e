// Stand-in for Minecraft's ChatFormatting: only the members this project calls.
package net.minecraft;

public class ChatFormatting {
}
