// Stand-in for BSP-Core's BspMarket: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** This server's player market: open listings (lots) and buy requests (orders), by id. */
public final class BspMarket {
    public record Lot(String id, UUID seller, String sellerName, long price, long listedMs, long endsMs,
                      String serverId, List<ItemStack> items) {}

    public record Order(String id, UUID buyer, String buyerName, ItemStack item, int wanted, int filled, long each,
                        long placedMs, long endsMs, String serverId) {}

    /** What a cancel did: "ok" or "gone", and the pieces that went back. */
    public record Cancelled(String key, long piecesBack) {}

    private static final Map<String, Lot> LOTS = new ConcurrentHashMap<>();
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();

    private BspMarket() {}

    public static void list(Lot lot) {
        LOTS.put(lot.id(), lot);
    }

    public static void place(Order order) {
        ORDERS.put(order.id(), order);
    }

    public static List<Lot> openLots(MinecraftServer server) {
        return List.copyOf(LOTS.values());
    }

    public static List<Order> openOrders(MinecraftServer server) {
        return List.copyOf(ORDERS.values());
    }

    /** A single server reads its own market, so it is always current. */
    public static long lotsReadMs(MinecraftServer server) {
        return System.currentTimeMillis();
    }

    public static long ordersReadMs(MinecraftServer server) {
        return System.currentTimeMillis();
    }

    public static void refresh(MinecraftServer server, Runnable then) {
        then.run();
    }

    public static List<Lot> lotsOf(MinecraftServer server, UUID player) {
        return LOTS.values().stream().filter(l -> l.seller().equals(player)).toList();
    }

    public static List<Order> ordersOf(MinecraftServer server, UUID player) {
        return ORDERS.values().stream().filter(o -> o.buyer().equals(player)).toList();
    }

    public static void cancelLot(MinecraftServer server, String id, String by, Consumer<Cancelled> then) {
        then.accept(new Cancelled(LOTS.remove(id) == null ? "gone" : "ok", 0));
    }

    /** The unfilled part of the request is paid back to the buyer. */
    public static void cancelOrder(MinecraftServer server, String id, String by, Consumer<Cancelled> then) {
        Order o = ORDERS.remove(id);
        if (o == null) {
            then.accept(new Cancelled("gone", 0));
            return;
        }
        long back = (long) (o.wanted() - o.filled()) * o.each();
        if (back > 0) BspBank.credit(server, o.buyer(), back, by, "request " + id + " cancelled", ok -> {});
        then.accept(new Cancelled("ok", Math.max(0, back)));
    }
}
