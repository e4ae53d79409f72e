package com.tortavik.bsp_server_utilities.mixin;

import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to a server entry's icon and to its swap method. */
@Mixin(ServerSelectionList.OnlineServerEntry.class)
public interface ServerEntryAccess {
    /**
     * These methods exist only once Mixin applies; callers must cast the entry to this interface.
     */
    @Accessor("icon") FaviconTexture bspSu$icon();

    /**
     * The arguments are passed straight to the entry's own swap.
     */
    @Invoker("swap")  void bspSu$swap(int from, int to);
}
