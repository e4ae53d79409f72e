package com.tortavik.bsp_server_utilities.client;

import com.tortavik.bsp_server_utilities.network.ImageChunkPacket;
import com.tortavik.bsp_server_utilities.network.ImageRequestPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The client's picture store: pictures fetched from the server by hash, assembled
 * from the chunks it sends back.
 *
 * <p>An unknown hash is asked for at most once every fifteen seconds while it stays
 * missing.
 */
public final class ClientImages {
    private static final long ASK_AGAIN_MS = 15_000L;

    /** hash → assembled file bytes. */
    private static final Map<String, byte[]> PICTURES = new HashMap<>();
    /** hash → chunk slots still being assembled. */
    private static final Map<String, byte[][]> PARTS = new HashMap<>();
    /**
     * hash → time of the last request in ms. Entries stay after the picture arrives and are
     * dropped only by clear().
     */
    private static final Map<String, Long> ASKED = new HashMap<>();

    private ClientImages() {}

    /** The bytes, if known. Asks the server for unknown hashes, rate-limited. */
    @Nullable
    public static byte[] get(String hash) {
        byte[] png = PICTURES.get(hash);
        // An empty hash is never asked for.
        if (png == null && !hash.isEmpty()) {
            long now = System.currentTimeMillis();
            Long asked = ASKED.get(hash);
            // Asks again only after more than 15 s have passed, not at exactly 15.
            if (asked == null || now - asked > ASK_AGAIN_MS) {
                ASKED.put(hash, now);
                ServerUtilsNetwork.CHANNEL.sendToServer(new ImageRequestPacket(hash));
            }
        }
        return png;
    }

    public static void piece(ImageChunkPacket packet) {
        // Chunks must have at most 512 parts and an index inside that range. Chunks for an already
        // complete picture are dropped.
        if (packet.total() <= 0 || packet.total() > 512
                || packet.index() < 0 || packet.index() >= packet.total()
                || PICTURES.containsKey(packet.hash())) {
            return;
        }
        // The slot count is fixed by the first chunk seen for this hash.
        byte[][] parts = PARTS.computeIfAbsent(packet.hash(), key -> new byte[packet.total()][]);
        if (parts.length != packet.total()) {
            // The packets of one picture always carry the same count; a mismatch
            // is a mixed-up burst, not something worth assembling.
            PARTS.remove(packet.hash());
            return;
        }
        // A repeated index overwrites the earlier chunk.
        parts[packet.index()] = packet.data();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Still waiting for a missing chunk.
            if (part == null) {
                return;
            }
            all.writeBytes(part);
        }
        PARTS.remove(packet.hash());
        PICTURES.put(packet.hash(), all.toByteArray());
    }

    public static void clear() {
        PICTURES.clear();
        PARTS.clear();
        ASKED.clear();
    }
}
