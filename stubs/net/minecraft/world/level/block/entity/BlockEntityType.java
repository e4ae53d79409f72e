// Stand-in for Minecraft's BlockEntityType: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
    public static class Builder {
    }
}
