// Stand-in for Minecraft's DamageTypeTags: only the members this project calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
