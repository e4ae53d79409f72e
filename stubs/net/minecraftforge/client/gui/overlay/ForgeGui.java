// Stand-in for Forge's ForgeGui: only the members this project calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
