/*
 * Sends the Staff page state from server to admin client: the role hierarchy, the operator switch,
 * the luckperms group names and the live roster. Roles and group names go as a count then items,
 * and the roster's own encoding is appended last. Decode mirrors that order, caps the role count
 * at StaffGroups.MAX_GROUPS and the group names at 200, then hands the rest of the buffer to
 * StaffViewPacket.decode. On the client the result goes to ClientAdmin.staff.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.client.ClientAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything the Staff page needs: the editable hierarchy, the operator switch, the luckperms group
 * list, and the live roster embedded as a {@link StaffViewPacket}.
 */
public record AdminStaffPacket(List<Staff.Role> roles, boolean operators, List<String> luckPermsGroups,
                               StaffViewPacket roster) {

    /** Composes the editor reply from the saved hierarchy and the live roster. */
    public static AdminStaffPacket of(StaffGroups groups, List<String> luckPerms, StaffViewPacket roster) {
        return new AdminStaffPacket(groups.roles(), groups.operators(), luckPerms, roster);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(roles.size());
        for (Staff.Role r : roles) {
            buf.m_130072_(r.group(), 64);
            buf.m_130072_(r.label(), 64);
            buf.writeInt(r.colour());
        }
        buf.writeBoolean(operators);
        buf.m_130130_(luckPermsGroups.size());
        luckPermsGroups.forEach(g -> buf.m_130072_(g, 64));
        // The roster must stay the last field: decode reads it from whatever remains after the
        // group names.
        roster.encode(buf);
    }

    public static AdminStaffPacket decode(FriendlyByteBuf buf) {
        int n = Math.min(buf.m_130242_(), StaffGroups.MAX_GROUPS);
        List<Staff.Role> roles = new ArrayList<>(n);
        // Each role is group, label, then colour, the same order encode writes.
        for (int i = 0; i < n; i++) roles.add(new Staff.Role(buf.m_130136_(64), buf.m_130136_(64), buf.readInt()));
        boolean operators = buf.readBoolean();
        int m = Math.min(buf.m_130242_(), 200);
        List<String> lp = new ArrayList<>(m);
        for (int i = 0; i < m; i++) lp.add(buf.m_130136_(64));
        return new AdminStaffPacket(roles, operators, lp, StaffViewPacket.decode(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.staff(this));
        ctx.get().setPacketHandled(true);
    }
}
