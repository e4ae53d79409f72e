/*
 * Drives the rules feature through RulesService, RuleSet and the two rule packets inside a running
 * game-test server, and checks each outcome against the message given with it. Rules, holds and
 * agreements are server-wide state, so each test that edits them first copies the current RuleSet.
 * A finally block then forgets the mock player's hold and writes the old rules back. The leave
 * test also puts the real disconnector back, and the storage test removes its test storage. Two
 * helpers build AGREE answers, so each test only has to say which boxes are ticked against which
 * copy of the rules.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.tortavik.bsp_server_utilities.network.RulesAnswerPacket;
import com.tortavik.bsp_server_utilities.network.RulesOpenPacket;
import com.tortavik.bsp_server_utilities.rules.Agreement;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.rules.RulesData;
import com.tortavik.bsp_server_utilities.rules.RulesService;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;

import io.netty.buffer.Unpooled;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * `/runGameTest`: the rules, end to end in a real server. The gate that holds a new player until
 * they agree; the tick that keeps a held player in place and the toss that comes back; the boxes
 * that all have to be ticked; asking everyone again; leaving the server; the rules and agreements
 * shared through storage; and the packets.
 * <p>Every set of rules is put back afterwards.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class RulesGameTests {

  private static final String EMPTY = "empty";

  /**
   * The standard three-rule set used by most tests. The second rule has an empty text, so a rule
   * with no description is accepted. Its three boxes make all() return [0, 1, 2].
   */
  private static final java.util.List<RuleSet.Rule> THREE = java.util.List.of(
      new RuleSet.Rule("Be kind", "No hate or spam."),
      new RuleSet.Rule("No cheats", ""),
      new RuleSet.Rule("Listen to staff", "Stop when asked."));

  /** An AGREE answer for the given ticked boxes, against the rules the player read. */
  private static RulesAnswerPacket agree(RuleSet set, java.util.List<Integer> ticked) {
    // Carries the version and revision of the set passed in, not of the server's current rules.
    // Passing an older set is how the tests get a CHANGED answer.
    return new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE, set.version(), set.revision(),
        ticked);
  }

  /** Every box ticked, whatever the rules now say. */
  private static java.util.List<Integer> all(RuleSet set) {
    java.util.List<Integer> out = new java.util.ArrayList<>();
    // Builds the indices 0 to size-1 from the set passed in, so it must be the same set the answer
    // is built from. For THREE this gives [0, 1, 2].
    for (int i = 0; i < set.rules().size(); i++) {
      out.add(i);
    }
    return out;
  }

  // --- The rule set ---------------------------------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void rule_set_keeps_to_its_limits_and_round_trips(GameTestHelper h) {
    java.util.List<RuleSet.Rule> many = new java.util.ArrayList<>();
    // Starts with 25 numbered rules. Two more are inserted at the front, giving 27 entries before
    // sanitising.
    for (int i = 0; i < 25; i++) {
      many.add(new RuleSet.Rule("Rule " + i, "text " + i));
    }
    many.add(0, new RuleSet.Rule("   ", "a rule with no title")); // not a rule at all
    // The title is 60 characters plus a line break and a formatting code, and the text is 450
    // characters; both are over the limits checked below.
    many.add(1, new RuleSet.Rule("x".repeat(60) + "\nsecond line \u00a7cred", "t".repeat(450)));
    // The heading is empty and the version is 0, so sanitised() has to supply the default heading
    // and raise the version.
    RuleSet s = new RuleSet("", "intro\nnext", "bye", many, 0, 5L).sanitised();

    // 27 entries minus the untitled one leaves 26, which is cut to 20. Once the untitled rule is
    // dropped, the oversized rule sits at index 0.
    h.m_246336_(s.rules().size() == 20,
        "at most 20 rules, the untitled one dropped: " + s.rules().size());
    // The 60-character title is cut to 48, and no line break may survive in it.
    h.m_246336_(s.rules().get(0).title().length() == 48
        && !s.rules().get(0).title().contains("\n"),
        "a title keeps to 48 characters on one line: "
            + s.rules().get(0).title());
    h.m_246336_(s.rules().get(0).text().length() == 400,
        "a text keeps to 400: " + s.rules().get(0).text().length());
    java.util.List<RuleSet.Rule> oneColour =
        new RuleSet("h", "", "", java.util.List.of(new RuleSet.Rule("a \u00a7cred", "")), 1, 0L)
            .sanitised().rules();
    RuleSet.Rule colour = oneColour.get(0);
    h.m_246336_(colour.title().equals("a cred"), "formatting codes are taken out: " + colour.title());
    h.m_246336_(s.heading().equals("Server rules")
        && s.intro().equals("intro\nnext") && s.version() == 1,
        "an empty heading is the default, the intro keeps its line break, the version is at least 1: "
            + s.heading() + " / " + s.version());
    // save() followed by load() must give an equal set, so every field that sanitised() sets has
    // to survive storage.
    h.m_246336_(RuleSet.load(s.save()).equals(s), "saved and loaded unchanged");
    h.m_177412_();
  }

  // --- The gate --------------------------------------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void a_new_player_is_held_after_the_gate_and_freed_only_by_agreeing_to_every_rule(
      GameTestHelper h) {
    // Copied first so the finally block can write these rules back, since the edits below change
    // the rules for the whole server.
    MinecraftServer server = h.m_177100_().m_7654_();
    RuleSet before = RulesService.rules(server);
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    try {
      RuleSet set = RulesService.edit(server, s -> s.withRules(THREE));
      h.m_246336_(set.rules().size() == 3 && set.revision() > before.revision()
          && set.version() == before.version(),
          "an edit keeps the version and raises the revision: " + set);

      // login alone starts no hold; only settled() does, so both calls are made in this order.
      RulesService.login(player);
      h.m_277053_(RulesService.isHeld(player.m_20148_()),
          "nobody is held at login itself (the popup waits until they settle in)");
      RulesService.settled(player);
      h.m_246336_(RulesService.isHeld(player.m_20148_())
              && RulesService.needsAgreement(server, player.m_20148_()),
          "a player who never agreed is held once settled");

      // Not everything ticked: nothing taken, still held, still unrecorded.
      h.m_246336_(RulesService.answer(player, agree(set, java.util.List.of(0, 2)))
              == RulesService.Outcome.NOT_ALL_TICKED,
          "AGREE with a box left unticked is refused");
      // After an edit the version is the same, the revision is not.
      h.m_246336_(RulesService.answer(player, new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE,
              set.version(), set.revision() - 1, all(set))) == RulesService.Outcome.CHANGED,
          "AGREE to an older copy of the rules is refused");
      // Neither refused answer may end the hold, or a partly ticked or stale answer would free the
      // player.
      h.m_246336_(RulesService.isHeld(player.m_20148_()), "still held after both");

      // Every box ticked, the version current: agreed, and the hold ends.
      h.m_246336_(RulesService.answer(player, agree(set, all(set)))
              == RulesService.Outcome.AGREED, "AGREE with every rule ticked is taken");
      h.m_277053_(RulesService.isHeld(player.m_20148_()), "and the hold ends");
      // The stored agreement holds the version agreed to and the profile name at that moment.
      Agreement a = RulesService.agreement(server, player.m_20148_());
      h.m_246336_(a != null && a.version() == set.version()
              && a.name().equals(player.m_36316_().getName()),
          "the agreement is recorded with the version and name: " + a);

      // An answer after the hold has ended is not honoured.
      h.m_246336_(RulesService.answer(player, agree(set, all(set)))
              == RulesService.Outcome.NOT_HELD,
          "an answer from a player who is not held does nothing");

      // A reconnect is not a second ceremony.
      RulesService.forget(player.m_20148_());
      // forget drops only the in-memory hold, which acts like a disconnect. The stored agreement
      // remains, so this login and settle leave the player free.
      RulesService.login(player);
      RulesService.settled(player);
      h.m_277053_(RulesService.isHeld(player.m_20148_()),
          "a player who agreed is not asked again at the next login (D7)");
    } finally {
      // Forgetting comes first so no hold outlives the test, even when a check above threw.
      RulesService.forget(player.m_20148_());
      RulesService.edit(server, s -> s.withRules(before.rules()));
    }
    h.m_177412_();
  }

  // --- Ask everyone again ----------------------------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void ask_everyone_again_holds_players_who_agreed_and_an_edit_resends_or_releases(
      GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    RuleSet before = RulesService.rules(server);
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    try {
      // check() holds the player at once, without login and settled, so an answer can follow
      // straight away.
      RuleSet set = RulesService.edit(server, s -> s.withRules(THREE));
      RulesService.check(player);
      RulesService.answer(player, agree(set, all(set)));
      h.m_277053_(RulesService.isHeld(player.m_20148_()), "agreed to version " + set.version());

      // Asking again raises the version by one, from v to v+1. The agreement stored at v then no
      // longer counts.
      RuleSet again = RulesService.askEveryoneAgain(server);
      h.m_246336_(again.version() == set.version() + 1,
          "ask everyone again raises the version: " + again.version());
      h.m_246336_(RulesService.needsAgreement(server, player.m_20148_()),
          "a player who agreed to the old version must agree again");
      // check() holds them again.
      RulesService.check(player);
      // The set still carries the old version v, so this answer is refused even with every box
      // ticked.
      h.m_246336_(RulesService.isHeld(player.m_20148_()), "and is held at once (R3)");

      // The old version's ticks do not open it: the player is looking at the new one.
      h.m_246336_(RulesService.answer(player, agree(set, all(set)))
              == RulesService.Outcome.CHANGED, "an answer to the old version is refused");

      // An edit while they are held keeps the version and keeps them held.
      RuleSet edited = RulesService.edit(server,
          s -> s.withRules(java.util.List.of(new RuleSet.Rule("Only rule", ""))));
      // An edit raises only the revision, so the version stays the one from again and the hold
      // goes on.
      h.m_246336_(RulesService.isHeld(player.m_20148_())
              && edited.version() == again.version(),
          "an edit keeps them held (the popup is sent again) and keeps the version");
      // An empty list releases everyone.
      RulesService.edit(server, s -> s.withRules(java.util.List.of()));
      // An empty rule list ends every hold and leaves nobody needing to agree.
      h.m_277053_(RulesService.isHeld(player.m_20148_()), "with no rules left nobody is held");
      h.m_277053_(RulesService.needsAgreement(server, player.m_20148_()),
          "and nobody needs to agree");

      // A reset forgets one player's agreement.
      RulesService.edit(server, s -> s.withRules(THREE));
      RulesService.check(player);
      // The rules are read back here because the answer must carry the revision of this last edit;
      // set's revision is older.
      RuleSet now = RulesService.rules(server);
      RulesService.answer(player, agree(now, all(now)));
      // reset removes this one player's stored agreement, so needsAgreement becomes true again.
      RulesService.reset(server, player.m_20148_());
      h.m_246336_(RulesService.agreement(server, player.m_20148_()) == null
          && RulesService.needsAgreement(server, player.m_20148_()),
          "a reset forgets one player's agreement");
    } finally {
      RulesService.forget(player.m_20148_());
      RulesService.edit(server, s -> s.withRules(before.rules()));
    }
    h.m_177412_();
  }

  // --- Leave the server ------------------------------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void leave_server_disconnects_with_the_admins_message(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    RuleSet before = RulesService.rules(server);
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    // An AtomicReference gives the lambda a holder it can write the message into.
    java.util.concurrent.atomic.AtomicReference<Component> said =
        new java.util.concurrent.atomic.AtomicReference<>();
    // Replaces the real disconnect, so the mock player is not dropped and the message can be read.
    // The finally block undoes this with useRealDisconnector.
    RulesService.useDisconnectorForTests((p, message) -> said.set(message));
    try {
      // The third text is the leave message that the disconnector is expected to receive.
      RulesService.edit(server, s -> s.withRules(THREE)
          .withTexts(s.heading(), s.intro(), "Come back when you are ready."));
      RulesService.check(player);

      RuleSet set = RulesService.rules(server);
      // LEAVE needs no ticked boxes, so an empty list is sent.
      h.m_246336_(RulesService.answer(player, new RulesAnswerPacket(
              RulesAnswerPacket.Action.LEAVE, set.version(), set.revision(), java.util.List.of()))
          == RulesService.Outcome.LEFT, "LEAVE SERVER is taken");
      h.m_246336_(said.get() != null && said.get().getString().equals("Come back when you are ready."),
          "with the admin's message: " + said.get());
      h.m_277053_(RulesService.isHeld(player.m_20148_()), "the hold ends with the connection");
      // Leaving records no agreement, so the player is asked again next time.
      h.m_246336_(RulesService.needsAgreement(server, player.m_20148_()),
          "and they will be asked again next time (D10)");
    } finally {
      RulesService.useRealDisconnector();
      RulesService.forget(player.m_20148_());
      // The texts are restored as well, because this test changed the leave message.
      RulesService.edit(server, s -> s.withRules(before.rules()).withTexts(
          before.heading(), before.intro(), before.leaveMessage()));
    }
    h.m_177412_();
  }

  // --- Capabilities and the anchor (what a player is allowed to do) -------------------

  @GameTest(m_177046_ = EMPTY)
  public void a_held_player_cannot_act_chat_or_be_hurt_and_a_tossed_item_comes_back(
      GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    RuleSet before = RulesService.rules(server);
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    // start is the position h gives for (12.5, 2.0, 12.5). The player is placed there so that the
    // anchor, the item search and the distance checks all measure from the same point.
    net.minecraft.world.phys.Vec3 start =
        h.m_177227_(new net.minecraft.world.phys.Vec3(12.5, 2.0, 12.5));
    player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0f, 0f);
    try {
      RulesService.edit(server, s -> s.withRules(THREE));
      RulesService.check(player);
      h.m_246336_(RulesService.isHeld(player.m_20148_()), "held");

      // A tossed stack goes back into the inventory and lands nowhere.
      player.m_150109_().f_35977_ = 0;
      // A stack of 5 is put into slot 0, so tossing the whole stack should bring back exactly 5.
      player.m_150109_().m_6836_(0, new net.minecraft.world.item.ItemStack(
          net.minecraft.world.item.Items.f_42415_, 5));
      player.m_182294_(true);
      h.m_246336_(player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42415_) == 5,
          "a tossed stack comes back into the inventory: "
              + player.m_150109_().m_18947_(net.minecraft.world.item.Items.f_42415_));
      // Searches a box reaching 4 blocks each way from start for item entities. Any entity found
      // means the tossed stack left the inventory.
      java.util.List<ItemEntity> dropped = h.m_177100_().m_45976_(ItemEntity.class,
          new net.minecraft.world.phys.AABB(start, start).m_82400_(4.0));
      h.m_246336_(dropped.isEmpty(), "and nothing is dropped: " + dropped);

      // Nothing can hurt them.
      h.m_277053_(net.minecraftforge.common.ForgeHooks.onPlayerAttack(player,
          player.m_269291_().m_269264_(), 5f), "nothing can hurt them");

      // Chat and every command but /rules are cancelled.
      ServerChatEvent chat = new ServerChatEvent(player, "hello", Component.m_237113_("hello"));
      // The event is posted on the Forge bus so the mod's listeners see it. The check then reads
      // whether it was cancelled.
      MinecraftForge.EVENT_BUS.post(chat);
      h.m_246336_(chat.isCanceled(), "chat is blocked");
      com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d = server.m_129892_().m_82094_();
      CommandSourceStack source = player.m_20203_();
      // seed stands for any ordinary command and must be cancelled. The rules command must pass,
      // so a held player can still open the rules.
      CommandEvent seed = new CommandEvent(d.parse("seed", source));
      MinecraftForge.EVENT_BUS.post(seed);
      CommandEvent rules = new CommandEvent(d.parse("rules", source));
      MinecraftForge.EVENT_BUS.post(rules);
      h.m_246336_(seed.isCanceled() && !rules.isCanceled(),
          "commands are blocked except /rules: " + seed.isCanceled() + " " + rules.isCanceled());

      // The tick anchors them: a step is undone, a landing-sized gap moves the anchor instead.
      player.m_6034_(start.f_82479_ + 1.0, start.f_82480_, start.f_82481_);
      // One tick pulls the player back from 1 block away to start, to within 0.01.
      RulesService.tick(server);
      h.m_246336_(player.m_20182_().m_82554_(start) < 0.01, "a step is undone: " + player.m_20182_());
      // An 8-block jump counts as a landing. After the ticks the player is still more than 7
      // blocks from start, so the anchor moved rather than the player.
      player.m_6034_(start.f_82479_ + 8.0, start.f_82480_, start.f_82481_);
      RulesService.tick(server);
      RulesService.tick(server);
      h.m_246336_(player.m_20182_().m_82554_(start) > 7.0,
          "a teleport-sized move (a landing) moves the anchor instead: " + player.m_20182_());

      // Agree, and everything is open again.
      RuleSet set = RulesService.rules(server);
      // Agreeing with every box ticked ends the hold, so a new chat event is no longer cancelled.
      RulesService.answer(player, agree(set, all(set)));
      ServerChatEvent after = new ServerChatEvent(player, "hi", Component.m_237113_("hi"));
      MinecraftForge.EVENT_BUS.post(after);
      h.m_277053_(after.isCanceled(), "after agreeing they can chat");
    } finally {
      RulesService.forget(player.m_20148_());
      RulesService.edit(server, s -> s.withRules(before.rules()));
      // Clears the stack that the toss check put into the inventory.
      player.m_150109_().m_6211_();
    }
    h.m_177412_();
  }

  // --- The shared rules and the shared agreements --------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void rules_and_agreements_go_through_the_shared_storage(GameTestHelper h) throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    RuleSet before = RulesService.rules(server);
    // An in-memory backend that the test reads directly to see what was written and announced.
    MemoryBackend db = new MemoryBackend();
    // Storage under server id "alpha". useForTests installs it for RulesService, and the finally
    // block removes and closes it.
    Storage alpha = Storage.startWith(server, db, "alpha");
    // drain is called after each storage action, before the backend or the hold is read, because
    // the checks below expect results only after it.
    alpha.drain();
    Storage.useForTests(alpha);
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    try {
      RulesService.onServerStarted(server); // nothing in the database yet: ours are written
      alpha.drain();
      h.m_246336_(db.loadRules() != null, "with no shared rules yet, ours are written");

      RuleSet set = RulesService.edit(server, s -> s.withRules(THREE));
      alpha.drain();
      h.m_246336_(db.loadRules().equals(set), "an edit is written through: " + db.loadRules());
      h.m_246336_(db.fetchNoticesAfter(0, 10).stream().anyMatch(n -> n.kind().equals("rules")),
          "and announced");

      // While the database has not answered nobody is held; its agreement then counts.
      db.saveAgreement(player.m_20148_(), new Agreement(set.version(), 1L, "beta", "someone"));
      // Clears the local copy, so only the database's agreement, made on server "beta", can free
      // the player.
      RulesData.get(server).putAgreementForTests(player.m_20148_(), null); // no local agreement
      RulesService.login(player);
      RulesService.settled(player);
      h.m_277053_(RulesService.isHeld(player.m_20148_()),
          "while the database has not answered, nobody is held");
      // Once drained, the database agreement at the current version counts and the player stays
      // free.
      alpha.drain();
      h.m_277053_(RulesService.isHeld(player.m_20148_()),
          "the agreement made on another server counts here");

      // With no agreement anywhere they are held; agreeing writes it, and the count is read back.
      RulesService.forget(player.m_20148_());
      // The database entry is set to null as well, so no agreement exists anywhere.
      db.saveAgreement(player.m_20148_(), null);
      RulesService.login(player);
      RulesService.settled(player);
      alpha.drain();
      h.m_246336_(RulesService.isHeld(player.m_20148_()), "with no agreement anywhere they are held");
      RulesService.answer(player, agree(set, all(set)));
      alpha.drain();
      // The saved agreement names the server it came from, which must be the current storage id.
      Agreement saved = db.loadAgreement(player.m_20148_());
      h.m_246336_(saved != null && saved.version() == set.version()
              && saved.server().equals(Storage.currentServerId()),
          "the agreement is written for the network: " + saved);
      // A one-element array lets the callback write the count. The -1 remains if the callback
      // never ran.
      int[] counted = {-1};
      RulesService.countAgreed(server, n -> counted[0] = n);
      alpha.drain();
      h.m_246336_(counted[0] == 1, "the count comes from the database: " + counted[0]);

      // A newer copy written by another server replaces ours when read; an older one never does.
      RuleSet newer = set.withRules(java.util.List.of(new RuleSet.Rule("From beta", "")))
          .withRevision(set.revision() + 1000);
      // A copy 1000 revisions ahead is written into the database directly, as another server
      // would.
      db.saveRules(newer);
      RulesService.reloadShared(server, false);
      alpha.drain();
      h.m_246336_(RulesService.rules(server).equals(newer), "a newer shared copy replaces ours on a notice");
      // This reload is asked for before the older set is written. When drain runs it, the database
      // already holds the older revision, which must not replace newer.
      RulesService.reloadShared(server, false);
      db.saveRules(set); // back to the old version
      alpha.drain();
      h.m_246336_(RulesService.rules(server).equals(newer), "an older copy never does");
    } finally {
      // The test storage is removed before it is closed.
      Storage.useForTests(null);
      alpha.close();
      RulesService.forget(player.m_20148_());
      RulesService.edit(server, s -> s.withRules(before.rules()));
    }
    h.m_177412_();
  }

  // --- The packets round-trip through the real buffer codec -----------------------------

  @GameTest(m_177046_ = EMPTY)
  public void rules_packets_round_trip(GameTestHelper h) {
    // Every field is filled in, so equals compares all of them after decoding.
    RuleSet set = new RuleSet("Server rules", "Intro\nline two", "Bye", THREE, 4, 123456789L);
    // true with 0 builds the popup form; the read-only form below passes false and a date.
    RulesOpenPacket open = RulesOpenPacket.of(set, true, 0);
    // Each packet gets its own fresh buffer, so decode reads only that packet's bytes.
    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
    open.encode(buf);
    RulesOpenPacket back = RulesOpenPacket.decode(buf);
    h.m_246336_(back.equals(open), "the popup packet comes back unchanged: " + back);

    RulesOpenPacket read = RulesOpenPacket.of(set, false, 1_700_000_000_000L);
    buf = new FriendlyByteBuf(Unpooled.buffer());
    read.encode(buf);
    h.m_246336_(RulesOpenPacket.decode(buf).equals(read), "and the read-only one with its date");

    // Ticks 0 to 2, one for each rule in THREE.
    RulesAnswerPacket answer = new RulesAnswerPacket(RulesAnswerPacket.Action.AGREE, 4, 123456789L,
        java.util.List.of(0, 1, 2));
    buf = new FriendlyByteBuf(Unpooled.buffer());
    answer.encode(buf);
    h.m_246336_(RulesAnswerPacket.decode(buf).equals(answer), "the answer comes back unchanged");
    h.m_177412_();
  }
}
