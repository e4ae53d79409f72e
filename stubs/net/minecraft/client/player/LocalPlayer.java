// Stand-in for Minecraft's LocalPlayer: only the members this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The player the stand-in client plays as, with its connection. */
public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;
    /** Messages shown to the player on the client (chat or action bar), oldest first. */
    public final List<Component> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.m_105144_());
        this.f_108617_ = connection;
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        shown.add(message);
    }
}
