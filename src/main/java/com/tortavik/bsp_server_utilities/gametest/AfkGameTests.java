package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.tortavik.bsp_server_utilities.access.Staff;
import com.tortavik.bsp_server_utilities.access.StaffDirectory;
import com.tortavik.bsp_server_utilities.admin.AdminPanel;
import com.tortavik.bsp_server_utilities.afk.AfkData;
import com.tortavik.bsp_server_utilities.afk.AfkService;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.afk.MacroWatch;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.network.AdminAfkEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminAfkPacket;
import com.tortavik.bsp_server_utilities.network.AfkAnswerPacket;
import com.tortavik.bsp_server_utilities.network.AfkCheckPacket;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.ProxyKick;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for AFK detection: the settings, going AFK and coming back, the presence check and
 * its kick, macro detection, the network AFK list and the admin AFK tab. Time, the online players
 * and the kick are stood in for through the service's test hooks. */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class AfkGameTests {

  private static final String EMPTY = "empty";
  private static final long MIN = 60_000L;

  /**
   * Posts only the event a typed command raises. The command itself is not run.
   */
  private static void command(MinecraftServer server, ServerPlayer p, String command) {
    CommandDispatcher<CommandSourceStack> d = server.m_129892_().m_82094_();
    MinecraftForge.EVENT_BUS.post(new CommandEvent(d.parse(command, p.m_20203_())));
  }

  /**
   * Detection on, AFK after 5 minutes, a check after 30 kick minutes, and "Idle too long" as the
   * kick message.
   */
  private static AfkSettings settings(boolean kick, boolean macros, long revision) {
    return new AfkSettings(true, 5, kick, 30, "Idle too long", macros, revision);
  }

  /**
   * Posts the right-click event only. Nothing is actually used.
   */
  private static void use(ServerPlayer p) {
    MinecraftForge.EVENT_BUS
        .post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
  }

  /**
   * Replaces sending with a record of every card for each player, in order. The map fills as
   * checks run.
   */
  private static Map<UUID, List<AfkCheckPacket>> catchCards() {
    Map<UUID, List<AfkCheckPacket>> sent = new HashMap<>();
    AfkService.sendChecksForTests(
        (pl, packet) -> sent.computeIfAbsent(pl.m_20148_(), k -> new ArrayList<>()).add(packet));
    return sent;
  }

  /** Whether a card that is not a hide was ever sent to the player. */
  private static boolean shown(Map<UUID, List<AfkCheckPacket>> sent, ServerPlayer p) {
    // Hides are not counted, so a player who was only ever sent hides was never shown a card.
    return sent.getOrDefault(p.m_20148_(), List.of()).stream().anyMatch(c -> !c.hide());
  }

  /** The last card sent to a player, whatever it carried. */
  private static AfkCheckPacket last(Map<UUID, List<AfkCheckPacket>> sent, ServerPlayer p) {
    List<AfkCheckPacket> l = sent.getOrDefault(p.m_20148_(), List.of());
    // Returns null when no card was sent at all.
    return l.isEmpty() ? null : l.get(l.size() - 1);
  }

  /**
   * The settings: the limits hold, they round trip, an encoding or a saved world from before the
   * macros switch reads with it on, and a save is shared with the network where only a newer
   * revision is taken.
   */
  @GameTest(m_177046_ = EMPTY)
  public void afk_settings_keep_to_their_limits_are_shared_and_read_from_before_the_macros_switch(GameTestHelper h)
      throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    AfkSettings odd =
        new AfkSettings(true, 0, true, 999, "  §cgo away\n" + "x".repeat(300), false, 5).sanitised();
    h.m_246336_(
        odd.afkMinutes() == 1 && odd.kickMinutes() == 240 && odd.message().length() == 160
            && !odd.message().contains("§"),
        "minutes and message kept to their limits: " + odd);
    // 99 falls to 60 and 1 rises to 5, so AFK minutes lie in 1 to 60 and kick minutes in 5 to 240.
    // An empty message becomes the default one, while the switches and the revision are kept.
    h.m_246336_(new AfkSettings(false, 99, false, 1, "", true, 0).sanitised()
            .equals(new AfkSettings(false, 60, false, 5, "You were idle for too long. Come back any time!", true, 0)), "an empty message is the default one");
    h.m_246336_(
        AfkSettings.decode(odd.encode()).equals(odd) && AfkSettings.load(odd.save()).equals(odd),
        "encoded and saved, they round trip, the macros switch off included");
    h.m_246336_(AfkSettings.DEFAULTS.macros(), "repeated input does not count by default (D221)");
    // Six fields joined by the unit separator, with no macros field. It must still decode, with
    // macros on.
    AfkSettings old = AfkSettings.decode(
        String.join("\u001f", "true", "7", "true", "45", "Bye", "123"));
    h.m_246336_(old != null && old.macros()
            && old.afkMinutes() == 7 && old.kickMinutes() == 45 && old.revision() == 123,
        "a 0.6.0 encoding reads with the macros switch on: " + old);
    CompoundTag oldTag = odd.save();
    // Without this key the tag looks like one saved before the switch existed.
    oldTag.m_128473_("macros");
    h.m_246336_(AfkSettings.load(oldTag).macros(), "and so does a world saved before it");
    AfkSettings before = AfkData.get(server).settings();
    MemoryBackend db = new MemoryBackend();
    Storage alpha = Storage.startWith(server, db, "alpha");
    // Draining before and after the save means the assertions read the backend only after pending
    // work has gone through.
    alpha.drain();
    Storage.useForTests(alpha);
    try {
      AfkSettings saved =
          AfkService.setSettings(server, new AfkSettings(true, 7, true, 45, "Bye for now", false, 0));
      alpha.drain();
      h.m_246336_(saved.revision() > before.revision() && db.loadAfkSettings().equals(saved),
          "saved for the network with a rising revision");
      h.m_246336_(db.fetchNoticesAfter(0, 20).stream().anyMatch(
              n -> n.kind().equals("afk_settings")
                  && AfkSettings.decode(n.payload()).equals(saved)),
          "and announced");
      // A copy that is not newer changes nothing, a newer one from another server is taken.
      AfkService.apply(server,
          new AfkSettings(false, 3, false, 10, "old", true, saved.revision() - 1));
      h.m_246336_(AfkService.settings(server).equals(saved), "an older copy changes nothing");
      AfkSettings newer = new AfkSettings(false, 3, false, 10, "new", true, saved.revision() + 1);
      AfkService.apply(server, newer);
      h.m_246336_(AfkService.settings(server).equals(newer), "a newer copy from another server is taken");
    } finally {
      Storage.useForTests(null);
      alpha.close();
      // The settings live in the server's AfkData, which every test shares, so each test puts them
      // back in its finally block.
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** With detection on, idling past the time marks a player; a head turn, an item use or a command
   * brings them back, a push does not; /afk marks them at once, and with detection off nobody is
   * marked. */
  @GameTest(m_177046_ = EMPTY)
  public void idle_players_go_afk_and_come_back_on_a_head_turn_or_an_action_but_not_a_push(GameTestHelper h) throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    // The clock moves only when the test adds to it. Each test starts from its own base.
    AtomicLong now = new AtomicLong(1_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    // Only the player under test is online, and the kick does nothing.
    AfkService.useForTests(now::get, () -> List.of(p), (pl, why) -> { });
    // This installs the card catcher even where the cards are not read.
    catchCards();
    try {
      AfkData.get(server).setSettings(new AfkSettings(true, 5, false, 30, "You were idle for too long. Come back any time!", true, before.revision()));
      AfkService.onLogin(p);
      now.addAndGet(4 * MIN);
      AfkService.check(server);
      // Four minutes is under the 5 AFK minutes.
      h.m_277053_(AfkService.isAfk(p.m_20148_()), "four minutes idle is not AFK");
      // A push moves the player but is not their input...
      p.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_() + 2);
      now.addAndGet(MIN);
      AfkService.check(server);
      h.m_246336_(
          AfkService.isAfk(p.m_20148_()), "five minutes idle is AFK, a push notwithstanding");
      // ...but turning the head is
      p.m_146922_(p.m_146908_() + 40);
      // No time passes, so the head turn alone brings them back.
      AfkService.check(server);
      h.m_277053_(AfkService.isAfk(p.m_20148_()), "turning the head brings them back");
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.isAfk(p.m_20148_()), "AFK again");
      use(p);
      h.m_277053_(AfkService.isAfk(p.m_20148_()), "using an item brings them back");
      // /afk marks at once, and any other command brings them back
      command(server, p, "afk");
      // The helper above only posted the event, and that event alone brings a player back. This
      // runs /afk through the dispatcher after its event, as a typed command would, and that is
      // what marks them.
      server.m_129892_().m_82094_().execute("afk", p.m_20203_());
      h.m_246336_(AfkService.isAfk(p.m_20148_()), "/afk marks them at once (D77)");
      command(server, p, "seed");
      h.m_277053_(AfkService.isAfk(p.m_20148_()), "any other command brings them back");
      // Switched off, nobody goes AFK.
      AfkData.get(server).setSettings(new AfkSettings(false, 5, false, 30, "You were idle for too long. Come back any time!", true, before.revision()));
      // Twenty minutes idle with detection off.
      now.addAndGet(20 * MIN);
      AfkService.check(server);
      h.m_277053_(AfkService.isAfk(p.m_20148_()), "with detection off nobody is marked");
    } finally {
      // Drop this player's AFK state and the test hooks, so neither carries into other tests.
      AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** An AFK staff member shows as away on the staff tab without having typed /su away, and a typed
   * away stays until it is typed again. */
  @GameTest(m_177046_ = EMPTY)
  public void afk_staff_show_away_and_a_typed_away_stays(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    // Made an operator at level 4, and removed again in the finally block.
    server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
    AtomicLong now = new AtomicLong(2_000_000_000L);
    // No named staff, but admins count as staff.
    Staff.useForTests(List.of(), /* admins count */ true);
    StaffDirectory.useForTests(now::get, () -> List.of(admin));
    AfkService.useForTests(now::get, () -> List.of(admin), (pl, why) -> { });
    // With this hook, being AFK shows as away on the staff tab.
    StaffDirectory.setAutoAway(AfkService::isAfk);
    try {
      AfkService.onLogin(admin);
      h.m_277053_(away(server, admin), "online and active");
      AfkService.markAfk(admin);
      h.m_246336_(away(server, admin), "AFK staff show as away (D72)");
      AfkService.active(admin);
      h.m_277053_(away(server, admin), "and online again when they act");
      // A typed /su away stays through activity and through AFK ending.
      StaffDirectory.toggleAway(admin);
      AfkService.markAfk(admin);
      AfkService.active(admin);
      h.m_246336_(away(server, admin), "a typed /su away stays after AFK ends");
      StaffDirectory.toggleAway(admin);
      h.m_277053_(away(server, admin), "until it is typed again");
    } finally {
      // toggleAway flips the state, so it is called only while the admin is still away.
      if (StaffDirectory.isAway(admin.m_20148_())) StaffDirectory.toggleAway(admin);
      AfkService.forget(admin.m_20148_());
      AfkService.useReal();
      StaffDirectory.useReal();
      Staff.useConfig();
      server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
    }
    h.m_177412_();
  }

  private static boolean away(MinecraftServer server, ServerPlayer p) {
    return StaffDirectory.localOnline(server).stream()
        .anyMatch(o -> o.id().equals(p.m_20148_()) && o.away());
  }

  /**
   * At the kick time AFK players and staff are checked, operators never. A player who does not
   * answer in two minutes is kicked with the message; staff are never kicked and stay AFK. Both are
   * logged with what was seen. With kicking off no check is sent; turned on, a player past the time
   * is checked at once, and turned off mid-check the card goes.
   */
  @GameTest(m_177046_ = EMPTY)
  public void at_the_kick_time_players_and_staff_are_checked_and_admins_never_and_silence_kicks_only_players(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    ServerPlayer staffer = TestPlayers.mockServerPlayer(h);
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    ServerPlayer late = TestPlayers.mockServerPlayer(h);
    server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
    AtomicLong now = new AtomicLong(3_000_000_000L);
    List<UUID> kicked = new ArrayList<>();
    List<String> why = new ArrayList<>();
    AfkSettings before = AfkData.get(server).settings();
    List<ServerPlayer> online = new ArrayList<>(List.of(player, staffer, admin));
    // The kick hook records the player and the reason, then takes the player off the online list,
    // as a real kick would.
    AfkService.useForTests(now::get, () -> online, (pl, w) -> {
      kicked.add(pl.m_20148_());
      why.add(w.getString());
      online.remove(pl);
    });
    AfkService.staffForTests(p -> p == staffer);   // only the staffer counts as staff
    Map<UUID, List<AfkCheckPacket>> cards = catchCards();
    try {
      AfkData.get(server).setSettings(settings(/* kick */ true, true, before.revision()));
      for (ServerPlayer p : online) AfkService.onLogin(p);
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.isAfk(player.m_20148_()) && AfkService.isAfk(staffer.m_20148_())
          && AfkService.isAfk(admin.m_20148_()), "all AFK after five minutes");
      // A minute before the kick time players and staff are warned; no card is shown yet
      now.addAndGet(29 * MIN);
      AfkService.check(server);
      // A warning sends no card.
      h.m_246336_(AfkService.warned(player.m_20148_()) && AfkService.warned(staffer.m_20148_())
          && online.stream().noneMatch(p -> shown(cards, p)),
          "a minute before the kick time players and staff are warned of the check");
      h.m_277053_(AfkService.warned(admin.m_20148_()), "an operator is never warned");
      // At the kick time the player and the staffer are checked, the operator is not.
      now.addAndGet(60_000L);
      AfkService.check(server);
      AfkService.CheckView pc = AfkService.checkFor(player.m_20148_());
      AfkService.CheckView sc = AfkService.checkFor(staffer.m_20148_());
      h.m_246336_(pc != null && pc.kick() && pc.msLeft() == 120_000L
              && pc.keys().size() == 3 && pc.keys().contains(pc.word()),
          "at 30 minutes AFK the player gets the check instead of a kick, 2 minutes, "
              + "the word among three keys (D216): " + pc);
      // The word is one of eight, numbered 0 to 7. The three keys are all different.
      h.m_246336_(pc.keys().stream().distinct().count() == 3 && pc.word() >= 0 && pc.word() < 8,
          "three different words of the eight");
      AfkCheckPacket card = last(cards, player);
      h.m_246336_(card != null && card.id() == pc.id() && card.word() == pc.word()
              && card.keys().equals(pc.keys()) && !card.wrong(),
          "and is sent the card: " + card);
      h.m_246336_(sc != null && !sc.kick(), "staff are checked too, told they are not kicked (D218)");
      // The operator has no check, was sent no card, and nobody has been kicked.
      h.m_246336_(AfkService.checkFor(admin.m_20148_()) == null && !shown(cards, admin) && kicked.isEmpty(),
          "admins and operators are never checked (D212)");
      // The card and the answer survive their packets
      FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      card.encode(buf);
      h.m_246336_(AfkCheckPacket.decode(buf).equals(card), "the card round trips");
      buf = new FriendlyByteBuf(Unpooled.buffer());
      new AfkAnswerPacket(1, 2, 3).encode(buf);
      h.m_246336_(AfkAnswerPacket.decode(buf).equals(new AfkAnswerPacket(1, 2, 3)), "and the answer");
      // No answer in the two minutes: the player is kicked, the staffer is not.
      now.addAndGet(2 * MIN - 1000L);
      AfkService.check(server);
      h.m_246336_(kicked.isEmpty() && AfkService.checkFor(player.m_20148_()) != null,
          "1:59 into the check nobody is kicked");
      // Exactly 2 minutes in: the check has run out.
      now.addAndGet(1000L);
      AfkService.check(server);
      h.m_246336_(kicked.contains(player.m_20148_()) && why.contains("Idle too long"),
          "no answer in 2 minutes kicks the player with the message");
      h.m_277053_(kicked.contains(staffer.m_20148_()),
          "staff who do not answer are never kicked (D218)");
      // The last card the staffer got is a hide.
      h.m_246336_(AfkService.isAfk(staffer.m_20148_()) && AfkService.checkFor(staffer.m_20148_()) == null
              && last(cards, staffer).hide(),
          "they stay AFK and the card goes");
      // Both unanswered checks are in the staff-only Action Log with what was seen.
      List<LogEntry> log = ActionLog.recent(server, 20, false, List.of("afk"));
      String name = player.m_36316_().getName();
      String staffName = staffer.m_36316_().getName();
      // The expected 37 minutes is counted from the login, since no input came after it: 5 minutes
      // to go AFK, 29 to the warning, 1 to the check, and 2 for the check to run out.
      h.m_246336_(log.stream().anyMatch(
              e -> e.text().equals(name + " did not answer the presence check: no input for 37 min")
                  && e.actor().equals("AFK check")),
          "the unanswered check is in the Action Log with what was seen (D213): " + log);
      h.m_246336_(log.stream().anyMatch(
              e -> e.text().startsWith(staffName + " did not answer the presence check")
                  && e.text().endsWith("Left AFK: staff are never kicked")),
          "the staff member's too");
      h.m_277053_(LogEntry.PUBLIC_KINDS.contains("afk"), "for staff only");
      // An hour later the staffer is still AFK and has had no new check.
      now.addAndGet(60 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(staffer.m_20148_()) == null && AfkService.isAfk(staffer.m_20148_()),
          "staff left AFK are not checked again until they are back");
      // With kicking off, a player who goes AFK from here gets no check at all.
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      online.add(late);
      AfkService.onLogin(late);
          // The late player logs in now. 5 minutes takes them AFK, and 40 more goes past the 30
          // kick minutes while kicking is off.
          now.addAndGet(5 * MIN);
      AfkService.check(server);
      now.addAndGet(40 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(late.m_20148_()) == null && !shown(cards, late)
              && !AfkService.warned(late.m_20148_()),
          "with kicking off nothing is sent (D219)");
      // Turned back on, a player already past the time is checked at once, and turning it off
      // again takes the card away without a kick.
      AfkData.get(server).setSettings(settings(true, true, before.revision()));
      // No time passes here. The late player is already 40 minutes AFK, so the check comes on the
      // very next sweep.
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(late.m_20148_()) != null,
          "turned on, a player past the time is checked at once");
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      // Kicking is off again while the check runs, so the card is hidden and nobody is kicked.
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(late.m_20148_()) == null && last(cards, late).hide()
              && !kicked.contains(late.m_20148_()),
          "turned off mid-check, the card goes and nobody is kicked");
    } finally {
      for (ServerPlayer p : List.of(player, staffer, admin, late)) AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
      server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
    }
    h.m_177412_();
  }

  /** The check's keys: the right one brings the player back within the two minutes; a wrong one
   * gives a new word in a new order while the time keeps running; only the checked player can
   * answer, and an answer at the end of the two minutes is too late. */
  @GameTest(m_177046_ = EMPTY)
  public void the_right_word_brings_a_player_back_and_a_wrong_one_gives_a_new_word(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    ServerPlayer other = TestPlayers.mockServerPlayer(h);
    AtomicLong now = new AtomicLong(3_500_000_000L);
    List<UUID> kicked = new ArrayList<>();
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> List.of(p, other), (pl, w) -> kicked.add(pl.m_20148_()));
    Map<UUID, List<AfkCheckPacket>> cards = catchCards();
    try {
      AfkData.get(server).setSettings(settings(true, true, before.revision()));
      AfkService.onLogin(p);
      AfkService.onLogin(other);
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      now.addAndGet(30 * MIN);
      AfkService.check(server);
      AfkService.CheckView c = AfkService.checkFor(p.m_20148_());
      h.m_246336_(c != null, "checked at the kick time");
      // The keys are three different words, so at least one of them is wrong.
      int wrongWord = c.keys().stream().filter(k -> k != c.word()).findFirst().orElseThrow();
      // Another player's answer is no answer at all
      h.m_277053_(AfkService.answer(other, c.id(), c.round(), c.word()), "another player cannot answer it");
      // A wrong key says no and gives a new word and a new order
      now.addAndGet(20_000L);
      h.m_277053_(AfkService.answer(p, c.id(), c.round(), wrongWord), "a wrong key does not clear them");
      AfkService.CheckView c2 = AfkService.checkFor(p.m_20148_());
      // The new round keeps the first deadline. 120 s less the 20 s spent leaves 100 s, which is
      // MIN + 40_000.
      h.m_246336_(c2 != null && c2.id() == c.id() && c2.round() == c.round() + 1
              && c2.word() != c.word() && c2.msLeft() == MIN + 40_000L,
          "it gives a new word and order and the time keeps running (D223): " + c2);
      AfkCheckPacket card = last(cards, p);
      h.m_246336_(card.wrong() && card.round() == c2.round() && card.word() == c2.word(),
          "the card says so");
      // An answer for the old round is not taken
      h.m_277053_(AfkService.answer(p, c.id(), c.round(), c2.word()), "an answer to the old word is not taken");
      h.m_246336_(AfkService.isAfk(p.m_20148_()) && AfkService.checkFor(p.m_20148_()) != null, "still checking");
      // This is 50 s into the check, with 70 s left.
      now.addAndGet(30_000L);
      // The right word within the time brings the player back
      h.m_246336_(AfkService.answer(p, c2.id(), c2.round(), c2.word()), "the right key is taken");
      h.m_246336_(!AfkService.isAfk(p.m_20148_()) && AfkService.checkFor(p.m_20148_()) == null
              && last(cards, p).hide() && kicked.isEmpty(),
          "they are back and the card goes");
      h.m_277053_(AfkService.answer(p, c2.id(), c2.round(), c2.word()), "and the check is over");
      // The next check: an answer when the two minutes are up is too late.
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      now.addAndGet(30 * MIN);
      AfkService.check(server);
      AfkService.CheckView again = AfkService.checkFor(p.m_20148_());
      h.m_246336_(again != null, "checked again at the next kick time");
      // Exactly 120 s after the check began. An answer at the deadline itself is refused.
      now.addAndGet(2 * MIN);
      h.m_277053_(AfkService.answer(p, again.id(), again.round(), again.word()),
          "the right word at the end of the 2 minutes is too late");
      use(p);
      h.m_246336_(!AfkService.isAfk(p.m_20148_()) && AfkService.checkFor(p.m_20148_()) == null && last(cards, p).hide(),
          "using an item brings them back and the card goes");
    } finally {
      AfkService.forget(p.m_20148_());
      AfkService.forget(other.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** An auto-clicker and a mouse jiggle at one spot stop counting after ten minutes and go AFK five
   * minutes later; a person's varied input and an uneven use while walking keep counting. With the
   * macros switch off, repeated input counts again. */
  @GameTest(m_177046_ = EMPTY)
  public void an_auto_clicker_and_a_mouse_jiggle_stop_counting_after_ten_minutes_and_varied_input_does_not(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer clicker = TestPlayers.mockServerPlayer(h);
    ServerPlayer jiggler = TestPlayers.mockServerPlayer(h);
    ServerPlayer person = TestPlayers.mockServerPlayer(h);
    ServerPlayer walker = TestPlayers.mockServerPlayer(h);
    List<ServerPlayer> all = List.of(clicker, jiggler, person, walker);
    AtomicLong now = new AtomicLong(4_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> all, (pl, w) -> { });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      for (ServerPlayer p : all) AfkService.onLogin(p);
      // The clicker and the walker both hold a fishing rod to use.
      clicker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42523_));
      walker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42523_));
      java.util.Random rnd = new java.util.Random(20261103L);
      walker.m_6034_(clicker.m_20185_(), clicker.m_20186_(), clicker.m_20189_());
      float base = jiggler.m_146908_();
      long nextPerson = 0, nextWalker = 0;
      double walk = 0.4;
      // 3840 quarters of 250 ms are 960 s, or sixteen minutes. The checkpoint at 2160 quarters is
      // nine minutes in, before the ten-minute window is full.
      for (int q = 1; q <= 3840; q++) {           // sixteen minutes in quarters of a second
        now.addAndGet(250L);
        long t = q * 250L;
        // Every fourth quarter is once a second. The jiggler flips between base and base + 2 on
        // alternate seconds, so each angle comes back every 2.0 s, the interval the description
        // reports.
        if (q % 4 == 0) {             // every second, exactly: a macro's beat
          use(clicker);
          jiggler.m_146922_(base + (q % 8 == 0 ? 2 : 0));   // between two exact angles
        }
        if (t >= nextPerson) {        // a person at irregular moments
          // The person's next input comes 700 to 2899 ms later. The seeded generator makes every
          // run the same.
          nextPerson = t + 700 + rnd.nextInt(2200);
          if (rnd.nextBoolean()) use(person); else { person.m_146922_(person.m_146908_() + 5 + rnd.nextInt(40)); person.m_146926_(rnd.nextInt(60) - 30); }
          if (rnd.nextInt(4) == 0) person.m_6034_(person.m_20185_() + rnd.nextInt(5) - 2, person.m_20186_(),
              person.m_20189_() + rnd.nextInt(5) - 2);
        }
        if (t >= nextWalker) {        // the same use, at uneven times, while walking and turning a little
          // The walker's next use comes 600 to 2399 ms later, with a small turn of 0.01 to 0.16
          // each time, so neither the timing nor the angle repeats exactly.
          nextWalker = t + 600 + rnd.nextInt(1800);
          walker.m_146922_(walker.m_146908_() + 0.01f + rnd.nextFloat() * 0.15f);
          // The walk turns back once the next step would take the walker more than 15 from the
          // clicker. It paces back and forth, never staying at one spot.
          if (Math.abs(walker.m_20185_() + walk - clicker.m_20185_()) > 15) walk = -walk;
          walker.m_6034_(walker.m_20185_() + walk, walker.m_20186_(), walker.m_20189_());
          use(walker);
        }
        if (q % 4 == 0) AfkService.check(server);
        if (q == 2160) // nine minutes in nothing is a macro yet
          h.m_246336_(all.stream().noneMatch(p -> AfkService.suspected(p.m_20148_()) || AfkService.isAfk(p.m_20148_())),
              "nine minutes in, nobody is suspected or AFK");
      }
      h.m_246336_(AfkService.suspected(clicker.m_20148_()) && AfkService.isAfk(clicker.m_20148_()),
          "the auto-clicker's use stops counting after ten minutes, and five minutes later it is AFK (D209, D217)");
      h.m_246336_(AfkService.suspected(jiggler.m_20148_()) && AfkService.isAfk(jiggler.m_20148_()),
          "so does the mouse jiggle between two exact angles");
      h.m_246336_(!AfkService.suspected(person.m_20148_()) && !AfkService.isAfk(person.m_20148_()),
          "a person's varied input still counts");
      h.m_246336_(!AfkService.suspected(walker.m_20148_()) && !AfkService.isAfk(walker.m_20148_()),
          "the same use alone is not a macro: it needs even timing, the same angles or one spot too (D208)");
      AfkService.Afk row = AfkService.localAfk(server).stream()
          .filter(a -> a.id().equals(clicker.m_20148_())).findFirst().orElseThrow();
      h.m_246336_(row.macro() && row.seen()
              .equals("the same use of the fishing rod every 1.0 s at the same head angle at one spot, for 16 min"),
          "what was seen, in words: " + row.seen());
      AfkService.Afk jig = AfkService.localAfk(server).stream()
          .filter(a -> a.id().equals(jiggler.m_20148_())).findFirst().orElseThrow();
      h.m_246336_(jig.seen().startsWith("the same head turns between 2 exact angles every 2.0 s at one spot"),
          "the jiggle in words: " + jig.seen());
      // A real head turn still counts.
      clicker.m_146922_(clicker.m_146908_() + 30);
      AfkService.check(server);
      h.m_277053_(AfkService.isAfk(clicker.m_20148_()),
          "a real head turn still brings the clicker back: only the macro's own input does not count");
      // Switched off, repeated input counts again
      AfkData.get(server).setSettings(settings(false, false, before.revision()));
                    // One sweep runs with the switch off before any new input.
                    AfkService.check(server);
      use(jiggler);
      jiggler.m_146922_(base + 2);
      AfkService.check(server);
      h.m_246336_(!AfkService.suspected(jiggler.m_20148_()) && !AfkService.isAfk(jiggler.m_20148_()),
          "with the macros switch off, repeated input counts again");
    } finally {
      for (ServerPlayer p : all) AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** A correct answer to the check clears a macro's input for an hour, after which its signs count
   * again; a macro with nobody at the keyboard is kicked, and the Action Log says what was seen. */
  @GameTest(m_177046_ = EMPTY)
  public void a_correct_answer_clears_a_macro_for_an_hour_and_a_silent_one_is_logged_with_what_was_seen(
      GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer present = TestPlayers.mockServerPlayer(h);
    ServerPlayer gone = TestPlayers.mockServerPlayer(h);
    // This list is mutable because the kick hook takes a kicked player out, so later uses and
    // sweeps skip them. The loops run over copies of it.
    List<ServerPlayer> online = new ArrayList<>(List.of(present, gone));
    AtomicLong now = new AtomicLong(5_000_000_000L);
    List<UUID> kicked = new ArrayList<>();
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> online, (pl, w) -> {
      kicked.add(pl.m_20148_());
      online.remove(pl);
    });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(true, true, before.revision()));
      // Both hold bread and use it every second at one spot.
      for (ServerPlayer p : List.copyOf(online)) {
        AfkService.onLogin(p);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42406_));
      }
      long clearedAt = 0;
      for (int s = 1; s <= 7200; s++) {     // up to two hours, a second at a time
        now.addAndGet(1000L);
        for (ServerPlayer p : List.copyOf(online)) use(p);
                    AfkService.check(server);
        // The player still at the keyboard answers the check as soon as it comes.
        AfkService.CheckView c = AfkService.checkFor(present.m_20148_());
        // Testing clearedAt == 0 means only the first check is answered.
        if (c != null && clearedAt == 0) {
          // The check must come at 2700 s. The watch needs its ten minutes before a suspicion, the
          // player goes AFK 5 minutes later at 15, and the check follows 30 kick minutes after
          // that, at 45.
          h.m_246336_(s == 45 * 60, "the macro is suspected at 10 min, AFK at 15 and checked at 45: " + s);
          h.m_246336_(AfkService.answer(present, c.id(), c.round(), c.word()),
              "the person at the keyboard answers");
          clearedAt = s;
        }
        // This is one second before the hour after the answer.
        if (clearedAt > 0 && s == clearedAt + 3600 - 1)
          h.m_277053_(AfkService.suspected(present.m_20148_()),
              "a second before the hour is up they are still cleared");
        if (clearedAt > 0 && s == clearedAt + 3600) {
          // On the hour the macro signs count again, but the player is not AFK yet.
          AfkService.Afk none = AfkService.localAfk(server).stream()
              .filter(a -> a.id().equals(present.m_20148_())).findFirst().orElse(null);
          h.m_246336_(AfkService.suspected(present.m_20148_()) && none == null,
              "on the hour the signs count again (they are not AFK yet)");
        }
        // A minute before the hour, the player is neither suspected nor AFK.
        if (clearedAt > 0 && s == clearedAt + 3600 - 60)
          h.m_246336_(!AfkService.suspected(present.m_20148_()) && !AfkService.isAfk(present.m_20148_()),
              "for an hour after a correct answer their input counts (D214)");
        // The hour plus 6 minutes. The player was suspected again on the hour and went AFK 5
        // minutes later, so they are AFK here.
        if (clearedAt > 0 && s == clearedAt + 3600 + 6 * 60) {
          h.m_246336_(AfkService.suspected(present.m_20148_()) && AfkService.isAfk(present.m_20148_()),
              "after the hour the macro signs count again");
          // What was seen is counted from the end of the hour, not from before the answer.
          AfkService.Afk row = AfkService.localAfk(server).stream()
              .filter(a -> a.id().equals(present.m_20148_())).findFirst().orElseThrow();
          h.m_246336_(row.seen().endsWith("for 16 min"),
              "what was seen counts from after the hour, not from before the answer (audit): " + row.seen());
          // Stop once the last assertion has run. The 7200 s limit is only an upper bound.
          break;
        }
      }
      h.m_246336_(clearedAt > 0, "the check came");
      // The gone player was checked at 45 minutes, like the present one, and kicked when the 2
      // minutes ran out.
      h.m_246336_(kicked.contains(gone.m_20148_()) && !kicked.contains(present.m_20148_()),
          "the macro with nobody at the keyboard was kicked at 47 min");
      // The Action Log says what was seen.
      String name = gone.m_36316_().getName();
      LogEntry e = ActionLog.recent(server, 20, false, List.of("afk")).stream()
          .filter(x -> x.text().startsWith(name)).findFirst().orElse(null);
      // The "47 min" is how long the bread was used. The check came at 45 minutes and ran its 2
      // minutes unanswered.
      h.m_246336_(e != null && e.text().equals(
              name + " did not answer the presence check: the same use of the bread every 1.0 s at the same head angle"
                  + " at one spot, for 47 min"),
          "the Action Log says what was seen (D213): " + (e == null ? null : e.text()));
    } finally {
      AfkService.forget(present.m_20148_());
      AfkService.forget(gone.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** The macro watch on its own: it needs ten full minutes watched, most input from at most three
   * keys, and describes what it saw in plain words. */
  @GameTest(m_177046_ = EMPTY)
  public void the_macro_watch_needs_the_whole_window_and_most_input_from_three_keys(GameTestHelper h) {
    long t0 = 6_000_000_000L;
    // The watch starts at t0, and find needs ten full minutes watched since then.
    MacroWatch w = new MacroWatch(t0);
    // Five minutes of an even click at one spot
    for (int s = 1; s <= 300; s++)
      w.add(new MacroWatch.Input("attack:minecraft:zombie", t0 + s * 1000L, 10, 5, 0, 64, 0));
    h.m_246336_(w.find(t0 + 300 * 1000L) == null, "five minutes watched is not enough");
    // Six more, two clicks a second
    for (int s = 301; s <= 660; s++) {
      w.add(new MacroWatch.Input("attack:minecraft:zombie", t0 + s * 1000L, 10, 5, 0, 64, 0));
      w.add(new MacroWatch.Input("attack:minecraft:zombie", t0 + s * 1000L + 10, 10, 5, 0, 64, 0));
    }
    MacroWatch.Pattern p = w.find(t0 + 660 * 1000L);
    h.m_246336_(p != null && p.even() && p.sameAngles() && p.oneSpot()
            && Math.abs(p.everyS() - 1.0) < 0.001, "ten minutes of the same click: " + p);
    h.m_246336_(p.seen(t0 + 660 * 1000L).equals(
        "the same click on a zombie every 1.0 s at the same head angle at one spot, for 10 min"),
        p.seen(t0 + 660 * 1000L));
    // A minute of four other keys leaves the three commonest under ninety percent
    for (int s = 661; s <= 720; s++) {
      w.add(new MacroWatch.Input("chat", t0 + s * 1000L - 500, 10, 5, 0, 64, 0));
      w.add(new MacroWatch.Input("cmd:spawn", t0 + s * 1000L - 400, 10, 5, 0, 64, 0));
      w.add(new MacroWatch.Input("toss:minecraft:dirt", t0 + s * 1000L - 300, 10, 5, 0, 64, 0));
      w.add(new MacroWatch.Input("place:minecraft:dirt", t0 + s * 1000L - 200, 10, 5, 0, 64, 0));
    }
    h.m_246336_(w.find(t0 + 720 * 1000L) == null, "with a fourth key the three commonest are under 90 %");
    // A millisecond short of ten minutes watched is not enough, ten minutes is.
    MacroWatch edge = new MacroWatch(t0);
    for (int s = 1; s <= 600; s++)
      edge.add(new MacroWatch.Input("attack:minecraft:zombie", t0 + s * 1000L, 10, 5, 0, 64, 0));
    // The boundary is exact: t0 + 600 000 ms is enough, one millisecond less is not.
    h.m_246336_(edge.find(t0 + 600 * 1000L - 1) == null && edge.find(t0 + 600 * 1000L) != null,
        "a millisecond short of ten minutes watched is not enough; ten minutes is (D209)");
    // Inputs in words
    h.m_246336_(MacroWatch.describe("cmd:home#1a2b3c").equals("command /home")
        && MacroWatch.describe("chat:" + MacroWatch.same("hi")).equals("chat line"), "a command and a chat line in words, whatever they said");
    h.m_246336_(MacroWatch.describe("entity:minecraft:iron_golem").equals("right click on an iron golem")
        && MacroWatch.describe("block:minecraft:lever").equals("right click on the lever"), "inputs in words");
    h.m_177412_();
  }

  /** The network AFK list reads the lists other servers share: their AFK time keeps counting, a
   * check's time runs down, a list in the older format still reads, and an old list no longer
   * counts. */
  @GameTest(m_177046_ = EMPTY)
  public void the_network_afk_list_reads_other_servers_until_their_list_is_old(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    AtomicLong now = new AtomicLong(7_000_000_000L);
    // Nobody is online and there is no kick hook, so only the lists shared by other servers are
    // read.
    AfkService.useForTests(now::get, List::of, null);
    try {
      UUID pip = UUID.randomUUID(), kat = UUID.randomUUID(), old = UUID.randomUUID();
      String payload = AfkService.encode("afktest-beta", List.of(
          new AfkService.Afk(pip, "Pip", 12 * MIN, false, false, 0, ""),
          new AfkService.Afk(kat, "Kat", 31 * MIN, false, true, 100_000L,
              "the same click on a zombie every 1.0 s at one spot, for 18 min")));
      Map.Entry<String, List<AfkService.Afk>> back = AfkService.decode(payload);
      h.m_246336_(back != null && back.getKey().equals("afktest-beta")
              && back.getValue().get(0).name().equals("Pip")
              && back.getValue().get(1).seen().endsWith("for 18 min"),
          "the notice round trips, with what was seen");
      AfkService.applyPresence(payload);
      // A list in the older format, without the macro fields, still reads.
      AfkService.applyPresence("afktest-gamma\n" + old + "|Old|60000|1");
      now.addAndGet(30_000L);
      List<AfkService.Row> rows = AfkService.afkNow(server);
      AfkService.Row row = rows.stream().filter(r -> r.id().equals(pip)).findFirst().orElse(null);
      // The notice said 12 minutes AFK, and the clock has moved 30 s since it was applied.
      h.m_246336_(row != null && row.server().equals("afktest-beta") && row.afkForMs() == 12 * MIN + 30_000L,
          "another server's AFK player, their time still counting: " + row);
      // Another server's check, its time left running down.
      AfkService.Row kr = rows.stream().filter(r -> r.id().equals(kat)).findFirst().orElse(null);
      // The notice said 100 s were left, and 30 s have passed since.
      h.m_246336_(kr != null && kr.macro() && kr.checkLeftMs() == 100_000L - 30_000L,
          "a macro under a check, its time running down: " + kr);
      AfkService.Row or = rows.stream().filter(r -> r.id().equals(old)).findFirst().orElse(null);
      h.m_246336_(or != null && or.exempt() && !or.macro() && or.checkLeftMs() == 0L,
          "a list from a server before the check still reads: " + or);
      // The lists are now 120 s old. At 30 s the beta list still counted, so the cut-off for an
      // old list lies between the two.
      now.addAndGet(90_000L);
      h.m_246336_(AfkService.afkNow(server).stream().noneMatch(r -> r.id().equals(pip)),
          "an old list no longer counts");
    } finally {
      AfkService.useReal();
    }
    h.m_177412_();
  }

  /** The AFK tab: only an admin's edit of the settings is taken; the tab shows who is AFK, for how
   * long, whether they are exempt or typed away, and a check's time left; its packets round trip. */
  @GameTest(m_177046_ = EMPTY)
  public void the_afk_tab_shows_who_is_afk_and_only_admins_change_the_settings(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    server.m_6846_().m_11307_().m_11381_(
        new net.minecraft.server.players.ServerOpListEntry(admin.m_36316_(), 4, false));
    AtomicLong now = new AtomicLong(8_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    Staff.useForTests(List.of(), /* admins count */ true);
    StaffDirectory.useForTests(now::get, () -> List.of(admin));
    AfkService.useForTests(now::get, () -> List.of(player, admin), (pl, w) -> { });
    catchCards();
    StaffDirectory.setAutoAway(AfkService::isAfk);
    try {
      AdminAfkEditPacket edit =
          new AdminAfkEditPacket(false, new AfkSettings(true, 8, true, 45, "See you later", false, 0));
      FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      edit.encode(buf);
      h.m_246336_(AdminAfkEditPacket.decode(buf).equals(edit), "an edit round trips");
      // The player is not an operator, so the edit is refused.
      h.m_277053_(AdminPanel.applyAfk(player, edit), "a player who may not edit changes nothing");
      h.m_246336_(AfkService.settings(server).equals(before), "the settings are unchanged");
      h.m_246336_(AdminPanel.applyAfk(admin, edit), "an admin's edit is taken");
      AfkSettings now1 = AfkService.settings(server);
      h.m_246336_(now1.afkMinutes() == 8 && now1.kick() && now1.kickMinutes() == 45
              && now1.message().equals("See you later") && !now1.macros() && now1.revision() > before.revision(),
          "and is the network's settings, the macros switch included: " + now1);
      // An AFK player and a staff member who typed /su away.
      AfkService.onLogin(player);
      AfkService.onLogin(admin);
      AfkService.markAfk(player);
      StaffDirectory.toggleAway(admin);
      // The player was marked AFK 3 minutes ago.
      now.addAndGet(3 * MIN);
      AdminAfkPacket tab = AdminPanel.afkPacket(server);
      AdminAfkPacket.Row afkRow = tab.rows().stream()
          .filter(r -> r.name().equals(player.m_36316_().getName())).findFirst().orElse(null);
      h.m_246336_(afkRow != null && afkRow.afkForMs() == 3 * MIN && !afkRow.exempt() && !afkRow.typedAway()
              && !afkRow.macro() && afkRow.checkLeftMs() == 0L,
          "an AFK player, how long, can be kicked, no macro, no check: " + afkRow);
      AdminAfkPacket.Row awayRow = tab.rows().stream()
          .filter(r -> r.name().equals(admin.m_36316_().getName())).findFirst().orElse(null);
      h.m_246336_(awayRow != null && awayRow.typedAway() && awayRow.exempt() && awayRow.colour() == 0xFFD23A,
          "staff away by /su away, marked so (D85): " + awayRow);
      // A check under way is shown with its time left.
      now.addAndGet(42 * MIN);
      AfkService.check(server);
      tab = AdminPanel.afkPacket(server);
      afkRow = tab.rows().stream().filter(r -> r.name().equals(player.m_36316_().getName()))
          .findFirst().orElse(null);
      h.m_246336_(afkRow != null && afkRow.checkLeftMs() == 120_000L, "a check under way shows its time left: " + afkRow);
      buf = new FriendlyByteBuf(Unpooled.buffer());
      tab.encode(buf);
      h.m_246336_(AdminAfkPacket.decode(buf).equals(tab), "the tab's data round trips");
      // A macro row with what was seen round trips too.
      AdminAfkPacket macro = new AdminAfkPacket(
          now1, List.of(new AdminAfkPacket.Row("Juniper", "BSP-Stormfall", 29 * MIN, false, 0x9AA3B5, false, true,
              102_000L, "the same click on a zombie every 1.0 s at one spot, for 18 min")));
      buf = new FriendlyByteBuf(Unpooled.buffer());
      macro.encode(buf);
      h.m_246336_(AdminAfkPacket.decode(buf).equals(macro), "a macro row and what was seen round trip (D224)");
    } finally {
      if (StaffDirectory.isAway(admin.m_20148_())) StaffDirectory.toggleAway(admin);
      AfkService.forget(player.m_20148_());
      AfkService.forget(admin.m_20148_());
      AfkService.useReal();
      StaffDirectory.useReal();
      Staff.useConfig();
      AfkData.get(server).setSettings(before);
      server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
    }
    h.m_177412_();
  }

  /** A machine's fake player carries its owner's UUID, but what it does neither brings the owner
   * back nor answers the owner's check. */
  @GameTest(m_177046_ = EMPTY)
  public void a_machine_s_fake_player_never_keeps_its_owner_active(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer owner = TestPlayers.mockServerPlayer(h);
    // The fake player is built with the owner's UUID, so it shares the id the AFK state is kept
    // under.
    FakePlayer deployer = FakePlayerFactory.get(h.m_177100_(), new GameProfile(owner.m_20148_(), "[Deployer]"));
    AtomicLong now = new AtomicLong(9_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> List.of(owner), (pl, w) -> { });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(true, true, before.revision()));
      AfkService.onLogin(owner);
      h.m_246336_(deployer.m_20148_().equals(owner.m_20148_()), "the fake player carries the owner's UUID");
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.isAfk(owner.m_20148_()), "the owner idles and is AFK");
      use(deployer);
      // Called directly as well as through the event, so neither path may bring the owner back.
      AfkService.active(deployer);
      AfkService.check(server);
      h.m_246336_(AfkService.isAfk(owner.m_20148_()),
          "the deployer using an item does not bring its owner back (D70: what the player does)");
      // Thirty more minutes puts the owner at the kick time, and a check starts.
      now.addAndGet(30 * MIN);
      AfkService.check(server);
      AfkService.CheckView c = AfkService.checkFor(owner.m_20148_());
      use(deployer);
      h.m_246336_(c != null && AfkService.checkFor(owner.m_20148_()) != null,
          "and does not answer or end the owner's check");
    } finally {
      AfkService.forget(owner.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** Different chat lines and commands with different words are different inputs; the same chat
   * line again and again is a macro. */
  @GameTest(m_177046_ = EMPTY)
  public void different_chat_lines_and_commands_are_different_inputs_and_the_same_line_again_is_a_macro(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer talker = TestPlayers.mockServerPlayer(h);
    ServerPlayer spammer = TestPlayers.mockServerPlayer(h);
    ServerPlayer typist = TestPlayers.mockServerPlayer(h);
    List<ServerPlayer> all = List.of(talker, spammer, typist);
    AtomicLong now = new AtomicLong(9_500_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> all, (pl, w) -> { });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      for (ServerPlayer p : all) AfkService.onLogin(p);
      // 48 lines, 20 s apart, make sixteen minutes, well past the ten-minute window.
      for (int i = 1; i <= 48; i++) {             // sixteen minutes, a line every twenty seconds
        now.addAndGet(20_000L);
        // The number makes every talker line and every typist command different. The spammer sends
        // the same text each time.
        String line = "line number " + i + " about the farm";
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(talker, line, Component.m_237113_(line)));
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(spammer, "Buy my stuff at /warp shop",
            Component.m_237113_("Buy my stuff at /warp shop")));
        command(server, typist, "say hello " + i);
        AfkService.check(server);
      }
      h.m_246336_(!AfkService.suspected(talker.m_20148_()) && !AfkService.isAfk(talker.m_20148_()),
          "a player saying different things at one spot is not a macro (D208: the same inputs)");
      h.m_246336_(!AfkService.suspected(typist.m_20148_()) && !AfkService.isAfk(typist.m_20148_()),
          "nor is one typing the same command with different words");
      h.m_246336_(AfkService.suspected(spammer.m_20148_()) && AfkService.isAfk(spammer.m_20148_()),
          "the same line again and again is, and it stops counting");
    } finally {
      for (ServerPlayer p : all) AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** A check held back by the rules popup ends without a kick, and comes back with its full two
   * minutes once the player has agreed. */
  @GameTest(m_177046_ = EMPTY)
  public void a_check_behind_the_rules_popup_ends_and_comes_back_with_its_full_two_minutes(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    AtomicLong now = new AtomicLong(9_700_000_000L);
    List<UUID> kicked = new ArrayList<>();
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> List.of(p), (pl, w) -> kicked.add(pl.m_20148_()));
    Map<UUID, List<AfkCheckPacket>> cards = catchCards();
    try {
      AfkData.get(server).setSettings(settings(true, true, before.revision()));
      AfkService.onLogin(p);
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      now.addAndGet(30 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(p.m_20148_()) != null, "checked at the kick time");
      // The rules popup opens in front of the check.
      AfkService.heldForTests(id -> id.equals(p.m_20148_()));
      now.addAndGet(30_000L);
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(p.m_20148_()) == null && last(cards, p).hide(),
          "held by the rules popup, the check ends and the card goes");
      // Three more minutes, longer than the check's 2, pass with no kick.
      now.addAndGet(3 * MIN);
      AfkService.check(server);
      h.m_246336_(kicked.isEmpty(), "nobody is kicked while reading the rules");
      // Agreed to: the popup no longer holds them.
      AfkService.heldForTests(id -> false);
      // No time passes here. The new check starts with its full 120 s.
      AfkService.check(server);
      AfkService.CheckView c = AfkService.checkFor(p.m_20148_());
      h.m_246336_(c != null && c.msLeft() == 120_000L && kicked.isEmpty(),
          "after agreeing, a new check with its full 2 minutes (D216): " + c);
      now.addAndGet(2 * MIN);
      AfkService.check(server);
      String name = p.m_36316_().getName();
      // The expected 41 minutes is the idle time since the last input, which was the login: 5 + 30
      // + 0.5 + 3 + 2 = 40.5 minutes, shown as 41. The time spent behind the rules popup is not
      // taken off.
      h.m_246336_(kicked.contains(p.m_20148_()) && ActionLog.recent(server, 20, false, List.of("afk")).stream()
              .anyMatch(e -> e.text().equals(name + " did not answer the presence check: no input for 41 min")),
          "unanswered, the log counts the idle time from their last input, not from the rules (audit)");
    } finally {
      AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** /afk typed right after a look stays, a login takes away any card still showing, and long
   * server ids and descriptions on the AFK tab are cut. */
  @GameTest(m_177046_ = EMPTY)
  public void afk_typed_after_a_look_stays_a_login_takes_any_card_away_and_long_tab_fields_are_cut(GameTestHelper h)
      throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    AtomicLong now = new AtomicLong(9_800_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> List.of(p), (pl, w) -> { });
    Map<UUID, List<AfkCheckPacket>> cards = catchCards();
    try {
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      AfkService.onLogin(p);
      // onLogin alone has sent a hide card.
      h.m_246336_(last(cards, p) != null && last(cards, p).hide(),
          "joining (or moving here from another server) takes away any card still showing");
      // A look, then /afk before the next sweep.
      p.m_146922_(p.m_146908_() + 40);
      // Run straight through the dispatcher, with no command event, just after a head turn the
      // sweep has not yet seen. The sweep must not undo the mark.
      server.m_129892_().m_82094_().execute("afk", p.m_20203_());
      AfkService.check(server);
      h.m_246336_(AfkService.isAfk(p.m_20148_()), "/afk is not undone by the look just before it (D77)");
      AdminAfkPacket longOnes = new AdminAfkPacket(AfkService.settings(server),
          List.of(new AdminAfkPacket.Row("Pip", "s".repeat(100), MIN, false, 0, false, true, 0L,
              "w".repeat(700))));
      FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      longOnes.encode(buf);
      AdminAfkPacket.Row r = AdminAfkPacket.decode(buf).rows().get(0);
      // The server id is cut from 100 to 64 characters and the description from 700 to 512.
      h.m_246336_(r.server().length() == 64 && r.seen().length() == 512,
          "a long server id or description is cut, so the AFK tab still gets its data");
    } finally {
      AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** An unanswered check asks the proxy to kick the player off the network; if that has not
   * happened three seconds later, this server kicks them itself. */
  @GameTest(m_177046_ = EMPTY)
  public void at_the_end_of_the_afk_time_an_unanswered_check_kicks_the_player_off_the_network(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    AtomicLong now = new AtomicLong(10_000_000_000L);
    List<byte[]> toProxy = new ArrayList<>();
    List<String> kickedHere = new ArrayList<>();
    AfkSettings before = AfkData.get(server).settings();
    // Bytes meant for the proxy are collected, a local kick records its reason, and a lookup by id
    // finds only p, so the fallback kick can reach them.
    ProxyKick.useForTests((pl, b1) -> toProxy.add(b1), (pl, why) -> kickedHere.add(why.getString()),
        (srv, id) -> id.equals(p.m_20148_()) ? p : null);
    // This clears the service's hooks first. The fresh hooks below pass no kick hook, so the kick
    // takes the real path through ProxyKick.
    AfkService.useReal();
    // No kick hook: the real kick goes through ProxyKick.
    AfkService.useForTests(now::get, () -> List.of(p), null);
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(true, true, before.revision()));
      AfkService.onLogin(p);
      now.addAndGet(5 * MIN);
      AfkService.check(server);
      now.addAndGet(29 * MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.isAfk(p.m_20148_()) && AfkService.warned(p.m_20148_()),
          "AFK, and warned a minute before the end of the AFK time");
      now.addAndGet(MIN);
      AfkService.check(server);
      h.m_246336_(AfkService.checkFor(p.m_20148_()) != null && toProxy.isEmpty(),
          "at the end of the AFK time, the check");
      now.addAndGet(2 * MIN);
      AfkService.check(server);
      h.m_246336_(toProxy.size() == 1 && kickedHere.isEmpty(),
          "unanswered: the proxy is asked to take them off the network (D466)");
      // The message to the proxy: version, kind, player, reason.
      FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.wrappedBuffer(toProxy.get(0)));
      // The bytes are read back in the order they were written: a version byte, the kind, the
      // player's id, then the reason.
      int version = b.readByte();
      String kind = b.m_130277_();
      UUID who = b.m_130259_();
      String reason = b.m_130136_(262144);
      h.m_246336_(version == 1 && kind.equals("kick") && who.equals(p.m_20148_())
              && reason.contains("Idle too long"),
          "a network kick for that player with the AFK tab's message, as Velocity Additions reads it: "
              + reason);
      // This runs 59 ticks. At the server's 20 ticks a second, the proxy's 3 seconds are 60 ticks,
      // so no local kick has happened yet; the single tick after this loop is the 60th, and it
      // kicks.
      for (int t = 1; t < 60; t++) ProxyKick.tick(server);
      h.m_246336_(kickedHere.isEmpty(), "the proxy has 3 seconds");
      ProxyKick.tick(server);
      h.m_246336_(kickedHere.equals(List.of("Idle too long")),
          "a proxy without the network kick: this server kicks them itself 3 s later (and says so in the console)");
    } finally {
      ProxyKick.useReal();
      AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** A jiggle between two exact angles every four minutes is caught; two different looks followed
   * by nothing are plain idling, and a person looking somewhere new every four minutes stays
   * active. */
  @GameTest(m_177046_ = EMPTY)
  public void a_slow_jiggle_is_caught_and_a_person_s_odd_look_or_two_different_turns_are_not(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer jiggler = TestPlayers.mockServerPlayer(h);
    ServerPlayer person = TestPlayers.mockServerPlayer(h);
    ServerPlayer leaver = TestPlayers.mockServerPlayer(h);
    List<ServerPlayer> all = List.of(jiggler, person, leaver);
    AtomicLong now = new AtomicLong(11_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> all, (pl, w) -> { });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      for (ServerPlayer p : all) AfkService.onLogin(p);
      float base = jiggler.m_146908_();
      Random rnd = new Random(20261117L);
      // Thirty minutes, with one sweep a second. The jiggler moves only every 240 s, alternating
      // base + 2 and base, so the same two exact angles come back every 4 minutes. The person
      // turns by a new random amount each time.
      for (int sec = 1; sec <= 1800; sec++) {      // thirty minutes
        now.addAndGet(1000L);
        if (sec % 240 == 0) {
          jiggler.m_146922_(base + (sec % 480 == 0 ? 2 : 0));
          person.m_146922_(person.m_146908_() + 5 + rnd.nextInt(40));
        }
        // The leaver turns only at 60 and 120 s. With 5 AFK minutes they are AFK by 420 s, and by
        // 660 s more than ten minutes have been watched, yet two different looks make no pattern.
        if (sec == 60 || sec == 120) leaver.m_146922_(leaver.m_146908_() + 30);
        AfkService.check(server);
        if (sec == 660) {
          AfkService.Afk row = AfkService.localAfk(server).stream()
              .filter(x -> x.id().equals(leaver.m_20148_())).findFirst().orElse(null);
          h.m_246336_(row != null && !row.macro() && row.seen().isEmpty(),
              "two different looks and then nothing is idle: no \"macro?\" (nothing was held back): " + row);
        }
      }
      h.m_246336_(AfkService.suspected(jiggler.m_20148_()) && AfkService.isAfk(jiggler.m_20148_()),
          "a jiggle between two exact angles every 4 minutes is caught (D464)");
      h.m_246336_(AfkService.localAfk(server).stream()
              .anyMatch(x -> x.id().equals(jiggler.m_20148_()) && x.macro()), "and shown as \"macro?\"");
      h.m_246336_(!AfkService.isAfk(person.m_20148_()),
          "a person looking somewhere new every 4 minutes stays active: a new look is a new input, never held back");
    } finally {
      for (ServerPlayer p : all) AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** Steering a boat is a macro only when the boat stays at one spot: a long ride with the mouse
   * still is not, steering against a wall is. */
  @GameTest(m_177046_ = EMPTY)
  public void steering_is_a_macro_only_at_one_spot(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer rider = TestPlayers.mockServerPlayer(h);
    ServerPlayer stuck = TestPlayers.mockServerPlayer(h);
    List<ServerPlayer> all = List.of(rider, stuck);
    net.minecraft.world.entity.vehicle.Boat b1 =
        new net.minecraft.world.entity.vehicle.Boat(net.minecraft.world.entity.EntityType.f_20552_, h.m_177100_());
    net.minecraft.world.entity.vehicle.Boat b2 =
        new net.minecraft.world.entity.vehicle.Boat(net.minecraft.world.entity.EntityType.f_20552_, h.m_177100_());
    AtomicLong now = new AtomicLong(12_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> all, (pl, w) -> { });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      // Both hold forward in a boat. Only where the player stays is different.
      rider.m_7998_(b1, true);
      stuck.m_7998_(b2, true);
      h.m_246336_(rider.m_20159_() && stuck.m_20159_(), "both in a boat");
      for (ServerPlayer p : all) {
        AfkService.onLogin(p);
        p.f_20902_ = 1f;   // holding forward
      }
      for (int sec = 1; sec <= 960; sec++) {       // sixteen minutes of steering
        now.addAndGet(1000L);
        // The rider moves 0.4 a second, 384 over the sixteen minutes. The stuck player's boat
        // never moves.
        rider.m_6034_(rider.m_20185_() + 0.4, rider.m_20186_(), rider.m_20189_());
                    AfkService.check(server);
      }
      h.m_246336_(!AfkService.suspected(rider.m_20148_()) && !AfkService.isAfk(rider.m_20148_()),
          "a long ride with the mouse still is not a macro (D465)");
      h.m_246336_(AfkService.suspected(stuck.m_20148_()) && AfkService.isAfk(stuck.m_20148_()),
          "steering against a wall at one spot is");
    } finally {
      rider.m_8127_();
      stuck.m_8127_();
      for (ServerPlayer p : all) {
        // The forward input is put back along with the AFK state.
        p.f_20902_ = 0f;
        AfkService.forget(p.m_20148_());
      }
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

  /** A still player opening the same container every few minutes stays active, while a click every
   * ninety seconds is still a macro. */
  @GameTest(m_177046_ = EMPTY)
  public void a_still_player_s_odd_action_counts_and_a_click_every_ninety_seconds_does_not(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    ServerPlayer cook = TestPlayers.mockServerPlayer(h);
    ServerPlayer clicker = TestPlayers.mockServerPlayer(h);
    List<ServerPlayer> all = List.of(cook, clicker);
    AtomicLong now = new AtomicLong(13_000_000_000L);
    AfkSettings before = AfkData.get(server).settings();
    AfkService.useForTests(now::get, () -> all, (pl, w) -> { });
    catchCards();
    try {
      AfkData.get(server).setSettings(settings(false, true, before.revision()));
      for (ServerPlayer p : all) AfkService.onLogin(p);
      // The clicker uses a fishing rod.
      clicker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42523_));
      for (int sec = 1; sec <= 1500; sec++) {            // twenty-five minutes
        now.addAndGet(1000L);
        // The container is opened every 200 s, only 3 times in ten minutes. The player does
        // nothing else.
        if (sec % 200 == 0)                              // the same container, every 200 seconds
          MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(cook, cook.f_36095_));
        // A use every 90 s gives 6 in any ten minutes (600 / 90 is about 6.7), and that is enough
        // for the watch.
        if (sec % 90 == 0) use(clicker);
        AfkService.check(server);
      }
      h.m_246336_(!AfkService.isAfk(cook.m_20148_()),
          "a still player opening the same furnace every few minutes stays active (D470)");
      h.m_246336_(AfkService.suspected(clicker.m_20148_()) && AfkService.isAfk(clicker.m_20148_()),
          "a click every 90 seconds is still a macro: 6 or more in ten minutes");
    } finally {
      for (ServerPlayer p : all) AfkService.forget(p.m_20148_());
      AfkService.useReal();
      AfkData.get(server).setSettings(before);
    }
    h.m_177412_();
  }

}
