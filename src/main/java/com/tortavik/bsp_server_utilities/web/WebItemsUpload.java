package com.tortavik.bsp_server_utilities.web;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.IconsAskPacket;
import com.tortavik.bsp_server_utilities.network.IconsBeginPacket;
import com.tortavik.bsp_server_utilities.network.IconsPartPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The item pictures: a player with edit rights asks for them, their game draws the items and
 * uploads the export in pieces, and the server stores it for the staff panel.
 *
 * <p>An upload is only taken against a ticket this server issued to that player; the ticket
 * expires after TICKET_MS and is used up once the upload completes. Pieces must arrive in order
 * and within the announced size, and the whole export must match the SHA-256 announced up front,
 * otherwise nothing is stored.
 */
public final class WebItemsUpload {
  /** Largest export accepted, in bytes. */
  public static final int MAX_SIZE = 48 * 1024 * 1024;
  /** Bytes per piece. */
  public static final int PIECE = 30_000;
  /** A granted ask lives this long, then it is dead whether used or not. */
  public static final long TICKET_MS = 15 * 60 * 1000;

  /** An asked upload, waiting for the client to answer. */
  record Ticket(String id, long until) {}

  /** One upload in progress, never beyond [MAX_SIZE]. */
  static final class Upload {
    final String ticket;
    final String sha256;
    final int size;
    final int items;
    final int tabs;
    final int mods;
    final ByteArrayOutputStream bytes;
    /**
     * The index of the next expected piece. It starts at 0 and rises by one per accepted piece.
     */
    int next;

    Upload(IconsBeginPacket b) {
      this.ticket = b.ticket();
      this.sha256 = b.sha256();
      this.size = b.size();
      this.items = b.items();
      this.tabs = b.tabs();
      this.mods = b.mods();
      // Pre-sized to the announced size, which begin() caps at MAX_SIZE, so a client cannot make
      // it reserve more than 48 MiB.
      this.bytes = new ByteArrayOutputStream(b.size());
    }
  }

  /**
   * Keyed by player UUID, so each player holds at most one ticket and one upload. A new put
   * replaces the old one.
   */
  private static final Map<UUID, Ticket> TICKETS = new ConcurrentHashMap<>();
  private static final Map<UUID, Upload> UPLOADS = new ConcurrentHashMap<>();

  /**
   * All three can be swapped through useForTests().
   */
  private static LongSupplier clock = System::currentTimeMillis;
  private static BiConsumer<ServerPlayer, Object> sender = ServerUtilsNetwork::sendTo;
  private static BiConsumer<ServerPlayer, Component> tell = ServerPlayer::m_213846_;

  private WebItemsUpload() {}

  private static Component gold(String key, String fallback, Object... args) {
    return Component.m_264642_("message.bsp_server_utilities.icons." + key, fallback, args)
        .m_130940_(ChatFormatting.GOLD);
  }

  /** [/su icons]: issues a ticket and asks the client for the pictures. False when not asked. */
  public static boolean ask(ServerPlayer p) {
    if (!Perms.canEdit(p)) return false;
    if (Storage.active() == null) {
      tell.accept(p, gold("no_storage",
          "The item pictures need the shared database: this server keeps its records alone."));
      return false;
    }
    String id = UUID.randomUUID().toString();
    // The ticket lives 900,000 ms (15 minutes) from now and replaces any earlier ticket of this
    // player.
    TICKETS.put(p.m_20148_(), new Ticket(id, clock.getAsLong() + TICKET_MS));
    UPLOADS.remove(p.m_20148_()); // a new ask abandons any earlier upload
    sender.accept(p, new IconsAskPacket(id));
    tell.accept(p, gold("asked",
        "Drawing the item pictures in your game; you can keep playing. They go to the staff panel when done."));
    return true;
  }

  private static boolean ticketOk(ServerPlayer p, String ticket) {
    Ticket t = TICKETS.get(p.m_20148_());
    // Checked on every packet. Expiry is inclusive, and edit rights are re-checked, so losing them
    // mid-upload stops further pieces.
    return t != null && t.id().equals(ticket) && t.until() >= clock.getAsLong() && Perms.canEdit(p);
  }

  private static void refuse(ServerPlayer p, String why) {
    // Both are dropped, so the player has to ask again before any retry.
    TICKETS.remove(p.m_20148_());
    UPLOADS.remove(p.m_20148_());
    tell.accept(p, gold("refused", "The item pictures were not taken: %s", why));
  }

