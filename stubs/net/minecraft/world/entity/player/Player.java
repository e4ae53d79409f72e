// Stand-in for Minecraft's Player: only the members this project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player's profile, inventory, food and experience. */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    /** inventoryMenu */
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);
    private final FoodData foodData = new FoodData();
    /** experienceLevel */
    public int f_36078_;
    /** experienceProgress */
    public float f_36080_;

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        if (profile.getId() != null) uuid = profile.getId();
    }

    public GameProfile m_36316_() { return profile; }                         // getGameProfile
    public Inventory m_150109_() { return inventory; }                        // getInventory
    public FoodData m_36324_() { return foodData; }                           // getFoodData
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); } // getName
    @Override public String m_6302_() { return profile.getName(); }           // getScoreboardName

    public boolean m_7500_() { return false; }                                // isCreative
    public boolean m_5833_() { return false; }                                // isSpectator
    /** displayClientMessage */
    public void m_5661_(Component message, boolean overlay) { }
    /** closeContainer: the stand-in has only the player's own menu open. */
    public void m_6915_() { }

    @Override public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }
    @Override public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    /** drop(stack, includeName): a new item entity at the player's eyes, not yet added to the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeName) {
        if (stack.m_41619_()) return null;
        return new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.3, m_20189_(), stack);
    }
}
