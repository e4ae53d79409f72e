/*
 * Sends the full /setup GUI state from server to client: the open flag, the starting feature,
 * per-feature statuses, the here/named labels, the shared flag, the storage text, a server list
 * and the nested Players settings. encode and decode walk these fields in one fixed order with
 * matching bounds. handle gives the rebuilt record to ClientAdmin.setup on the client dist.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: everything the /setup GUI shows. */
public record SetupViewPacket(
        boolean open,
        Feature startAt,
        Map<Feature, SetupState.Status> statuses,
        String here,
        String named,
        boolean shared,
        String storage,
        List<String> servers,
        Players players) {

    /** The /players settings shown in the panel. */
    public record Players(int shown, int real, String title, String welcome) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130068_(startAt);
        // The map goes out as a count followed by that many feature/status pairs. decode rebuilds
        // it into an EnumMap and clamps the count to the number of Feature constants.
        buf.m_130130_(statuses.size());
        statuses.forEach((feature, status) -> {
            buf.m_130068_(feature);
            buf.m_130068_(status);
        });
        buf.m_130072_(here, 64);
        buf.m_130072_(named, 64);
        buf.writeBoolean(shared);
        // The storage text is cut to its first 512 characters before writing, which matches the
        // 512 bound decode reads with.
        buf.m_130072_(storage.length() > 512 ? storage.substring(0, 512) : storage, 512);
        // Both the count and the entries stop at 64, so a list of 70 servers sends 64 and the last
        // six never reach the client. The count must equal the entries written, or decode would
        // misread the Players fields.
        buf.m_130130_(Math.min(servers.size(), 64));
        servers.stream().limit(64L)
                .forEach(s -> buf.m_130072_(s, 64));
        buf.m_130130_(players.shown());
        buf.m_130130_(players.real());
        buf.m_130072_(players.title(), 64);
        // The welcome text uses the same MAX_ARG bound that SetupEditPacket accepts for edits.
        buf.m_130072_(players.welcome(), SetupEditPacket.MAX_ARG);
    }

    public static SetupViewPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        Feature start = buf.m_130066_(Feature.class);
        int n = Math.min(buf.m_130242_(), Feature.values().length);
        Map<Feature, SetupState.Status> st = new EnumMap<>(Feature.class);
        for (int i = 0; i < n; i++) {
            st.put(buf.m_130066_(Feature.class), buf.m_130066_(SetupState.Status.class));
        }
        String here = buf.m_130136_(64);
        String named = buf.m_130136_(64);
        boolean shared = buf.readBoolean();
        String storage = buf.m_130136_(512);
        int k = Math.min(buf.m_130242_(), 64);
        List<String> servers = new ArrayList<>(k);
        for (int i = 0; i < k; i++) servers.add(buf.m_130136_(64));
        Players players = new Players(buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(64), buf.m_130136_(SetupEditPacket.MAX_ARG));
        return new SetupViewPacket(open, start, st, here, named, shared, storage, servers, players);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAdmin.setup(this));
        ctx.get().setPacketHandled(true);
    }
}
