/*
 * Runs after the vanilla login check, and only when that check let the player through. It then
 * asks WebBans for a refusal by profile id and substitutes that refusal as the result.
 */
package com.tortavik.bsp_server_utilities.mixin;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.web.WebBans;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses a banned account at login. */
@Mixin(PlayerList.class)
public abstract class PlayerListLoginMixin {
    @Inject(method = "canPlayerLogin", at = @At("RETURN"), cancellable = true)
    private void bspSu$networkBan(SocketAddress address, GameProfile profile,
                                  CallbackInfoReturnable<Component> cir) {
        if (cir.getReturnValue() != null) return; // already refused
        // Without an id there is nothing to look up, so such logins pass unchanged.
        if (profile == null || profile.getId() == null) return;
        Component refusal = WebBans.refusal(profile.getId());
        // A null refusal keeps the null result, so the login goes ahead.
        if (refusal != null) cir.setReturnValue(refusal);
    }
}
