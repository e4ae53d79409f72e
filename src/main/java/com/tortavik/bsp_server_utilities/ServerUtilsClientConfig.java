/*
 * Builds the client-side config spec: four boolean switches split between an "inventory" and a
 * "menus" section, plus a featured-server string. The static block defines every value and then
 * builds SPEC. Each accessor reads the current value. If get() throws IllegalStateException, as
 * ForgeConfigSpec does when read before its config is loaded, the accessor returns the same
 * default that was given to define.
 */
package com.tortavik.bsp_server_utilities;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-side settings: which parts of the client UI to show.
 */
public final class ServerUtilsClientConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue SUPPORT_BUTTON;
    public static final ForgeConfigSpec.BooleanValue MESSAGE_BUTTON;
    public static final ForgeConfigSpec.BooleanValue WORLD_GRID;
    public static final ForgeConfigSpec.BooleanValue SERVER_GRID;
    public static final ForgeConfigSpec.ConfigValue<String> FEATURED_SERVER;

    static {
        // Each push opens a section and the pop that follows closes it, so the keys end up as
        // inventory.supportButton, inventory.messageButton, menus.worldGrid, menus.serverGrid and
        // menus.featuredServer.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("inventory");

        SUPPORT_BUTTON = b.comment("Show the SUPPORT BSP key in the top left corner of the inventory "
                        + "(when the server has a support page).")
                .define("supportButton", true);

        MESSAGE_BUTTON = b.comment("Show the MESSAGE STAFF key in the inventory while staff have a "
                        + "conversation open with you (/su talk opens it too).")
                .define("messageButton", true);

        b.pop();
        b.push("menus");

        WORLD_GRID = b.comment("Show Singleplayer's Select World screen as a grid of world cards; "
                        + "false keeps Minecraft's own list.")
                .define("worldGrid", true);

        SERVER_GRID = b.comment("Show Multiplayer's server list as a grid: the featured server full "
                        + "width on top, the others as squares; false keeps Minecraft's own list.")
                .define("serverGrid", true);

        FEATURED_SERVER = b.comment("The server shown full width on top of the Multiplayer grid: a "
                        + "host, or a domain its hosts end with (empty: none).")
                .define("featuredServer", "featured-server.example");

        b.pop();
        // build runs only after every define, so SPEC covers all five values the static fields
        // hold.
        SPEC = b.build();
    }

    private ServerUtilsClientConfig() {}

    /**
     * The fallback true matches the define default. A caller gets the same answer before and after
     * loading unless the file changes it.
     */
    public static boolean messageButton() {
        try {
            return MESSAGE_BUTTON.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean supportButton() {
        try {
            return SUPPORT_BUTTON.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean worldGrid() {
        try {
            return WORLD_GRID.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean serverGrid() {
        try {
            return SERVER_GRID.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /**
     * The fallback string repeats the define default word for word, so changing one without the
     * other would make pre-load reads differ from an unedited file.
     */
    public static String featuredServer() {
        try {
            return FEATURED_SERVER.get();
        } catch (IllegalStateException e) {
            return "featured-server.example";
        }
    }
}
