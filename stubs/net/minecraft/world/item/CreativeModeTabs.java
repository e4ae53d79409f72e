// Stand-in for Minecraft's CreativeModeTabs: only the members this project calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    /** FUNCTIONAL_BLOCKS */
    public static final ResourceKey<CreativeModeTab> f_256791_ = tab("functional_blocks", CreativeModeTab.Type.CATEGORY);
    private static final ResourceKey<CreativeModeTab> SEARCH = tab("search", CreativeModeTab.Type.SEARCH);

    private static FeatureFlagSet lastFlags;
    private static boolean lastOp;
    private static RegistryAccess lastLookup;

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> tab(String name, CreativeModeTab.Type type) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        BuiltInRegistries.CREATIVE_MODE_TAB.register(id,
                new CreativeModeTab(Component.m_237115_("itemGroup." + name), type));
        return ResourceKey.m_135785_(Registries.CREATIVE_MODE_TAB, id);
    }

    /** allTabs */
    public static List<CreativeModeTab> m_257388_() {
        List<CreativeModeTab> out = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(out::add);
        return out;
    }

    /** searchTab */
    public static CreativeModeTab m_258007_() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.m_7745_(SEARCH.m_135782_());
    }

    /**
     * tryRebuildTabContents: when the features, the operator flag or the lookup changed, the search
     * tab is refilled with every stack the category tabs show. True when it was rebuilt.
     */
    public static synchronized boolean m_269226_(FeatureFlagSet flags, boolean hasPermissions, RegistryAccess lookup) {
        // Unlike Minecraft, which regenerates every tab's contents, this stub refills only the
        // search tab, and the category tabs keep whatever was added to them.
        if (lastFlags != null && lastFlags.equals(flags) && lastOp == hasPermissions && Objects.equals(lastLookup, lookup)) {
            return false;
        }
        lastFlags = flags;
        lastOp = hasPermissions;
        lastLookup = lookup;
        CreativeModeTab search = m_258007_();
        search.m_260957_().clear();
        for (CreativeModeTab tab : m_257388_()) {
            if (tab.m_257962_() == CreativeModeTab.Type.CATEGORY) search.m_260957_().addAll(tab.m_260957_());
        }
        return true;
    }
}
