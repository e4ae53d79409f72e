package com.tortavik.bsp_server_utilities.compat;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.BspScores;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jetbrains.annotations.Nullable;

/**
 * The one file in this mod that touches bsp_core's own code. Everything here
 * goes through <b>bsp_core's public API</b>, except {@link #setting}, which
 * reads bsp_core's config fields by name through reflection.
 * <p>
 * Without bsp_core every query answers empty, null or "unknown", and nothing
 * here changes how the panel behaves.
 */
public final class BspCore {
    public static final String MODID = "bsp_core";

    /**
     * The config class is named as a string, so this mod has no compile-time link to it.
     */
    private static final String CONFIG_CLASS = "com.tortavik.bsp_core.BSPConfig";

    /**
     * Static helpers only, so this class has no instances.
     */
    private BspCore() {}

    // ---- Availability ------------------------------------------------------

    /** Whether bsp_core is installed. Every query below is subject to this. */
    public static boolean isLoaded() {
        // Early in start-up the mod list may not exist yet. Until then this answers false.
        return ModList.get() != null && ModList.get().isLoaded(MODID);
    }

    /** One config field of bsp_core, or empty without bsp_core or on a type mismatch. */
    public static <T> Optional<T> setting(String field, Class<T> type) {
        if (!isLoaded()) return Optional.empty();
        try {
            // getField finds public fields only, and get(null) reads a static field. Class.forName
            // also initialises the config class, which may throw a LinkageError.
            Object value = Class.forName(CONFIG_CLASS).getField(field).get(null);
            // Only a ForgeConfigSpec value counts. Any other public field answers empty.
            if (value instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                Object got = cv.get();
                // The type must match exactly. An Integer setting asked for as Long.class answers
                // empty.
                return type.isInstance(got) ? Optional.of(type.cast(got)) : Optional.empty();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPServerUtilities.LOGGER.debug("BSP-Core setting {} not readable: {}", field, e.toString());
        }
        return Optional.empty();
    }

    // ---- Teams ---------------------------------------------------------------

    /** A crew as staff care about it; {@code colour} is white (0xFFFFFF) when none is set. */
    public record TeamInfo(UUID id, String name, int colour) {}

    /**
     * {@code player}'s crew, or empty when they have none or bsp_core is absent.
     * Read through {@code BspTeams.teamOf}.
     */
    public static Optional<TeamInfo> team(MinecraftServer server, UUID player) {
        if (!isLoaded()) return Optional.empty();
        try {
            return BspTeams.teamOf(server, player)
                    .map(t -> {
                        // A crew without a colour, or a colour without a value, is shown as white.
                        Integer rgb = t.colour() == null ? null : t.colour().m_126665_();
                        return new TeamInfo(t.id(), t.name(), rgb == null ? 0xFFFFFF : rgb);
                    });
        } catch (LinkageError | RuntimeException e) {
            BSPServerUtilities.LOGGER.debug("BSP-Core team lookup failed: {}", e.toString());
            return Optional.empty();
        }
    }

    /** Whether {@code player} is one of bsp_core's admins. */
    public static boolean isAdmin(Player player) {
        if (!isLoaded()) return false;
        try {
            return BspPlayers.isAdmin(player);
        } catch (LinkageError | RuntimeException e) {
            BSPServerUtilities.LOGGER.debug("BSP-Core admin check failed: {}", e.toString());
            return false;
        }
    }

    // ---- Staff boards: rows bsp_core paints ----------------------------------

    /**
     * One coloured line on a board bsp_core paints: {@code text} on the left,
     * {@code value} on the right. {@code lead} is a short label that stands in
     * front of {@code text} in its own colour; empty when the text is the whole
     * of the line.
     */
    public record Line(String lead, int leadColour, String text, String value, int colour) {
        /**
         * The short form leaves lead empty, so leadColour 0 is never painted.
         */
        public Line(String text, String value, int colour) {
            this("", 0, text, value, colour);
        }

        /** The left column: the lead in its colour when it has one, then {@code text}. */
        Component left() {
            var c = Component.m_237119_();
            // The lead gets a trailing space and its own colour, and is left out entirely when
            // empty.
            if (!lead.isEmpty()) c.m_7220_(Component.m_237113_(lead + " ").m_130938_(s -> s.m_178520_(leadColour)));
            return c.m_7220_(Component.m_237113_(text));
        }
    }

    /**
     * Register a bsp_core-painted board fed by {@code lines}, with a translated
     * title. A quiet no-op without bsp_core.
     */
    public static void registerBoard(String path, String titleKey, java.util.function.Supplier<List<Line>> lines) {
        registerBoard(path, Component.m_237115_(titleKey), lines);
    }

    /**
     * As {@link #registerBoard(String, String, java.util.function.Supplier)} with
     * a ready-made title.
     */
    public static void registerBoard(String path, Component title, java.util.function.Supplier<List<Line>> lines) {
        if (!isLoaded()) return;
        try {
            // The namespace is fixed. Only path comes from the caller.
            BspBoards.register(ResourceLocation.fromNamespaceAndPath("bsp_server_utilities", path),
                    title, () -> lines.get().stream()
                            .map(l -> new BspBoards.BoardLine(l.left(),
                                    l.value().isEmpty() ? null : Component.m_237113_(l.value()),
                                    net.minecraft.world.item.ItemStack.f_41583_, l.colour()))
                            .toList());
        } catch (LinkageError | RuntimeException e) {
            BSPServerUtilities.LOGGER.debug("BSP-Core boards not reachable: {}", e.toString());
        }
    }

    /** Receives a kit hand-out: the player, the kit's name and how it was handed out. */
    public interface TriConsumer {
        void accept(ServerPlayer player, String kitName, String how);
    }

    private static boolean kitHooked;

    /**
     * Subscribe to kit hand-outs; {@code how} is the name of bsp_core's hand-out
     * kind. Hooks once, only for online players, and is quiet without bsp_core.
     */
    public static void onKitGiven(TriConsumer then) {
        // Only the first successful call hooks. A later call with another consumer is ignored.
        if (!isLoaded() || kitHooked) return;
        try {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                    (com.tortavik.bsp_core.api.event.KitEvent e) -> {
                ServerPlayer p = e.getServer().m_6846_().m_11259_(e.getPlayer());
                // When no player comes back for the UUID, the hand-out is dropped without a call.
                if (p != null) then.accept(p, e.getKitName(), e.getHow().name());
            });
            // This is set only after addListener returned, so a failed attempt is tried again on
            // the next call.
            kitHooked = true;
        } catch (LinkageError | RuntimeException e) {
            // An older bsp_core without KitEvent: kits stay simply un-recorded.
            BSPServerUtilities.LOGGER.debug("BSP-Core kit events not reachable: {}", e.toString());
        }
    }

