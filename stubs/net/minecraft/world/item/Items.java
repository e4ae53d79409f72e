// Stand-in for Minecraft's Items: only the items this project names, each registered as "minecraft:<name>".
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Items {
    /** AIR */
    public static final Item f_41852_ = block("air", Blocks.f_50016_);
    /** STONE */
    public static final Item f_41905_ = block("stone", Blocks.f_50069_);
    /** DIRT */
    public static final Item f_42329_ = block("dirt", Blocks.f_50493_);
    /** COBBLESTONE */
    public static final Item f_42594_ = block("cobblestone", Blocks.f_50652_);
    /** SAND */
    public static final Item f_41830_ = block("sand", Blocks.f_49992_);
    /** OAK_LOG */
    public static final Item f_41837_ = block("oak_log", plainBlock("oak_log"));
    /** TNT */
    public static final Item f_41996_ = block("tnt", plainBlock("tnt"));
    /** TORCH */
    public static final Item f_42000_ = block("torch", plainBlock("torch"));
    /** BARRIER */
    public static final Item f_42127_ = block("barrier", plainBlock("barrier"));
    /** WHITE_SHULKER_BOX */
    public static final Item f_42224_ = block("white_shulker_box", plainBlock("white_shulker_box"), 1);
    /** SHULKER_BOX */
    public static final Item f_42265_ = block("shulker_box", plainBlock("shulker_box"), 1);
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = item("diamond_sword", new Item(new Item.Properties().durability(1561)));
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = item("diamond_pickaxe", new Item(new Item.Properties().durability(1561)));
    /** STICK */
    public static final Item f_42398_ = item("stick", new Item(new Item.Properties()));
    /** BREAD */
    public static final Item f_42406_ = item("bread", new Item(new Item.Properties()));
    /** DIAMOND */
    public static final Item f_42415_ = item("diamond", new Item(new Item.Properties()));
    /** NETHERITE_INGOT */
    public static final Item f_42418_ = item("netherite_ingot", new Item(new Item.Properties()));
    /** IRON_BOOTS */
    public static final Item f_42471_ = item("iron_boots", new Item(new Item.Properties().durability(195)));
    /** FISHING_ROD */
    public static final Item f_42523_ = item("fishing_rod", new Item(new Item.Properties().durability(64)));
    /** COW_SPAWN_EGG */
    public static final Item f_42554_ = item("cow_spawn_egg", new SpawnEggItem(EntityType.f_20557_, new Item.Properties()));
    /** ROTTEN_FLESH */
    public static final Item f_42583_ = item("rotten_flesh", new Item(new Item.Properties()));
    /** POTION: its description id names the potion in the "Potion" tag */
    public static final Item f_42589_ = item("potion", new Item(new Item.Properties().stacksTo(1)) {
        @Override
        public String getDescriptionId(ItemStack stack) {
            CompoundTag tag = stack.m_41783_();
            // Any readable id is used by its path, whether or not it is registered. The game maps
            // an unknown potion id to the empty potion's name.
            ResourceLocation potion = tag != null && tag.m_128425_("Potion", Tag.TAG_STRING)
                    ? ResourceLocation.m_135820_(tag.m_128461_("Potion")) : null;
            return getDescriptionId() + ".effect." + (potion == null ? "empty" : potion.m_135815_());
        }
    });
    /** ENDERMITE_SPAWN_EGG */
    public static final Item f_42608_ = item("endermite_spawn_egg", new SpawnEggItem(EntityType.f_20567_, new Item.Properties()));
    /** WRITABLE_BOOK */
    public static final Item f_42614_ = item("writable_book", new Item(new Item.Properties().stacksTo(1)));
    /** WRITTEN_BOOK */
    public static final Item f_42615_ = item("written_book", new Item(new Item.Properties().stacksTo(16)));
    /** EMERALD */
    public static final Item f_42616_ = item("emerald", new Item(new Item.Properties()));
    /** ENCHANTED_BOOK */
    public static final Item f_42690_ = item("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)));
    /** TRIDENT */
    public static final Item f_42713_ = item("trident", new Item(new Item.Properties().durability(250)));
    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = item("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    private static Item item(String name, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", name), item);
    }

    private static Item block(String name, Block block) {
        return item(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item block(String name, Block block, int stack) {
        return item(name, new BlockItem(block, new Item.Properties().stacksTo(stack)));
    }

    /** A block that only exists for the item of the same name. */
    private static Block plainBlock(String name) {
        return Blocks.register(name, new Block(BlockBehaviour.Properties.m_284310_()));
    }
}
