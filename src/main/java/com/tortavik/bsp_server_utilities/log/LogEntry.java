package com.tortavik.bsp_server_utilities.log;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of the shared action log — a single recorded action.
 */
public record LogEntry(long id, String uid, long atMs, String server, String actorId, String actor,
		String roleGroup, String roleLabel, int colour, String kind, String text) {

	public static final String CMD = "cmd";
	public static final String ITEM = "item";
	public static final String MODE = "mode";
	public static final String GIVE = "give";
	public static final String SWITCH = "switch";
	public static final String CHECK = "check";
	/** Every recordable kind, in filter order. */
	public static final List<String> KINDS = List.of(CMD, ITEM, MODE, GIVE, SWITCH, CHECK);
	/** The kinds included in the synced log view (everything except {@link #CHECK}). */
	public static final List<String> PUBLIC_KINDS = List.of(CMD, ITEM, MODE, GIVE, SWITCH);
	private static final String SEP = "\u001F"; // unit separator

	/** Stable line encoding used for saving and publishing:
	    {@code uid␟atMs␟server␟actorId␟actor␟roleGroup␟roleLabel␟colour␟kind␟text}. */
	public String encode() {
		return String.join(SEP, uid, Long.toString(atMs), server, actorId, actor,
				roleGroup, roleLabel, Integer.toString(colour), kind, text);
	}

	/** Parses a line written by {@link #encode()}; null on anything malformed. */
	@Nullable
	public static LogEntry decode(String s) {
		String[] f = s.split(SEP, -1);
		if (f.length != 10) return null;
		try {
			return new LogEntry(0, f[0], Long.parseLong(f[1]), f[2], f[3], f[4], f[5], f[6],
					Integer.parseInt(f[7]), f[8], f[9]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
