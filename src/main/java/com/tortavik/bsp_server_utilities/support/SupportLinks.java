package com.tortavik.bsp_server_utilities.support;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * What counts as an address we accept.
 *
 * A link lands in front of players, in a screen and in their chat. Anything
 * that could hide where they will go never stores, and no code later has to
 * check again.
 */
public final class SupportLinks {

    /** Longest address accepted. */
    public static final int MAX = 256;

    private SupportLinks() {}

    /**
     * Why an address was refused, so the screen and the command can say which.
     */
    public enum Problem {
        /** Accepted. */
        OK("ok"),
        /** Longer than {@link #MAX}. */
        TOO_LONG("too_long"),
        /** A space anywhere in it. */
        SPACES("spaces"),
        /** Not an https address. */
        HTTPS("https"),
        /** User info embedded in the address. */
        USER("user"),
        /** Anything else we will not send players to. */
        NOT_ADDRESS("not_address");

        private final String key;

        Problem(String key) {
            this.key = key;
        }

        /** The translation key for the sentence a person reads. */
        public String langKey() {
            return "support.link." + key;
        }
    }

    /** Trims the edit, and folds blanks to empty - which is how an address is removed. */
    public static String tidy(@Nullable String typed) {
        // null and all-blank input both become "".
        return typed == null ? "" : typed.strip();
    }

    /** Whether a typed address is something we will show to players. */
    public static boolean usable(@Nullable String typed) {
        String link = tidy(typed);
        // Unlike check, an empty address is not usable.
        return !link.isEmpty() && check(link) == Problem.OK;
    }

    /** Why an address will not do - or {@link Problem#OK} when it will. */
    public static Problem check(@Nullable String typed) {
        String link = tidy(typed);
        if (link.isEmpty()) {
            // An empty address is not refused - it removes the address.
            return Problem.OK;
        }
        // The order decides which problem is reported: length first, then spaces, then scheme,
        // then characters.
        if (link.length() > MAX) {
            return Problem.TOO_LONG;
        }
        for (int i = 0; i < link.length(); i++) {
            // Both tests are needed: non-breaking spaces are space characters but not whitespace.
            if (Character.isWhitespace(link.charAt(i)) || Character.isSpaceChar(link.charAt(i))) {
                return Problem.SPACES;
            }
        }
        if (!link.toLowerCase(Locale.ROOT).startsWith("https://")) {
            return Problem.HTTPS;
        }
        // Control characters and color codes have no place in an address, and
        // can turn one thing into something else on screen.
        for (int i = 0; i < link.length(); i++) {
            char c = link.charAt(i);
            if (c < 0x21 || c == 0x7F || c == '\u00a7' || c == '\\' || c == '"' || c == '<'
                    || c == '>' || c == '`' || Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT) {
                return Problem.NOT_ADDRESS;
            }
        }
        URI uri;
        try {
            uri = new URI(link);
        } catch (URISyntaxException e) {
            return Problem.NOT_ADDRESS;
        }
        // https://discord.com@evil.example/ is discord.com in the bar and
        // evil.example in reality - the readable part is the part that lies.
        String authority = uri.getRawAuthority();
        if (authority != null && authority.contains("@")) {
            return Problem.USER;
        }
        // getHost is null when the authority does not parse as a host name, and that is refused.
        String host = uri.getHost();
        return host != null && "https".equalsIgnoreCase(uri.getScheme()) && validHost(host)
                ? Problem.OK : Problem.NOT_ADDRESS;
    }

    /** A real host: letters, digits, hyphens and dots, with at least one dot. */
    private static boolean validHost(String host) {
        // 253 and 63 are the DNS limits for a whole name and a label. The dot rule refuses
        // single-label hosts such as "localhost".
        if (host.length() > 253 || host.startsWith(".") || host.endsWith(".") || !host.contains(".")) {
            return false;
        }
        // The -1 keeps empty labels, so "a..b" fails on the empty one.
        for (String label : host.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                // Only ASCII letters, digits and hyphens pass.
                if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && c != '-') {
                    return false;
                }
            }
        }
        return true;
    }
}
