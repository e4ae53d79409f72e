/*
 * Shows the server's rules screen, and when the packet asks for agreement keeps it as pending, so
 * each client tick with no screen open puts a fresh rules screen back up until answered() or
 * logging out clears it.
 */
package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.RulesOpenPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class ClientRules {
    /** A rules screen the player must agree to; reopened whenever no other screen is up. */
    @Nullable private static RulesOpenPacket pending = null;

    private ClientRules() {}

    public static void open(RulesOpenPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (packet.agree()) {
            pending = packet;
        }
        RulesScreen next = new RulesScreen(packet);
        // A rules screen already showing hands its tick count to its replacement.
        if (mc.f_91080_ instanceof RulesScreen current) {
            next.copyTicksFrom(current);
        }
        mc.m_91152_(next);
    }

    static void answered() {
        pending = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase acts, once per tick, and only while an agreement is still owed.
        if (event.phase != TickEvent.Phase.END || pending == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            mc.m_91152_(new RulesScreen(pending));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here stops the pending rules from reopening after the connection ends.
        pending = null;
    }
}
