// Stand-in for Minecraft's EnchantedBookItem: only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/** A book whose enchantments are kept in StoredEnchantments. */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    /** getEnchantments: the StoredEnchantments list */
    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", Tag.TAG_COMPOUND) : new ListTag();
    }

    /** addEnchantment: an enchantment already stored keeps the higher level */
    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128425_("StoredEnchantments", Tag.TAG_LIST)) tag.m_128365_("StoredEnchantments", new ListTag());
        ListTag list = tag.m_128437_("StoredEnchantments", Tag.TAG_COMPOUND);
        String id = String.valueOf(BuiltInRegistries.f_256876_.m_7981_(instance.enchantment));
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // The ids are compared as raw strings, so a stored id without a namespace does not
            // match, whereas Minecraft parses both and treats a bare id as minecraft.
            if (id.equals(e.m_128461_("id"))) {
                if (e.m_128451_("lvl") < instance.level) e.m_128376_("lvl", (short) instance.level);
                return;
            }
        }
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", id);
        e.m_128376_("lvl", (short) instance.level);
        list.add(e);
    }
}
