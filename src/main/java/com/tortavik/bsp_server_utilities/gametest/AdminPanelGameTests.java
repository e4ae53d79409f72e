/*
 * Drives rule edits through AdminPanel.apply on the running server, then checks both the reply
 * string and the RuleSet read back through RulesService. It also checks that the panel's two
 * packets encode and decode unchanged. The edit test makes one mock player an operator and leaves
 * the other plain, clears the rules, then runs ADD, SET, MOVE, DELETE, TEXTS, the cap and
 * ASK_AGAIN in sequence. Each assertion depends on the list left by the steps before it, so
 * reordering or removing one step shifts the expected titles of the later ones. The finally block
 * removes the operator entry, calls RulesService.forget for the admin, and writes back the rules
 * and texts captured at the start.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.admin.AdminPanel;
import com.tortavik.bsp_server_utilities.network.AdminRulesPacket;
import com.tortavik.bsp_server_utilities.network.AdminViewPacket;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesService;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-game checks for the rules tab of the admin panel: which edits it applies, which it
 * refuses, and which players it answers to, on the live server.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class AdminPanelGameTests {

	private static final String EMPTY = "empty";

	/**
	 * Builds an action packet with every field given. For MOVE the title field carries the
	 * direction as text, with "-1" for up and "1" for down, as the calls below use it.
	 */
	private static AdminRulesPacket p(AdminRulesPacket.Action action, int index,
									  String title, String body, String spare) {
		return new AdminRulesPacket(action, index, title, body, spare);
	}

	/**
	 * Lists the current rule titles in stored order, so the order checks can compare plain lists.
	 */
	private static List<String> titles(MinecraftServer server) {
		return RulesService.rules(server).rules().stream().map(RuleSet.Rule::title).toList();
	}

	@GameTest(m_177046_ = EMPTY)
	public void the_rules_tab_edits_moves_deletes_and_asks_again_for_admins_only(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		// Captured before any change, so the finally block can restore the rules and texts.
		RuleSet before = RulesService.rules(server);
		var admin = TestPlayers.mockServerPlayer(h);
		var player = TestPlayers.mockServerPlayer(h);
		// The admin is made an operator; the other player is not.
		server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
		try {
			// Start from a clean slate, whatever the config had.
			RulesService.edit(server, r -> r.withRules(List.of()));

			// The refusal is checked together with an empty list, so a refusal that still stored
			// the rule would fail.
			h.m_246336_(AdminPanel.apply(player, p(AdminRulesPacket.Action.ADD, -1, "Sneaky", "", "")).equals("refused")
					&& titles(server).isEmpty(), "a player who may not edit changes nothing");

			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.ADD, -1, "Be kind", "No spam.", "")).equals("added"),
					"ADD");
			AdminPanel.apply(admin, p(AdminRulesPacket.Action.ADD, -1, "No cheats", "", ""));
			AdminPanel.apply(admin, p(AdminRulesPacket.Action.ADD, -1, "Listen to staff", "", ""));
			// Each ADD with index -1 targets no existing rule and lands at the end, giving this
			// order.
			h.m_246336_(titles(server).equals(List.of("Be kind", "No cheats", "Listen to staff")),
					"three rules in order: " + titles(server));

			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.SET, 1, "No cheating", "No x-ray.", "")).equals("saved"),
					"SET");
			h.m_246336_(RulesService.rules(server).rules().get(1).equals(new RuleSet.Rule("No cheating", "No x-ray.")),
					"the rule is changed: " + RulesService.rules(server).rules().get(1));

			// A title of spaces only counts as blank and gets "no_title"; the count stays 3, so
			// nothing was removed.
			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.SET, 1, "   ", "gone?", "")).equals("no_title")
					&& titles(server).size() == 3, "a blank title is refused and the rule kept");
			// Index 7 is past the three rules that exist.
			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.SET, 7, "x", "", "")).equals("refused"),
					"SET on a rule that is not there is refused");

			// Moving index 2 up swaps it with index 1: [Be kind, No cheating, Listen to staff]
			// becomes [Be kind, Listen to staff, No cheating].
			AdminPanel.apply(admin, p(AdminRulesPacket.Action.MOVE, 2, "-1", "", ""));
			h.m_246336_(titles(server).equals(List.of("Be kind", "Listen to staff", "No cheating")), "MOVE up: " + titles(server));
			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.MOVE, 0, "-1", "", "")).equals("refused"),
					"the first rule cannot move up");
			// Moving index 0 down swaps it with index 1, which puts "Be kind" second.
			AdminPanel.apply(admin, p(AdminRulesPacket.Action.MOVE, 0, "1", "", ""));
			h.m_246336_(titles(server).equals(List.of("Listen to staff", "Be kind", "No cheating")), "MOVE down: " + titles(server));

			// Deleting index 0 removes "Listen to staff" and leaves two rules.
			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.DELETE, 0, "", "", "")).equals("deleted")
					&& titles(server).equals(List.of("Be kind", "No cheating")), "DELETE: " + titles(server));

			// TEXTS sets the heading, the intro and the leave message.
			AdminPanel.apply(admin, p(AdminRulesPacket.Action.TEXTS, -1, "House rules", "Read these.", "See you soon."));
			RuleSet set = RulesService.rules(server);
			h.m_246336_(set.heading().equals("House rules") && set.intro().equals("Read these.")
					&& set.leaveMessage().equals("See you soon."), "TEXTS: " + set);

			// The cap holds even through the panel.
			for (int i = set.rules().size(); i < 20; i++) {
				// The loop starts at the current count, 2, and adds "Rule 2" through "Rule 19", so
				// the list reaches exactly 20.
				AdminPanel.apply(admin, p(AdminRulesPacket.Action.ADD, -1, "Rule " + i, "", ""));
			}
			h.m_246336_(AdminPanel.apply(admin, p(AdminRulesPacket.Action.ADD, -1, "One too many", "", "")).equals("full")
					&& titles(server).size() == 20, "the 21st rule is refused");

			// ASK_AGAIN raises the rules' version by one.
			int version = RulesService.rules(server).version();
			// The version is read before the call, so the check shows a rise of exactly one.
			h.m_246336_(AdminPanel.apply(admin, AdminRulesPacket.of(AdminRulesPacket.Action.ASK_AGAIN)).equals("asked_again")
					&& RulesService.rules(server).version() == version + 1, "ASK_AGAIN raises the version");
		} finally {
			// Put back the operator list we found, so nothing leaks into other tests.
			server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
			RulesService.forget(admin.m_20148_());
			// Restore the rules and texts as they were before the test.
			RulesService.edit(server, r -> r.withRules(before.rules())
					.withTexts(before.heading(), before.intro(), before.leaveMessage()));
		}
		h.m_177412_();
	}

	/** The panel's two packets survive the wire unchanged. */
	@GameTest(m_177046_ = EMPTY)
	public void admin_packets_round_trip(GameTestHelper h) {
		RuleSet set = new RuleSet("Rules", "Intro", "Bye",
				List.of(new RuleSet.Rule("A", "a"), new RuleSet.Rule("B", "")), 3, 99L);
		// The set includes a rule with an empty body, so an empty string also crosses the wire.
		var view = AdminViewPacket.of(set, true, 12, "saved");
		var buf = new FriendlyByteBuf(Unpooled.buffer());
		// Decoding reads from the same buffer that encode wrote to. The check compares both the
		// whole packet and its nested rule set.
		view.encode(buf);
		var back = AdminViewPacket.decode(buf);
		h.m_246336_(back.equals(view) && back.ruleSet().equals(set), "the view comes back unchanged: " + back);

		var action = new AdminRulesPacket(AdminRulesPacket.Action.SET, 1, "Title", "Text", "");
		// A fresh buffer for each packet means decode sees only that packet's bytes.
		buf = new FriendlyByteBuf(Unpooled.buffer());
		action.encode(buf);
		h.m_246336_(AdminRulesPacket.decode(buf).equals(action), "an action comes back unchanged");

		// Built from its action alone, so it carries index -1, and the round trip covers a packet
		// that names no rule.
		var none = AdminRulesPacket.of(AdminRulesPacket.Action.REFRESH);
		buf = new FriendlyByteBuf(Unpooled.buffer());
		none.encode(buf);
		h.m_246336_(AdminRulesPacket.decode(buf).equals(none), "and one without a rule (index -1)");
		h.m_177412_();
	}
}
