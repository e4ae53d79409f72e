/*
 * Places the display panel block only when the PANELS feature switch is on and, for server
 * players, only when Perms.canEdit allows it. Each refusal sends the player a translated message
 * and fails the placement. The tooltip always adds two translated lines.
 */
package com.tortavik.bsp_server_utilities.panel;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** The display panel's item. Placing works only while panels are on, and only for editors. */
public class DisplayPanelItem extends BlockItem {

    public DisplayPanelItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        // The switch check applies to every player, but only a ServerPlayer is sent the message.
        if (Switches.off(Feature.PANELS)) {
            if (ctx.m_43723_() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("message.bsp_server_utilities.panel.off"), true);
            }
            return InteractionResult.FAIL;
        }
        // A player that is not a ServerPlayer skips this permission check and goes on to normal
        // placement.
        if (ctx.m_43723_() instanceof ServerPlayer sp && !Perms.canEdit(sp)) {
            sp.m_5661_(Component.m_237115_("message.bsp_server_utilities.panel.admins_only"), true);
            return InteractionResult.FAIL;
        }
        return super.m_40576_(ctx);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Both lines are translation keys, so their text comes from the language files.
        lines.add(Component.m_237115_("tooltip.bsp_server_utilities.display_panel").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.bsp_server_utilities.display_panel.admins").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
