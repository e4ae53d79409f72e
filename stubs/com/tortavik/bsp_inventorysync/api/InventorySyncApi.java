// Stand-in for BSP-InventorySync's InventorySyncApi: only the members this project calls.
package com.tortavik.bsp_inventorysync.api;

import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Players' items on this server: live from the inventory while they are online, else the copy saved
 * when they left (put back when they join again). Areas "inventory", "armor", "offhand"; every edit
 * moves the player's version on by one. Graves hold what a player died with.
 */
public final class InventorySyncApi {
    public static final int API_VERSION = 2;
    /** The name this server has in the sync network. */
    public static final String SERVER_ID = "main";

    public enum Kind { INVENTORY, ARMOR, OFFHAND, GRAVE }

    public enum Outcome { OK, CHANGED, NO_ROOM, NO_AREA, NOT_FOUND, OFFLINE }

    public record Place(String area, int slot, List<String> inside) {}

    public record Slot(int index, ItemStack stack, @Nullable String missingItem, boolean locked) {}

    public record Area(String id, Kind kind, boolean addable, boolean removable, @Nullable Place place, List<Slot> slots) {}

    public record Items(UUID player, boolean online, String serverId, boolean live, long version, long savedAt,
                        List<Area> areas) {}

    /** What an edit did; version is the player's version after it, pinnedVersion the one it was made on. */
    public record Result(Outcome outcome, String message, long version, long pinnedVersion, String serverId) {}

    public record Grave(String id, String shortId, int stacks, int xp, long diedAt, boolean returnable) {}

