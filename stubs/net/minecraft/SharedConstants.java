// Stand-in for Minecraft's SharedConstants: only the members this project calls.
package net.minecraft;

public class SharedConstants {
}
