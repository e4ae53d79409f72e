// Stand-in for Minecraft's LiteralContents: only the members this project calls.
package net.minecraft.network.chat.contents;

public class LiteralContents {
}