    public record GraveReturn(Outcome outcome, String message, int returned, int left, int xp, String serverId) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }

    public record GraveContents(List<Area> areas, int xp) {}

    private static final String[] AREAS = {"inventory", "armor", "offhand"};

    private record Saved(long savedAt, List<List<ItemStack>> areas) {}

    private static final class Buried {
        final String id = UUID.randomUUID().toString();
        final List<ItemStack> items;
        final int xp;
        final long at = System.currentTimeMillis();
        boolean returned;

        Buried(List<ItemStack> items, int xp) {
            this.items = items;
            this.xp = xp;
        }
    }

    private static final Map<UUID, Saved> SAVED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> VERSIONS = new ConcurrentHashMap<>();
    private static final Set<UUID> SYNCING = ConcurrentHashMap.newKeySet();
    private static final List<Player> ARRIVED = new CopyOnWriteArrayList<>();
    private static final Map<UUID, List<Buried>> GRAVES = new ConcurrentHashMap<>();

    private InventorySyncApi() {}

    public static boolean isEnabled() {
        return true;
    }

    /** Whether the player's items are still being restored. */
    public static boolean isSyncing(UUID player) {
        return SYNCING.contains(player);
    }

    public static CompletableFuture<Optional<Items>> read(UUID player) {
        ServerPlayer online = online(player);
        List<List<ItemStack>> lists = lists(player);
        if (lists == null) return CompletableFuture.completedFuture(Optional.empty());
        List<Area> areas = new ArrayList<>();
        for (int a = 0; a < AREAS.length; a++) {
            List<Slot> slots = new ArrayList<>();
            for (int i = 0; i < lists.get(a).size(); i++) slots.add(new Slot(i, lists.get(a).get(i).m_41777_(), null, false));
            areas.add(new Area(AREAS[a], Kind.values()[a], a == 0, true, null, slots));
        }
        Saved saved = SAVED.get(player);
        return CompletableFuture.completedFuture(Optional.of(new Items(player, online != null, SERVER_ID,
                online != null, version(player), saved == null ? 0L : saved.savedAt(), areas)));
    }

    public static synchronized CompletableFuture<Result> edit(UUID player, long expectedVersion, Edit edit, String note) {
        long version = version(player);
        List<List<ItemStack>> lists = lists(player);
        int a = List.of(AREAS).indexOf(edit.area);
        if (lists == null) return result(Outcome.NOT_FOUND, "Nothing has been saved for that player yet.", version);
        if (a < 0) return result(Outcome.NO_AREA, "There is no area " + edit.area + ".", version);
        if (expectedVersion >= 0 && expectedVersion != version)
            return result(Outcome.CHANGED, "The items changed since they were read: read them again.", version);
        List<ItemStack> slots = lists.get(a);
        if (edit.slot < 0) {
            if (a != 0) return result(Outcome.NO_AREA, "Nothing can be added to " + edit.area + ".", version);
            if (room(slots, edit.stack) < edit.stack.m_41613_())
                return result(Outcome.NO_ROOM, "There is no room for that in " + edit.area + ".", version);
            put(slots, edit.stack.m_41777_());
        } else {
            ItemStack there = edit.slot < slots.size() ? slots.get(edit.slot) : ItemStack.f_41583_;
            if (there.m_41619_() || !ItemStack.m_150942_(there, edit.stack))
                return result(Outcome.CHANGED, "That slot holds something else now: read the items again.", version);
            ItemStack left = there.m_41777_();
            left.m_41774_(Math.min(edit.max, there.m_41613_()));
            slots.set(edit.slot, left.m_41619_() ? ItemStack.f_41583_ : left);
        }
        VERSIONS.put(player, version + 1);
        return CompletableFuture.completedFuture(new Result(Outcome.OK, edit.slot < 0 ? "Added." : "Removed.",
                version + 1, version, SERVER_ID));
    }

    public static CompletableFuture<List<Grave>> graves(UUID player) {
        List<Grave> out = new ArrayList<>();
        for (Buried b : GRAVES.getOrDefault(player, List.of())) {
            out.add(new Grave(b.id, b.id.substring(0, 8), b.items.size(), b.xp, b.at, !b.returned));
        }
        return CompletableFuture.completedFuture(out);
    }

    /** Gives a grave's items back to its player, who must be online here. */
    public static synchronized CompletableFuture<GraveReturn> returnGrave(UUID player, String graveId, String by) {
        Buried b = grave(player, graveId);
        ServerPlayer online = online(player);
        if (b == null || b.returned)
            return CompletableFuture.completedFuture(new GraveReturn(Outcome.NOT_FOUND, "No such grave.", 0, 0, 0, SERVER_ID));
        if (online == null)
            return CompletableFuture.completedFuture(new GraveReturn(Outcome.OFFLINE,
                    "They are not online on " + SERVER_ID + ".", 0, b.items.size(), b.xp, SERVER_ID));
        int returned = 0;
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : b.items) {
            ItemStack give = s.m_41777_();
            online.m_150109_().m_36054_(give);
            if (give.m_41619_()) returned++;
            else left.add(give);
        }
        b.items.clear();
        b.items.addAll(left);
        b.returned = left.isEmpty();
        return CompletableFuture.completedFuture(new GraveReturn(Outcome.OK,
                "Returned " + returned + " stacks" + (left.isEmpty() ? "." : "; " + left.size() + " did not fit."),
                returned, left.size(), b.xp, SERVER_ID));
    }

    public static CompletableFuture<Optional<GraveContents>> graveItems(UUID player, String graveId) {
        Buried b = grave(player, graveId);
        if (b == null) return CompletableFuture.completedFuture(Optional.empty());
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < b.items.size(); i++) slots.add(new Slot(i, b.items.get(i).m_41777_(), null, false));
        return CompletableFuture.completedFuture(Optional.of(new GraveContents(
                List.of(new Area("grave", Kind.GRAVE, false, false, null, slots)), b.xp)));
    }

    // ---- the mod's own side: graves, and the restore at login ----

    /** A grave of what the player died with; its id. */
    public static String bury(UUID player, List<ItemStack> items, int xp) {
        Buried b = new Buried(new ArrayList<>(items), xp);
        GRAVES.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>()).add(b);
        return b.id;
    }

    /** A player joined: their items are restored on the next server tick. */
    public static void arriving(Player player) {
        SYNCING.add(player.m_20148_());
        ARRIVED.add(player);
    }

    /** Puts back the saved items of those who joined, and says so. */
    public static void restoreArrived() {
        for (Player p : ARRIVED) {
            ARRIVED.remove(p);
            Saved saved = SAVED.get(p.m_20148_());
            if (saved != null) {
                Inventory inv = p.m_150109_();
                List<List<ItemStack>> to = List.of(inv.f_35974_, inv.f_35975_, inv.f_35976_);
                for (int a = 0; a < AREAS.length; a++) {
                    for (int i = 0; i < to.get(a).size(); i++) to.get(a).set(i, saved.areas().get(a).get(i).m_41777_());
                }
            }
            SYNCING.remove(p.m_20148_());
            MinecraftForge.EVENT_BUS.post(new InventoryRestoredEvent(p));
        }
    }

    /** A player left: their items are saved. */
    public static void save(Player player) {
        ARRIVED.remove(player);
        SYNCING.remove(player.m_20148_());
        Inventory inv = player.m_150109_();
        List<List<ItemStack>> copy = new ArrayList<>();
        for (List<ItemStack> part : List.of(inv.f_35974_, inv.f_35975_, inv.f_35976_)) {
            List<ItemStack> c = new ArrayList<>();
            part.forEach(s -> c.add(s.m_41777_()));
            copy.add(c);
        }
        SAVED.put(player.m_20148_(), new Saved(System.currentTimeMillis(), copy));
    }

    // ---- helpers ----

    @Nullable
    private static ServerPlayer online(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(id);
    }

    /** The player's areas: the live inventory, else the saved copy, else null. */
    @Nullable
    private static List<List<ItemStack>> lists(UUID id) {
        ServerPlayer p = online(id);
        if (p != null) {
            Inventory inv = p.m_150109_();
            return List.of(inv.f_35974_, inv.f_35975_, inv.f_35976_);
        }
        Saved s = SAVED.get(id);
        return s == null ? null : s.areas();
    }

    private static long version(UUID player) {
        return VERSIONS.getOrDefault(player, 1L);
    }

    private static CompletableFuture<Result> result(Outcome outcome, String message, long version) {
        return CompletableFuture.completedFuture(new Result(outcome, message, version, version, SERVER_ID));
    }

    private static int room(List<ItemStack> slots, ItemStack stack) {
        int room = 0;
        for (ItemStack s : slots) {
            if (s.m_41619_()) room += stack.m_41741_();
            else if (ItemStack.m_150942_(s, stack)) room += Math.max(0, s.m_41741_() - s.m_41613_());
        }
        return room;
    }

    /** Merges into like stacks, then fills empty slots. */
    private static void put(List<ItemStack> slots, ItemStack stack) {
        for (int i = 0; i < slots.size() && !stack.m_41619_(); i++) {
            ItemStack s = slots.get(i);
            if (s.m_41619_() || !ItemStack.m_150942_(s, stack)) continue;
            int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
            if (move > 0) {
                slots.set(i, s.m_255036_(s.m_41613_() + move));
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < slots.size() && !stack.m_41619_(); i++) {
            if (!slots.get(i).m_41619_()) continue;
            int move = Math.min(stack.m_41613_(), stack.m_41741_());
            slots.set(i, stack.m_255036_(move));
            stack.m_41774_(move);
        }
    }

    @Nullable
    private static Buried grave(UUID player, String graveId) {
        String id = graveId.toLowerCase(java.util.Locale.ROOT);
        for (Buried b : GRAVES.getOrDefault(player, List.of())) {
            if (b.id.startsWith(id)) return b;
        }
        return null;
    }
}
