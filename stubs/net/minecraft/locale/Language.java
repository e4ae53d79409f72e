// Stand-in for Minecraft's Language: only the members this project calls.
package net.minecraft.locale;

public class Language {
}
