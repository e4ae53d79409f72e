/*
 * Exposes a world-list entry's private summary and icon fields through generated getters; casting
 * an entry to this interface reads them.
 */
package com.tortavik.bsp_server_utilities.mixin;

import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only access to each world entry's summary and icon. */
@Mixin(WorldSelectionList.WorldListEntry.class)
public interface WorldListEntryAccess {
    @Accessor("summary") LevelSummary bspSu$summary();
    @Accessor("icon") FaviconTexture bspSu$icon();
}
