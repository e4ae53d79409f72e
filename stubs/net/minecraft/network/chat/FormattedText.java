// Stand-in for Minecraft's FormattedText: only the members this project calls.
package net.minecraft.network.chat;

public class FormattedText {
}
