// Stand-in for JEI's IModPlugin: only the members this project calls.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.ResourceLocation;

/** A mod's JEI plugin. */
public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {}
}
