package com.tortavik.bsp_server_utilities.log;

import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.compat.BspCore;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records tracked players' command usage and given kits into the action log.
 *
 * <p>Command capture reads the parsed input, so the line is logged as it was
 * <em>attempted</em>. Private chat, switched-off roots and self-logged commands are
 * skipped. Commands from the console and RCON are attributed by name; other sources
 * without an entity are ignored.</p>
 */
@Mod.EventBusSubscriber(modid = "bsp_server_utilities")
public final class LogCapture {
	private LogCapture() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onCommand(CommandEvent event) {
		CommandSourceStack source = event.getParseResults().getContext().getSource();
		String text = event.getParseResults().getReader().getString().strip();
		if (text.startsWith("/")) text = text.substring(1);
		String root = LogText.root(text);
		MinecraftServer server = source.m_81377_();
		if (root.isEmpty() || server == null
				|| !ActionLog.logged(server, root)
				|| LogText.selfLogged(text)) return;
		String kind = LogText.MODE_COMMANDS.contains(root) ? LogEntry.MODE
				: LogText.GIVE_COMMANDS.contains(root) ? LogEntry.GIVE : LogEntry.CMD;
		String shown = "/" + text;
		ServerPlayer player = source.m_230896_();
		if (player != null) {
			Optional<Staff.Role> role = ActionLog.tracked(player);
			role.ifPresent(r -> ActionLog.record(server, ActionLog.entryFor(player, r, kind, shown)));
		} else if (source.m_81373_() == null) {
			// Entity-less sources: only the console and RCON are attributed.
			String name = source.m_81368_();
			if (name.equals("Server")) {
				ActionLog.record(server, ActionLog.entryForServer("Console", kind, shown));
			} else if (name.equals("Rcon")) {
				ActionLog.record(server, ActionLog.entryForServer("RCON", kind, shown));
			}
		}
	}

	@SubscribeEvent public static void onStarted(ServerStartedEvent event) {
		BspCore.onKitGiven((player, kit, how) -> {
			if (how.equals("TEST")) {
				ActionLog.tracked(player).ifPresent(r -> ActionLog.record(player.f_8924_,
						ActionLog.entryFor(player, r, LogEntry.GIVE, "kit TEST ON ME: " + kit)));
			} else if (how.equals("ADMIN")) {
				ActionLog.record(player.f_8924_, ActionLog.entryForServer(
						"Admin panel", LogEntry.GIVE,
						"gave the kit " + kit + " to " + player.m_36316_().getName()));
			}
			// Other kinds of kit gives are not logged.
		});
	}
}
