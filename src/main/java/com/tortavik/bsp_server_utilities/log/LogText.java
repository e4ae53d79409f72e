package com.tortavik.bsp_server_utilities.log;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure text rules for what gets logged and how it is shown.
 */
public final class LogText {
	/** Commands that are never logged — private chat. */
	public static final Set<String> PRIVATE = Set.of("msg", "tell", "w", "r", "teammsg", "tm",
			"reply", "whisper", "m", "pm", "dm");
	/** Commands recorded as mode changes in the log. */
	public static final Set<String> MODE_COMMANDS = Set.of("gamemode", "defaultgamemode",
			"gm", "gmc", "gms", "gma", "gmsp");
	/** Commands recorded as given items. */
	public static final Set<String> GIVE_COMMANDS = Set.of("give", "item", "i");

	private static final Pattern COORD = Pattern.compile("[~^]-?(?:\\d+(?:\\.\\d+)?)?|-?\\d+(?:\\.\\d+)?");

	private LogText() {}

	// The "players" subcommands that are not captured as plain commands.
	private static final Set<String> SELF_LOGGED = Set.of("set", "add", "reset", "true");

	/** True for {@code su players <set|add|reset|true> ...}, {@code su serverimages refresh ...}
	    and {@code su msg ...} (also under the {@code serverutils} root), which write their own
	    entries, so command capture skips them. */
	public static boolean selfLogged(String command) {
		String r = root(command);
		if (!r.equals("su") && !r.equals("serverutils")) return false;
		String[] w = command.strip().split("\\s+");
		return w.length >= 3 && (w[1].equalsIgnoreCase("players")
				&& SELF_LOGGED.contains(w[2].toLowerCase(Locale.ROOT))
				|| w[1].equalsIgnoreCase("serverimages") && w[2].equalsIgnoreCase("refresh")
				|| w[1].equalsIgnoreCase("msg"));
	}

	/** The command root: first word, no leading slash, no {@code namespace:} prefix,
	    lower-cased — the key the logging switches are filed under. */
	public static String root(String command) {
		String s = command.strip();
		if (s.startsWith("/")) s = s.substring(1);
		int space = s.indexOf(' ');
		String first = (space < 0 ? s : s.substring(0, space)).toLowerCase(Locale.ROOT);
		int colon = first.indexOf(':');
		return colon >= 0 ? first.substring(colon + 1) : first;
	}

	/** Replaces coordinate-looking words with {@code ·}. A word is masked only inside a run
	    (a neighbour also looks like a coordinate), so lone numbers stay untouched.
	    The split on single spaces preserves the original spacing. */
	public static String masked(String text) {
		String[] words = text.split(" ", -1);
		boolean[] coord = new boolean[words.length];
		for (int i = 0; i < words.length; i++) coord[i] = !words[i].isEmpty() && COORD.matcher(words[i]).matches();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			boolean inRun = coord[i] && (i > 0 && coord[i - 1] || i + 1 < words.length && coord[i + 1]);
			if (i > 0) b.append(' ');
			b.append(inRun ? "·" : words[i]);
		}
		return b.toString();
	}

}
