/*
 * Connects the web panel to staff talk with players in both directions. register subscribes to
 * TalkService changes, so each written line is published to web storage under KIND, or handed to
 * the test sink instead. send and end check the panel's arguments, pass the work to TalkService
 * and return at once through later, whose Answer carries a future that fills in the outcome.
 */
package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.talk.TalkService;
import com.tortavik.bsp_server_utilities.talk.TalkStore;
import com.tortavik.bsp_server_utilities.talk.TalkWindows;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Web-panel talk with players. The write path is {@link TalkService}'s, so
 * panel lines and in-game lines are handled alike.
 */
public final class WebTalk {
    /**
     * Kind tag under which announce publishes talk lines through Storage.publishWeb.
     */
    public static final String KIND = "talk";

    /**
     * When set, announce hands lines here and skips publishing entirely.
     */
    private static @Nullable Consumer<String> sentForTests;

    private WebTalk() {
    }

    /** Listen for talk lines and echo them out as {@code type:talk}. */
    public static void register() {
        // The server argument is ignored; only the written line is announced.
        TalkService.onChange((server, written) -> announce(written.line()));
    }

    /** Add the Talk capability to the node's welcome snapshot. */
    public static void addTo(JsonObject snapshot) {
        snapshot.addProperty("talk", true);
    }

    static void announce(TalkStore.Line line) {
        // Empty lines and a disabled web agent publish nothing, not even to the test sink.
        if (line.line().isEmpty() || !WebAgent.enabled()) return;
        if (sentForTests != null) {
            sentForTests.accept(line.line());
            return;
        }
        // With no active storage the line is dropped without notice.
        Storage storage = Storage.active();
        if (storage != null) storage.publishWeb(KIND, line.line(), false);
    }

    private static @Nullable UUID uuid(String value) {
        try {
            // Malformed text, including the empty string str returns for a missing key, ends as
            // null here.
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String str(JsonObject args, String key) {
        // Missing keys, objects and arrays all read as an empty string, so the callers' checks
        // reject them instead of throwing.
        return args.has(key) && args.get(key).isJsonPrimitive() ? args.get(key).getAsString() : "";
    }

    /** Answers at once with a pending Answer that completes when the talk work does. */
    private static WebActions.Answer later(MinecraftServer server, String id, CompletableFuture<TalkService.Result> work) {
        // Runs when the TalkService future completes; line and where are added only when a line
        // was actually written.
        CompletableFuture<WebActions.Answer> back = work.thenApply(result -> {
            JsonObject data = new JsonObject();
            data.addProperty("outcome", result.outcome().name());
            if (result.written() != null) {
                data.addProperty("line", result.written().line().line());
                data.addProperty("where", TalkWindows.where(server, result.written().talk().player()));
            }
            return new WebActions.Answer(id, result.ok(), result.message(), data, null);
        });
        // The immediate answer is not ok and has no message; the real result travels in the future
        // given as its last argument.
        return new WebActions.Answer(id, false, "", null, back);
    }

    /** Staff sends a line to a player. */
    static WebActions.Answer send(MinecraftServer server, JsonObject args, String id, String by) {
        UUID player = uuid(str(args, "player"));
        String name = str(args, "name");
        // Player names must be 1 to 16 letters, digits or underscores: "Steve_01" passes, while "a
        // b" and an empty name fail.
        if (player == null || !name.matches("[A-Za-z0-9_]{1,16}"))
            return new WebActions.Answer(id, false, "That is not a player.");
        // The acting staff name must meet the same rule, because it is passed to TalkService as
        // the panel identity.
        if (!by.matches("[A-Za-z0-9_]{1,16}"))
            return new WebActions.Answer(id, false, "The staff member's Minecraft name is not a name.");
        return later(server, id, TalkService.staffSend(server, TalkService.By.panel(by), player, name, str(args, "text")));
    }

    /** Ends the staff talk with a player. */
    static WebActions.Answer end(MinecraftServer server, JsonObject args, String id, String by) {
        UUID player = uuid(str(args, "player"));
        String name = str(args, "name");
        if (player == null || !name.matches("[A-Za-z0-9_]{1,16}"))
            return new WebActions.Answer(id, false, "That is not a player.");
        if (!by.matches("[A-Za-z0-9_]{1,16}"))
            return new WebActions.Answer(id, false, "The staff member's Minecraft name is not a name.");
        // Same checks as send; ending a talk reads no text argument.
        return later(server, id, TalkService.end(server, TalkService.By.panel(by), player, name));
    }

    /** Capture tap for tests. */
    public static void sentForTests(@Nullable Consumer<String> sink) {
        sentForTests = sink;
    }
}
