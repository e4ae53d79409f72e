// Stand-in for Compact Machines' CompactRoomData: only the members this project calls.
package dev.compactmods.machines.room.data;

import dev.compactmods.machines.api.room.RoomSize;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Every registered room of the rooms level, by its chunk; kept for the server's life. */
public class CompactRoomData extends SavedData {
    /** The height of a room's centre. */
    static final int CENTRE_Y = 40;

    private final Map<ChunkPos, RoomData> rooms = new LinkedHashMap<>();

    public static CompactRoomData get(ServerLevel rooms) {
        // The loader ignores the saved tag and starts empty, so rooms do not outlive a server
        // restart here, unlike Compact Machines, which reads its rooms back.
        return rooms.m_8895_().m_164861_(tag -> new CompactRoomData(), CompactRoomData::new, "compactmachines_rooms");
    }

    public Stream<ChunkPos> stream() {
        return List.copyOf(rooms.keySet()).stream();
    }

    public boolean isRegistered(ChunkPos room) {
        return rooms.containsKey(room);
    }

    public Optional<RoomData> forRoom(ChunkPos room) {
        return Optional.ofNullable(rooms.get(room));
    }

    /** The room's data; throws for an unknown room. */
    public RoomData getData(ChunkPos room) {
        RoomData data = rooms.get(room);
        if (data == null) throw new IllegalArgumentException("no room registered at " + room);
        return data;
    }

    public void remove(ChunkPos room) {
        if (rooms.remove(room) != null) m_77762_();
    }

    public NewRoomRegistration createNew() {
        return new NewRoomRegistration();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Nothing is written, so the marks set by register and remove save no rooms here, unlike
        // Compact Machines, which writes each room into the tag.
        return tag;
    }

    /** One room: who owns it, how big it is, where it is. */
    public static final class RoomData {
        private final UUID owner;
        private final RoomSize size;
        private final ChunkPos chunk;

        RoomData(UUID owner, RoomSize size, ChunkPos chunk) {
            this.owner = owner;
            this.size = size;
            this.chunk = chunk;
        }

        public UUID getOwner() {
            return owner;
        }

        public RoomSize getSize() {
            return size;
        }

        /** Rooms made here are never named. */
        public Optional<String> getName() {
            return Optional.empty();
        }

        public BlockPos getCenter() {
            return chunk.m_151394_(CENTRE_Y);
        }

        /** The inside of the room, walls excluded. */
        public AABB getRoomBounds() {
            BlockPos c = getCenter();
            int half = size.getInternalSize() / 2;
            return new AABB(c.m_123341_() - half, c.m_123342_() - half, c.m_123343_() - half,
                    c.m_123341_() + half + 1, c.m_123342_() + half + 1, c.m_123343_() + half + 1);
        }
    }

    /** Builds one room's record and registers it. */
    public final class NewRoomRegistration {
        private UUID owner;
        private RoomSize size = RoomSize.NORMAL;
        private ChunkPos chunk;

        public NewRoomRegistration owner(UUID owner) {
            this.owner = owner;
            return this;
        }

        public NewRoomRegistration size(RoomSize size) {
            this.size = size;
            return this;
        }

        public NewRoomRegistration chunk(ChunkPos chunk) {
            this.chunk = chunk;
            return this;
        }

        public void register() {
            if (owner == null || chunk == null) throw new IllegalStateException("a room needs an owner and a chunk");
            if (rooms.containsKey(chunk)) throw new IllegalStateException("a room is already registered at " + chunk);
            rooms.put(chunk, new RoomData(owner, size, chunk));
            m_77762_();
        }
    }
}
