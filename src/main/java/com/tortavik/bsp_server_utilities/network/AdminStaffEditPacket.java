package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.admin.AdminPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Staff-tab edits from the admin chrome: the whole hierarchy and the operator switch, or a refresh
 * ask when {@code refresh} is set.
 */
public record AdminStaffEditPacket(boolean refresh, List<Staff.Role> roles, boolean operators) {

    /**
     * Roles go as at most the first 12, matching the decode cap, so the operators flag that
     * follows stays aligned.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(refresh);
        int n = Math.min(roles.size(), StaffGroups.MAX_GROUPS);
        buf.m_130130_(n);
        for (Staff.Role r : roles.subList(0, n)) {
            buf.m_130072_(r.group(), 64);
            buf.m_130072_(r.label(), 64);
            buf.writeInt(r.colour());
        }
        buf.writeBoolean(operators);
    }

    public static AdminStaffEditPacket decode(FriendlyByteBuf buf) {
        boolean refresh = buf.readBoolean();
        // This is the same 12-role cap as AdminStaffPacket, so an edited hierarchy and the editor
        // reply hold the same number of roles.
        int n = Math.min(buf.m_130242_(), StaffGroups.MAX_GROUPS);
        List<Staff.Role> roles = new ArrayList<>(n);
        for (int i = 0; i < n; i++) roles.add(new Staff.Role(buf.m_130136_(64), buf.m_130136_(64), buf.readInt()));
        return new AdminStaffEditPacket(refresh, roles, buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        if (sender != null) AdminPanel.applyStaff(sender, this);
        ctx.get().setPacketHandled(true);
    }
}
