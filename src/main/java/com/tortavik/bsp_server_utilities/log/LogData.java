package com.tortavik.bsp_server_utilities.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The game thread's copy of the action log, saved with the overworld: entries plus the
 * per-command logging switches.
 *
 * <p>Dedup is by uid, so an echo of our own publish or a repeated load never creates
 * doubles. The entry count is capped at {@link #MAX}, dropping the oldest-added ones.</p>
 */
public final class LogData extends SavedData {
	private static final String NAME = "bsp_server_utilities_log";
	/** Maximum number of entries kept; also the load size from the storage backend. */
	public static final int MAX = 5000;

	private final Deque<LogEntry> entries = new ArrayDeque<>(); // newest added first
	private final Map<String, Boolean> switches = new HashMap<>();

	public static LogData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(LogData::load, LogData::new, NAME);
	}

	/** Adds an entry unless its uid is already known; trims to {@link #MAX}. Returns whether it was new. */
	public boolean add(LogEntry e) {
		for (LogEntry x : entries) if (x.uid().equals(e.uid())) return false;
		entries.addFirst(e);
		while (entries.size() > MAX) entries.removeLast();
		m_77762_();
		return true;
	}

	/** Newest-first snapshot by timestamp. */
	public List<LogEntry> entries() {
		List<LogEntry> out = new ArrayList<>(entries);
		out.sort((a, b) -> Long.compare(b.atMs(), a.atMs())); // insertion order need not match time order
		return out;
	}

	/** Drops entries older than cutoff (ms), returning the count removed. */
	public int prune(long beforeMs) {
		int n = entries.size();
		entries.removeIf(e -> e.atMs() < beforeMs);
		if (entries.size() != n) m_77762_();
		return n - entries.size();
	}

	public Map<String, Boolean> switches() { return switches; }

	public void setSwitch(String root, boolean on) { switches.put(root, on); m_77762_(); }

	private static LogData load(CompoundTag tag) {
		LogData d = new LogData();
		for (Tag t : tag.m_128437_("entries", 8)) { // 8 = string tags
			LogEntry e = LogEntry.decode(t.m_7916_());
			if (e != null) d.entries.addLast(e); // saved order is preserved
		}
		CompoundTag s = tag.m_128469_("switches");
		for (String k : s.m_128431_()) d.switches.put(k, s.m_128471_(k));
		return d;
	}

	@Override public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		for (LogEntry e : entries) list.add(StringTag.m_129297_(e.encode()));
		tag.m_128365_("entries", list);
		CompoundTag s = new CompoundTag();
		switches.forEach(s::m_128379_);
		tag.m_128365_("switches", s);
		return tag;
	}
}