    // ---- Player market and lottery -------------------------------------------

    /** One open listing bsp_core currently holds, copied into a local shape. */
    public record Lot(String id, UUID seller, String sellerName, long price,
                      long listedMs, long endsMs, String serverId,
                      List<ItemStack> items) {}

    /** One open buy request bsp_core currently holds; see {@link Lot}. */
    public record Order(String id, UUID buyer, String buyerName, ItemStack item,
                        int wanted, int filled, long each, long placedMs, long endsMs, String serverId) {}

    /** Open listings and requests in one snapshot, each half with the moment it was read. */
    public record Market(List<Lot> lots, List<Order> orders, long lotsReadMs, long ordersReadMs) {}

    /** One past lottery win: the winner's name, the pieces won and when (epoch milliseconds). */
    public record Win(String name, long pieces, long atMs) {}

    /** The lottery as one snapshot; {@code phase} is the name of bsp_core's lottery phase. */
    public record Lottery(long pot, int entrants, String phase, List<Win> wins) {}

    /**
     * What the player-market and lottery screens need, behind a type of this mod.
     * {@link RealEconomy} holds every {@code BspMarket}/{@code BspLottery}
     * reference, so those classes only load once {@link #economy()} has found a
     * bsp_core new enough to have them.
     */
    public interface Economy {
        /** The open listings and requests, copied out, or null when they cannot be read. */
        @Nullable Market market(MinecraftServer server);

        /**
         * Ask bsp_core to read the market fresh, then run {@code then}. When the
         * call fails before bsp_core answered, {@code then} runs anyway.
         */
        void refresh(MinecraftServer server, Runnable then);

        /** Whether the lottery can answer; false when it cannot be reached. */
        boolean connected();

        /** The lottery phase's name, "IDLE" when it cannot be read. */
        String phase();

        /** The lottery snapshot, or null when the read failed. */
        void lottery(MinecraftServer server, java.util.function.Consumer<Lottery> then);

        /** The names entered in the next draw, or null when the read failed. */
        void entrants(MinecraftServer server, java.util.function.Consumer<List<String>> then);

        /** Run the draw as {@code by} and hand back its result key, "failed" when the call failed. */
        void draw(MinecraftServer server, String by, java.util.function.Consumer<String> then);
    }

    private static @Nullable Economy economyOverride;
    private static boolean economyForced;
    private static Boolean economyChecked;

    /** The economy, or null when bsp_core is absent or too old for it. */
    public static @Nullable Economy economy() {
        // The forced flag is separate from the override so a test can force null and make the
        // economy look absent even with bsp_core present.
        if (economyForced) return economyOverride;
        // RealEconomy.INSTANCE is reached only when the check passed, so RealEconomy and the
        // bsp_core classes it names are first loaded after that point.
        return hasEconomy() ? RealEconomy.INSTANCE : null;
    }

