/*
 * Carries the client's ClientReport back to the server during login and hands it, with the
 * connection it came on, to ClientCheckService.onAnswer. The packet's body is just the report's
 * own encoding. The login index is stored so the packet can report it through getAsInt.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.check.ClientReport;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server reply to the check's login query, carrying the client's report to
 * {@code ClientCheckService}.
 */
public final class CheckAnswerPacket implements IntSupplier {
    private final ClientReport report;
    private int loginIndex;

    public CheckAnswerPacket(ClientReport report) {
        this.report = report;
    }

    public ClientReport report() {
        return report;
    }

    /**
     * Stores the index later returned by getAsInt; it is not part of the encoded body.
     */
    public void setLoginIndex(int index) {
        this.loginIndex = index;
    }

    @Override
    public int getAsInt() {
        return loginIndex;
    }

    public void encode(FriendlyByteBuf buf) {
        report.encode(buf);
    }

    public static CheckAnswerPacket decode(FriendlyByteBuf buf) {
        return new CheckAnswerPacket(ClientReport.decode(buf));
    }

    public static void handle(HandshakeHandler handler, CheckAnswerPacket msg,
                              Supplier<NetworkEvent.Context> ctx) {
        // The report goes along with the network manager of the connection it arrived on.
        ClientCheckService.onAnswer(ctx.get().getNetworkManager(), msg.report);
        ctx.get().setPacketHandled(true);
    }
}
