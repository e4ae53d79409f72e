// Stand-in for Minecraft's ServerData: only the members this project calls.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ExtendedServerListData;

import org.jetbrains.annotations.Nullable;

/** An entry of the server list with what its last ping reported. */
public class ServerData {
    public String f_105362_;
    public String f_105363_;
    @Nullable public Component f_105364_;
    @Nullable public Component f_105365_;
    public long f_105366_;
    public int f_105367_ = SharedConstants.m_183709_().m_132495_();
    public Component f_105368_ = Component.m_237113_("1.20.1");
    public boolean f_105369_;
    public List<Component> f_105370_ = Collections.emptyList();
    @Nullable public ExtendedServerListData forgeData;

    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
