// Stand-in for Minecraft's TooltipFlag: only the members this project calls.
package net.minecraft.world.item;

/** Whether advanced tooltips (F3+H) are on. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    /** isAdvanced */
    boolean m_7050_();
}
