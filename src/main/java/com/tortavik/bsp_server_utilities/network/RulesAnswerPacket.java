package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.rules.RulesService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the visitor's click on the agreement screen. {@code version}/{@code revision}
 *  name the rule set answered and {@code ticked} the rule indices the visitor ticked (capped at
 *  {@link RulesOpenPacket#MAX_RULES} like the set itself). */
public record RulesAnswerPacket(RulesAnswerPacket.Action action, int version, long revision,
                                List<Integer> ticked) {

    /**
     * Client and server must be built with the same constants here, since the value is written and
     * read through this enum class.
     */
    public enum Action { AGREE, LEAVE }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130130_(version);
        buf.writeLong(revision);
        buf.m_130130_(ticked.size());
        for (int i : ticked) buf.m_130130_(i);
    }

    /**
     * Every value comes from the client, so the count is capped before it sizes the list.
     */
    public static RulesAnswerPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        int version = buf.m_130242_();
        long revision = buf.readLong();
        int n = Math.min(buf.m_130242_(), RulesOpenPacket.MAX_RULES); // attacker-sized: cap it
        List<Integer> ticked = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ticked.add(buf.m_130242_());
        return new RulesAnswerPacket(action, version, revision, ticked);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // getSender() is null when no server player sent this; nothing is answered then, but the
        // packet is still marked handled.
        if (player != null) RulesService.answer(player, this);
        ctx.get().setPacketHandled(true);
    }
}
