// Stand-in for Minecraft's BlockEntityRendererProvider: only the members this project calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer of a kind of block entity. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with. */
    class Context {
        private final Font font;

        public Context(Font font) {
            this.font = font;
        }

        public Font m_173586_() {
            return font;
        }
    }
}
