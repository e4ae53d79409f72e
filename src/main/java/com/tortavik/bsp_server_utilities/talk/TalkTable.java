package com.tortavik.bsp_server_utilities.talk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The talk tables in memory, saved to and loaded from NBT. Lines are kept
 * once per uid, and a talk is found by its player when it is the open one.
 */
public final class TalkTable implements TalkStore {
	/**
	 * Insertion order is kept, so openTalk's "first one found", openTalks and save all follow
	 * creation order.
	 */
	private final Map<Long, Talk> talks = new LinkedHashMap<>();
	private final List<Line> lines = new ArrayList<>();
	/**
	 * Holds exactly the uids of the stored lines. Insert and load add to it and pruning removes
	 * from it, so a uid is refused only while its line is still kept.
	 */
	private final Set<String> uids = new HashSet<>();
	private long nextTalk = 1;
	private long nextLine = 1;
	@Nullable
	private Runnable changed;

	public TalkTable onChange(@Nullable Runnable listener) {
		this.changed = listener;
		return this;
	}

	/**
	 * The listener runs inside the synchronized method that made the change, so it holds this
	 * table's lock.
	 */
	private void changed() {
		if (changed != null) changed.run();
	}

	/** The open talk of player, if any; the first one found. */
	@Override
	public synchronized @Nullable Talk openTalk(UUID player) {
		return talks.values().stream().filter(t -> t.open() && t.player().equals(player)).findFirst().orElse(null);
	}

	/** The open talk of player, or a new one begun now. */
	@Override
	public synchronized Talk openOrCreateTalk(UUID player, String name, long at, String by) {
		Talk t = openTalk(player);
		if (t != null) return t;
		// A new talk starts with end time, stamps and told time 0 and empty texts. The
		// post-increment hands out 1, 2, 3 and so on.
		t = new Talk(nextTalk++, player, name, at, by, 0, "", 0, 0, 0, "");
		talks.put(t.id(), t);
		changed();
		return t;
	}

	@Override
	public synchronized @Nullable Talk talk(long id) {
		return talks.get(id);
	}

	/** The talks of player, newest first. */
	@Override
	public synchronized List<Talk> talksOf(UUID player) {
		// reversed() flips the whole chained comparator, so ties on openedAt also put the higher
		// id first. For example, (openedAt 5, id 7) comes before (openedAt 5, id 3).
		return talks.values().stream()
				.filter(t -> t.player().equals(player))
				.sorted(Comparator.comparingLong(Talk::openedAt).thenComparingLong(Talk::id).reversed())
				.toList();
	}

	/** Open talks only. */
	@Override
	public synchronized List<Talk> openTalks() {
		return talks.values().stream().filter(Talk::open).toList();
	}

	/**
	 * Insert a line. False only when whileOpen is set and the line's talk is
	 * missing or no longer open. A line whose uid was already seen is skipped
	 * but still counts as written.
	 */
	@Override
	public synchronized boolean insertTalkLine(Line line, boolean whileOpen) {
		Talk t = talks.get(line.talk());
		// When whileOpen is false, a line is stored even if its talk is missing.
		if (whileOpen && (t == null || !t.open())) return false;
		// The uid is claimed only after the open check, so a refused line can still be inserted
		// later. A duplicate does not fire the listener.
		if (!uids.add(line.uid())) return true;
		// The stored id always comes from nextLine, and the incoming line's id is ignored.
		lines.add(new Line(nextLine++, line.uid(), line.talk(), line.player(), line.at(), line.kind(), line.staff(), line.text(), line.server(), line.line()));
		changed();
		return true;
	}

	/** Stamp a talk with the newest line's time and kind, and its name if the line had one. */
	@Override
	public synchronized void touchTalk(long id, String kind, long at, String name) {
		Talk t = talks.get(id);
		if (t == null) return;
		// Any kind other than "player" counts as staff time. Max keeps both stamps from moving
		// back, but lastKind always takes this kind.
		boolean player = kind.equals("player");
		talks.put(id, new Talk(t.id(), t.player(), name.isEmpty() ? t.name() : name, t.openedAt(), t.openedBy(),
				t.endedAt(), t.endedBy(),
				player ? t.lastStaffAt() : Math.max(t.lastStaffAt(), at),
				player ? Math.max(t.lastPlayerAt(), at) : t.lastPlayerAt(),
				t.toldAt(), kind));
		changed();
	}

	/** End a talk. False when it was already ended or does not exist. */
	@Override
	public synchronized boolean endTalk(long id, long at, String by) {
		Talk t = talks.get(id);
		if (t == null || !t.open()) return false;
		// The end time is stored as at least 1, so an ended talk never keeps the 0 a new talk
		// starts with.
		talks.put(id, new Talk(t.id(), t.player(), t.name(), t.openedAt(), t.openedBy(),
				Math.max(1, at), by, t.lastStaffAt(), t.lastPlayerAt(), t.toldAt(), t.lastKind()));
		changed();
		return true;
	}

	/** Record that this talk has been told about up to at; never moves back. */
	@Override
	public synchronized void talkTold(long id, long at) {
		Talk t = talks.get(id);
		// An equal time is also ignored, so repeating a call changes nothing and fires no
		// listener.
		if (t == null || at <= t.toldAt()) return;
		talks.put(id, new Talk(t.id(), t.player(), t.name(), t.openedAt(), t.openedBy(), t.endedAt(),
				t.endedBy(), t.lastStaffAt(), t.lastPlayerAt(), at, t.lastKind()));
		changed();
	}

