// Stand-in for Minecraft's ServerChunkCache: only the members this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;

/** A level's chunk tickets, kept as a plain list; every chunk counts as present. */
public class ServerChunkCache {
    /** One ticket: its type, chunk, level and key. */
    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int level, T key) { }

    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** addRegionTicket */
    public synchronized <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.add(new Ticket<>(type, pos, radius, key));
    }
    /** removeRegionTicket: removes one ticket with the same type, chunk, level and key. */
    public synchronized <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        for (int i = 0; i < tickets.size(); i++) {
            Ticket<?> t = tickets.get(i);
            if (t.type() == type && t.pos().equals(pos) && t.level() == radius && Objects.equals(t.key(), key)) {
                tickets.remove(i);
                return;
            }
        }
    }
    /** hasChunk: the stand-in keeps every chunk. */
    public boolean m_5563_(int x, int z) { return true; }

    /** The tickets now held, oldest first. */
    public synchronized List<Ticket<?>> tickets() { return new ArrayList<>(tickets); }
}
