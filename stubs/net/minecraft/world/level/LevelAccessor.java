// Stand-in for Minecraft's LevelAccessor: only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    /** isClientSide */
    boolean m_5776_();
    /** getServer */
    MinecraftServer m_7654_();
    /** setBlock */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
