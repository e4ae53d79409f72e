/*
 * Game tests for broadcasting: colour parsing and text cleaning, chat and titles sent to this
 * server's players or to one named player, announcements carried to other servers through shared
 * storage, and who may run the broadcast command. Each test that sends replaces Broadcast's player
 * list and display step with lambdas that record what each player would be shown. It restores the
 * real ones with Broadcast.useReal in a finally block, so a failing check cannot leave the stub in
 * place for later tests. The network test also installs an in-memory storage named alpha, feeds it
 * notices as if they came from a server named beta, and reads the backend's notice log to count
 * what was sent.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_server_utilities.announce.Broadcast;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.check.Verdict;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Messages and titles, on this server and across the network. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class BroadcastGameTests {

    /**
     * Template name shared by every test in this class.
     */
    private static final String EMPTY = "empty";

    /**
     * Used wherever a test acts as the console: as the sender passed to Broadcast.send, and as the
     * source for dispatching the broadcast command.
     */
    private static CommandSourceStack console(final MinecraftServer server) {
        return server.m_129893_().m_81324_();
    }

    /** Colours by Minecraft name, everyday name or hex, and the text kept clean. */
    @GameTest(m_177046_ = EMPTY)
    public void colours_are_read_by_name_everyday_name_and_hex_and_the_text_is_kept_clean(
            final GameTestHelper h
    ) {
        // Minecraft names are matched regardless of case, so "White" gives 0xFFFFFF just as
        // "white" would.
        h.m_246336_(Broadcast.colour("red") == 0xFF5555
                        && Broadcast.colour("White") == 0xFFFFFF
                        && Broadcast.colour("dark_blue") == 0x0000AA,
                "Minecraft's names, any case (D234)");
        // Everyday names resolve to the value of a Minecraft colour. For example, "orange" gives
        // 0xFFAA00, the same value the next test gets from "gold".
        h.m_246336_(Broadcast.colour("grey") == 0xAAAAAA
                        && Broadcast.colour("orange") == 0xFFAA00
                        && Broadcast.colour("pink") == 0xFF55FF
                        && Broadcast.colour("cyan") == 0x55FFFF
                        && Broadcast.colour("purple") == 0xAA00AA,
                    "everyday names mapped onto them");
        // Hex is accepted with or without a leading # and in either letter case, but it must have
        // exactly six digits.
        h.m_246336_(Broadcast.colour("#ff8800") == 0xFF8800
                        && Broadcast.colour("1E90FF") == 0x1E90FF,
                "#RRGGBB and RRGGBB");
        // Both an unknown name and a five-digit hex give null. Send treats null as a refusal, as
        // the "plaid" case in the next test shows.
        h.m_246336_(Broadcast.colour("rainbow") == null && Broadcast.colour("#12345") == null,
                "anything else is not a colour");
        h.m_246336_(Broadcast.colourNames().size() == 16
                        && Broadcast.colourNames().contains("light_purple"),
                "the 16 names are offered");

        // The arguments are the title flag, the colour, the player name (empty for everyone), and
        // the raw text. The text keeps its " | ". Only titleText and subtitleText split it,
        // trimming the spaces around the bar.
        final var t = new Broadcast.Announcement(true, 0xFF5555, "", "Restart | in 5 minutes");
        h.m_246336_(t.titleText().equals("Restart") && t.subtitleText().equals("in 5 minutes")
                        && t.chatText().equals("Restart in 5 minutes"),
                "a | splits the title from its subtitle; chat reads both (D236, D238)");
        // The encoded form is the payload other servers receive in a broadcast notice, so encoding
        // and then decoding must give back an equal record.
        h.m_246336_(Broadcast.Announcement.decode(t.encode()).equals(t),
                "an announcement round trips");
        // With "shout" where the title flag belongs, decode returns null instead of throwing, so a
        // malformed notice from another server is dropped.
        h.m_246336_(Broadcast.Announcement.decode("shout\nFF0000\n\nhi") == null,
                "a bad notice is ignored");

        // Trace: the outer spaces are trimmed, and the section sign and the newline each become a
        // space, so "  hi§k\nthere " gives "hi k there". 400 characters are cut to 256.
        h.m_246336_(Broadcast.clean("  hi§k\nthere ").equals("hi k there")
                        && Broadcast.clean("x".repeat(400)).length() == 256,
                "no control characters or section signs, at most 256 characters");
        h.m_177412_();
    }

    /** Chat and title reach the server's players, or one named player. */
    @GameTest(m_177046_ = EMPTY)
    public void chat_and_titles_reach_everyone_here_or_one_named_player(final GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final ServerPlayer pip   = TestPlayers.mockServerPlayer(h);
        final ServerPlayer kat   = TestPlayers.mockServerPlayer(h);
        // Keeps every Shown value per player UUID, in order, so the checks can read the chat line,
        // title and subtitle each player received.
        final Map<UUID, List<Broadcast.Shown>> shown = new HashMap<>();
        // The first lambda stands in for the server's player list and the second for showing
        // something to a player. Both stay in effect until useReal is called.
        Broadcast.useForTests(() -> List.of(pip, kat),
                (p, s) -> shown.computeIfAbsent(p.m_20148_(), k -> new ArrayList<>()).add(s));
        try {
            // Chat, to the whole server.
            int n = Broadcast.send(console(server), false, "red", "all", false, "Restart in &l5&r minutes");
            final var s = shown.get(pip.m_20148_()).get(0);
            h.m_246336_(n == 2 && shown.get(kat.m_20148_()).size() == 1,
                    "chat for all on this server reaches both players");
            // The & codes are turned into section-sign codes, so "&l5&r" becomes bold "5" followed
            // by a reset. The prefix is accepted either as English text or as its untranslated
            // key.
            final String line = s.chat().getString();
            h.m_246336_((line.startsWith("[Announcement] ")
                            || line.startsWith("message.bsp_server_utilities.broadcast.prefix "))
                            && line.endsWith("Restart in \u00A7l5\u00A7r minutes"),
                    "after the prefix, the message with & codes as formatting (D235, D240): " + line);
            // The root component's style holds the prefix colour.
            h.m_246336_(s.chat().m_7383_().m_131135_() == TextColor.m_131270_(
                    ChatFormatting.GOLD), "the prefix in gold");
            // The message is expected as the second child, after the prefix, and must carry red's
            // value 0xFF5555.
            h.m_246336_(s.chat().m_7360_().get(1).m_7383_().m_131135_().m_131265_() == 0xFF5555
                            && s.title() == null,
                    "the message in red, and no title");

            // A title with a subtitle, to one named player.
            shown.clear();
            // The target is kat's profile name. Pip must not see anything.
            n = Broadcast.send(console(server), true, "gold", kat.m_36316_().getName(),
                    false, "Welcome back | the vote is open");
            final var t = shown.get(kat.m_20148_()).get(0);
            h.m_246336_(n == 1 && !shown.containsKey(pip.m_20148_()),
                    "a named player alone (case aside)");
            h.m_246336_(t.title().getString().equals("Welcome back")
                            && t.subtitle().getString().equals("the vote is open")
                            && t.title().m_7383_().m_131135_().m_131265_() == 0xFFAA00,
                    "the title and the subtitle under it, in the colour");
            // A title is also written to chat, with title and subtitle joined by a single space.
            h.m_246336_(t.chat().getString().endsWith("Welcome back the vote is open"),
                    "and written in chat too (D238)");

            // Nothing to send to or nothing to show: nothing sent.
            shown.clear();
            // Each refusal below returns 0 and shows nothing to anyone.
            h.m_246336_(Broadcast.send(console(server), false, "red", "Nobody_Here", false, "hello") == 0
                            && shown.isEmpty(),
                    "a player not on this server: nothing sent");
            h.m_246336_(Broadcast.send(console(server), false, "plaid", "all", false, "hello") == 0
                            && shown.isEmpty(),
                    "an unknown colour is refused");
            // After trimming, " | " leaves both the title and the subtitle empty, so there is
            // nothing to show.
            h.m_246336_(Broadcast.send(console(server), true, "red", "all", false, " | ") == 0
                            && shown.isEmpty(),
                    "and so is a title with nothing to show");
        } finally {
            Broadcast.useReal();
        }
        h.m_177412_();
    }

    /**
     * A message reaches the other servers too, and one player can be reached wherever they are.
     * With the client check off, nobody knows who is where, so the other servers are asked.
     */
    @GameTest(m_177046_ = EMPTY)
    public void network_reaches_the_other_servers_and_a_named_player_wherever_they_are(
            final GameTestHelper h
    ) throws Exception {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final ServerPlayer pip = TestPlayers.mockServerPlayer(h);
        final Map<UUID, Integer> shown = new HashMap<>();
        // Only counts how many displays each player received, because this test checks numbers
        // rather than content.
        Broadcast.useForTests(() -> List.of(pip), (p, s) -> shown.merge(p.m_20148_(), 1, Integer::sum));

        // Alpha is this server's name on the shared in-memory backend. Drain is called after each
        // send so that queued notices are in the backend before db is read.
        final MemoryBackend db = new MemoryBackend();
        final Storage alpha = Storage.startWith(server, db, "alpha");
        alpha.drain();
        final UUID remote = UUID.randomUUID();
        try {
            // No storage: shown here, and that is all that can be done.
            h.m_246336_(Broadcast.send(console(server), false, "aqua", "all", true, "Hello network") == 1
                            && shown.get(pip.m_20148_()) == 1,
                    "no storage: shown here");
            // Without storage nothing is known about players on other servers, so a name that is
            // not here reaches nobody.
            h.m_246336_(Broadcast.send(console(server), false, "aqua", "Kat_Miner", true, "hi") == 0,
                    "and a player elsewhere cannot be reached");

            Storage.useForTests(alpha);
            shown.clear();
            // Everyone: here, and one notice for the other servers.
            Broadcast.send(console(server), true, "red", "all", true, "Restart | in 5 minutes");
            alpha.drain();
            // Filters on kind because the backend also holds notices of other kinds.
            final List<StorageBackend.Notice> sent = db.fetchNoticesAfter(0L, 50).stream()
                    .filter(n -> n.kind().equals("broadcast")).toList();
            h.m_246336_(shown.get(pip.m_20148_()) == 1 && sent.size() == 1,
                    "network: shown here and one notice for the other servers");
            final var a = Broadcast.Announcement.decode(sent.get(0).payload());
            // The notice carries the title flag, the colour as a number, the raw text with its
            // bar, and an empty player for everyone.
            h.m_246336_(a != null && a.title() && a.player().isEmpty()
                            && a.colour() == 0xFF5555 && a.text().equals("Restart | in 5 minutes"),
                    "carrying all of it: " + a);

            // What another server sent is shown to this server's players.
            alpha.deliverForTests(new StorageBackend.Notice(
                    0L, UUID.randomUUID().toString(), System.currentTimeMillis(),
                    "beta", "broadcast", sent.get(0).payload()));
            // The same payload, delivered as if from beta, is shown again here, which makes pip's
            // count 2.
            h.m_246336_(shown.get(pip.m_20148_()) == 2,
                    "another server's announcement is shown to this server's players");

            // Server beta reports that Kat_Miner is on it.
            final String payload = String.join("\n", "beta", remote.toString(), "Kat_Miner",
                    "123", new Verdict(
                            List.of(), List.of(), List.of(),
                            List.of(), true, List.of(), false).encode(),
                    ClientCheckGameTests.clean("b1").toText(),
                    "forge");
            // This check_report from beta, with Kat_Miner and the random remote UUID in its
            // payload, is what tells alpha that Kat_Miner is on beta.
            alpha.deliverForTests(new StorageBackend.Notice(
                    0L, UUID.randomUUID().toString(), System.currentTimeMillis(),
                    "beta", "check_report",
                    payload));
            shown.clear();
            // Records the log size now, so that only notices sent after this point are examined,
            // by skipping that many.
            final int before = db.fetchNoticesAfter(0L, 100).size();
            // Server only cannot reach them; network sends to the server they are on.
            h.m_246336_(Broadcast.send(console(server), false, "green", "kat_miner", false, "hi") == 0,
                    "server only: Kat_Miner is not here");
            // With the network flag set, one notice goes out carrying the stored name "Kat_Miner",
            // even though "kat_miner" was typed.
            Broadcast.send(console(server), false, "green", "kat_miner", true, "Your build won!");
            alpha.drain();
            final List<StorageBackend.Notice> toKat = db.fetchNoticesAfter(0L, 100).stream()
                    .skip(before).filter(n -> n.kind().equals("broadcast")).toList();
            h.m_246336_(
                    shown.isEmpty() && toKat.size() == 1
                            && Broadcast.Announcement.decode(toKat.get(0).payload()).player()
                                    .equals("Kat_Miner"),
                    "network: sent to the server Kat_Miner is on, by their name, and nobody here sees it");

            // A notice naming a player HERE is shown to them, on whichever server sent it.
            alpha.deliverForTests(new StorageBackend.Notice(
                    0L, UUID.randomUUID().toString(), System.currentTimeMillis(),
                    "beta", "broadcast", new Broadcast.Announcement(
                            false, 0x55FF55, pip.m_36316_().getName(), "for you").encode()));
            // Shown was cleared before the Kat sends and none of them showed anything here, so a
            // count of 1 means this notice alone reached pip.
            h.m_246336_(shown.get(pip.m_20148_()) == 1,
                    "a notice naming a player here reaches them");
            // One naming someone else is not shown here.
            alpha.deliverForTests(new StorageBackend.Notice(
                    0L, UUID.randomUUID().toString(), System.currentTimeMillis(),
                    "beta", "broadcast", new Broadcast.Announcement(
                            false, 0x55FF55, "Someone_Else", "not for you").encode()));
            // Still 1, because the announcement names a player who is not on this server.
            h.m_246336_(shown.get(pip.m_20148_()) == 1,
                    "one naming someone else is not shown here");

            // They leave that server. Now they are on no server at all.
            alpha.deliverForTests(new StorageBackend.Notice(
                    0L, UUID.randomUUID().toString(), System.currentTimeMillis(),
                    "beta", "check_present",
                    "beta\n"));
            // The check_present from beta lists no players after the server name, so Kat_Miner no
            // longer counts as being on beta.
            final int count = db.fetchNoticesAfter(0L, 100).size();
            Broadcast.send(console(server), false, "green", "Kat_Miner", true, "hi");
            alpha.drain();
            // An unchanged log size means no notice was sent.
            h.m_246336_(db.fetchNoticesAfter(0L, 100).size() == count,
                    "a player who has left another server is no longer reached there");
            // And one who is on no server at all is refused, and nothing is sent.
            Broadcast.send(console(server), false, "green", "Nobody_Online", true, "hi");
            alpha.drain();
            h.m_246336_(db.fetchNoticesAfter(0L, 100).size() == count,
                    "a player online nowhere is refused and nothing is sent (D242)");

            // With the check off, who is where is NOT known, so the other servers are asked.
            final Set<Feature> off = Switches.all();
            try {
                // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the
                // empty case is built with noneOf instead.
                EnumSet<Feature> withCheckOff =
                        off.isEmpty()
                                ? EnumSet.noneOf(Feature.class)
                                : EnumSet.copyOf(off);
                // The set given to Switches.set lists the features that are off, so adding CHECK
                // turns the client check off.
                withCheckOff.add(Feature.CHECK);
                Switches.set(withCheckOff);
                Broadcast.send(console(server), false, "green", "Nobody_Online", true, "hi");
                alpha.drain();
                // Exactly one new notice is expected, asking the other servers to look for the
                // name, even though the same send was refused while the check was on.
                h.m_246336_(db.fetchNoticesAfter(0L, 100).size() == count + 1,
                        "with the client check off nobody knows who is where: the other servers look for them");
            } finally {
                Switches.set(off);
            }
        } finally {
            // Forgets what the check_report recorded under the remote UUID, then removes alpha as
            // the storage in use and closes it, so later tests start without either.
            ClientCheckService.forget(remote);
            Broadcast.useReal();
            Storage.useForTests(null);
            alpha.close();
        }
        h.m_177412_();
    }

    /** Only admins and the console may broadcast. */
    @GameTest(m_177046_ = EMPTY)
    public void only_admins_and_the_console_may_broadcast(final GameTestHelper h) throws Exception {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final ServerPlayer pip = TestPlayers.mockServerPlayer(h);
        final List<UUID> shown = new ArrayList<>();
        Broadcast.useForTests(() -> List.of(pip), (p, s) -> shown.add(p.m_20148_()));
        try {
            boolean refused = false;
            try {
                // The player is not an admin, so the dispatch is expected to throw
                // CommandSyntaxException, which is the only way refused becomes true.
                server.m_129892_().m_82094_().execute(
                        "broadcast chat red all server hello", pip.m_20203_());
            } catch (CommandSyntaxException e) {
                refused = true;
            }
            h.m_246336_(refused && shown.isEmpty(), "a player who is not an admin cannot use it (D233)");

            // The console can, with the colour quoted as #RRGGBB and the message as plain words.
            int n = server.m_129892_().m_82094_()
                    .execute("broadcast title \"#FF8800\" all server Restart soon | save your work",
                            console(server));
            // The quoted colour is read as hex, and all the remaining words, including the bar,
            // form the message. The execute result counts the players reached.
            h.m_246336_(n == 1 && shown.size() == 1,
                    "the console can, colour in quotes as #RRGGBB, the message as plain words");
            // No storage is installed in this test, so with the network flag a named local player
            // is still reached here once, giving 1.
            n = server.m_129892_().m_82094_().execute(
                    "broadcast chat dark_red " + pip.m_36316_().getName() + " network You have mail",
                    console(server));
            h.m_246336_(n == 1 && shown.size() == 2, "a named player here, with network");
        } finally {
            Broadcast.useReal();
        }
        h.m_177412_();
    }
}
