/*
 * Moves the full rule set plus editor state from server to admin client. of flattens a RuleSet
 * together with the open flag, agreed count and note; ruleSet rebuilds a RuleSet from the fields.
 * Encode and decode share one field order and the same string caps, and the client hands the
 * result to ClientAdmin.view.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientAdmin;
import com.tortavik.bsp_server_utilities.rules.RuleSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The whole rule set and its state, sent to an admin for the chrome's rules editor. Full rule
 * texts: it is the editor's copy.
 */
public record AdminViewPacket(boolean open, String heading, String intro, String leaveMessage,
                              List<RuleSet.Rule> rules, int version, long revision,
                              int agreed, String note) {

    public static AdminViewPacket of(RuleSet set, boolean open, int agreed, String note) {
        return new AdminViewPacket(open, set.heading(), set.intro(), set.leaveMessage(),
                set.rules(), set.version(), set.revision(), agreed, note);
    }

    public RuleSet ruleSet() {
        // Only the six rule fields go back into the RuleSet; open, agreed and note stay on the
        // packet.
        return new RuleSet(heading, intro, leaveMessage, rules, version, revision);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130072_(heading, 256);
        buf.m_130072_(intro, 1024);
        buf.m_130072_(leaveMessage, 1024);
        buf.m_130130_(rules.size());
        for (RuleSet.Rule r : rules) {
            buf.m_130072_(r.title(), 256);
            buf.m_130072_(r.text(), 2048);
        }
        buf.m_130130_(version);
        buf.writeLong(revision);
        buf.writeInt(agreed);
        buf.m_130072_(note, 64);
    }

    public static AdminViewPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        String heading = buf.m_130136_(256);
        String intro = buf.m_130136_(1024);
        String leave = buf.m_130136_(1024);
        // The rule count is capped at RuleSet.MAX_RULES before the list is sized.
        int n = Math.min(buf.m_130242_(), RuleSet.MAX_RULES);
        List<RuleSet.Rule> rules = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rules.add(new RuleSet.Rule(buf.m_130136_(256), buf.m_130136_(2048)));
        // The trailing version, revision, agreed and note are read inside the argument list; Java
        // evaluates arguments left to right, so they come off the buffer in the order encode wrote
        // them.
        return new AdminViewPacket(open, heading, intro, leave, rules,
                buf.m_130242_(), buf.readLong(), buf.readInt(), buf.m_130136_(64));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.view(this));
        ctx.get().setPacketHandled(true);
    }
}