  /** First packet of an answer: ignored without a valid ticket, refused on a bad size or digest. */
  public static void begin(ServerPlayer p, IconsBeginPacket b) {
    // A stale or foreign ticket is ignored without a message and leaves the valid ticket in place.
    if (!ticketOk(p, b.ticket())) return;
    // The digest must be 64 lower-case hex chars, the same form sha256() produces. Otherwise
    // finish() could never match it.
    if (b.size() <= 0
        || b.size() > MAX_SIZE
        || !b.sha256().matches("[0-9a-f]{64}")
        || b.items() < 1) {
      refuse(p, "too big, or not an export ("
          + b.size() + " bytes).");
      return;
    }
    // A second begin under the same ticket replaces the upload and restarts from piece 0.
    UPLOADS.put(p.m_20148_(), new Upload(b));
  }

  /** A piece: in order, within the announced size, ticket still valid. Anything else kills it. */
  public static void part(ServerPlayer p, IconsPartPacket m) {
    Upload u = UPLOADS.get(p.m_20148_());
    if (u == null || !u.ticket.equals(m.ticket())) return; // no begin, or another ticket
    if (!ticketOk(p, m.ticket())) return;
    // Bytes can never exceed the announced size, so the stored total stays at or below MAX_SIZE.
    if (m.index() != u.next || u.bytes.size() + m.data().length > u.size) {
      refuse(p, "a piece came out of order.");
      return;
    }
    u.bytes.write(m.data(), 0, m.data().length);
    u.next++;
    // Both entries go before finish(), so a repeated last piece finds no upload. A failed digest
    // therefore still costs the ticket.
    if (u.bytes.size() == u.size) {
      UPLOADS.remove(p.m_20148_());
      TICKETS.remove(p.m_20148_()); // the ticket is used up
      finish(p, u);
    }
  }

  /** The last byte arrived: check the digest, then store exactly those bytes. */
  private static void finish(ServerPlayer p, Upload u) {
    byte[] all = u.bytes.toByteArray();
    if (!sha256(all).equals(u.sha256)) {
      tell.accept(p, gold("refused", "The item pictures were not taken: %s",
          "they did not arrive whole; type /su icons again."));
      return;
    }
    // Read again because the storage may have gone since ask().
    Storage s = Storage.active();
    if (s == null) {
      tell.accept(p, gold("no_storage",
          "The item pictures need the shared database: this server keeps its records alone."));
      return;
    }
    // Stored in 512 KiB parts.
    List<byte[]> parts = new ArrayList<>();
    // Parts are 524,288 bytes. A 1,200,000-byte export gives 524,288 + 524,288 + 151,424, which is
    // three parts.
    for (int at = 0; at < all.length; at += 524288) {
      parts.add(Arrays.copyOfRange(all, at, Math.min(all.length, at + 524288)));
    }
    long now = clock.getAsLong();
    String who = p.m_36316_().getName();
    var e = new StorageBackend.WebItemsExport(
        now, now, who, s.serverId(), u.items, u.tabs, u.mods, all.length, parts.size(), u.sha256);
    // The name and UUID are captured here. Later messages find the player again by UUID on the
    // server thread and are skipped if they left.
    MinecraftServer server = p.m_20194_();
    UUID id = p.m_20148_();
    s.submit(() -> {
      try {
        s.backend().saveWebItems(e, parts);
      } catch (Exception x) {
        if (server != null) server.execute(() -> {
          ServerPlayer q = server.m_6846_().m_11259_(id);
          if (q != null) tell.accept(q, gold("refused", "The item pictures were not taken: %s",
              "the database refused them (" + x.getMessage() + ")."));
        });
        // Rethrown after the message is queued, so the submitted task still ends in failure.
        throw x;
      }
      if (server != null) server.execute(() -> {
        ActionLog.record(server, ActionLog.entryForServer(who, "cmd",
            "su icons: " + u.items + " item pictures in " + u.tabs + " tabs to the staff panel"));
        ServerPlayer q = server.m_6846_().m_11259_(id);
        if (q != null) tell.accept(q, gold("done", "Done: %s items in %s tabs are on the staff panel.",
            u.items, u.tabs));
      });
    });
  }

  /**
   * Lower-case hex, 64 chars, the form begin() requires of the announced digest.
   */
  public static String sha256(byte[] b) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Player left: nothing of theirs stays on this server's heap. */
  public static void forget(UUID player) {
    TICKETS.remove(player);
    UPLOADS.remove(player);
  }

  /** Tests only: swaps the clock, packet sender and chat output; null restores the default. */
  public static void useForTests(@Nullable LongSupplier testClock,
                                 @Nullable BiConsumer<ServerPlayer, Object> sent,
                                 @Nullable BiConsumer<ServerPlayer, Component> shown) {
    // Each null restores its default. Both maps are cleared so every test starts with no tickets
    // or uploads.
    clock = testClock != null ? testClock : System::currentTimeMillis;
    sender = sent != null ? sent : ServerUtilsNetwork::sendTo;
    tell = shown != null ? shown : ServerPlayer::m_213846_;
    TICKETS.clear();
    UPLOADS.clear();
  }
}
