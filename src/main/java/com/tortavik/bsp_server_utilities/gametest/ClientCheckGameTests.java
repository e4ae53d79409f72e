package com.tortavik.bsp_server_utilities.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_server_utilities.check.CheckData;
import com.tortavik.bsp_server_utilities.check.CheckRules;
import com.tortavik.bsp_server_utilities.check.ClientCheckService;
import com.tortavik.bsp_server_utilities.check.ClientReport;
import com.tortavik.bsp_server_utilities.check.ClientsAdmin;
import com.tortavik.bsp_server_utilities.check.TrustedSetup;
import com.tortavik.bsp_server_utilities.check.Verdict;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.log.LogSync;
import com.tortavik.bsp_server_utilities.network.AdminClientsEditPacket;
import com.tortavik.bsp_server_utilities.network.AdminClientsPacket;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.storage.StorageBackend;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The client check, as data and logic. The reports are invented, the player
 * profiles are made up, the rules and the setup are whatever each test
 * writes, and nobody connects.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class ClientCheckGameTests {

  private static final String EMPTY = "empty";
  private static final int LOGIN_ANSWER_LIMIT = 1_048_576;

  // --- data ---------------------------------------------------------------

  static ClientReport sample(String marker) {
    List<ClientReport.Mod> mods = List.of(
        new ClientReport.Mod("jei", "Just Enough Items", "15.56.0.205",
            "0123456789abcdef0123456789abcdef01234567"),
        new ClientReport.Mod("minecraft", "Minecraft", "1.20.1", ""),
        new ClientReport.Mod("x" + marker, "Marker " + marker, "1.0",
            "fedcba9876543210fedcba9876543210fedcba98"));
    List<ClientReport.Pack> packs = List.of(
        new ClientReport.Pack("file/BSP-Prefixes.zip", "BSP-Prefixes.zip",
            "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"),
        new ClientReport.Pack("programmer_art", "Programmer Art", ""));
    return new ClientReport(mods, packs, "Bliss-Shader-main.zip",
        true, false, "stone", "Ore Vision 32x.zip", 5.0);
  }

  private static String repeat(char c, int n) {
    return String.valueOf(c).repeat(n);
  }

  @GameTest(m_177046_ = EMPTY)
  public void a_report_reads_back_exactly_over_the_wire_and_as_text(GameTestHelper h) {
    ClientReport r = sample("a" + UUID.randomUUID().toString().substring(0, 8));
    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
    r.encode(buf);
    ClientReport back = ClientReport.decode(buf);
    h.m_246336_(back.equals(r), "over the wire: " + back);
    // And as text, for notices between servers.
    h.m_246336_(r.equals(ClientReport.fromText(r.toText())), "as text, for notices between servers");
    h.m_246336_(back.brightnessHigh() && !ClientReport.EMPTY.brightnessHigh(),
        "brightness 500 % is past the top; 100 % is not");
    h.m_246336_(ClientReport.fromText("not a report") == null, "rubbish text reads as nothing");
    h.m_177412_();
  }

  @GameTest(m_177046_ = EMPTY)
  public void a_report_is_bounded_and_one_past_its_bounds_is_refused(GameTestHelper h) {
    // Counts are cut to their bounds, not refused. Decoding still refuses a
    // packet that claims more than the bound.
    List<ClientReport.Mod> mods = new ArrayList<>();
    for (int i = 0; i < 1074; i++) {
      mods.add(new ClientReport.Mod(repeat('m', 200) + i, repeat('n', 300), repeat('v', 100), repeat('f', 40)));
    }
    List<ClientReport.Pack> packs = new ArrayList<>();
    for (int i = 0; i < 69; i++) packs.add(new ClientReport.Pack(repeat('p', 300), repeat('q', 300), repeat('f', 40)));

    ClientReport big = new ClientReport(mods, packs, repeat('s', 500), true, true, "", "", 1.0);
    h.m_246336_(big.mods().size() == 1024 && big.packs().size() == 64,
        "counts are cut to the bounds");
    // The whole report, as a login answer, still fits one.
    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
    big.encode(buf);
    h.m_246336_(buf.readableBytes() < LOGIN_ANSWER_LIMIT,
        "the largest report fits a login answer: " + buf.readableBytes() + " bytes");
    ClientReport back = ClientReport.decode(buf);
    h.m_246336_(back.mods().get(0).id().length() == 64 && back.shader().length() == 128,
        "long names are cut, not refused");

    // Decoding refuses a packet that claims more than the bound.
    FriendlyByteBuf bad = new FriendlyByteBuf(Unpooled.buffer());
    bad.m_130130_(1);
    bad.m_130130_(1025);
    boolean refused = false;
    try {
      ClientReport.decode(bad);
    } catch (RuntimeException e) {
      refused = true;
    }
    h.m_246336_(refused, "a packet claiming more mods than the bound is refused");
    h.m_177412_();
  }

  // --- the holder and the rules -------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void the_latest_report_is_kept_and_one_in_game_replaces_it_at_most_once_a_second(GameTestHelper h) {
    AtomicLong now = new AtomicLong(1_000_000L);
    ClientCheckService.useForTests(now::get);
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    try {
      ClientReport first = clean("b1");
      ClientCheckService.accept(h.m_177100_().m_7654_(), p.m_36316_(), first, List.of("forge", "jei", "minecraft"));
      ClientCheckService.Held held = ClientCheckService.report(p.m_20148_());
      h.m_246336_(held != null && held.report().equals(first)
              && held.forgeMods().equals(List.of("forge", "jei", "minecraft")),
          "the login's report and Forge's list are kept");

      // Reports arrive less than a second apart: ignored.
      ClientReport second = clean("b2");
      now.addAndGet(200);
      ClientCheckService.onReport(p, second);
      h.m_246336_(ClientCheckService.report(p.m_20148_()).report().equals(first),
          "a second report within a second is ignored");

      // A second later, the latest one is kept - and Forge's list stays
      // from the login.
      now.addAndGet(1_000);
      ClientCheckService.onReport(p, second);
      held = ClientCheckService.report(p.m_20148_());
      h.m_246336_(held.report().equals(second) && held.forgeMods().size() == 3,
          "a later one replaces it; Forge's list stays from the login");

      // One player's report is theirs.
      GameProfile other = new GameProfile(UUID.randomUUID(), "su_check_other");
      ClientCheckService.accept(h.m_177100_().m_7654_(), other, first, List.of());
      h.m_246336_(ClientCheckService.report(other.getId()) != null
              && ClientCheckService.report(p.m_20148_()).report().equals(second),
          "each player's report is their own");
      ClientCheckService.forget(other.getId());
    } finally {
      ClientCheckService.forget(p.m_20148_());
      ClientCheckService.useReal();
    }
    h.m_177412_();
  }

  /** A report the default rules let in, so tests change one thing at a time. */
  static ClientReport clean(String marker) {
    ClientReport r = sample(marker);
    return new ClientReport(r.mods(), r.packs(), "Bliss-Shader-main.zip", true, true, "", "", 1.0);
  }

  private static ClientReport with(ClientReport r, List<ClientReport.Mod> mods, List<ClientReport.Pack> packs,
      boolean stone, String stonePack, String shader, double brightness) {
    return new ClientReport(mods, packs, shader, true, stone, stone ? "" : "stone", stonePack, brightness);
  }

  private static List<ClientReport.Mod> plus(List<ClientReport.Mod> mods, ClientReport.Mod m) {
    List<ClientReport.Mod> out = new ArrayList<>(mods);
    out.add(m);
    return out;
  }

  private static List<ClientReport.Pack> plusPack(List<ClientReport.Pack> packs, ClientReport.Pack p) {
    List<ClientReport.Pack> out = new ArrayList<>(packs);
    out.add(p);
    return out;
  }

  /** Saves this world's check data and restores it, so tests never leak. */
  private record Saved(CheckRules network, CheckRules own, TrustedSetup networkSetup, TrustedSetup ownSetup,
      boolean useOwn) {

    static Saved of(MinecraftServer server) {
      CheckData d = CheckData.get(server);
      return new Saved(d.networkRules(), d.ownRules(), d.networkSetup(), d.ownSetup(), d.useOwn());
    }

    void restore(MinecraftServer server) {
      CheckData d = CheckData.get(server);
      d.setNetworkRules(network);
      d.setOwnRules(own);
      d.setNetworkSetup(networkSetup);
      d.setOwnSetup(ownSetup);
      d.setUseOwn(useOwn);
    }
  }

  // --- the verdict --------------------------------------------------------

  private static String sha(char c) {
    return repeat(c, 40);
  }

  @GameTest(m_177046_ = EMPTY)
  public void the_verdict_follows_every_rule(GameTestHelper h) {
    CheckRules rules = new CheckRules(
        List.of(CheckRules.word("xray"), CheckRules.word("freecam"),
            new CheckRules.Entry(CheckRules.Kind.MOD, "wurst", ""),
            new CheckRules.Entry(CheckRules.Kind.PACK, sha('c'), "Cave Glow 16x.zip")),
        List.of("xrayfix"),
        List.of(new CheckRules.Exempt("Lumen", "builder")),
        "You can't join with: <list>. Remove them and join again; ask staff if you think this is wrong.", 1).sanitised();
    ClientReport base = clean("c1");
    TrustedSetup setup = TrustedSetup.of(base, "SampleAdmin", 5);
    // The trusted setup itself is clean.
    h.m_246336_(Verdict.judge(base, List.of(), rules, setup, "Steve")
            .equals(new Verdict(List.of(), List.of(), List.of(), List.of(), false, List.of(), false))
            && Verdict.judge(base, List.of(), rules, setup, "Steve").flagCount() == 0,
        "the trusted setup itself is clean");

    // A word anywhere in a mod id refuses.
    Verdict word = Verdict.judge(with(base,
        plus(base.mods(), new ClientReport.Mod("advancedxrayforge", "Advanced XRay", "2.0", "")),
        base.packs(), true, "", "", 1.0), List.of(), rules, setup, "Steve");
    h.m_246336_(word.refused() && word.refuse().equals(List.of(new Verdict.Item("advancedxrayforge", Verdict.What.MOD))),
        "a word anywhere in a mod id refuses: " + word);

    // Whole words only: 'Free Cam' is not 'freecam'; in the name, 'freecam' is a word.
    Verdict byName = Verdict.judge(with(base, plus(base.mods(), new ClientReport.Mod("cam_tools", "Free Cam Plus", "1", "")),
        base.packs(), true, "", "", 1.0), List.of(), rules, null, "Steve");
    h.m_246336_(!byName.refused(), "words are whole: 'Free Cam' is not 'freecam'");
    Verdict nameWord = Verdict.judge(with(base, plus(base.mods(), new ClientReport.Mod("ft", "FreeCam Reloaded", "1", "")),
        base.packs(), true, "", "", 1.0), List.of(), rules, null, "Steve");
    h.m_246336_(nameWord.refused(), "a word in a mod's display name refuses");

    // The exact id refuses.
    Verdict exact = Verdict.judge(with(base, plus(base.mods(), new ClientReport.Mod("wurst", "W", "1", "")),
        base.packs(), true, "", "", 1.0), List.of(), rules, null, "Steve");
    h.m_246336_(exact.refuse().equals(List.of(new Verdict.Item("wurst", Verdict.What.MOD))), "an exact mod id refuses");

    // Allowed anyway beats a word.
    Verdict allowed = Verdict.judge(with(base, plus(base.mods(), new ClientReport.Mod("xrayfix", "X", "1", "")),
        base.packs(), true, "", "", 1.0), List.of(), rules, null, "Steve");
    h.m_246336_(!allowed.refused(), "allowed anyway beats a word");

    // Pack names do not follow the rename; the fingerprint does.
    Verdict pack = Verdict.judge(with(base, base.mods(),
        plusPack(base.packs(), new ClientReport.Pack("file/Renamed.zip", "Faithful 32x.zip", sha('c'))),
        true, "", "", 1.0), List.of(), rules, setup, "Steve");
    h.m_246336_(pack.refuse().equals(List.of(new Verdict.Item("Faithful 32x.zip", Verdict.What.PACK)))
            && pack.notTrustedPacks().equals(List.of("Faithful 32x.zip")),
        "a blocked fingerprint refuses whatever the pack is called, and it is not in the setup: " + pack);
    Verdict packWord = Verdict.judge(with(base, base.mods(),
        plusPack(base.packs(), new ClientReport.Pack("file/XRay Ultimate.zip", "XRay Ultimate.zip", sha('d'))),
        true, "", "", 1.0), List.of(), rules, null, "Steve");
    h.m_246336_(packWord.refused(), "a word in a pack's name refuses");

    // The stone test.
    Verdict stone = Verdict.judge(with(base, base.mods(), base.packs(), false, "Ore Vision 32x.zip", "", 1.0),
        List.of(), rules, null, "Steve");
    h.m_246336_(stone.refuse().equals(List.of(new Verdict.Item("Ore Vision 32x.zip", Verdict.What.STONE))),
        "a failed stone test refuses, naming the pack");

    // A shader name is judged by the same words.
    Verdict shader = Verdict.judge(with(base, base.mods(), base.packs(), true, "", "XRayShader.zip", 1.0),
        List.of(), rules, null, "Steve");
    h.m_246336_(shader.refuse().equals(List.of(new Verdict.Item("XRayShader.zip", Verdict.What.SHADER))),
        "a word in the shader's name refuses");

    // Exempt players are never refused, but show what would refuse.
    Verdict exempt = Verdict.judge(with(base, plus(base.mods(), new ClientReport.Mod("wurst", "W", "1", "")),
        base.packs(), true, "", "", 1.0), List.of(), rules, null, "lumen");
    h.m_246336_(exempt.exempt() && !exempt.refused() && exempt.refuse().size() == 1,
        "an exempt player is never refused; what would refuse still shows");

    // The flags: not trusted, file differs, brightness, forge's list.
    List<ClientReport.Mod> changed = new ArrayList<>();
    for (ClientReport.Mod m : base.mods()) {
      changed.add(m.id().equals("jei") ? new ClientReport.Mod("jei", m.name(), m.version(), sha('e')) : m);
    }
    changed.add(new ClientReport.Mod("xaerominimap", "Xaero's Minimap", "24.3.0", sha('f')));
    Verdict flags = Verdict.judge(with(base, changed, base.packs(), true, "", "", 5.0),
        List.of("forge", "hiddenmod"), rules, setup, "Steve");
    h.m_246336_(!flags.refused()
            && flags.notTrustedMods().equals(List.of("xaerominimap"))
            && flags.fileDiffers().equals(List.of("jei"))
            && flags.brightness()
            && flags.hidden().equals(List.of("forge", "hiddenmod"))
            && flags.flagCount() == 4,
        "flags without refusing: " + flags);
    // With no trusted setup, nothing is 'not trusted'.
    h.m_246336_(Verdict.judge(with(base, changed, base.packs(), true, "", "", 1.0), List.of(), rules, null, "Steve")
            .flagCount() == 0,
        "with no trusted setup nothing is 'not trusted'");

    h.m_246336_(Verdict.decode(flags.encode()).equals(flags)
            && Verdict.decode(stone.encode()).equals(stone),
        "verdicts round trip for notices");
    h.m_177412_();
  }

  // --- rules: limits, sanitising, encoding --------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void rules_keep_to_their_limits_and_round_trip(GameTestHelper h) {
    h.m_246336_(CheckRules.DEFAULTS.block().stream().map(CheckRules.Entry::value).toList()
            .equals(List.of("xray", "x-ray", "freecam", "baritone", "wurst", "meteor")),
        "the starting words (D122)");

    CheckRules odd = new CheckRules(
        List.of(CheckRules.word("  XRay "), CheckRules.word("xray"),
            new CheckRules.Entry(CheckRules.Kind.PACK, "not-a-sha", "x"),
            new CheckRules.Entry(CheckRules.Kind.PACK, sha('A'), "Pack\u0007")),
        List.of("Mod One", "mod one"),
        List.of(new CheckRules.Exempt("bad name!", ""), new CheckRules.Exempt("Lumen", "n")),
        "x".repeat(400), 3).sanitised();
    h.m_246336_(odd.block().size() == 2
            && odd.block().get(0).value().equals("xray")
            && odd.block().get(1).value().equals(sha('a')),
        "lower case, one each, packs by a 40-digit fingerprint: " + odd.block());
    h.m_246336_(odd.allowed().equals(List.of("mod one")) && odd.exempt().size() == 1 && odd.message().length() == 160,
        "names, exempt players and the message kept to their limits");
    h.m_246336_(new CheckRules(List.of(), List.of(), List.of(), " ", 0).sanitised().message()
            .equals("You can't join with: <list>. Remove them and join again; ask staff if you think this is wrong."),
        "an empty message is the default one");

    h.m_246336_(CheckRules.decode(odd.encode()).equals(odd) && CheckRules.load(odd.save()).equals(odd),
        "encoded and saved, they round trip");

    TrustedSetup t = TrustedSetup.of(sample("r1"), "SampleAdmin", 1234);
    h.m_246336_(t.equals(TrustedSetup.fromJson(t.toJson())) && t.equals(TrustedSetup.fromJson(t.toFileJson()))
            && TrustedSetup.fromJson("{nope") == null,
        "the setup's JSON round trips");
    h.m_177412_();
  }

  // --- refusal, logging, listing ------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void a_refusal_names_what_to_remove_and_is_logged_and_listed(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    Saved saved = Saved.of(server);
    AtomicLong now = new AtomicLong(System.currentTimeMillis());
    ClientCheckService.useForTests(now::get);
    ClientCheckService.clearRefusalsForTests();
    try {
      CheckData.get(server).setUseOwn(false);
      ClientCheckService.setRules(server, CheckRules.DEFAULTS);
      ClientReport base = clean("d1");
      // A freecam mod and an x-ray pack.
      ClientReport bad = with(base, plus(base.mods(), new ClientReport.Mod("freecam", "Freecam", "1.2", "")),
          base.packs(), false, "Ore Vision 32x.zip", "", 1.0);
      GameProfile who = new GameProfile(UUID.randomUUID(), "su_check_bad");
      Component why = ClientCheckService.accept(server, who, bad, List.of());
      String text = why == null ? "" : why.getString();
      h.m_246336_(text.startsWith("You can't join with:")
              && text.contains("freecam") && text.contains("Ore Vision 32x.zip")
              && text.contains("Remove them and join again; ask staff if you think this is wrong."),
          "the refusal lists what to remove: " + text);
      h.m_246336_(ClientCheckService.report(who.getId()) == null, "a refused player's report is not kept");

      // Listed for today.
      List<ClientCheckService.Refusal> today = ClientCheckService.refusedToday();
      h.m_246336_(today.size() == 1 && today.get(0).name().equals("su_check_bad")
              && today.get(0).reason().equals("freecam (mod), Ore Vision 32x.zip (see-through stone)"),
          "listed for today: " + today);

      // Logged as one Action Log entry, under the 'Client check' actor.
      LogEntry e = ActionLog.recent(server, 5, false, List.of("check")).get(0);
      h.m_246336_(e.actor().equals("Client check")
              && e.text().equals("refused su_check_bad: freecam (mod), Ore Vision 32x.zip (see-through stone)"),
          "and in the Action Log: " + e);
      // Players' copy leaves it out.
      h.m_246336_(LogSync.view(server).rows().stream().noneMatch(r -> r.kind().equals("check")),
          "players' copy of the log leaves client-check entries out (D142)");

      // A clean report lets the player in.
      h.m_246336_(ClientCheckService.accept(server, new GameProfile(UUID.randomUUID(), "su_check_ok"), base, List.of()) == null,
          "a clean report lets the player in");

      // No <list> in the message: the list follows it.
      String noList = ClientCheckService.refusal("Not with that.",
          List.of(new Verdict.Item("wurst", Verdict.What.MOD))).getString();
      h.m_246336_(noList.startsWith("Not with that.") && noList.contains("wurst"),
          "a message without <list> gets the list after it: " + noList);

      // Only today's refusals are shown: a refusal from two days ago is not.
      now.addAndGet(-172_800_000L);
      ClientCheckService.accept(server, new GameProfile(UUID.randomUUID(), "su_check_old"), bad, List.of());
      now.addAndGet(172_800_000L);
      h.m_246336_(ClientCheckService.refusedToday().size() == 1, "a refusal from two days ago is not today's");
    } finally {
      ClientCheckService.useReal();
      ClientCheckService.clearRefusalsForTests();
      saved.restore(server);
    }
    h.m_177412_();
  }

  // --- kicks in game ------------------------------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void a_pack_switched_on_in_game_kicks_but_a_newly_blocked_mod_does_not(GameTestHelper h) {
    MinecraftServer server = h.m_177100_().m_7654_();
    Saved saved = Saved.of(server);
    AtomicLong now = new AtomicLong(5_000_000L);
    ServerPlayer p = TestPlayers.mockServerPlayer(h);
    Map<UUID, String> kicked = new HashMap<>();
    ClientCheckService.useForTests(now::get, () -> List.of(p),
        (who, reason) -> kicked.put(who.m_20148_(), reason.getString()), null);
    try {
      CheckData.get(server).setUseOwn(false);
      ClientCheckService.setRules(server, CheckRules.DEFAULTS);

      // A brightness past the top is told at join.
      ClientReport base = clean("e1");
      ClientCheckService.accept(server, p.m_36316_(), with(base, base.mods(), base.packs(), true, "", "", 5.0), List.of());
      ClientCheckService.onLoggedIn(p);
      h.m_246336_(ClientCheckService.toldBright(p.m_20148_()), "a brightness past the top is told at join (D133)");

      // Blocking a mod someone online has flags them and kicks nobody.
      CheckRules withMarker = new CheckRules(
          plusEntry(CheckRules.DEFAULTS.block(), new CheckRules.Entry(CheckRules.Kind.MOD, base.mods().get(2).id(), "")),
          List.of(), List.of(),
          "You can't join with: <list>. Remove them and join again; ask staff if you think this is wrong.", 0);
      ClientCheckService.setRules(server, withMarker);
      ClientCheckService.Held held = ClientCheckService.report(p.m_20148_());
      h.m_246336_(kicked.isEmpty() && held.verdict().refuse().size() == 1,
          "blocking a mod someone online has flags them and kicks nobody (D139): " + held.verdict());

      // Their next report, with the same mod, still does not kick.
      now.addAndGet(5_000);
      ClientCheckService.onReport(p, base);
      h.m_246336_(kicked.isEmpty(), "their next report, with the same mod, still does not kick");

      // Switching a pack on in game kicks, naming only what is new.
      now.addAndGet(5_000);
      ClientCheckService.onReport(p, with(base, base.mods(),
          plusPack(base.packs(), new ClientReport.Pack("file/XRay.zip", "XRay.zip", sha('9'))), true, "", "", 1.0));
      String why = kicked.get(p.m_20148_());
      h.m_246336_(why != null && why.contains("XRay.zip") && !why.contains(base.mods().get(2).id()),
          "a blocked pack switched on in game kicks, naming only the new thing (D127): " + why);
    } finally {
      ClientCheckService.forget(p.m_20148_());
      ClientCheckService.useReal();
      ClientCheckService.clearRefusalsForTests();
      saved.restore(server);
    }
    h.m_177412_();
  }

  private static List<CheckRules.Entry> plusEntry(List<CheckRules.Entry> b, CheckRules.Entry e) {
    List<CheckRules.Entry> out = new ArrayList<>(b);
    out.add(e);
    return out;
  }

  // --- the trusted setup and its file ------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void trust_my_setup_judges_everyone_again_and_writes_the_file(GameTestHelper h) throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    Saved saved = Saved.of(server);
    AtomicLong now = new AtomicLong(System.currentTimeMillis());
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    ServerPlayer player = TestPlayers.mockServerPlayer(h);
    Path dir = Files.createTempDirectory("su_check");
    ClientCheckService.useForTests(now::get, () -> List.of(admin, player),
        (who, reason) -> h.m_177284_("nobody is kicked by trusting a setup"), dir);
    try {
      CheckData d = CheckData.get(server);
      d.setUseOwn(false);
      d.setNetworkSetup(null);

      ClientReport mine = clean("f1");
      ClientReport theirs = with(mine,
          plus(mine.mods(), new ClientReport.Mod("xaerominimap", "Xaero's Minimap", "24.3.0", sha('7'))),
          mine.packs(), true, "", "", 1.0);
      ClientCheckService.accept(server, admin.m_36316_(), mine, List.of());
      ClientCheckService.accept(server, player.m_36316_(), theirs, List.of());
      // No setup yet: nothing is 'not trusted'.
      h.m_246336_(ClientCheckService.report(player.m_20148_()).verdict().flagCount() == 0, "no setup, nothing flagged");

      // The admin trusts their own setup: everyone online is judged again.
      h.m_246336_(ClientCheckService.trust(server, admin), "TRUST MY SETUP takes the admin's report");
      TrustedSetup t = ClientCheckService.setup(server);
      h.m_246336_(t != null && t.takenBy().equals(admin.m_36316_().getName()) && t.mods().equals(mine.mods()),
          "the setup is the admin's client");
      h.m_246336_(ClientCheckService.report(player.m_20148_()).verdict().notTrustedMods().equals(List.of("xaerominimap")),
          "everyone online is judged again at once (D141)");

      // The file was written; reading it changes nothing while it is no newer.
      h.m_246336_(Files.isRegularFile(dir.resolve("trusted_setup.json")), "and the file is written (D132)");
      h.m_246336_(ClientCheckService.readFile(server) == ClientCheckService.FileResult.OLDER,
          "the same file read back is not newer");

      // A staff drop that is newer is taken, and the holders are judged again.
      TrustedSetup newer = new TrustedSetup(t.takenAtMs() + 60_000, "OtherAdmin", theirs.mods(), theirs.packs(), "", 0);
      Files.writeString(dir.resolve("trusted_setup.json"), newer.toFileJson());
      h.m_246336_(ClientCheckService.readFile(server) == ClientCheckService.FileResult.LOADED
              && ClientCheckService.setup(server).takenBy().equals("OtherAdmin")
              && ClientCheckService.report(player.m_20148_()).verdict().notTrustedMods().isEmpty(),
          "a newer file dropped in is taken and everyone judged again");

      // A broken file changes nothing.
      Files.writeString(dir.resolve("trusted_setup.json"), "not json");
      h.m_246336_(ClientCheckService.readFile(server) == ClientCheckService.FileResult.BAD, "a broken file changes nothing");

      // No report means nothing to trust.
      ServerPlayer nobody = TestPlayers.mockServerPlayer(h);
      h.m_246336_(!ClientCheckService.trust(server, nobody), "no report, nothing to trust");
    } finally {
      ClientCheckService.forget(admin.m_20148_());
      ClientCheckService.forget(player.m_20148_());
      ClientCheckService.useReal();
      saved.restore(server);
      Files.deleteIfExists(dir.resolve("trusted_setup.json"));
      Files.deleteIfExists(dir);
    }
    h.m_177412_();
  }

  // --- network rules and a server's own rules ----------------------

  @GameTest(m_177046_ = EMPTY)
  public void network_rules_are_shared_and_a_server_may_keep_its_own(GameTestHelper h) throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    Saved saved = Saved.of(server);
    MemoryBackend db = new MemoryBackend();
    Storage alpha = Storage.startWith(server, db, "alpha");
    alpha.drain();
    Storage.useForTests(alpha);
    try {
      CheckData.get(server).setUseOwn(false);

      // Network rules: saved and announced.
      CheckRules net1 = ClientCheckService.setRules(server,
          CheckRules.DEFAULTS.withBlock(plusEntry(CheckRules.DEFAULTS.block(), CheckRules.word("killaura"))));
      alpha.drain();
      h.m_246336_(db.loadCheckRules().equals(net1)
              && db.fetchNoticesAfter(0, 50).stream().anyMatch(n -> n.kind().equals("check_rules")),
          "the network's rules are saved and announced");

      // An older copy changes nothing.
      ClientCheckService.applyRules(server, CheckRules.DEFAULTS.withRevision(net1.revision() - 1));
      h.m_246336_(ClientCheckService.rules(server).equals(net1), "an older copy changes nothing");

      // Using this server's own rules starts as a copy; changes stay here.
      ClientCheckService.setUseOwn(server, true);
      h.m_246336_(ClientCheckService.rules(server).equals(net1), "own rules start as a copy of the network's (D134)");
      CheckRules own = ClientCheckService.setRules(server, net1.withBlock(List.of(CheckRules.word("minimap"))));
      alpha.drain();
      h.m_246336_(ClientCheckService.rules(server).equals(own) && db.loadCheckRules().equals(net1),
          "changes stay on this server");

      // The network's copy underneath stays up to date; switching back uses it.
      CheckRules newer = CheckRules.DEFAULTS.withRevision(own.revision() + 10);
      ClientCheckService.applyRules(server, newer);
      h.m_246336_(ClientCheckService.rules(server).equals(own) && CheckData.get(server).networkRules().equals(newer),
          "the network's copy is kept up to date underneath");
      ClientCheckService.setUseOwn(server, false);
      h.m_246336_(ClientCheckService.rules(server).equals(newer), "switched back, the network's rules are in force");
    } finally {
      Storage.useForTests(null);
      alpha.close();
      saved.restore(server);
    }
    h.m_177412_();
  }

  // --- the other servers' players and a kick from them --------------------

  @GameTest(m_177046_ = EMPTY)
  public void other_servers_players_show_and_a_staff_kick_reaches_them(GameTestHelper h) throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    MemoryBackend db = new MemoryBackend();
    Storage alpha = Storage.startWith(server, db, "alpha");
    alpha.drain();
    Storage.useForTests(alpha);
    ServerPlayer here = TestPlayers.mockServerPlayer(h);
    Map<UUID, String> kicked = new HashMap<>();
    ClientCheckService.useForTests(System::currentTimeMillis, () -> List.of(here),
        (who, reason) -> kicked.put(who.m_20148_(), reason.getString()), null);
    UUID remote = UUID.randomUUID();
    try {
      // Beta's list arrives; a row with their report.
      ClientReport r = clean("g1");
      Verdict v = new Verdict(List.of(), List.of("xaerominimap"), List.of(), List.of(), true, List.of(), false);
      String payload = String.join("\n", "beta", remote.toString(), "Kat_Miner", "123",
          v.encode(), r.toText(), "forge,jei");
      alphaNotice(alpha, "check_report", payload);

      ClientCheckService.Row row = ClientCheckService.find(remote);
      h.m_246336_(row != null && row.server().equals("beta") && row.held().verdict().equals(v)
              && row.held().report().equals(r),
          "another server's player shows with their report");
      h.m_246336_(ClientCheckService.players(server).stream().anyMatch(x -> x.held().id().equals(remote)),
          "and in the network's list");

      // A staff kick for them is sent on to their server.
      h.m_246336_(ClientCheckService.kickByStaff(server, null, remote, "Please remove the minimap mod and join again."),
          "a staff kick for them is sent on");
      alpha.drain();
      h.m_246336_(db.fetchNoticesAfter(0, 50).stream()
              .anyMatch(n -> n.kind().equals("check_kick") && n.payload().startsWith(remote.toString())),
          "as a notice to their server");

      // When their list no longer has them, they are gone from the tab.
      alphaNotice(alpha, "check_present", "beta\n");
      h.m_246336_(ClientCheckService.find(remote) == null, "gone when their server's list no longer has them");

      // A kick from another server reaches a player here: local kick, the
      // staff wording, the reason under it.
      ClientCheckService.accept(server, here.m_36316_(), r, List.of());
      alphaNotice(alpha, "check_kick", here.m_20148_() + "\nBye §cnow");
      String why = kicked.get(here.m_20148_());
      h.m_246336_(why != null && (why.startsWith("message.bsp_server_utilities.check.removed_by_staff")
              || why.startsWith("Removed by staff")),
          "a kick from another server reaches a player here: " + why);
      h.m_246336_(why.endsWith("\nBye now"),
          "the reason under it, without formatting codes: " + why.replace('\n', '|'));
    } finally {
      ClientCheckService.forget(here.m_20148_());
      ClientCheckService.forget(remote);
      ClientCheckService.useReal();
      Storage.useForTests(null);
      alpha.close();
    }
    h.m_177412_();
  }

  private static void alphaNotice(Storage s, String kind, String payload) {
    StorageBackend.Notice n = new StorageBackend.Notice(0, UUID.randomUUID().toString(), System.currentTimeMillis(),
        "beta", kind, payload);
    s.deliverForTests(n);
  }

  // --- the tab: who may act and the actions -------------------------------

  @GameTest(m_177046_ = EMPTY)
  public void the_clients_tab_shows_the_network_and_only_admins_act(GameTestHelper h) throws Exception {
    MinecraftServer server = h.m_177100_().m_7654_();
    Saved saved = Saved.of(server);
    ServerPlayer admin = TestPlayers.mockServerPlayer(h);
    ServerPlayer other = TestPlayers.mockServerPlayer(h);
    Map<UUID, String> kicked = new HashMap<>();
    Path dir = Files.createTempDirectory("su_tab");
    ClientCheckService.useForTests(System::currentTimeMillis, () -> List.of(admin, other),
        (who, reason) -> kicked.put(who.m_20148_(), reason.getString()), dir);
    server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
    try {
      CheckData d = CheckData.get(server);
      d.setUseOwn(false);
      d.setNetworkSetup(null);
      ClientCheckService.setRules(server, CheckRules.DEFAULTS);

      // The gate: a non-admin changes nothing.
      ClientReport mine = clean("t1");
      ClientReport theirs = with(mine,
          plus(mine.mods(), new ClientReport.Mod("xaerominimap", "Xaero's Minimap", "24.3.0", sha('7'))),
          mine.packs(), true, "", "", 1.0);
      ClientCheckService.accept(server, admin.m_36316_(), mine, List.of());
      ClientCheckService.accept(server, other.m_36316_(), theirs, List.of());
      CheckRules before = ClientCheckService.rules(server);
      h.m_246336_(!ClientsAdmin.apply(other, new AdminClientsEditPacket(AdminClientsEditPacket.Action.RULES,
              AdminClientsEditPacket.NOBODY, CheckRules.DEFAULTS.withBlock(List.of()).encode(), ""))
              && ClientCheckService.rules(server).equals(before),
          "a player who may not edit changes nothing");

      // The data for a picked player: their report, everyone's rows, the setup.
      ClientsAdmin.apply(admin, new AdminClientsEditPacket(AdminClientsEditPacket.Action.SELECT, other.m_20148_(), "", ""));
      AdminClientsPacket p = ClientsAdmin.packet(server, admin.m_20148_(), "");
      h.m_246336_(p.detail() != null && p.detail().id().equals(other.m_20148_()) && p.detail().report().equals(theirs)
              && p.rows().size() == 2 && p.setup() == null,
          "the picked player's report and everyone's rows: " + p.rows());
      // Round trips over the wire.
      FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      p.encode(buf);
      h.m_246336_(AdminClientsPacket.decode(buf).equals(p), "the tab's data round trips");
      FriendlyByteBuf eb = new FriendlyByteBuf(Unpooled.buffer());
      AdminClientsEditPacket edit = new AdminClientsEditPacket(AdminClientsEditPacket.Action.BLOCK_PACK,
          other.m_20148_(), sha('c'), "Cave Glow 16x.zip");
      edit.encode(eb);
      h.m_246336_(AdminClientsEditPacket.decode(eb).equals(edit), "and the tab's actions");

      // TRUST MY SETUP from the tab judges the other player again.
      ClientsAdmin.apply(admin, AdminClientsEditPacket.of(AdminClientsEditPacket.Action.TRUST));
      p = ClientsAdmin.packet(server, admin.m_20148_(), "");
      AdminClientsPacket.PlayerRow row = p.rows().stream().filter(r -> r.id().equals(other.m_20148_())).findFirst().orElseThrow();
      h.m_246336_(p.setup() != null && p.setup().takenBy().equals(admin.m_36316_().getName())
              && row.flags() == 1 && !row.blocked(),
          "TRUST MY SETUP: the other player now has one flag");
      // Flagged rows come first.
      h.m_246336_(p.rows().get(0).id().equals(other.m_20148_()), "flagged players first");

      // BLOCK adds the mod to the rules: marked blocked, never kicked.
      ClientsAdmin.apply(admin, new AdminClientsEditPacket(AdminClientsEditPacket.Action.BLOCK_MOD,
          other.m_20148_(), "xaerominimap", ""));
      row = ClientsAdmin.packet(server, admin.m_20148_(), "").rows().stream()
          .filter(r -> r.id().equals(other.m_20148_())).findFirst().orElseThrow();
      h.m_246336_(ClientCheckService.rules(server).block().contains(new CheckRules.Entry(CheckRules.Kind.MOD, "xaerominimap", ""))
              && row.blocked() && kicked.isEmpty(),
          "BLOCK adds the mod, marks them blocked and kicks nobody (D139)");

      // A pack without a usable fingerprint cannot be blocked.
      int n = ClientCheckService.rules(server).block().size();
      ClientsAdmin.apply(admin, new AdminClientsEditPacket(AdminClientsEditPacket.Action.BLOCK_PACK, other.m_20148_(), "nope", "x"));
      h.m_246336_(ClientCheckService.rules(server).block().size() == n, "a pack without a fingerprint cannot be blocked");

      // This server's own rules, from the tab.
      ClientsAdmin.apply(admin, new AdminClientsEditPacket(AdminClientsEditPacket.Action.USE_OWN,
          AdminClientsEditPacket.NOBODY, "true", ""));
      ClientsAdmin.apply(admin, new AdminClientsEditPacket(AdminClientsEditPacket.Action.RULES,
          AdminClientsEditPacket.NOBODY, CheckRules.DEFAULTS.withBlock(List.of(CheckRules.word("minimap"))).encode(), ""));
      h.m_246336_(ClientCheckService.useOwn(server)
              && ClientCheckService.rules(server).block().equals(List.of(CheckRules.word("minimap")))
              && !d.networkRules().block().equals(List.of(CheckRules.word("minimap"))),
          "this server's own rules from the tab");

      // Export writes the file; Kick sends the given message to the player.
      ClientsAdmin.apply(admin, AdminClientsEditPacket.of(AdminClientsEditPacket.Action.EXPORT));
      h.m_246336_(Files.isRegularFile(dir.resolve("trusted_setup.json")), "EXPORT writes the file");
      ClientsAdmin.apply(admin, new AdminClientsEditPacket(AdminClientsEditPacket.Action.KICK, other.m_20148_(),
          "Please remove the minimap mod.", ""));
      String why = kicked.get(other.m_20148_());
      h.m_246336_(why != null && why.endsWith("Please remove the minimap mod."), "KICK with the typed reason: " + why);
    } finally {
      server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
      ClientCheckService.forget(admin.m_20148_());
      ClientCheckService.forget(other.m_20148_());
      ClientsAdmin.forget(admin.m_20148_());
      ClientCheckService.useReal();
      ClientCheckService.clearRefusalsForTests();
      saved.restore(server);
      Files.deleteIfExists(dir.resolve("trusted_setup.json"));
      Files.deleteIfExists(dir);
    }
    h.m_177412_();
  }
}