    /**
     * Whether the live bsp_core is at least {@link #ECONOMY_SINCE} and carries
     * the market and lottery classes. The answer is kept once known.
     */
    private static boolean hasEconomy() {
        // economyChecked is null until a check has run with the mod list present. After that, its
        // true or false holds for the rest of the process.
        if (economyChecked != null) return economyChecked;
        if (ModList.get() == null || !isLoaded()) return false; // transient: ask again next time
        boolean ok;
        try {
            // A missing mod container counts as too old. DefaultArtifactVersion compares
            // numerically, so 1.9.0 is below 1.16.0, which a string compare would get backwards.
            // 1.16.0 itself passes.
            ok = ModList.get().getModContainerById(MODID)
                            .map(c -> c.getModInfo().getVersion().compareTo(
                                    new DefaultArtifactVersion(ECONOMY_SINCE)) >= 0)
                            .orElse(false);
            if (ok) {
                // The version alone is not trusted: the classes must be there too.
                Class.forName("com.tortavik.bsp_core.api.BspMarket");
                Class.forName("com.tortavik.bsp_core.api.BspLottery");
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            ok = false;
        }
        // A failed check is cached too, so a too-old bsp_core is probed only once.
        economyChecked = ok;
        return ok;
    }

    /**
     * First bsp_core version with the market and lottery API this mod uses.
     * Compared with {@link DefaultArtifactVersion#compareTo}, not as a string.
     */
    public static final String ECONOMY_SINCE = "1.16.0";

    /** Tests only: replace the live bsp_core's economy. */
    public static void useEconomyForTests(@Nullable Economy e) {
        // Forcing null makes the economy look absent. useRealEconomy undoes this.
        economyOverride = e;
        economyForced = true;
    }

    /** Tests only: go back to the live bsp_core's economy. */
    public static void useRealEconomy() {
        economyOverride = null;
        economyForced = false;
    }

    /** bsp_core's own market and lottery calls behind the types above. */
    private static final class RealEconomy implements Economy {
        static final Economy INSTANCE = new RealEconomy();

        /**
         * Once bsp_core has answered, a later throw is only logged, so the
         * callback never runs twice; before that, {@code fallback} answers.
         */
        private static void failed(String what, Throwable e, AtomicBoolean answered, Runnable fallback) {
            // answered is true only when bsp_core called back before the throw reached the catch.
            // The fallback is for the case where the caller has had no answer at all.
            if (answered.get()) {
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities: the staff panel's {} answer failed after BSP-Core answered: {}",
                        what, e.toString());
            } else {
                BSPServerUtilities.LOGGER.debug("BSP-Core {} failed: {}", what, e.toString());
                fallback.run();
            }
        }

        /**
         * Listings and requests are read in two calls, each with its own read time in the result.
         */
        @Override public @Nullable Market market(MinecraftServer server) {
            try {
                var lots = com.tortavik.bsp_core.api.BspMarket.openLots(server).stream()
                        .map(l -> new Lot(l.id(), l.seller(), l.sellerName(), l.price(),
                                l.listedMs(), l.endsMs(), l.serverId(), l.items()))
                        .toList();
                var orders = com.tortavik.bsp_core.api.BspMarket.openOrders(server).stream()
                        .map(o -> new Order(o.id(), o.buyer(), o.buyerName(), o.item(),
                                o.wanted(), o.filled(), o.each(), o.placedMs(), o.endsMs(), o.serverId()))
                        .toList();
                return new Market(lots, orders,
                        com.tortavik.bsp_core.api.BspMarket.lotsReadMs(server),
                        com.tortavik.bsp_core.api.BspMarket.ordersReadMs(server));
            } catch (LinkageError | RuntimeException e) {
                BSPServerUtilities.LOGGER.debug("BSP-Core market not readable: {}", e.toString());
                // Any failure, including a missing API, answers null.
                return null;
            }
        }

        @Override public void refresh(MinecraftServer server, Runnable then) {
            final var answered = new java.util.concurrent.atomic.AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspMarket.refresh(server, () -> {
                    // The flag is set before then runs. If then throws, or bsp_core throws after
                    // calling back, the catch sees answered and only logs, so then never runs a
                    // second time.
                    answered.set(true);
                    then.run();
                });
            } catch (LinkageError | RuntimeException e) {
                failed("market refresh", e, answered, then);
            }
        }

        @Override public boolean connected() {
            try {
                return com.tortavik.bsp_core.api.BspLottery.connected();
            } catch (LinkageError | RuntimeException e) {
                // A throw counts as not connected.
                return false;
            }
        }

        @Override public String phase() {
            try {
                // A throw answers "IDLE", the same as an idle lottery.
                return com.tortavik.bsp_core.api.BspLottery.phase().name();
            } catch (LinkageError | RuntimeException e) {
                return "IDLE";
            }
        }

