/*
 * Bundles an agreement screen's heading, intro, rule list, rule-set version and revision, and
 * agreement time into one server-to-client message. of copies these out of a RuleSet; encode
 * writes them with fixed per-field bounds; decode reads them back in the same order with the same
 * bounds. handle then passes the record to ClientRules.open on the client dist.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientRules;
import com.tortavik.bsp_server_utilities.rules.RuleSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: everything the agreement screen needs, in one packet.
 *  {@code agree} says whether the screen asks the player to agree.
 *  Bounds are fixed explicitly so a hostile peer can't make the client allocate from a length field. */
public record RulesOpenPacket(boolean agree, String heading, String intro, List<RuleSet.Rule> rules,
                              int version, long revision, long agreedAtMs) {

    /**
     * This rule-count cap is public because RulesAnswerPacket clamps its ticked indices with the
     * same value.
     */
    public static final int MAX_RULES = 20;
    private static final int MAX_HEADING = 256;
    private static final int MAX_INTRO = 1024;
    private static final int MAX_TITLE = 256;
    private static final int MAX_TEXT = 2048;

    public static RulesOpenPacket of(RuleSet set, boolean agree, long agreedAtMs) {
        return new RulesOpenPacket(agree, set.heading(), set.intro(), set.rules(),
                set.version(), set.revision(), agreedAtMs);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(agree);
        buf.m_130072_(heading, MAX_HEADING);
        buf.m_130072_(intro, MAX_INTRO);
        // Rules past the twentieth are dropped, so a set of 25 sends n = 20 and only the first 20
        // title/text pairs. The count written must equal the pairs that follow, or decode would
        // read rule text where version and revision belong.
        int n = Math.min(rules.size(), MAX_RULES);
        buf.m_130130_(n);
        for (RuleSet.Rule r : rules.subList(0, n)) {
            buf.m_130072_(r.title(), MAX_TITLE);
            buf.m_130072_(r.text(), MAX_TEXT);
        }
        buf.m_130130_(version);
        buf.writeLong(revision);
        buf.writeLong(agreedAtMs);
    }

    public static RulesOpenPacket decode(FriendlyByteBuf buf) {
        boolean agree = buf.readBoolean();
        String heading = buf.m_130136_(MAX_HEADING);
        String intro = buf.m_130136_(MAX_INTRO);
        // The count read from the wire is clamped to 20 before it sizes the list, so a count of a
        // million still allocates and loops at most 20 times.
        int n = Math.min(buf.m_130242_(), MAX_RULES);
        List<RuleSet.Rule> rules = new ArrayList<>(n);
        for (int i = 0; i < n; i++) rules.add(new RuleSet.Rule(buf.m_130136_(MAX_TITLE), buf.m_130136_(MAX_TEXT)));
        return new RulesOpenPacket(agree, heading, intro, rules,
                buf.m_130242_(), buf.readLong(), buf.readLong());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientRules.open(this));
        ctx.get().setPacketHandled(true);
    }
}
