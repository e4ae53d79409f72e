// Stand-in for Forge's ForgeHooksClient: only the members this project calls.
package net.minecraftforge.client;

public class ForgeHooksClient {
}