        @Override public void lottery(MinecraftServer server,
                                      java.util.function.Consumer<Lottery> then) {
            final var answered = new java.util.concurrent.atomic.AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspLottery.summary(server, s -> {
                    answered.set(true);
                    then.accept(new Lottery(s.pot(), s.entrants(), s.phase().name(),
                            s.lastWins().stream()
                                    .map(w -> new Win(w.name(), w.pieces(), w.atMs()))
                                    .toList()));
                });
            } catch (LinkageError | RuntimeException e) {
                // With no answer from bsp_core, then receives null.
                failed("lottery read", e, answered, () -> then.accept(null));
            }
        }

        @Override public void entrants(MinecraftServer server,
                                       java.util.function.Consumer<List<String>> then) {
            final var answered = new java.util.concurrent.atomic.AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspLottery.entrants(server, names -> {
                    answered.set(true);
                    then.accept(names);
                });
            } catch (LinkageError | RuntimeException e) {
                failed("lottery names", e, answered, () -> then.accept(null));
            }
        }

        @Override public void draw(MinecraftServer server, String by,
                                   java.util.function.Consumer<String> then) {
            final var answered = new java.util.concurrent.atomic.AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspLottery.draw(server, by, key -> {
                    answered.set(true);
                    then.accept(key);
                });
            } catch (LinkageError | RuntimeException e) {
                // With no answer from bsp_core, then receives "failed".
                failed("lottery draw", e, answered, () -> then.accept("failed"));
            }
        }
    }

    // ---- Personal bank, through BspBank ----------------------------------------

    /** A player found by name. */
    public record Named(UUID id, String name) {}

    /**
     * One player's bank account as bsp_core shows it. {@code coins} is the
     * stock per coin tier, missing entries read as zero.
     */
    public record Account(UUID player, String name, long pieces, List<Integer> coins, boolean known) {}

    /** One row of a player's bank log. */
    public record Row(long id, long ms, String type, String with, String detail,
                      long pieces, int coinTier, int coinCount, String serverId,
                      long refundedPieces, int refundedCoins, long refundOf,
                      long piecesLeft, int coinsLeft, boolean payment) {}

    /** The result key of a cancel bsp_core performed, and the pieces it gave back. */
    public record Cancelled(String key, long piecesBack) {}

    /**
     * What the bank screen needs, behind a type of this mod. As with
     * {@link Economy}, every bsp_core reference lives in {@link RealBank}, which
     * only loads once {@link #bank()} has found a bsp_core new enough for it.
     */
    public interface Bank {
        /** Look a player up by name; {@code then} gets null when nobody matches, {@code fail} runs when the call failed. */
        void findPlayer(MinecraftServer server, String name, Consumer<Named> then, Runnable fail);

        /** Read a player's account; {@code fail} runs when the call failed. */
        void account(MinecraftServer server, UUID player, Consumer<Account> then, Runnable fail);

        /** Read a player's bank log; {@code fail} runs when the call failed. */
        void log(MinecraftServer server, UUID player, Consumer<List<Row>> then, Runnable fail);

        /** The open listings of one player. */
        List<Lot> lotsOf(MinecraftServer server, UUID player);

        /** The open requests of one player. */
        List<Order> ordersOf(MinecraftServer server, UUID player);

        /** The coin tier labels, empty when they cannot be read. */
        List<String> tiers();

        /** Refund a log row through {@code BspBank.refund}; key "failed" when the call failed. */
        void refund(MinecraftServer server, UUID player, long rowId, long pieces, int coins,
                    boolean alsoOther, String by, Consumer<String> then);

        /** Cancel a listing; key "failed" when the call failed. */
        void cancelLot(MinecraftServer server, String lotId, String by, Consumer<Cancelled> then);

        /** Cancel a request; key "failed" when the call failed. */
        void cancelOrder(MinecraftServer server, String orderId, String by, Consumer<Cancelled> then);
    }

    private static @Nullable Bank bankOverride;
    private static boolean bankForced;
    private static Boolean bankChecked;

    /** First bsp_core version with the bank API this mod uses. */
    public static final String BANK_SINCE = "1.18.0";

    /** The bank, or null when bsp_core is absent or too old for it. */
    public static @Nullable Bank bank() {
        if (bankForced) return bankOverride;
        // As with the economy, RealBank is first reached only after hasBank passed.
        return hasBank() ? RealBank.INSTANCE : null;
    }

    /**
     * Whether the live bsp_core is at least {@link #BANK_SINCE} and carries the
     * bank classes. The answer is kept once known.
     */
    private static boolean hasBank() {
        // Same tri-state as economyChecked: null means not yet asked with the mod list present.
        if (bankChecked != null) return bankChecked;
        if (ModList.get() == null || !isLoaded()) return false;
        boolean ok;
        try {
            ok = ModList.get().getModContainerById(MODID)
                            .map(c -> c.getModInfo().getVersion().compareTo(
                                    new DefaultArtifactVersion(BANK_SINCE)) >= 0)
                            .orElse(false);
            if (ok) {
                // The version alone is not trusted: the classes must be there too.
                Class.forName("com.tortavik.bsp_core.api.BspBank$Row");
                Class.forName("com.tortavik.bsp_core.api.BspMarket$Cancelled");
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            ok = false;
        }
        bankChecked = ok;
        return ok;
    }

    /** bsp_core's own bank and market calls behind the types above. */
    private static final class RealBank implements Bank {
        static final Bank INSTANCE = new RealBank();

        /**
         * Once bsp_core has answered, a later throw is only logged, so the
         * callback never runs twice; before that, {@code fallback} answers.
         */
        private static void failed(String what, Throwable e, AtomicBoolean answered,
                                   Runnable fallback) {
            if (answered.get()) {
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities: the staff panel's {} answer failed after BSP-Core answered: {}",
                        what, e.toString());
            } else {
                BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: BSP-Core's {} failed: {}", what, e.toString());
                fallback.run();
            }
        }

        @Override public void findPlayer(MinecraftServer server, String name,
                                         Consumer<Named> then, Runnable fail) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspBank.findPlayer(server, name, n -> {
                    answered.set(true);
                    // null from bsp_core means nobody matched. It reaches then as null, while fail
                    // runs only when the call threw before answering.
                    then.accept(n == null ? null : new Named(n.id(), n.name()));
                });
            } catch (LinkageError | RuntimeException e) {
                failed("player search", e, answered, fail);
            }
        }

        @Override public void account(MinecraftServer server, UUID player,
                                      Consumer<Account> then, Runnable fail) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspBank.account(server, player, acc -> {
                    answered.set(true);
                    // A null account is passed on as null. Null coin entries become 0, so [3,
                    // null, 1] reads as [3, 0, 1].
                    then.accept(acc == null ? null : new Account(acc.player(), acc.name(),
                            acc.pieces(), acc.coins().stream()
                            .map(c -> c == null ? 0 : c).toList(), acc.known()));
                });
            } catch (LinkageError | RuntimeException e) {
                failed("bank account read", e, answered, fail);
            }
        }

        @Override public void log(MinecraftServer server, UUID player,
                                  Consumer<List<Row>> then, Runnable fail) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspBank.log(server, player, rows -> {
                    answered.set(true);
                    // A null log is passed on as null, not as an empty list, so "no log" stays
                    // distinct from "no rows".
                    then.accept(rows == null ? null : rows.stream()
                            .map(r -> new Row(r.id(), r.ms(), r.type(), r.with(), r.detail(),
                                    r.pieces(), r.coinTier(), r.coinCount(), r.serverId(),
                                    r.refundedPieces(), r.refundedCoins(), r.refundOf(),
                                    r.piecesLeft(), r.coinsLeft(), r.payment()))
                            .toList());
                });
            } catch (LinkageError | RuntimeException e) {
                failed("bank log read", e, answered, fail);
            }
        }

        @Override public List<Lot> lotsOf(MinecraftServer server, UUID player) {
            try {
                // Only LinkageError is caught. A RuntimeException from bsp_core passes through as
                // is, and a missing API becomes IllegalStateException, so callers need handle only
                // unchecked exceptions.
                return com.tortavik.bsp_core.api.BspMarket.lotsOf(server, player).stream()
                        .map(l -> new Lot(l.id(), l.seller(), l.sellerName(), l.price(),
                                l.listedMs(), l.endsMs(), l.serverId(), l.items()))
                        .toList();
            } catch (LinkageError e) {
                // A missing API is reported, not shown as an empty list.
                throw new IllegalStateException(e.toString(), e);
            }
        }

        @Override public List<Order> ordersOf(MinecraftServer server, UUID player) {
            try {
                return com.tortavik.bsp_core.api.BspMarket.ordersOf(server, player).stream()
                        .map(o -> new Order(o.id(), o.buyer(), o.buyerName(), o.item(),
                                o.wanted(), o.filled(), o.each(), o.placedMs(), o.endsMs(), o.serverId()))
                        .toList();
            } catch (LinkageError e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }

        @Override public List<String> tiers() {
            try {
                // List.copyOf throws on a null list or a null label. That lands in the catch below
                // and answers an empty list. The result is unmodifiable.
                return List.copyOf(com.tortavik.bsp_core.api.BspCoins.tiers());
            } catch (LinkageError | RuntimeException e) {
                return List.of();
            }
        }

        @Override public void refund(MinecraftServer server, UUID player, long rowId,
                                     long pieces, int coins, boolean alsoOther, String by,
                                     Consumer<String> then) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspBank.refund(server, player, rowId, pieces, coins,
                        alsoOther, by, key -> {
                            answered.set(true);
                            // A null key from bsp_core reads as "failed", the same as a throw, so
                            // callers check a single failure key.
                            then.accept(key == null ? "failed" : key);
                        });
            } catch (LinkageError | RuntimeException e) {
                failed("refund", e, answered, () -> then.accept("failed"));
            }
        }

        @Override public void cancelLot(MinecraftServer server, String lotId, String by,
                                        Consumer<Cancelled> then) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspMarket.cancelLot(server, lotId, by, c -> {
                    answered.set(true);
                    // A null result becomes "failed" with 0 pieces back, matching the fallback
                    // used on a throw.
                    then.accept(c == null ? new Cancelled("failed", 0)
                            : new Cancelled(c.key(), c.piecesBack()));
                });
            } catch (LinkageError | RuntimeException e) {
                failed("lot cancel", e, answered, () -> then.accept(new Cancelled("failed", 0)));
            }
        }

        @Override public void cancelOrder(MinecraftServer server, String orderId, String by,
                                          Consumer<Cancelled> then) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspMarket.cancelOrder(server, orderId, by, c -> {
                    answered.set(true);
                    then.accept(c == null ? new Cancelled("failed", 0)
                            : new Cancelled(c.key(), c.piecesBack()));
                });
            } catch (LinkageError | RuntimeException e) {
                failed("request cancel", e, answered, () -> then.accept(new Cancelled("failed", 0)));
            }
        }
    }

    /** Tests only: replace the live bsp_core's bank. */
    public static void useBankForTests(@Nullable Bank b) {
        // Forcing null makes the bank look absent.
        bankOverride = b;
        bankForced = true;
    }

    /** Tests only: go back to the live bsp_core's bank. */
    public static void useRealBank() {
        bankOverride = null;
        bankForced = false;
    }

    // ---- Bounty board --------------------------------------------------------

    /** One hunter who accepted a bounty; {@code acceptedMs} is epoch milliseconds. */
    public record BountyHunter(UUID id, String name, long acceptedMs) {}

    /**
     * One live bounty in this mod's own shape. {@code notes} and
     * {@code serverId} are empty when bsp_core has none.
     */
    public record Bounty(String id, UUID target, String targetName, UUID placer, String placerName,
                         boolean byServer, int coinTier, long amount, long bonus,
                         long bonusEndsMs, long fee, long placedMs, long endsMs, String notes,
                         String serverId, List<BountyHunter> hunters) {}

    /**
     * One closed bounty and how it ended. {@code hunter} may be null;
     * {@code hunterName} and {@code by} are empty when bsp_core has none.
     */
    public record BountyClosed(Bounty bounty, String ending, long closedMs, @Nullable UUID hunter,
                               String hunterName, String by, boolean bonusPaid) {}

    /** One pickable target on the placement screen. */
    public record BountyPlayer(UUID id, String name, boolean online) {}

    /**
     * What a staff bounty action answered: bsp_core's result key and the
     * bounty as it now stands, or null when there is none.
     */
    public record BountyResult(String key, @Nullable Bounty bounty) {}

    /** bsp_core's bounty board behind types of this mod. */
    public interface Bounties {
        /** Every live bounty. */
        List<Bounty> open(MinecraftServer server);

        /** The closed bounties bsp_core keeps. */
        List<BountyClosed> history(MinecraftServer server);

        /** Players matching {@code search}; {@code fail} runs when the call failed. */
        void players(MinecraftServer server, String search,
                     Consumer<List<BountyPlayer>> then, Runnable fail);

        /** Why {@code target} may not be a bounty target, or null when they may. */
        @Nullable String targetRefusal(MinecraftServer server, UUID target, String name);

        /** The coin tier labels, empty when they cannot be read. */
        List<String> tiers();

        /**
         * Place a bounty as by. The result key is "failed" when the call failed.
         */
        void add(MinecraftServer server, String by, UUID target, String targetName,
                 int coinTier, long amount, long bonus, long bonusWithinMs, long durationMs,
                 String notes, Consumer<BountyResult> then);

        /**
         * Remove a live bounty. refund is passed on to bsp_core as given.
         */
        void remove(MinecraftServer server, String id, boolean refund, String by,
                    Consumer<BountyResult> then);

        /**
         * Lengthen a live bounty by addMs. The result key is "failed" when the call failed.
         */
        void extend(MinecraftServer server, String id, long addMs, String by,
                    Consumer<BountyResult> then);

        /**
         * Clear a bounty's notes. The result key is "failed" when the call failed.
         */
        void blankNotes(MinecraftServer server, String id, String by,
                        Consumer<BountyResult> then);
    }

    private static @Nullable Bounties bountiesOverride;
    private static boolean bountiesForced;
    private static Boolean bountiesChecked;

    /** First bsp_core version with the bounty API this mod uses. */
    public static final String BOUNTIES_SINCE = "1.19.0";

    /** The bounty board, or null when bsp_core is absent or too old for it. */
    public static @Nullable Bounties bounties() {
        if (bountiesForced) return bountiesOverride;
        return hasBounties() ? RealBounties.INSTANCE : null;
    }

    private static boolean hasBounties() {
        if (bountiesChecked != null) return bountiesChecked;
        if (ModList.get() == null || !isLoaded()) return false;
        boolean ok;
        try {
            ok = ModList.get().getModContainerById(MODID)
                            .map(c -> c.getModInfo().getVersion().compareTo(
                                    new DefaultArtifactVersion(BOUNTIES_SINCE)) >= 0)
                            .orElse(false);
            // Only the bounty result class is probed, alongside the version.
            if (ok) Class.forName("com.tortavik.bsp_core.api.BspBounties$Result");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            ok = false;
        }
        bountiesChecked = ok;
        return ok;
    }

    /** bsp_core's {@code BspBounties} behind the types above. */
    private static final class RealBounties implements Bounties {
        static final Bounties INSTANCE = new RealBounties();

        /** Copy one bounty; a placer equal to bsp_core's server id marks a server bounty. */
        private static Bounty bounty(com.tortavik.bsp_core.api.BspBounties.Info i) {
            // byServer is not read from bsp_core. It is true only when the placer equals
            // BspBounties.SERVER.
            return new Bounty(i.id(), i.target(), i.targetName(), i.placer(), i.placerName(),
                    com.tortavik.bsp_core.api.BspBounties.SERVER.equals(i.placer()),
                    i.coinTier(), i.amount(), i.bonus(), i.bonusEndsMs(), i.fee(),
                    i.placedMs(), i.endsMs(), i.notes() == null ? "" : i.notes(),
                    i.serverId() == null ? "" : i.serverId(),
                    i.hunters() == null ? List.of()
                            : i.hunters().stream()
                            .map(h -> new BountyHunter(h.id(), h.name(), h.acceptedMs()))
                            .toList());
        }

        private static BountyResult result(com.tortavik.bsp_core.api.BspBounties.Result r) {
            // A null result gives "failed" with no bounty. A result without a bounty keeps
            // bsp_core's key.
            return r == null ? new BountyResult("failed", null)
                    : new BountyResult(r.key(), r.bounty() == null ? null : bounty(r.bounty()));
        }

        /**
         * Once bsp_core has answered, a later throw is only logged, so the
         * callback never runs twice; before that, {@code fallback} answers.
         */
        private static void failed(String what, Throwable e, AtomicBoolean answered, Runnable fallback) {
            if (answered.get()) {
                BSPServerUtilities.LOGGER.warn(
                        "BSP-Server Utilities: the staff panel's {} answer failed after BSP-Core answered: {}",
                        what, e.toString());
            } else {
                BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: BSP-Core's {} failed: {}", what, e.toString());
                fallback.run();
            }
        }

        @Override public List<Bounty> open(MinecraftServer server) {
            try {
                // A RuntimeException from bsp_core passes through unchanged. Only a LinkageError
                // is rewrapped.
                return com.tortavik.bsp_core.api.BspBounties.open(server).stream()
                        .map(RealBounties::bounty).toList();
            } catch (LinkageError e) {
                // A missing API is reported, not shown as an empty board.
                throw new IllegalStateException(e.toString(), e);
            }
        }

        @Override public List<BountyClosed> history(MinecraftServer server) {
            try {
                return com.tortavik.bsp_core.api.BspBounties.history(server).stream()
                        .map(c -> new BountyClosed(bounty(c.bounty()), c.ending(), c.closedMs(),
                                c.hunter(), c.hunterName() == null ? "" : c.hunterName(),
                                c.by() == null ? "" : c.by(), c.bonusPaid()))
                        .toList();
            } catch (LinkageError e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }

        @Override public void players(MinecraftServer server, String search,
                                      Consumer<List<BountyPlayer>> then, Runnable fail) {
            final var answered = new AtomicBoolean();
            try {
                com.tortavik.bsp_core.api.BspBounties.players(server, search, list -> {
                    answered.set(true);
                    // A null list reads as no matches, not as a failure. fail runs only when the
                    // call threw before answering.
                    then.accept(list == null ? List.of()
                            : list.stream().map(x -> new BountyPlayer(x.id(), x.name(), x.online())).toList());
                });
            } catch (LinkageError | RuntimeException e) {
                failed("bounty player search", e, answered, fail);
            }
        }

        @Override public @Nullable String targetRefusal(MinecraftServer server, UUID target, String name) {
            try {
                // null from bsp_core means the target is allowed. A missing API becomes
                // IllegalStateException instead of looking like "allowed".
                return com.tortavik.bsp_core.api.BspBounties.targetRefusal(server, target, name);
            } catch (LinkageError e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }

        @Override public List<String> tiers() {
            try {
                return List.copyOf(com.tortavik.bsp_core.api.BspCoins.tiers());
            } catch (LinkageError | RuntimeException e) {
                return List.of();
            }
        }

        @Override public void add(MinecraftServer server, String by, UUID target,
                                  String targetName, int coinTier, long amount, long bonus,
                                  long bonusWithinMs, long durationMs, String notes,
                                  Consumer<BountyResult> then) {
            // The call is wrapped as a Call so change() can hand it the callback that copies the
            // result.
            change("bounty add", t -> com.tortavik.bsp_core.api.BspBounties.add(server, by,
                    target, targetName, coinTier, amount, bonus, bonusWithinMs, durationMs, notes, t), then);
        }

        @Override public void remove(MinecraftServer server, String id, boolean refund, String by,
                                     Consumer<BountyResult> then) {
            change("bounty remove", t -> com.tortavik.bsp_core.api.BspBounties.remove(
                    server, id, refund, by, t), then);
        }

        @Override public void extend(MinecraftServer server, String id, long addMs, String by,
                                     Consumer<BountyResult> then) {
            change("bounty extend", t -> com.tortavik.bsp_core.api.BspBounties.extend(
                    server, id, addMs, by, t), then);
        }

        @Override public void blankNotes(MinecraftServer server, String id, String by,
                                         Consumer<BountyResult> then) {
            change("bounty notes", t -> com.tortavik.bsp_core.api.BspBounties.blankNotes(
                    server, id, by, t), then);
        }

        /** One bsp_core bounty change, handed the callback that takes its result. */
        private interface Call {
            void run(Consumer<com.tortavik.bsp_core.api.BspBounties.Result> then);
        }

        /** Run one change and copy its result; "failed" when the call failed. */
        private static void change(String what, Call call, Consumer<BountyResult> then) {
            final var answered = new AtomicBoolean();
            try {
                call.run(r -> {
                    answered.set(true);
                    then.accept(result(r));
                });
            } catch (LinkageError | RuntimeException e) {
                failed(what, e, answered, () -> then.accept(new BountyResult("failed", null)));
            }
        }
    }

    /** Tests only: replace the live bsp_core's bounty board. */
    public static void useBountiesForTests(@Nullable Bounties b) {
        // Forcing null makes the bounty board look absent.
        bountiesOverride = b;
        bountiesForced = true;
    }

    /** Tests only: go back to the live bsp_core's bounty board. */
    public static void useRealBounties() {
        bountiesOverride = null;
        bountiesForced = false;
    }

    // ---- Scores and steals -----------------------------------------------------

    /** One row of the points board. */
    public record BoardLine(UUID player, String name, int rank, int points,
                            int totems, int bestTier) {}

    /**
     * One steal in progress anywhere bsp_core can see. {@code owner} may be null;
     * {@code local} is true for steals on this server.
     */
    public record StealNow(String serverId, boolean local, String dimension,
                           int x, int y, int z, @Nullable UUID owner,
                           UUID thief, String thiefName, float fractionLeft) {}

    /** The points board and the steals in progress. */
    public interface Scores {
        /**
         * The points board. From RealScores, a missing API surfaces as IllegalStateException.
         */
        List<BoardLine> board(MinecraftServer server);
        /**
         * Steals in progress. From RealScores, a missing API surfaces as IllegalStateException.
         */
        List<StealNow> stealing(MinecraftServer server);
    }

    private static @Nullable Scores scoresOverride;
    private static boolean scoresForced;
    private static Boolean scoresChecked;

    /** The scores, or null when bsp_core is absent or lacks the needed methods. */
    public static @Nullable Scores scores() {
        if (scoresForced) return scoresOverride;
        if (scoresChecked == null) {
            // This return is not cached, so a later call after the mod list exists still runs the
            // probe.
            if (ModList.get() == null || !isLoaded()) return null; // transient: ask again later
            boolean ok;
            try {
                // Every accessor RealScores calls must be there.
                var score = Class.forName("com.tortavik.bsp_core.api.BspScores$Score");
                var steal = Class.forName("com.tortavik.bsp_core.api.BspTotems$StealAnywhere");
                // getMethod throws NoSuchMethodException for a missing accessor. A bsp_core
                // lacking any one of them makes scores() answer null instead of failing on the
                // first read.
                for (var m : new String[] {"player", "name", "rank", "points", "totems", "bestTier"}) {
                    score.getMethod(m);
                }
                for (var m : new String[] {"serverId", "local", "dimension", "pos", "owner", "thief",
                        "thiefName", "fractionLeft"}) {
                    steal.getMethod(m);
                }
                ok = true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                ok = false;
            }
            // Once probed, the answer sticks, so the reflection runs at most once per process.
            scoresChecked = ok;
        }
        // scoresChecked is non-null here, because it was either set just above or by an earlier
        // call.
        return scoresChecked ? RealScores.INSTANCE : null;
    }

    private static final class RealScores implements Scores {
        static final Scores INSTANCE = new RealScores();

        @Override public List<BoardLine> board(MinecraftServer server) {
            try {
                // A null name becomes "".
                return BspScores.board(server).stream()
                        .map(x -> new BoardLine(x.player(), x.name() == null ? "" : x.name(),
                                x.rank(), x.points(), x.totems(), x.bestTier())).toList();
            } catch (LinkageError e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }

        @Override public List<StealNow> stealing(MinecraftServer server) {
            try {
                return BspTotems.stealsAnywhere(server).stream()
                        .map(x -> new StealNow(x.serverId(), x.local(),
                                x.dimension().m_135782_().toString(),
                                x.pos().m_123341_(), x.pos().m_123342_(), x.pos().m_123343_(),
                                x.owner(), x.thief(),
                                x.thiefName() == null ? "" : x.thiefName(), x.fractionLeft()))
                        .toList();
            } catch (LinkageError e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }
    }

    /** Tests only: replace the live score and steal feeds. */
    public static void useScoresForTests(@Nullable Scores sc) {
        // Forcing null makes the score feeds look absent.
        scoresOverride = sc;
        scoresForced = true;
    }

    /** Tests only: go back to the live score and steal feeds. */
    public static void useRealScores() {
        scoresOverride = null;
        scoresForced = false;
    }

    // ---- Totems: who set this, at what tier, and what it is worth -------------

    /**
     * What can be said about one totem block.
     *
     * @param source    {@code "totem"}, {@code "forge"} or {@code "other"}
     * @param tier      the tier counted from 1, 0 when unknown
     * @param points    the points bsp_core gives for that tier, 0 when unknown
     * @param ownerName the owner's or pourer's name, empty when unknown
     */
    public record TotemInfo(String source, int tier, int points, String ownerName) {
        /** The answer when nothing is known about the block. */
        public static final TotemInfo UNKNOWN = new TotemInfo("other", 0, 0);

        /**
         * The owner name is left empty.
         */
        public TotemInfo(String source, int tier, int points) {
            this(source, tier, points, "");
        }
    }

    // ---- Steals ----------------------------------------------------------------

    /** Told when a steal starts and when it ends; see {@link #onSteals}. */
    public interface StealListener {
        /** A steal has started; it takes {@code seconds}. {@code owner} may be null. */
        void started(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
                     UUID thief, String thiefName, int seconds);

        /**
         * A steal has ended, successfully or not; {@code reasonKey} is empty when
         * bsp_core gave none. {@code owner} may be null.
         */
        void ended(MinecraftServer server, GlobalPos where, @Nullable UUID owner,
                   UUID thief, String thiefName, boolean success, String reasonKey);
    }

    private static boolean stealsHooked;

    /**
     * Subscribe to steal starts and ends. Hooks once, and is quiet without
     * bsp_core or when its events cannot be reached.
     */
    public static void onSteals(StealListener listener) {
        if (!isLoaded() || stealsHooked) return;
        try {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                    (com.tortavik.bsp_core.api.event.TotemEvent.StealStarted e) -> {
                // The listener's throw is logged here, so it never leaves this handler into
                // bsp_core's event post.
                try {
                    listener.started(e.getServer(), e.getWhere(), e.getOwner(),
                            e.getThief(), e.getThiefName(), e.getSeconds());
                } catch (LinkageError | RuntimeException thrown) {
                    BSPServerUtilities.LOGGER.warn("BSP-Server Utilities: a steal start was not noted: {}", thrown.toString());
                }
            });
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                    (com.tortavik.bsp_core.api.event.TotemEvent.StealEnded e) -> {
                // A null reason key reaches the listener as "".
                try {
                    listener.ended(e.getServer(), e.getWhere(), e.getOwner(), e.getThief(),
                            e.getThiefName(), e.isSuccess(),
                            e.getReasonKey() == null ? "" : e.getReasonKey());
                } catch (LinkageError | RuntimeException thrown) {
                    BSPServerUtilities.LOGGER.warn(
                            "BSP-Server Utilities: a steal was not recorded: {}", thrown.toString());
                }
            });
            // This is set only after both listeners were added.
            stealsHooked = true;
        } catch (LinkageError | RuntimeException e) {
            BSPServerUtilities.LOGGER.debug("BSP-Core steal events not reachable: {}", e.toString());
        }
    }

    private static @Nullable java.util.function.BiFunction<MinecraftServer, GlobalPos, TotemInfo>
            totemInfoOverride;

    /**
     * What the block at {@code where} says about itself: a totem or a totem
     * forge. {@link TotemInfo#UNKNOWN} for anything else, an unloaded chunk or
     * when bsp_core is absent.
     */
    public static TotemInfo totemInfo(MinecraftServer server, GlobalPos where) {
        // The field is read once, so the null check and the call see the same function even if a
        // test resets it in between.
        var override = totemInfoOverride;
        // The override answers before the bsp_core check, so tests get their answers without
        // bsp_core installed.
        if (override != null) return override.apply(server, where);
        if (!isLoaded()) return TotemInfo.UNKNOWN;
        try {
            var level = server.m_129880_(where.m_122640_());
            // Unloaded chunks are not read.
            if (level == null || !level.m_46749_(where.m_122646_())) return TotemInfo.UNKNOWN;
            var be = level.m_7702_(where.m_122646_());
            if (be instanceof ShatterTotemBlockEntity totem) {
                int tier = totem.getTier();
                // An owner-less totem gives an empty name.
                String owner = totem.getOwner()
                        .map(com.tortavik.bsp_core.totem.TotemOwner::name).orElse("");
                // bsp_core counts tiers from 0; the info counts them from 1.
                return new TotemInfo("totem", tier + 1, tierPoints(tier),
                        owner == null ? "" : owner);
            }
            if (be instanceof com.tortavik.bsp_core.machine.TotemForgeBlockEntity forge) {
                String pourer = forge.pourerName();
                // A forge always reports tier 1, with the points bsp_core gives for its tier 0, so
                // it reads the same as a totem at the lowest tier.
                return new TotemInfo("forge", 1, tierPoints(0),
                        pourer == null ? "" : pourer);
            }
        } catch (LinkageError | RuntimeException e) {
            BSPServerUtilities.LOGGER.debug("BSP-Core totem not readable: {}", e.toString());
        }
        return TotemInfo.UNKNOWN;
    }

    /** The points bsp_core gives for a tier, never below zero; 0 when it cannot be read. */
    private static int tierPoints(int tier) {
        try {
            // Negative points are clamped, so a reading of -5 becomes 0. A throw also answers 0,
            // so a caller cannot tell "no points" from "could not read".
            return Math.max(0, com.tortavik.bsp_core.score.ScoreService.tierPoints(tier));
        } catch (LinkageError | RuntimeException e) {
            return 0;
        }
    }

    // ---- Tests -------------------------------------------------------------

    public static void useTotemInfoForTests(
            @Nullable java.util.function.BiFunction<MinecraftServer, GlobalPos, TotemInfo> info) {
        // null goes back to reading the live block.
        totemInfoOverride = info;
    }
}
