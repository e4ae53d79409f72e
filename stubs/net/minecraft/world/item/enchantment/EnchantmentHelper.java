// Stand-in for Minecraft's EnchantmentHelper: only the members this project calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** getEnchantments: a book's StoredEnchantments, any other stack's Enchantments; unknown ids are skipped. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        ListTag list = stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("id"));
            Enchantment en = id == null ? null : BuiltInRegistries.f_256876_.m_7745_(id);
            // The level is taken as stored. The game clamps it to 0 through 255.
            if (en != null) out.put(en, e.m_128451_("lvl"));
        }
        return out;
    }
}
