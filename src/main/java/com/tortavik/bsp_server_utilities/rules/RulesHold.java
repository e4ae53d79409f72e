/*
 * Cancels or undoes player actions on the server while RulesService reports the player as held.
 * Each handler runs at highest priority, ahead of listeners registered at lower priorities. Only
 * ServerPlayer entities count as held, so events from any other entity pass through unchanged.
 * Most handlers simply cancel the event. Tossing returns the stack to the inventory, opening a
 * container closes the menu, and blocked chat or commands also send the held message, with /rules
 * left usable.
 */
package com.tortavik.bsp_server_utilities.rules;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Enforcement of the rules gate: while a player is held they cannot interact, fight, pick up,
 *  drop, build, take damage, open containers, chat, or run commands other than /rules. */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities")
public final class RulesHold {
    private RulesHold() {
    }

    private static boolean held(final Entity entity) {
        // The pattern check returns false for any entity that is not a ServerPlayer before the
        // UUID lookup is made.
        return entity instanceof ServerPlayer player && RulesService.isHeld(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(final PlayerInteractEvent event) {
        // The isCancelable check leaves alone the PlayerInteractEvent subclasses that cannot be
        // cancelled, so those actions still run.
        if (event.isCancelable() && held(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(final AttackEntityEvent event) {
        if (held(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(final EntityItemPickupEvent event) {
        if (held(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onToss(final ItemTossEvent event) {
        // Put the tossed stack back; cancel the toss only if all of it fit.
        if (held(event.getPlayer())) {
            // The add call shrinks the stack by the amount it inserted, so an empty stack
            // afterwards means everything fit. Otherwise the toss goes ahead with only the
            // leftover.
            ItemStack stack = event.getEntity().m_32055_();
            event.getPlayer().m_150109_().m_36054_(stack);
            if (stack.m_41619_()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(final BlockEvent.BreakEvent event) {
        if (held(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (held(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(final LivingAttackEvent event) {
        // Held players take no damage.
        if (held(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onContainerOpen(final PlayerContainerEvent.Open event) {
        // Close any container other than the player's own inventory.
        if (held(event.getEntity()) && event.getEntity() instanceof ServerPlayer player
                && event.getContainer() != player.f_36095_) {
            player.m_6915_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChat(final ServerChatEvent event) {
        if (held(event.getPlayer())) {
            event.setCanceled(true);
            event.getPlayer().m_213846_(
                    Component.m_237115_("message.bsp_server_utilities.rules.held"));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(final CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        // This is null for a non-player source, and such commands are never blocked.
        ServerPlayer player = source.m_230896_();
        if (player == null || !RulesService.isHeld(player.m_20148_())) {
            return;
        }
        // Only surrounding whitespace and a single leading slash are removed. For example, "
        // /rules agree " becomes "rules agree" and passes, while "/help" becomes "help" and is
        // cancelled with the held message.
        String typed = event.getParseResults().getReader().getString().trim();
        if (typed.startsWith("/")) {
            typed = typed.substring(1);
        }
        // Only /rules is allowed while held; a plain prefix match would also let /rulesx through.
        if (typed.equals("rules") || typed.startsWith("rules ")) {
            return;
        }
        event.setCanceled(true);
        player.m_213846_(Component.m_237115_("message.bsp_server_utilities.rules.held"));
    }
}
