package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.compat.LuckPermsBridge;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-game checks for who may do what: how the staff groups are read, what an operator is,
 * and LuckPerms — made and broken for real, in the live game.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class AccessGameTests {

	private static final String EMPTY = "empty";

	/** A staff group entry is its name, with an optional label and colour. */
	@GameTest(m_177046_ = EMPTY)
	public void staff_group_entries_read_label_and_colour(GameTestHelper h) {
		// The entries are read in order and the expected roles keep that order, minus skipped
		// lines. Index 0 is admin, 1 mod, 2 helper, 3 vip. The second "mod" comes after the first,
		// so it is the one dropped.
		List<Staff.Role> roles = Staff.parse(List.of(
				"Admin:Admin:#B58CFF",   // group name, label, colour
				"mod:Moderator",         // the colour is missing — falls back to the default
				"helper",                // nothing but a name — the label is the group's
				"bad name!",             // an invalid group name — skipped
				"mod:Again:#000000",     // a duplicate of "mod" — the first one wins
				"vip:VIP:pink"));        // a colour that isn't hex — falls back to the default

		// Six entries give four roles: "bad name!" is skipped and the second "mod" is dropped. If
		// either were kept, the indexes below would no longer line up.
		h.m_246336_(roles.size() == 4, "four usable entries (bad name skipped, duplicate dropped): " + roles);
		h.m_246336_(roles.get(0).equals(new Staff.Role("admin", "Admin", 0xB58CFF)),
				"group lower-cased, label and colour read: " + roles.get(0));
		// 0xB58CFF is the default colour, so every entry without a valid hex colour must end up
		// with exactly this value.
		h.m_246336_(roles.get(1).equals(new Staff.Role("mod", "Moderator", 0xB58CFF)),
				"no colour means violet: " + roles.get(1));
		// The label comes from the group name with its first letter raised: "helper" becomes
		// "Helper".
		h.m_246336_(roles.get(2).equals(new Staff.Role("helper", "Helper", 0xB58CFF)),
				"no label means the group's name: " + roles.get(2));
		// Only the colour is checked here, because the label for "vip" is given explicitly.
		h.m_246336_(roles.get(3).colour() == 0xB58CFF,
				"a bad colour falls back to violet: " + roles.get(3));
		h.m_177412_();
	}

	/**
	 * With {@code staff.operators} on, a vanilla operator may edit the rules and counts as
	 * staff in their own right — labelled as one.
	 */
	@GameTest(m_177046_ = EMPTY)
	public void operators_may_edit_and_count_as_staff_when_the_switch_is_on(GameTestHelper h) {
		var player = TestPlayers.mockServerPlayer(h);
		// The operator list is server-wide and outlives this test, so the entry added below must
		// be removed in the finally block.
		var list = h.m_177100_().m_7654_().m_6846_();
		try {
			// No staff groups at all: the operator switch is all there is.
			Staff.useForTests(List.of(), true);

			h.m_277053_(Perms.canEdit(player), "a plain player may not edit");
			h.m_277053_(Staff.isStaff(player), "a plain player is not staff");

			// Level 4 is the highest vanilla operator level. Before this line the same player was
			// neither an editor nor staff.
			list.m_11307_().m_11381_(new ServerOpListEntry(player.m_36316_(), 4, false));

			h.m_246336_(Perms.canEdit(player), "an operator may edit");
			h.m_246336_(Staff.roleOf(player).equals(Optional.of(Staff.OPERATOR)),
					"an operator is staff, labelled Operator: " + Staff.roleOf(player));

			// Switch the operator privilege off: an operator in no staff group is ordinary again.
			Staff.useForTests(List.of(), false);
			h.m_277053_(Staff.isStaff(player), "with staff.operators off an operator in no staff group is not staff");
		} finally {
			// Both undo steps run even when a check fails. Otherwise the operator entry and the
			// test staff list would carry into later tests on the same server.
			list.m_11307_().m_11393_(player.m_36316_());
			Staff.useConfig();
		}
		h.m_177412_();
	}

	/**
	 * LuckPerms in the running game: a player put in a group becomes staff, and that group is
	 * who {@link LuckPermsBridge#membersOf} finds in LuckPerms's own storage — and nobody else.
	 * In the test run LuckPerms is loaded; if it ever is not, the test says so and does nothing.
	 */
	@GameTest(m_177046_ = EMPTY, m_177042_ = 400)
	public void luckperms_groups_make_staff_and_their_members_are_found(GameTestHelper h) {
		if (!LuckPermsBridge.isPresent()) {
			// A silent pass would look like the reader works; say what did not run so the log tells the truth.
			BSPServerUtilities.LOGGER.warn("LuckPerms is not loaded in this run; the LuckPerms staff test did nothing.");
			h.m_177412_();
			return;
		}
		// LuckPerms is here, so in a dev run the bridge should have routed to the Forge edition.
		h.m_246336_(LuckPermsBridge.route() == LuckPermsBridge.Route.FORGE,
				"dev runs reach the Forge edition: " + LuckPermsBridge.route());

		// This name must match the group in the staff entry passed to useForTests below, or the
		// role check cannot pass.
		String group = "su_test_staff";
		var player = TestPlayers.mockServerPlayer(h);
		UUID id = player.m_20148_();
		LuckPerms lp = LuckPermsProvider.get();
		// Built once: nodes compare by content, and removing must take away exactly what adding put in.
		Node node = InheritanceNode.builder(group).build();
		try {
			// Each join() blocks until LuckPerms has finished. The group must exist before the
			// user inherits it, and every read below must see the change.
			lp.getGroupManager().createAndLoadGroup(group).join();
			lp.getUserManager().modifyUser(id, u -> u.data().add(node)).join();

			// The real path, live: the bridge reads the player's groups, the staff list names
			// the group, and the role is that group's, labelled — with no operator in sight.
			Staff.useForTests(List.of("su_test_staff:Tester:#19D3B0"), false);
			h.m_246336_(LuckPermsBridge.groupsOf(id).contains(group),
					"the bridge sees the group: " + LuckPermsBridge.groupsOf(id));
			h.m_246336_(Staff.roleOf(player).equals(Optional.of(new Staff.Role(group, "Tester", 0x19D3B0))),
					"the group makes them staff with its label and colour: " + Staff.roleOf(player));
			h.m_246336_(LuckPermsBridge.groupNames().contains(group),
					"the group is listed: " + LuckPermsBridge.groupNames());

			// And against LuckPerms's own storage, regardless of what staff.groups names.
			Map<UUID, String> members = LuckPermsBridge.membersOf(group).join();
			h.m_246336_(members.containsKey(id), "the member is found in LuckPerms's storage: " + members);
			// This group is never created, and the lookup is expected to give an empty map rather
			// than fail.
			h.m_246336_(LuckPermsBridge.membersOf("su_test_nobody").join().isEmpty(),
					"an empty group has no members");

			// Out of the group, they are nobody again — to us and to LuckPerms.
			lp.getUserManager().modifyUser(id, u -> u.data().remove(node)).join();
			// The same Staff list is still active, so the only thing that changed is the removed
			// node.
			h.m_277053_(Staff.isStaff(player), "out of the group, not staff");
			h.m_277053_(LuckPermsBridge.membersOf(group).join().containsKey(id), "and no longer a member");
		} finally {
			Staff.useConfig();
		}
		h.m_177412_();
	}
}
