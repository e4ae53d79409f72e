package com.tortavik.bsp_server_utilities.log;

import com.tortavik.bsp_server_utilities.access.Staff;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Batches what a tracked player took from the creative inventory into compact log
 * lines — "took 3 × stone from creative" instead of one line per click.
 *
 * <p>Each creative click is bracketed by {@link #before} and {@link #after}: the item
 * counts of the affected items are snapshotted and the net delta accumulates per player.
 * A batch opens on the first click and flushes a fixed time later, or on
 * {@link #flushNow}. Counting covers inventory, armour and offhand.</p>
 */
public final class CreativeTracker {
	/** Time from the first click until the batch is emitted. */
	public static final long WINDOW_MS = 5_000L;

	private static final class Window {
		final ServerPlayer player;
		final long endsAt;
		final Map<Item, Integer> gained = new LinkedHashMap<>();
		Map<Item, Integer> before = Map.of();

		Window(ServerPlayer player, long endsAt) {
			this.player = player;
			this.endsAt = endsAt;
		}
	}

	private static final Map<UUID, Window> WINDOWS = new HashMap<>();

	private CreativeTracker() {}

	private static boolean watched(ServerPlayer player) {
		return player.m_7500_() && player.f_8924_.m_18695_()
				&& ActionLog.tracked(player).isPresent();
	}

	private static int count(ServerPlayer player, Item item) {
		int n = 0;
		for (ItemStack s : player.m_150109_().f_35974_) n += s.m_150930_(item) ? s.m_41613_() : 0;
		for (ItemStack s : player.m_150109_().f_35975_) n += s.m_150930_(item) ? s.m_41613_() : 0;
		for (ItemStack s : player.m_150109_().f_35976_) n += s.m_150930_(item) ? s.m_41613_() : 0;
		return n;
	}

	/** A click is about to be processed for this player: opens a batch if needed and
	    snapshots the counts of the clicked stack's item and of the item in the target slot. */
	public static void before(ServerPlayer player, int slot, ItemStack stack) {
		if (!watched(player)) return;
		Window w = WINDOWS.computeIfAbsent(player.m_20148_(),
				k -> new Window(player, System.currentTimeMillis() + WINDOW_MS));
		Map<Item, Integer> counts = new HashMap<>();
		if (!stack.m_41619_()) counts.put(stack.m_41720_(), count(player, stack.m_41720_()));
		if (slot >= 0 && slot < player.f_36095_.f_38839_.size()) {
			ItemStack old = player.f_36095_.m_38853_(slot).m_7993_();
			if (!old.m_41619_()) counts.put(old.m_41720_(), count(player, old.m_41720_()));
		}
		w.before = counts;
	}

	/** A click was processed: net the deltas against the snapshot into the batch. */
	public static void after(ServerPlayer player, int slot, ItemStack stack) {
		Window w = WINDOWS.get(player.m_20148_());
		if (w == null || !watched(player)) return;
		for (Map.Entry<Item, Integer> e : w.before.entrySet()) {
			int delta = count(player, e.getKey()) - e.getValue();
			if (delta != 0) w.gained.merge(e.getKey(), delta, Integer::sum);
		}
		// A negative slot carries the taken stack directly; count it as gained.
		if (slot < 0 && !stack.m_41619_()) w.gained.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
		w.before = Map.of();
		// No window extension — the batch flushes on a fixed timer after it was opened.
	}

	/** Flushes windows whose time is up. */
	public static void tick(MinecraftServer server) {
		if (WINDOWS.isEmpty()) return; // nothing in flight — keep the idle tick cheap
		long now = System.currentTimeMillis();
		WINDOWS.values().removeIf(w -> {
			if (now < w.endsAt) return false;
			flush(server, w);
			return true;
		});
	}

	/** Flushes one player's open window immediately. */
	public static void flushNow(MinecraftServer server, ServerPlayer player) {
		Window w = WINDOWS.remove(player.m_20148_());
		if (w != null) flush(server, w);
	}

	private static void flush(MinecraftServer server, Window w) {
		Optional<Staff.Role> role = ActionLog.tracked(w.player);
		if (role.isEmpty()) return; // no longer tracked
		w.gained.forEach((item, n) -> {
			if (n <= 0) return;
			ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
			String name = id == null ? "?"
					: id.m_135827_().equals("minecraft") ? id.m_135815_() : id.toString();
			ActionLog.record(server, ActionLog.entryFor(w.player, role.get(), LogEntry.ITEM,
					"took " + n + " × " + name + " from creative"));
		});
	}
}
