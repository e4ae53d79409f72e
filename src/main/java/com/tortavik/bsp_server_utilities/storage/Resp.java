package com.tortavik.bsp_server_utilities.storage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The REdis Serialization Protocol, version 2: just enough of it to write commands and read replies, with no library needed.
 *
 * <p>Stateless; every call works only on the stream it is given.
 */
public final class Resp {

    /** Largest bulk string accepted from Redis; a larger one is treated as an error. */
    private static final int MAX_BULK = 64 * 1024 * 1024;

    /** An error that the server sent (a "-" line). A separate Java type so that it cannot be mixed up with a string. */
    public record Error(String message) {}

    private Resp() {
    }

    /** Writes a command the way a client does: an array of bulk strings. */
    public static void command(OutputStream out, String... args) throws IOException {
        // The command is built in a buffer first and sent with one write and flush, so it leaves
        // as a single block.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        for (String arg : args) bulk(buf, arg);
        out.write(buf.toByteArray());
        out.flush();
    }

    public static void bulk(OutputStream out, String value) throws IOException {
        // The length prefix counts UTF-8 bytes, not chars: "é" is sent as "$2".
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.write('\r');
        out.write('\n');
    }

    /**
     * Reads one complete reply.
     *
     * @return a {@code String} for a plain or bulk string, a {@code Long} for an integer, an {@code Error} for an error line and a {@code List} for an array; an array inside an array comes back as a nested {@code List}.
     */
    public static Object read(InputStream in) throws IOException {
        return value(in, next(in));
    }

    /** Reads a reply whose first byte has already been taken from the stream. */
    public static Object readAfter(InputStream in, int type) throws IOException {
        return value(in, type);
    }

    private static Object value(InputStream in, int type) throws IOException {
        return switch (type) {
            case '+' -> line(in);
            case '-' -> new Error(line(in));
            // A malformed number throws NumberFormatException, a RuntimeException that the
            // RedisLink loops also catch.
            case ':' -> Long.parseLong(line(in));
            case '$' -> {
                int length = Integer.parseInt(line(in));
                // Redis sends length -1 for a missing value, so this returns null rather than a
                // String.
                if (length < 0) yield null; // A null bulk string.
                // The limit is checked before reading, so a bad length cannot make it allocate a
                // huge array.
                if (length > MAX_BULK) throw new IOException("Redis reply too large: " + length + " bytes");
                byte[] data = in.readNBytes(length);
                if (data.length < length) throw new EOFException("Redis closed the connection");
                next(in); // The "\r" of the closing "\r\n" ...
                next(in); // ... and its "\n".
                yield new String(data, StandardCharsets.UTF_8);
            }
            case '*' -> {
                int count = Integer.parseInt(line(in));
                if (count < 0) yield null; // A null array.
                List<Object> list = new ArrayList<>(count);
                // Each element is a full reply, so nested arrays recurse.
                for (int i = 0; i < count; i++) list.add(read(in));
                yield list;
            }
            default -> throw new IOException("Not a Redis reply (first byte " + type + ")");
        };
    }

    /** The next byte; the end of the stream is an error. */
    public static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("Redis closed the connection");
        return b;
    }

    /** The rest of a line, without the CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = next(in)) != '\r') buf.write(b);
        next(in); // The \n of the \r\n.
        return buf.toString(StandardCharsets.UTF_8);
    }
}
