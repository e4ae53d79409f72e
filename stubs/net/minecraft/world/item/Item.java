// Stand-in for Minecraft's Item: only the members this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class Item {
    /** The item of each block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    /** "item.namespace.path" from the registry id; "item.unregistered" until registered. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7854_(this).map(ResourceKey::m_135782_).orElse(null);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    /** getDescription */
    public Component m_41466_() {
        return Component.m_237115_(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return Component.m_237115_(getDescriptionId(stack));
    }

    /** getMaxDamage */
    public int m_41462_() {
        return maxDamage;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Forge: ticks an item entity of this item lives (vanilla's 6000) */
    public int getEntityLifespan(ItemStack stack, Level level) {
        return 6000;
    }

    /** appendHoverText: no lines of its own. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7854_(this).map(k -> k.m_135782_().m_135815_()).orElse("unregistered_item");
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties() {
        }

        /**
         * Stacking a damageable item goes through here without complaint in this stub. The game's
         * Item.Properties throws when stacksTo follows a durability above zero.
         */
        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
    }
}
