/*
 * Sends one page of the client checker from server to client. It carries the here string, the
 * use-own flag, the CheckRules, an optional setup, player rows, recent refusals, an optional
 * selected report and a note. Optional parts go as a presence boolean followed by their fields,
 * and lists as a count followed by rows. Long text goes through writeLong and readLong, which
 * AdminClientsEditPacket also uses. decode must read every field in the order encode wrote it.
 * Rules that cannot be read fall back to DEFAULTS, and a verdict that cannot be read falls back to
 * CLEAN.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.check.CheckRules;
import com.tortavik.bsp_server_utilities.check.ClientReport;
import com.tortavik.bsp_server_utilities.check.Verdict;
import com.tortavik.bsp_server_utilities.client.ClientAdmin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * S to C. One page's worth of what the client checker knows: the rules, the
 * player rows, recent refusals and whatever report is selected.
 */
public record AdminClientsPacket(String here, boolean useOwn, CheckRules rules,
								 @Nullable Setup setup, List<PlayerRow> rows,
								 List<Refused> refusals, @Nullable Detail detail,
								 String note) {

	/**
	 * Cap on player rows, applied both when writing and when reading.
	 */
	public static final int MAX_ROWS = 500;

	public record Setup(long takenAtMs, String takenBy, int mods, int packs, String shader) {}

	public record PlayerRow(UUID id, String name, String server, int flags, boolean blocked, boolean exempt) {}

	public record Refused(long atMs, String server, String name, String reason) {}

	public record Detail(UUID id, String name, String server, long atMs, ClientReport report,
						 Verdict verdict, boolean hasSetup) {}

	/** Length-prefixed UTF-8, for text that may exceed the usual string limits. */
	static void writeLong(FriendlyByteBuf buf, String s) {
		// The text is sent as its UTF-8 bytes; readLong turns them back with the same charset.
		buf.m_130087_(s.getBytes(StandardCharsets.UTF_8));
	}

	static String readLong(FriendlyByteBuf buf) {
		// The argument 1 << 20 is 1,048,576.
		return new String(buf.m_130101_(1 << 20), StandardCharsets.UTF_8);
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130072_(here, 64);
		buf.writeBoolean(useOwn);
		writeLong(buf, rules.encode());

		// Presence flag first; decode reads it and only then reads the five setup fields.
		buf.writeBoolean(setup != null);
		if (setup != null) {
			buf.writeLong(setup.takenAtMs());
			buf.m_130072_(setup.takenBy(), 64);
			buf.m_130130_(setup.mods());
			buf.m_130130_(setup.packs());
			buf.m_130072_(setup.shader(), 128);
		}

		buf.m_130130_(Math.min(rows.size(), MAX_ROWS));
		// The same min bounds both the count and the subList, so 600 rows send a count of 500 and
		// exactly 500 rows.
		for (PlayerRow r : rows.subList(0, Math.min(rows.size(), MAX_ROWS))) {
			buf.m_130077_(r.id());
			buf.m_130072_(r.name(), 32);
			buf.m_130072_(r.server(), 64);
			buf.m_130130_(r.flags());
			buf.writeBoolean(r.blocked());
			buf.writeBoolean(r.exempt());
		}

		buf.m_130130_(refusals.size());
		for (Refused r : refusals) {
			buf.writeLong(r.atMs());
			buf.m_130072_(r.server(), 64);
			buf.m_130072_(r.name(), 32);
			writeLong(buf, r.reason());
		}

		buf.writeBoolean(detail != null);
		if (detail != null) {
			buf.m_130077_(detail.id());
			buf.m_130072_(detail.name(), 32);
			buf.m_130072_(detail.server(), 64);
			buf.writeLong(detail.atMs());
			// The report writes itself straight into the buffer, while the verdict travels as text
			// through writeLong. decode mirrors this with ClientReport.decode(buf) followed by
			// Verdict.decode(readLong(buf)).
			detail.report().encode(buf);
			writeLong(buf, detail.verdict().encode());
			buf.writeBoolean(detail.hasSetup());
		}

		buf.m_130072_(note, 256);
	}

	public static AdminClientsPacket decode(FriendlyByteBuf buf) {
		String here = buf.m_130136_(64);
		boolean own = buf.readBoolean();
		CheckRules rules = CheckRules.decode(readLong(buf));

		// The setup fields are read as constructor arguments, which Java evaluates left to right:
		// time, taker, mods, packs, shader, matching the write order.
		Setup setup = buf.readBoolean()
				? new Setup(buf.readLong(), buf.m_130136_(64), buf.m_130242_(),
				buf.m_130242_(), buf.m_130136_(128)) : null;

		int n = Math.min(buf.m_130242_(), MAX_ROWS);
		List<PlayerRow> rows = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			rows.add(new PlayerRow(buf.m_130259_(), buf.m_130136_(32), buf.m_130136_(64),
					buf.m_130242_(), buf.readBoolean(), buf.readBoolean()));
		}

		int k = Math.min(buf.m_130242_(), 64);
		List<Refused> refusals = new ArrayList<>(k);
		for (int i = 0; i < k; i++) {
			refusals.add(new Refused(buf.readLong(), buf.m_130136_(64), buf.m_130136_(32), readLong(buf)));
		}

		Detail detail = null;
		if (buf.readBoolean()) {
			UUID id = buf.m_130259_();
			String name = buf.m_130136_(32);
			String server = buf.m_130136_(64);
			long at = buf.readLong();
			ClientReport report = ClientReport.decode(buf);
			Verdict v = Verdict.decode(readLong(buf));
			// hasSetup is read last because encode writes it after the verdict. A verdict that
			// decodes to null is replaced by CLEAN.
			detail = new Detail(id, name, server, at, report, v == null ? Verdict.CLEAN : v, buf.readBoolean());
		}

		// The note is read last, inside this call, matching its place at the end of encode.
		return new AdminClientsPacket(here, own, rules == null ? CheckRules.DEFAULTS : rules,
				setup, rows, refusals, detail, buf.m_130136_(256));
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAdmin.clients(this));
		ctx.get().setPacketHandled(true);
	}

	@Nullable
	public Setup setup() {
		return setup;
	}

	/**
	 * Same as setup: detail is null when no report is selected.
	 */
	@Nullable
	public Detail detail() {
		return detail;
	}
}
