package com.tortavik.bsp_server_utilities.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Reflection bridge to BSP-InventorySync — how this mod finds players' stored items.
 *
 * <p>There is no compile-time dependency: the API class is reflected by name at runtime, so
 * InventorySync can be absent or older without affecting the rest of the mod.
 *
 * <p>Each seam ({@link Graves}, {@link Items}, {@link Edits}) can be seeded for tests. Otherwise an
 * instance is built from the {@code InventorySyncApi} facade; where the facade is absent or too old
 * it is simply {@code null}.
 */
public final class InventorySync {

    /** InventorySync's mod id, for {@code ModList} checks. */
    public static final String MODID = "bsp_inventorysync";
    /**
     * This name is resolved only at runtime, so it must match the facade's fully qualified class
     * name exactly.
     */
    private static final String API = "com.tortavik.bsp_inventorysync.api.InventorySyncApi";

    /** Grave operations, as pure data — JSON arrays/objects of plain fields. */
    public interface Graves {
        /** A player's graves on this server, each as a JSON object of its fields. */
        CompletableFuture<JsonArray> graves(UUID player);

        /** Return a grave's items to the player: the result's fields plus {@code ok}. */
        CompletableFuture<JsonObject> returnGrave(UUID player, String graveId, String keptPolicy);

        /**
         * What a grave contains — its areas and their slots. Fails with
         * {@link UnsupportedOperationException} when InventorySync cannot list a grave's items.
         */
        default CompletableFuture<Optional<GraveContents>> graveItems(UUID player, String graveId) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new UnsupportedOperationException("this BSP-InventorySync cannot list a grave's items"));
        }
    }

    /** A grave's contents: its areas and the stored experience. */
    public record GraveContents(List<ReadArea> areas, int xp) {}

    /** One item slot in a read — the game's own items, straight through. */
    public record ReadSlot(int index, ItemStack stack, @Nullable String missing,
                            boolean locked) {
        @Nullable
        public String missing() {
            return missing;
        }
    }

    /**
     * One slot region of a read. {@code placeArea}/{@code placeSlot} say where the region is placed
     * ({@code null} and {@code -1} when it has no place), {@code inside} is that place's nesting.
     * {@code addable}/{@code removable} are the moves the area takes — carried whole so an editor
     * shows what is allowed.
     */
    public record ReadArea(String id, String kind, boolean addable, boolean removable,
            @Nullable String placeArea, int placeSlot, List<String> inside, List<ReadSlot> slots) {
        @Nullable
        public String placeArea() {
            return placeArea;
        }
    }

    /** A decoded item read, in this mod's own types. */
    public record Read(boolean online, String serverId, boolean live, long version,
                        long savedAt, List<ReadArea> areas) {}

    /** The live item read, where InventorySync's API facade is present. */
    public interface Items {
        CompletableFuture<Optional<Read>> read(UUID playerId);
    }

    /**
     * A player's items, when InventorySync's facade exists and is new enough; else {@code null}
     * and the consumer says so.
     */
    @Nullable
    public static Items items() {
        // The test seam is checked before ModList, so a seeded Items works even where Forge has
        // not set up ModList.
        if (itemsOverride != null) return itemsOverride;
        // A null ModList is treated the same as InventorySync not being loaded.
        if (net.minecraftforge.fml.ModList.get() == null
                || !net.minecraftforge.fml.ModList.get().isLoaded(MODID)) return null;
        try {
            Class<?> api = Class.forName(API);
            // A facade without an API_VERSION field throws NoSuchFieldException here, so it counts
            // as too old, the same as a version below 2; the catch below returns null.
            if (api.getField("API_VERSION").getInt(null) < 2) return null;
            // The method is looked up once here, and every read made through the returned seam
            // reuses it.
            java.lang.reflect.Method read = api.getMethod("read", UUID.class);
            // Everything behind the seam stays in this file, so the rest of the mod - and a
            // Forge without InventorySync - never see the types it does not carry.
            return player -> {
                try {
                    // Exceptions thrown inside the facade arrive wrapped in
                    // InvocationTargetException and become a failed future, not a throw. A
                    // decoding failure in toRead fails the returned stage.
                    return ((CompletableFuture<Optional<Object>>) read.invoke(null, player))
                            .thenApply(o -> o.map(InventorySync::toRead));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    return CompletableFuture.failedFuture(e);
                }
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPServerUtilities.LOGGER
                    .debug("BSP-InventorySync's item reads not usable: {}", e.toString());
            return null;
        }
    }

    /** A method looked up leniently: an API surface older than the mod must not take the whole instance down. */
    @Nullable
    private static java.lang.reflect.Method optionalMethod(Class<?> c, String name, Class<?>... args) {
        try {
            return c.getMethod(name, args);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // ----- decoding the consumer's own view types; field names track BSP-InventorySync's API ---

    public static GraveContents toGraveContents(Object g) {
        // The casts trust the facade's types. A null xp or a different type throws here, which
        // fails the calling future stage.
        return new GraveContents(
                toAreas((List<Object>) call(g, "areas")), (Integer) call(g, "xp"));
    }

    public static Read toRead(Object items) {
        return new Read(
                (Boolean) call(items, "online"),
                (String) call(items, "serverId"),
                (Boolean) call(items, "live"),
                (Long) call(items, "version"),
                (Long) call(items, "savedAt"),
                toAreas((List<Object>) call(items, "areas")));
    }

    private static List<ReadArea> toAreas(List<Object> list) {
        List<ReadArea> areas = new java.util.ArrayList<>();
        for (Object a : list) {
            // An area with no place gets placeArea null, placeSlot -1 and an empty inside list.
            Object place = call(a, "place");
            List<ReadSlot> slots = new java.util.ArrayList<>();
            for (Object sl : (List<Object>) call(a, "slots")) {
                slots.add(new ReadSlot(
                        (Integer) call(sl, "index"),
                        (ItemStack) call(sl, "stack"),
                        (String) call(sl, "missingItem"),
                        (Boolean) call(sl, "locked")));
            }
            List<String> inside = new java.util.ArrayList<>();
            if (place != null)
                for (Object i : (List<Object>) call(place, "inside")) inside.add(String.valueOf(i));
            areas.add(new ReadArea(
                    (String) call(a, "id"), String.valueOf(call(a, "kind")),
                    (Boolean) call(a, "addable"), (Boolean) call(a, "removable"),
                    place == null ? null : (String) call(place, "area"),
                    place == null ? -1 : (Integer) call(place, "slot"),
                    inside, slots));
        }
        return areas;
    }

    /** Read a public component of the consumer's own type — a missing one is a real failure. */
    private static Object call(Object target, String accessor) {
        try {
            // Only public no-argument methods are found. A missing accessor becomes an
            // IllegalStateException, and inside a thenApply that fails the future.
            return target.getClass().getMethod(accessor).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("BSP-InventorySync's "
                    + target.getClass().getSimpleName() + "." + accessor + " is missing", e);
        }
    }

    @Nullable private static Items itemsOverride;
    @Nullable private static Edits editsOverride;

    /** Seed the item read directly (tests); {@code null} restores automatic resolution. */
    public static void useItemsForTests(@Nullable Items i) {
        // The override is static and stays in place across tests until cleared with null.
        itemsOverride = i;
    }

    /** Save edits: the write twin of {@link Items}, likewise test-seeded. */
    public record EditOut(String outcome, String message, long version, long pinnedVersion,
                          String serverId) {
        /**
         * ok is true only for the exact outcome "OK". The outcome reaches here through
         * String.valueOf, so an enum outcome compares by its name.
         */
        public boolean ok() { return "OK".equals(outcome); }
    }

    public interface Edits {
        /** Add a stack to an area. */
        CompletableFuture<EditOut> add(UUID player, long expectedVersion, String areaId,
                                        net.minecraft.world.item.ItemStack stack, String note);
        /** Remove from a slot of an area. */
        CompletableFuture<EditOut> remove(UUID player, long expectedVersion, String areaId, int slot,
                                           net.minecraft.world.item.ItemStack expected, int max,
                                           String note);
    }

    /** Save edits where the facade has them (API 2, the same wire as items); else {@code null}. */
    @Nullable
    public static Edits edits() {
        if (editsOverride != null) return editsOverride;
        if (net.minecraftforge.fml.ModList.get() == null
                || !net.minecraftforge.fml.ModList.get().isLoaded(MODID)) return null;
        try {
            Class<?> api = Class.forName(API);
            // The Edit class is resolved before the version check, so a facade without it ends in
            // the catch below and returns null, even at API version 2 or higher.
            Class<?> edit = Class.forName("com.tortavik.bsp_inventorysync.api.Edit");
            // The same minimum as items(): edits share API version 2.
            if (api.getField("API_VERSION").getInt(null) < 2) return null;
            java.lang.reflect.Method run = api.getMethod("edit", java.util.UUID.class, long.class,
                    edit, String.class);
            java.lang.reflect.Method add = edit.getMethod("add", String.class,
                    net.minecraft.world.item.ItemStack.class);
            java.lang.reflect.Method remove = edit.getMethod("remove", String.class, int.class,
                    net.minecraft.world.item.ItemStack.class, int.class);
            return new Edits() {
                public CompletableFuture<EditOut> add(java.util.UUID player, long expectedVersion,
                        String areaId, net.minecraft.world.item.ItemStack stack, String note) {
                    // The Edit value comes from a static factory on Edit. It is built lazily
                    // inside call, so its failures land in the same failed future.
                    return call(player, expectedVersion, () -> add.invoke(null, areaId, stack), note);
                }
                public CompletableFuture<EditOut> remove(java.util.UUID player, long expectedVersion,
                        String areaId, int slot, net.minecraft.world.item.ItemStack expected, int max,
                        String note) {
                    return call(player, expectedVersion,
                            () -> remove.invoke(null, areaId, slot, expected, max), note);
                }
                @SuppressWarnings("unchecked")
                private CompletableFuture<EditOut> call(java.util.UUID player, long expectedVersion,
                        Callable<Object> change, String note) {
                    try {
                        // change.call() builds the Edit value before the facade's edit method is
                        // invoked. A failure in either step comes back as a failed future.
                        return ((CompletableFuture<Object>) run.invoke(null, player, expectedVersion,
                                change.call(), note)).thenApply(InventorySync::toEditOut);
                    } catch (Exception | LinkageError e) {
                        return CompletableFuture.failedFuture(e);
                    }
                }
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPServerUtilities.LOGGER
                    .debug("BSP-InventorySync's item edits not usable: {}", e.toString());
            return null;
        }
    }

    public static EditOut toEditOut(Object r) {
        return new EditOut(String.valueOf(call(r, "outcome")), (String) call(r, "message"),
                (Long) call(r, "version"), (Long) call(r, "pinnedVersion"),
                (String) call(r, "serverId"));
    }

    /** Seed the edit client directly (tests); {@code null} restores automatic resolution. */
    public static void useEditsForTests(@Nullable Edits e) {
        editsOverride = e;
    }

    private InventorySync() {}

    /**
     * Whether InventorySync's API reports itself enabled on this server ({@code isEnabled});
     * {@code false} when InventorySync is absent or the call fails.
     */
    @Nullable
    public static boolean syncsHere() {
        if (net.minecraftforge.fml.ModList.get() == null
                || !net.minecraftforge.fml.ModList.get().isLoaded(MODID)) return false;
        try {
            return Boolean.TRUE.equals(Class.forName(API)
                    .getMethod("isEnabled").invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    // ----- "is InventorySync importing this player right now?" ----

    /** The facade's {@code isSyncing}, or {@code null} when InventorySync is absent or lacks it. */
    private static java.lang.reflect.Method syncing;
    private static boolean syncingLooked;
    @Nullable private static java.util.function.Predicate<UUID> syncingOverride;

    /**
     * Whether InventorySync is mid-import for a player — BSP-InventorySync's own call, via its API
     * ({@code isSyncing}). With InventorySync absent, or when the call fails, the answer is
     * {@code false}.
     */
    public static boolean isSyncing(UUID player) {
        if (syncingOverride != null) return syncingOverride.test(player);
        // The lookup runs once per process. While ModList is still null it is not marked as done,
        // so a later call tries again. Once it is done, an absent InventorySync leaves syncing
        // null for good.
        if (!syncingLooked) {
            if (net.minecraftforge.fml.ModList.get() == null) return false;
            // From here on, even a failed lookup is final: syncing stays null and every call
            // answers false.
            syncingLooked = true;
            if (net.minecraftforge.fml.ModList.get().isLoaded(MODID)) {
                try {
                    syncing = Class.forName(API)
                            .getMethod("isSyncing", UUID.class);
                } catch (ReflectiveOperationException | LinkageError e) {
                    syncing = null;
                }
            }
        }
        try {
            // A null result from isSyncing fails to unbox with a NullPointerException, which the
            // RuntimeException catch turns into false.
            return syncing != null && (Boolean) syncing.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Seed the sync answer directly (tests); {@code null} restores automatic resolution. */
    public static void useSyncingForTests(@Nullable java.util.function.Predicate<UUID> predicate) {
        syncingOverride = predicate;
    }

    @Nullable
    private static Graves override;

    /**
     * The facade-backed implementation, or {@code null} when InventorySync is absent or its API
     * is too old.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Graves graves() {
        if (override != null) return override;
        if (net.minecraftforge.fml.ModList.get() == null
                || !net.minecraftforge.fml.ModList.get().isLoaded(MODID)) return null;
        try {
            Class<?> api = Class.forName(API);
            // API_VERSION is a field of the facade class.
            if (api.getField("API_VERSION").getInt(null) < 2) return null;
            java.lang.reflect.Method graves = api.getMethod("graves", UUID.class);
            java.lang.reflect.Method ret = api.getMethod("returnGrave",
                    UUID.class, String.class, String.class);
            // Optional: without it graveItems falls back to the interface's default.
            java.lang.reflect.Method items = optionalMethod(api, "graveItems", UUID.class, String.class);
            return new Graves() {
                public CompletableFuture<JsonArray> graves(UUID player) {
                    try {
                        return ((CompletableFuture<List<Object>>) graves.invoke(null, player))
                                .thenApply(list -> {
                                    JsonArray out = new JsonArray();
                                    // Each grave record becomes one JSON object of its components;
                                    // see fields.
                                    list.forEach(g -> out.add(fields(g)));
                                    return out;
                                });
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        return CompletableFuture.failedFuture(e);
                    }
                }
                public CompletableFuture<JsonObject> returnGrave(UUID player, String id, String by) {
                    try {
                        return ((CompletableFuture<Object>) ret.invoke(null, player, id, by))
                                .thenApply(r -> {
                                    JsonObject o = fields(r);
                                    // {@code ok} is the one derived name, not a field.
                                    try {
                                        // Only ok is read through its accessor, since fields()
                                        // copies components and ok is not one. A result with no ok
                                        // method gets ok=false. A null or non-Boolean value fails
                                        // this stage instead.
                                        o.addProperty("ok", (Boolean) r.getClass().getMethod("ok").invoke(r));
                                    } catch (ReflectiveOperationException e) {
                                        o.addProperty("ok", false);
                                    }
                                    return o;
                                });
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        return CompletableFuture.failedFuture(e);
                    }
                }
                @SuppressWarnings("unchecked")
                public CompletableFuture<Optional<GraveContents>> graveItems(UUID player, String id) {
                    // Without graveItems on the facade, this falls back to the interface default,
                    // a future already failed with UnsupportedOperationException.
                    if (items == null) return Graves.super.graveItems(player, id);
                    try {
                        return ((CompletableFuture<Optional<Object>>) items.invoke(null, player, id))
                                .thenApply(o -> o.map(InventorySync::toGraveContents));
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        return CompletableFuture.failedFuture(e);
                    }
                }
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPServerUtilities.LOGGER
                    .debug("BSP-InventorySync's graves not usable: {}", e.toString());
            return null;
        }
    }

    /**
     * Reflect a record's components into a JSON object — numbers and booleans as they are, other
     * non-null values as strings; unreadable components are skipped.
     */
    public static JsonObject fields(Object record) {
        JsonObject o = new JsonObject();
        java.lang.reflect.RecordComponent[] rc = record.getClass().getRecordComponents();
        // A class that is not a record has no components, so it yields an empty object.
        if (rc == null) return o;
        for (java.lang.reflect.RecordComponent c : rc) {
            try {
                Object v = c.getAccessor().invoke(record);
                // A null component is left out, so its key is absent rather than JSON null.
                if (v instanceof Number n) o.addProperty(c.getName(), n);
                else if (v instanceof Boolean b) o.addProperty(c.getName(), b);
                else if (v != null) o.addProperty(c.getName(), v.toString());
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return o;
    }

    /** Install (or clear, with {@code null}) the grave seam directly (tests seed the data with this). */
    public static void useForTests(@Nullable Graves g) {
        override = g;
    }
}
