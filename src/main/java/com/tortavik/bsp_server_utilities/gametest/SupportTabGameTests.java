package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.network.AdminSupportEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminSupportPacket;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.support.SupportAdmin;
import com.tortavik.bsp_server_utilities.support.SupportService;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The Support tab: its packets, and the three boxes an admin edits, on the real settings
 * service.
 *
 * The packets carry what the tab shows, the reason for a refused attempt, and the editor's boxes.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class SupportTabGameTests {

    private static final String EMPTY = "empty";
    private static final String SHOP = "https://store.example.net/bsp";

    /**
     * Builds a SAVE edit packet with the three boxes in the order link, sentence, chat link.
     */
    private static AdminSupportEditPacket save(String link, String sentence, String chat) {
        return new AdminSupportEditPacket(AdminSupportEditPacket.Action.SAVE, link, sentence, chat);
    }

    /** A save saves all three or none, a refused link says why, and only admins may edit. */
    @GameTest(m_177046_ = EMPTY)
    public void the_support_tab_saves_refuses_and_clears_for_admins_only(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        var was = SupportService.settings(server);
        var answers = new ArrayList<AdminSupportPacket>();
        var player = TestPlayers.mockServerPlayer(h);
        var admin = TestPlayers.mockServerPlayer(h);
        try {
            // The store is swapped out for the length of the test and the clock is real. Every
            // hook is undone in the finally block.
            Storage.useForTests(null);
            SupportService.useForTests(System::currentTimeMillis, p -> {});
            // Answers are collected here rather than sent. Each apply adds at most one, so the
            // last entry always answers the latest call.
            SupportAdmin.useForTests((p, packet) -> answers.add(packet));
            // Starts from NONE, so the player's refused save can be checked as leaving no link
            // behind.
            SupportService.restoreForTests(server, SupportSettings.NONE);

            // A player may not save the tab.
            h.m_246336_(!SupportAdmin.apply(player, save(SHOP, "Hi", ""))
                    && answers.isEmpty() && !SupportService.settings(server).hasLink(),
                    "a player who may not edit: nothing done, nothing answered (D602)");

            // An operator may edit it; REFRESH answers the current three.
            server.m_6846_().m_11307_()
                    .m_11381_(new ServerOpListEntry(admin.m_36316_(), 2, false));

            // The first answer to an edit request has an empty note and echoes the settings
            // exactly.
            h.m_246336_(SupportAdmin.apply(admin, AdminSupportEditPacket.ask())
                    && answers.size() == 1 && answers.get(0).note().isEmpty()
                    && answers.get(0).settings().equals(SupportSettings.NONE),
                    "REFRESH answers the settings: " + answers);

            // The three boxes save together, the link trimmed, and the answer names who.
            SupportAdmin.apply(admin, save(" " + SHOP, "Help keep BSP running: {link}", ""));
            // The link went in with a leading space and must come back as SHOP, trimmed.
            AdminSupportPacket a = answers.get(answers.size() - 1);
            h.m_246336_(a.note().equals("saved") && a.settings().link().equals(SHOP)
                    && a.settings().by().equals(admin.m_36316_().getName()),
                    "SAVE saves all three and answers with who changed them (D612): " + a);

            // A link without HTTPS is refused with its reason, and nothing is saved.
            SupportAdmin.apply(admin, save("http://store.example.net", "Other", ""));
            a = answers.get(answers.size() - 1);
            // A refused answer still carries the last saved settings. The link and sentence must
            // match the earlier save, which shows nothing was half-written.
            h.m_246336_(a.note().equals("bad_link") && a.problem().equals("HTTPS")
                    && a.settings().link().equals(SHOP)
                    && a.settings().sentence().equals("Help keep BSP running: {link}"),
                    "a refused support link: the reason, nothing saved: " + a);

            // The chat link is checked the same way: refused, reason given, nothing saved.
            SupportAdmin.apply(admin, save(SHOP, "Other", "https://a b"));
            a = answers.get(answers.size() - 1);
            // The link and sentence here are acceptable and only the chat link fails. The old
            // sentence in the answer proves the valid boxes were not saved either.
            h.m_246336_(a.note().equals("bad_chat_link") && a.problem().equals("SPACES")
                    && a.settings().sentence().equals("Help keep BSP running: {link}"),
                    "a refused chat link: the reason, nothing saved: " + a);

            // The same three again is unchanged; and CLEAR empties them all.
            SupportAdmin.apply(admin, save(SHOP, "Help keep BSP running: {link}", ""));
            // These equal the stored three because the link was stored trimmed and the chat box
            // stays empty.
            h.m_246336_(answers.get(answers.size() - 1).note().equals("unchanged"),
                    "the same again: unchanged");

            // CLEAR takes no notice of the boxes it carries.
            SupportAdmin.apply(admin, new AdminSupportEditPacket(
                    AdminSupportEditPacket.Action.CLEAR, "ignored", "ignored", "ignored"));
            a = answers.get(answers.size() - 1);
            h.m_246336_(a.note().equals("cleared") && !a.settings().hasLink()
                    && a.settings().sentence().isEmpty(), "CLEAR empties all three: " + a);
        } finally {
            // Undone whatever happened: the operator entry, the answer hook, the real service,
            // then the settings read before the test.
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            SupportAdmin.useForTests(null);
            SupportService.useReal();
            SupportService.restoreForTests(server, was);
        }
        h.m_177412_();
    }

    /** Both packets carry what they hold, and an overlong box never breaks the edit packet. */
    @GameTest(m_177046_ = EMPTY)
    public void the_support_tab_packets_carry_what_they_hold(GameTestHelper h) {
        // The check mark makes the round trip cover a multi-byte character. The two longs cover
        // full-width numbers.
        SupportSettings s = new SupportSettings(SHOP, "Help: {link} ✓",
                "https://other.example.net/x", "Kat", 1_800_000_000_000L, 42L);
        // A fresh buffer for each round trip, so decode reads only the packet just written.
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        new AdminSupportPacket(s, "bad_link", "HTTPS").encode(buf);
        AdminSupportPacket back = AdminSupportPacket.decode(buf);
        h.m_246336_(back.settings().equals(s) && back.note().equals("bad_link")
                && back.problem().equals("HTTPS"), "the tab's data: " + back);

        // The edit packet: a field longer than its limit is cut before it is sent,
        // so the packet never fails to decode and the server can name the refusal.
        buf = new FriendlyByteBuf(Unpooled.buffer());
        // 300 characters is over the server's 200 but within the packet's field limit, so it must
        // arrive whole.
        save(SHOP, "x".repeat(300), "").encode(buf);
        AdminSupportEditPacket edit = AdminSupportEditPacket.decode(buf);
        h.m_246336_(edit.action() == AdminSupportEditPacket.Action.SAVE
                && edit.link().equals(SHOP) && edit.sentence().length() == 300,
                "SAVE carries the boxes as typed; the server cuts the sentence to 200");

        buf = new FriendlyByteBuf(Unpooled.buffer());
        // 8 + 2000 + 4 = 2012 characters, well over 1024. Encoding must cut it, or decode would
        // fail.
        save("https://" + "a".repeat(2000) + ".net", "", "").encode(buf);
        edit = AdminSupportEditPacket.decode(buf);
        h.m_246336_(edit.link().length() <= 1024,
                "an overlong box is cut before sending, so the packet never fails; "
                        + "the server then refuses it as too long");
        h.m_177412_();
    }
}
