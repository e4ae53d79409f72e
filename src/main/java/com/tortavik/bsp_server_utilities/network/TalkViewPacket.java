/*
 * Carries one player's talk view to ClientTalk.acceptView on the client: header fields, up to
 * MAX_LINES entries and the player's last known Place. encode writes the header, a line count,
 * each Entry and then the Place, and decode reads them back in that order, so the two must change
 * together. Strings pass through cut with the same limit decode reads with, so null becomes empty
 * and overlong text is shortened before writing. Entry and Place use cut too, and a Place writes
 * only its state byte unless it was found.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.ClientTalk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TalkViewPacket(
	boolean staff, UUID player, String name, String where, long openSince, String openedBy, boolean seen,
	List<Entry> lines, Place last
) {

	/**
	 * Caps entries in both directions: encode sends only the newest MAX_LINES, and decode reads at
	 * most that many.
	 */
	public static final int MAX_LINES = 300;
	public static final byte STAFF = 0;
	public static final byte PLAYER = 1;
	public static final byte END = 2;

	public record Entry(long talk, long at, byte kind, String staff, String text) {

		void encode(FriendlyByteBuf buf) {
			buf.m_130103_(talk);
			buf.writeLong(at);
			buf.writeByte(kind);
			buf.m_130072_(cut(staff, 32), 32);
			buf.m_130072_(cut(text, 1024), 1024);
		}

		static Entry decode(FriendlyByteBuf buf) {
			return new Entry(
				buf.m_130258_(), buf.readLong(), buf.readByte(), buf.m_130136_(32), buf.m_130136_(1024)
			);
		}
	}

	// Where the player was last seen. Carries the age of the record, not its time.
	public record Place(byte state, long ageMs, String server, String dimension, int x, int y, int z, boolean logout) {

		public static final byte UNKNOWN = 0;
		public static final byte NOT_RECORDED = 1;
		public static final byte FOUND = 2;

		/**
		 * NONE stands for an unknown place and NO_RECORD for a player with no record. Both carry
		 * empty strings and zero coordinates.
		 */
		public static final Place NONE = new Place(UNKNOWN, 0, "", "", 0, 0, 0, false);
		public static final Place NO_RECORD = new Place(NOT_RECORDED, 0, "", "", 0, 0, 0, false);

		/**
		 * Clamps a negative age to 0 and cuts server and dimension to the wire limits, so the
		 * result always encodes and decodes unchanged.
		 */
		public static Place found(long ageMs, String server, String dimension, int x, int y, int z, boolean logout) {
			return new Place(
				FOUND, Math.max(0, ageMs), cut(server, 64), cut(dimension, 160), x, y, z, logout
			);
		}

		public boolean found() {
			return state == FOUND;
		}

		// Only a found place carries its details on the wire.
		void encode(FriendlyByteBuf buf) {
			buf.writeByte(state);
			if (state != FOUND) return;
			// The age is clamped again because a Place built directly through the record
			// constructor, not through found, may hold a negative age.
			buf.m_130103_(Math.max(0, ageMs));
			buf.m_130072_(cut(server, 64), 64);
			buf.m_130072_(cut(dimension, 160), 160);
			buf.writeInt(x);
			buf.writeInt(y);
			buf.writeInt(z);
			buf.writeBoolean(logout);
		}

		static Place decode(FriendlyByteBuf buf) {
			var state = buf.readByte();
			// Any state byte other than NOT_RECORDED or FOUND decodes as NONE, and nothing more is
			// read for it.
			if (state == NOT_RECORDED) return NO_RECORD;
			if (state != FOUND) return NONE;

			var age = buf.m_130258_();
			var server = buf.m_130136_(64);
			var dim = buf.m_130136_(160);
			var x = buf.readInt();
			var y = buf.readInt();
			var z = buf.readInt();
			return found(age, server, dim, x, y, z, buf.readBoolean());
		}
	}

	// `last` defaults to Place.NONE.
	public TalkViewPacket(
		boolean staff, UUID player, String name, String where, long openSince, String openedBy, boolean seen,
		List<Entry> lines
	) {
		this(staff, player, name, where, openSince, openedBy, seen, lines, Place.NONE);
	}

	// Null becomes empty; longer strings are cut to max characters.
	static String cut(String s, int max) {
		return s == null ? "" : s.length() <= max ? s : s.substring(0, max);
	}

	public void encode(FriendlyByteBuf buf) {
		buf.writeBoolean(staff);
		buf.m_130077_(player);
		buf.m_130072_(cut(name, 32), 32);
		buf.m_130072_(cut(where, 64), 64);
		buf.writeLong(openSince);
		buf.m_130072_(cut(openedBy, 32), 32);
		buf.writeBoolean(seen);
		// Past MAX_LINES only the newest lines are sent.
		var l = lines.size() <= MAX_LINES ? lines : lines.subList(lines.size() - MAX_LINES, lines.size());
		// The count written is the trimmed size: 350 lines give subList(50, 350) and a count of
		// 300.
		buf.m_130130_(l.size());
		l.forEach(e -> e.encode(buf));
		(last == null ? Place.NONE : last).encode(buf);
	}

	public static TalkViewPacket decode(FriendlyByteBuf buf) {
		var staff = buf.readBoolean();
		var player = buf.m_130259_();
		var name = buf.m_130136_(32);
		var where = buf.m_130136_(64);
		var since = buf.readLong();
		var by = buf.m_130136_(32);
		var seen = buf.readBoolean();
		var n = Math.min(buf.m_130242_(), MAX_LINES);
		var lines = new ArrayList<Entry>(n);
		for (var i = 0; i < n; i++)
			lines.add(Entry.decode(buf));
		return new TalkViewPacket(staff, player, name, where, since, by, seen, lines, Place.decode(buf));
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTalk.acceptView(this));
		ctx.get().setPacketHandled(true);
	}
}
