// Stand-in for Minecraft's CommonInputs: only the members this project calls.
package net.minecraft.client.gui.navigation;

public class CommonInputs {
}