	@Override
	public synchronized List<Line> talkLines(List<Long> ids) {
		Set<Long> want = new HashSet<>(ids);
		// The result is ordered by line id, which is insertion order across all requested talks.
		// Duplicate ids in the request do nothing.
		return lines.stream().filter(line -> want.contains(line.talk()))
				.sorted(Comparator.comparingLong(Line::id)).toList();
	}

	@Override
	public synchronized int pruneTalkLines(long beforeMs) {
		int n = lines.size();
		lines.removeIf(line -> {
			// Only lines strictly older than beforeMs go. Their uids are freed too.
			if (line.at() < beforeMs) { uids.remove(line.uid()); return true; }
			return false;
		});
		if (n != lines.size()) changed();
		return n - lines.size();
	}

	/** Talks opened before the given time that no line still attaches to. */
	@Override
	public synchronized List<Talk> talksWithoutLines(long openedBefore) {
		// Open talks are not filtered out here. deleteTalks is what skips them.
		Set<Long> used = new HashSet<>();
		lines.forEach(line -> used.add(line.talk()));
		return talks.values().stream()
				.filter(t -> t.openedAt() < openedBefore && !used.contains(t.id()))
				.toList();
	}

	@Override
	public synchronized void deleteTalks(List<Long> ids) {
		boolean any = false;
		for (long id : ids) {
			Talk t = talks.get(id);
			// Open talks and unknown ids are skipped silently.
			if (t != null && !t.open()) {
				talks.remove(id);
				any = true;
			}
		}
		if (any) changed();
	}

	public synchronized int lineCount() {
		return lines.size();
	}

	public synchronized CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		// The counters are saved so that ids are not reused after talks or lines are deleted.
		tag.m_128356_("nextTalk", nextTalk);
		tag.m_128356_("nextLine", nextLine);
		ListTag talkList = new ListTag();
		for (Talk t : talks.values()) {
			CompoundTag child = new CompoundTag();
			child.m_128356_("id", t.id());
			child.m_128362_("player", t.player());
			child.m_128359_("name", t.name());
			child.m_128356_("openedAt", t.openedAt());
			child.m_128359_("openedBy", t.openedBy());
			child.m_128356_("endedAt", t.endedAt());
			child.m_128359_("endedBy", t.endedBy());
			child.m_128356_("lastStaffAt", t.lastStaffAt());
			child.m_128356_("lastPlayerAt", t.lastPlayerAt());
			child.m_128356_("toldAt", t.toldAt());
			child.m_128359_("lastKind", t.lastKind());
			talkList.add(child);
		}
		tag.m_128365_("talks", talkList);
		ListTag lineList = new ListTag();
		for (Line line : lines) {
			CompoundTag child = new CompoundTag();
			child.m_128356_("id", line.id());
			child.m_128359_("uid", line.uid());
			child.m_128356_("talk", line.talk());
			child.m_128362_("player", line.player());
			child.m_128356_("at", line.at());
			child.m_128359_("kind", line.kind());
			child.m_128359_("staff", line.staff());
			child.m_128359_("text", line.text());
			child.m_128359_("server", line.server());
			child.m_128359_("line", line.line());
			lineList.add(child);
		}
		tag.m_128365_("lines", lineList);
		return tag;
	}

	public static TalkTable load(CompoundTag tag) {
		TalkTable table = new TalkTable();
		for (Tag element : tag.m_128437_("talks", 10)) {
			CompoundTag child = (CompoundTag) element;
			// An entry failing the "player" check is dropped. A later entry with the same id
			// replaces an earlier one.
			if (!child.m_128403_("player")) continue;
			Talk talk = new Talk(child.m_128454_("id"), child.m_128342_("player"), child.m_128461_("name"),
					child.m_128454_("openedAt"), child.m_128461_("openedBy"), child.m_128454_("endedAt"),
					child.m_128461_("endedBy"), child.m_128454_("lastStaffAt"), child.m_128454_("lastPlayerAt"),
					child.m_128454_("toldAt"), child.m_128461_("lastKind"));
			table.talks.put(talk.id(), talk);
		}
		for (Tag element : tag.m_128437_("lines", 10)) {
			CompoundTag child = (CompoundTag) element;
			// The && order means a skipped entry never claims its uid. Of two saved lines with one
			// uid, only the first is kept.
			if (!child.m_128403_("player") || !table.uids.add(child.m_128461_("uid"))) continue;
			table.lines.add(new Line(child.m_128454_("id"), child.m_128461_("uid"), child.m_128454_("talk"),
					child.m_128342_("player"), child.m_128454_("at"), child.m_128461_("kind"),
					child.m_128461_("staff"), child.m_128461_("text"), child.m_128461_("server"),
					child.m_128461_("line")));
		}
		long maxTalk = table.talks.keySet().stream().mapToLong(Long::longValue).max().orElse(0);
		long maxLine = table.lines.stream().mapToLong(Line::id).max().orElse(0);
		// Each counter is at least one past the highest loaded id, so a low saved value cannot
		// repeat an id. For example, with saved nextTalk 3 and a talk id 9, nextTalk becomes 10.
		table.nextTalk = Math.max(tag.m_128454_("nextTalk"), maxTalk + 1);
		table.nextLine = Math.max(tag.m_128454_("nextLine"), maxLine + 1);
		return table;
	}
}
