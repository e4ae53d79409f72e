// Stand-in for BSP-Core's BspBoards: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Boards other mods feed and BSP-Core paints. */
public final class BspBoards {
    /** One line: text on the left, an optional value on the right, an icon and a colour. */
    public record BoardLine(Component text, @Nullable Component value, ItemStack icon, int colour) {}

    /** A registered board; its lines are read from the feed each time. */
    public record Board(Component title, Supplier<List<BoardLine>> lines) {}

    private static final Map<ResourceLocation, Board> BOARDS = new java.util.concurrent.ConcurrentHashMap<>();

    private BspBoards() {}

    public static void register(ResourceLocation id, Component title, Supplier<List<BoardLine>> lines) {
        BOARDS.put(id, new Board(title, lines));
    }

    /** The boards registered so far. */
    public static Map<ResourceLocation, Board> boards() {
        return Map.copyOf(BOARDS);
    }
}
