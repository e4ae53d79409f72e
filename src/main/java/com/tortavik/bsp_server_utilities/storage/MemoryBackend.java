/*
 * Keeps every stored record in the fields and collections of one object, so the data lasts only as
 * long as that instance. Most operations are synchronized methods that first call check(), which
 * throws while the outage flag set through setFailing is on, so tests can make the store behave
 * like an unreachable database. Single records such as rules and settings sit in nullable fields
 * that each save replaces. Notices, bans, logs, steals, chat lines, rooms and seen rows live in
 * lists or maps, each with its own rules for ids, duplicates and ordering. The talk methods also
 * call check(), are not synchronized, and forward to a TalkTable that tests can also reach through
 * talkTable(); public fields and count methods let tests inspect contents and inject failures.
 */
package com.tortavik.bsp_server_utilities.storage;

import com.tortavik.bsp_server_utilities.access.StaffData;
import com.tortavik.bsp_server_utilities.access.StaffGroups;
import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.check.CheckRules;
import com.tortavik.bsp_server_utilities.check.TrustedSetup;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.despawn.DespawnSettings;
import com.tortavik.bsp_server_utilities.log.LogEntry;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.players.PlayersSettings;
import com.tortavik.bsp_server_utilities.rules.Agreement;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.support.SupportSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** In-memory {@link StorageBackend} with hooks for tests. */
public final class MemoryBackend implements StorageBackend {

    /**
     * Notices in publish order, which is also ascending id order because ids come from nextId at
     * insert time.
     */
    private final List<Notice> notices = new ArrayList<>();
    /**
     * Starts at 1, so the first notice gets id 1. Pruning never lowers it, so ids are not reused.
     */
    private long nextId = 1;

    /**
     * No setup is needed because every collection is created with the object; init only honours
     * the outage flag.
     */
    @Override public synchronized void init() throws Exception {
        check();
    }

    /**
     * Any id carried by the argument is ignored. The notice is rebuilt with a fresh id, so after
     * three publishes the next one returns 4.
     */
    @Override public synchronized long publish(Notice n) throws Exception {
        check();
        long id = nextId++;
        notices.add(new Notice(id, n.uid(), n.createdAt(), n.source(), n.kind(), n.payload()));
        return id;
    }

    /**
     * Scans the whole list in ascending id order and keeps ids strictly greater than id until
     * limit is reached. With ids 1 to 5, id 2 and limit 2, the result is 3 and 4. A limit of 0 or
     * less returns an empty list.
     */
    @Override public synchronized List<Notice> fetchNoticesAfter(long id, int limit) throws Exception {
        check();
        List<Notice> out = new ArrayList<>();
        for (Notice n : notices) {
            if (n.id() > id && out.size() < limit) out.add(n);
        }
        return out;
    }

    @Override public synchronized long latestNoticeId() throws Exception {
        check();
        // Read from the counter rather than the list, so it still reports the highest id ever
        // issued after pruning empties the list. It returns 0 before any publish.
        return nextId - 1;
    }

    @Override public synchronized int pruneNotices(long beforeMs) throws Exception {
        check();
        int before = notices.size();
        // Only notices created strictly before beforeMs go. The result is the size difference,
        // which is the number removed.
        notices.removeIf(n -> n.createdAt() < beforeMs);
        return before - notices.size();
    }

    /**
     * Skips check(), so a test can still count notices while the outage flag is on.
     */
    public synchronized int noticeCount() {
        return notices.size();
    }

    /**
     * Stays null until the first saveRules, so loadRules returns null on a fresh backend.
     */
    private @Nullable RuleSet rules;

    /**
     * While on, every method that calls check() throws before it touches any data.
     */
    public synchronized void setFailing(boolean on) {
        this.failing = on;
    }

    private void check() throws Exception {
        if (failing) throw new Exception("database down (test)");
    }

    @Override public synchronized @Nullable RuleSet loadRules() throws Exception {
        check();
        return rules;
    }

    @Override public synchronized void saveRules(RuleSet r) throws Exception {
        check();
        this.rules = r;
    }

    private final Map<UUID, Agreement> agreements = new HashMap<>();

    @Override public synchronized @Nullable Agreement loadAgreement(UUID player) throws Exception {
        check();
        return agreements.get(player);
    }

    @Override public synchronized void saveAgreement(UUID player, @Nullable Agreement a) throws Exception {
        check();
        // Saving null deletes the player's agreement, so loadAgreement then returns null and
        // countAgreed stops counting that player.
        if (a == null) agreements.remove(player);
        else agreements.put(player, a);
    }

    @Override public synchronized int countAgreed(int version) throws Exception {
        check();
        // Counts agreements at or above the given version. With stored versions 1, 2 and 3 and
        // version 2, the result is 2.
        return (int) agreements.values().stream().filter(a -> a.version() >= version).count();
    }

    private @Nullable StaffGroups staffGroups;

    @Override public synchronized @Nullable StaffGroups loadStaffGroups() throws Exception {
        check();
        return staffGroups;
    }

    @Override public synchronized void saveStaffGroups(StaffGroups groups) throws Exception {
        check();
        this.staffGroups = groups;
    }

    private @Nullable SetupState setupState;

    @Override public synchronized @Nullable SetupState loadSetupState() throws Exception {
        check();
        return setupState;
    }

    @Override public synchronized void saveSetupState(SetupState state) throws Exception {
        check();
        this.setupState = state;
    }

    /**
     * Insertion order is the order players were first inserted. playerByName relies on it, and
     * playerCounts' stable sort keeps it for players with equal times.
     */
    private final java.util.Map<java.util.UUID, com.tortavik.bsp_server_utilities.players.Joined> players =
            new java.util.LinkedHashMap<>();

    @Override public synchronized boolean insertPlayer(com.tortavik.bsp_server_utilities.players.Joined j) throws Exception {
        check();
        // The first record for an id is kept. A later insert under a different name only renames
        // it and keeps the original id, atMs and server. Stored "Alex" at 100 plus an insert of
        // "Bo" at 200 leaves "Bo" at 100 and returns false. The name check is case-sensitive, so
        // "alex" also renames.
        var old = players.putIfAbsent(j.id(), j);
        if (old != null && !old.name().equals(j.name())) {
            players.put(j.id(), new com.tortavik.bsp_server_utilities.players.Joined(
                    old.id(), j.name(), old.atMs(), old.server()));
        }
        return old == null;
    }

    @Override public synchronized @Nullable com.tortavik.bsp_server_utilities.players.Joined playerByName(String name) throws Exception {
        check();
        // Matches names ignoring case and returns the earliest inserted match, or null.
        return players.values().stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public synchronized com.tortavik.bsp_server_utilities.players.PlayerCounts playerCounts(long sinceMs, int limit) throws Exception {
        check();
        List<com.tortavik.bsp_server_utilities.players.Joined> all = new ArrayList<>(players.values());
        // Sorts all players newest first by atMs.
        all.sort((a, b) -> Long.compare(b.atMs(), a.atMs()));
        // Returns the total count of all players, the ones joined at or after sinceMs capped at
        // limit, and the newest joiner (null when empty). Joins at 10, 30 and 20 with sinceMs 15
        // and limit 5 give total 3, list [30, 20] and newest 30.
        return new com.tortavik.bsp_server_utilities.players.PlayerCounts(all.size(),
                all.stream().filter(p -> p.atMs() >= sinceMs).limit(limit).toList(),
                all.isEmpty() ? null : all.get(0));
    }

    private @Nullable com.tortavik.bsp_server_utilities.serverimages.ServerImageSet serverImages;
    /**
     * Image bytes keyed by image id, kept separate from the set that lists those ids.
     */
    private final java.util.Map<String, byte[]> serverImageBytes = new java.util.HashMap<>();

    @Override public synchronized @Nullable com.tortavik.bsp_server_utilities.serverimages.ServerImageSet loadServerImages() throws Exception {
        check();
        return serverImages;
    }

    @Override public synchronized void saveServerImages(com.tortavik.bsp_server_utilities.serverimages.ServerImageSet set, java.util.Map<String, byte[]> bytes) throws Exception {
        check();
        // Bytes are copied only for ids not yet stored, so existing bytes for an id are kept even
        // if new ones are supplied. Cloning stops later changes to the caller's arrays from
        // reaching the store.
        bytes.forEach((id, png) -> serverImageBytes.putIfAbsent(id, png.clone()));
        // Runs after the copy, so bytes whose id is absent from the new set are dropped. Stored a
        // and b, set ids b and c, with bytes given for c, leaves b and c.
        serverImageBytes.keySet().retainAll(set.ids());
        this.serverImages = set;
    }

    /**
     * One snapshot per server name; each save replaces the previous one for that name.
     */
    private final Map<String, WebServer> webServers = new java.util.HashMap<>();

    @Override public synchronized void saveWebServer(String server, long atMs, String snapshot) throws Exception {
        check();
        webServers.put(server, new WebServer(server, atMs, snapshot));
    }

    // Keyed by uid in insertion order; the first line with a uid is kept.
    private final java.util.LinkedHashMap<String, WebChat> webChat = new java.util.LinkedHashMap<>();

    /** Stored bans, lift and edit stamps included. */
    public final java.util.List<Ban> bans = new java.util.ArrayList<>();

    @Override public synchronized java.util.List<Ban> loadActiveBans(long now) throws Exception {
        check();
        // Which bans count as active is decided by Ban.activeAt; lifted and expired entries stay
        // in the list.
        return bans.stream().filter(b -> b.activeAt(now)).toList();
    }

    @Override public synchronized long insertBan(Ban b) throws Exception {
        check();
        // The id is the list size plus one, so ids run 1, 2, 3 while entries are only appended
        // here.
        long id = bans.size() + 1L;
        // Keeps the caller's ban details but starts with lift time 0, an empty lifter and edit
        // time 0, whatever the argument held.
        bans.add(new Ban(id, b.player(), b.name(), b.reason(), b.note(), b.by(), b.atMs(), b.untilMs(),
                0L, "", 0L));
        return id;
    }

    @Override public synchronized boolean liftBan(long id, String by, long at) throws Exception {
        check();
        for (int i = 0; i < bans.size(); i++) {
            Ban b = bans.get(i);
            // A lift time of 0 marks an unlifted ban. An unknown id or a second lift falls through
            // and returns false.
            if (b.id() == id && b.liftedAt() == 0L) {
                // Replaces the entry in place with the lift time and lifter set, keeping the edit
                // time.
                bans.set(i, new Ban(b.id(), b.player(), b.name(), b.reason(), b.note(), b.by(), b.atMs(),
                        b.untilMs(), at, by, b.editedAt()));
                return true;
            }
        }
        return false;
    }

    @Override public synchronized boolean editBan(long id, long untilMs, String reason, String note, long at) throws Exception {
        check();
        for (int i = 0; i < bans.size(); i++) {
            Ban b = bans.get(i);
            // Only unlifted bans can be edited; an unknown or lifted id returns false.
            if (b.id() == id && b.liftedAt() == 0L) {
                // Replaces expiry, reason and note and stamps the edit time. Player, name, issuer
                // and start time are kept.
                bans.set(i, new Ban(b.id(), b.player(), b.name(), reason, note, b.by(), b.atMs(), untilMs,
                        0L, "", at));
                return true;
            }
        }
        return false;
    }

    /**
     * Skips check(), so tests can look up a ban while the outage flag is on; returns null for an
     * unknown id.
     */
    @Override public synchronized @Nullable Ban ban(long id) {
        return bans.stream().filter(b -> b.id() == id).findFirst().orElse(null);
    }

    /**
     * Grows with every saveWebItems call, so tests can see each export in order.
     */
    public final java.util.List<WebItemsExport> webItems = new java.util.ArrayList<>();
    /**
     * Holds only the parts from the most recent save.
     */
    public final java.util.List<byte[]> webItemParts = new java.util.ArrayList<>();

    @Override public synchronized void saveWebItems(WebItemsExport export, java.util.List<byte[]> parts) throws Exception {
        check();
        webItems.add(export);
        // Cleared before refilling, so parts from an earlier export do not mix with the latest
        // one.
        webItemParts.clear();
        webItemParts.addAll(parts);
    }

    @Override public synchronized void saveWebChat(java.util.List<WebChat> lines) throws Exception {
        check();
        // The first line seen for a uid is kept; later lines with that uid are ignored even if
        // their content differs.
        lines.forEach(l -> webChat.putIfAbsent(l.uid(), l));
    }

    /**
     * Returns a copy in first-receipt order and skips check(), so it also works during a simulated
     * outage.
     */
    public synchronized java.util.List<WebChat> webChat() {
        return new java.util.ArrayList<>(webChat.values());
    }

    @Override public synchronized java.util.List<WebServer> loadWebServers() throws Exception {
        check();
        // A copy of the map values, so the order follows HashMap iteration and is unspecified.
        return new java.util.ArrayList<>(webServers.values());
    }

    @Override public synchronized byte @Nullable [] loadServerImage(String id) throws Exception {
        check();
        byte[] png = serverImageBytes.get(id);
        // A clone is returned so callers cannot alter the stored bytes; an unknown id gives null.
        return png == null ? null : png.clone();
    }

    private @Nullable PlayersSettings playersSettings;

    @Override public synchronized @Nullable PlayersSettings loadPlayersSettings() throws Exception {
        check();
        return playersSettings;
    }

    @Override public synchronized void savePlayersSettings(PlayersSettings settings) throws Exception {
        check();
        this.playersSettings = settings;
    }

    private @Nullable SupportSettings supportSettings;

    @Override public synchronized @Nullable SupportSettings loadSupportSettings() throws Exception {
        check();
        return supportSettings;
    }

    @Override public synchronized void saveSupportSettings(SupportSettings settings) throws Exception {
        check();
        // The first save is always stored. After that, only a strictly higher revision replaces
        // it: with revision 3 stored, another 3 is ignored and 4 is kept.
        if (supportSettings == null || settings.revision() > supportSettings.revision()) {
            supportSettings = settings;
        }
    }

    private @Nullable CheckRules checkRules;
    private @Nullable TrustedSetup trustedSetup;

    @Override public synchronized @Nullable CheckRules loadCheckRules() throws Exception {
        check();
        return checkRules;
    }

    @Override public synchronized void saveCheckRules(CheckRules rules) throws Exception {
        check();
        this.checkRules = rules;
    }

    @Override public synchronized @Nullable TrustedSetup loadTrustedSetup() throws Exception {
        check();
        return trustedSetup;
    }

    @Override public synchronized void saveTrustedSetup(TrustedSetup setup) throws Exception {
        check();
        this.trustedSetup = setup;
    }

    private @Nullable DespawnSettings despawnSettings;

    @Override public synchronized @Nullable DespawnSettings loadDespawnSettings() throws Exception {
        check();
        return despawnSettings;
    }

    @Override public synchronized void saveDespawnSettings(DespawnSettings settings) throws Exception {
        check();
        this.despawnSettings = settings;
    }

    private @Nullable MobSettings mobSettings;

    @Override public synchronized @Nullable MobSettings loadMobSettings() throws Exception {
        check();
        return mobSettings;
    }

    @Override public synchronized void saveMobSettings(MobSettings settings) throws Exception {
        check();
        this.mobSettings = settings;
    }

    private @Nullable ChunkSettings chunkSettings;

    @Override public synchronized @Nullable ChunkSettings loadChunkSettings() throws Exception {
        check();
        return chunkSettings;
    }

    @Override public synchronized void saveChunkSettings(ChunkSettings settings) throws Exception {
        check();
        this.chunkSettings = settings;
    }

    private @Nullable AfkSettings afkSettings;

    @Override public synchronized @Nullable AfkSettings loadAfkSettings() throws Exception {
        check();
        return afkSettings;
    }

    @Override public synchronized void saveAfkSettings(AfkSettings settings) throws Exception {
        check();
        this.afkSettings = settings;
    }

    @Override public synchronized void saveSeen(java.util.UUID player, StaffData.Seen s) throws Exception {
        check();
        StaffData.Seen old = seen.get(player);
        // A row with an equal or newer time replaces the stored one; an older one is dropped
        // silently.
        if (old == null || s.atMs() >= old.atMs()) seen.put(player, s);
    }

    @Override public synchronized Map<java.util.UUID, StaffData.Seen> loadSeen() throws Exception {
        check();
        // Returns an immutable snapshot, so later saves do not show up in a map already handed
        // out.
        return Map.copyOf(seen);
    }

    /**
     * Seen records for the per-player overload, held apart from seenRows used by the batch
     * overload.
     */
    private final Map<java.util.UUID, StaffData.Seen> seen = new java.util.HashMap<>();

    @Override public synchronized void insertLog(LogEntry e) throws Exception {
        check();
        log.add(e);
    }

    @Override public synchronized List<LogEntry> loadLog(long sinceMs, int limit) throws Exception {
        check();
        // Includes entries at exactly sinceMs and orders them newest first. The stable sort keeps
        // insertion order for equal times before the limit cuts the list.
        return log.stream().filter(e -> e.atMs() >= sinceMs)
                .sorted((a, b) -> Long.compare(b.atMs(), a.atMs())).limit(limit).toList();
    }

    @Override public synchronized int pruneLog(long beforeMs) throws Exception {
        check();
        int n = log.size();
        // Drops entries strictly older than beforeMs and reports how many went.
        log.removeIf(e -> e.atMs() < beforeMs);
        return n - log.size();
    }

    @Override public synchronized void saveLogSwitch(String root, boolean on) throws Exception {
        check();
        // One flag per root; the last write wins.
        switches.put(root, on);
    }

    @Override public synchronized Map<String, Boolean> loadLogSwitches() throws Exception {
        check();
        return Map.copyOf(switches);
    }

    /**
     * Skips check(), so it works while the outage flag is on.
     */
    public synchronized int logCount() {
        return log.size();
    }

    private final List<LogEntry> log = new java.util.ArrayList<>();
    private final Map<String, Boolean> switches = new java.util.HashMap<>();

    // server → rows and last-heard time.
    private final java.util.Map<String, java.util.List<com.tortavik.bsp_server_utilities.rooms.RoomRow>>
            rooms = new java.util.LinkedHashMap<>();
    /**
     * Last-heard time per server. touchRooms can update it without rows, so a server may appear
     * here with no rows.
     */
    private final java.util.Map<String, Long> roomsHeard = new java.util.LinkedHashMap<>();

    @Override public synchronized void saveRooms(String server, long atMs,
                                                 java.util.List<com.tortavik.bsp_server_utilities.rooms.RoomRow> rows) throws Exception {
        check();
        // Replaces all rows for the server with an immutable copy, so the caller's list can change
        // afterward without effect.
        rooms.put(server, java.util.List.copyOf(rows));
        roomsHeard.put(server, atMs);
    }

    @Override public synchronized void touchRooms(String server, long atMs) throws Exception {
        check();
        // Only the heard time changes; the stored rows are left as they were.
        roomsHeard.put(server, atMs);
    }

    @Override public synchronized int forgetRooms(String server) throws Exception {
        check();
        int n = 0;
        var it = rooms.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Matches server names ignoring case, so "Lobby" and "lobby" are both removed. n
            // counts the rows dropped across every matching key.
            if (e.getKey().equalsIgnoreCase(server)) {
                n += e.getValue().size();
                it.remove();
            }
        }
        // Heard times are removed by the same case-insensitive match, including servers that never
        // had rows.
        roomsHeard.keySet().removeIf(k -> k.equalsIgnoreCase(server));
        return n;
    }

    @Override public synchronized com.tortavik.bsp_server_utilities.rooms.RoomTable loadRooms() throws Exception {
        check();
        java.util.List<com.tortavik.bsp_server_utilities.rooms.RoomRow> all = new java.util.ArrayList<>();
        // Flattens rows in server insertion order and returns them with an immutable copy of the
        // heard times.
        rooms.values().forEach(all::addAll);
        return new com.tortavik.bsp_server_utilities.rooms.RoomTable(java.util.Map.copyOf(roomsHeard), java.util.List.copyOf(all));
    }

    // Insert-only: the first receipt of a uid wins, the rest are ignored.
    private final java.util.Map<String, Steal> steals = new java.util.LinkedHashMap<>();

    @Override public synchronized void insertSteals(java.util.List<Steal> rows) throws Exception {
        check();
        for (Steal s : rows) {
            steals.putIfAbsent(s.uid(), s);
        }
    }

    @Override public synchronized java.util.List<Steal> loadSteals(long sinceMs, int limit) throws Exception {
        check();
        java.util.List<Steal> all = new java.util.ArrayList<>(steals.values());
        // Reversing first makes the stable sort below put later receipts ahead when endedMs ties.
        // Steals A (5), B (5) and C (7), received in that order, load as C, B, A.
        java.util.Collections.reverse(all); // newest receipts first when endedMs ties
        return all.stream().filter(s -> s.endedMs() >= sinceMs)
                .sorted((a, b) -> Long.compare(b.endedMs(), a.endedMs())).limit(limit).toList();
    }

    @Override public synchronized int pruneSteals(long beforeMs) throws Exception {
        check();
        int n = steals.size();
        // Removes through the values view so the map itself shrinks. Only steals ending strictly
        // before beforeMs go.
        steals.values().removeIf(s -> s.endedMs() < beforeMs);
        return n - steals.size();
    }

    /**
     * Latest Seen row per player for the batch saveSeen and for loadSeen(UUID).
     */
    private final java.util.Map<java.util.UUID, Seen> seenRows = new java.util.HashMap<>();

    /** Test hooks: count reads, opt in to read failure, and refuse saves for chosen players. */
    public final java.util.concurrent.atomic.AtomicInteger seenReads = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Volatile so a test thread can flip it while another thread reads.
     */
    public volatile boolean failSeenReads;
    /**
     * A concurrent set so tests can change it without holding this object's monitor.
     */
    public final java.util.Set<java.util.UUID> refuseSeen = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override public synchronized void saveSeen(java.util.List<Seen> rows) throws Exception {
        check();
        // A refused player fails the whole batch.
        for (Seen r : rows) {
            // Every row is checked before any is written, so one refused player leaves the whole
            // batch unsaved.
            if (refuseSeen.contains(r.player())) {
                throw new java.sql.SQLException("Incorrect string value for column 'name' (test)");
            }
        }
        // Rows are applied in list order. Two rows for one player in the same batch leave the
        // later one unless its time is older.
        for (Seen r : rows) {
            Seen old = seenRows.get(r.player());
            if (old != null && r.atMs() < old.atMs()) continue; // an older row never overwrites
            seenRows.put(r.player(), r);
        }
    }

    @Override public synchronized @Nullable Seen loadSeen(java.util.UUID player) throws Exception {
        check();
        // Counted before the failure flag is tested, so failed reads are counted too. An outage
        // from check() throws before counting.
        seenReads.incrementAndGet();
        if (failSeenReads) throw new java.sql.SQLException("seen table not readable (test)");
        return seenRows.get(player);
    }

    public synchronized int stealCount() {
        return steals.size();
    }

    private final com.tortavik.bsp_server_utilities.talk.TalkTable talks =
            new com.tortavik.bsp_server_utilities.talk.TalkTable();

    /**
     * This is the same table the talk methods below forward to, so tests see the data they write.
     */
    public com.tortavik.bsp_server_utilities.talk.TalkTable talkTable() {
        return talks;
    }

    /**
     * Each talk method only honours the outage flag and then forwards to the shared table.
     */
    @Override public @Nullable com.tortavik.bsp_server_utilities.talk.TalkStore.Talk openTalk(java.util.UUID player) throws Exception {
        check();
        return talks.openTalk(player);
    }

    @Override public com.tortavik.bsp_server_utilities.talk.TalkStore.Talk openOrCreateTalk(java.util.UUID player, String name, long at, String by) throws Exception {
        check();
        return talks.openOrCreateTalk(player, name, at, by);
    }

    @Override public @Nullable com.tortavik.bsp_server_utilities.talk.TalkStore.Talk talk(long id) throws Exception {
        check();
        return talks.talk(id);
    }

    @Override public java.util.List<com.tortavik.bsp_server_utilities.talk.TalkStore.Talk> talksOf(java.util.UUID player) throws Exception {
        check();
        return talks.talksOf(player);
    }

    @Override public java.util.List<com.tortavik.bsp_server_utilities.talk.TalkStore.Talk> openTalks() throws Exception {
        check();
        return talks.openTalks();
    }

    @Override public boolean insertTalkLine(com.tortavik.bsp_server_utilities.talk.TalkStore.Line line, boolean whileOpen) throws Exception {
        check();
        return talks.insertTalkLine(line, whileOpen);
    }

    @Override public void touchTalk(long id, String kind, long at, String name) throws Exception {
        check();
        talks.touchTalk(id, kind, at, name);
    }

    @Override public boolean endTalk(long id, long at, String by) throws Exception {
        check();
        return talks.endTalk(id, at, by);
    }

    @Override public void talkTold(long id, long at) throws Exception {
        check();
        talks.talkTold(id, at);
    }

    @Override public java.util.List<com.tortavik.bsp_server_utilities.talk.TalkStore.Line> talkLines(java.util.List<Long> ids) throws Exception {
        check();
        return talks.talkLines(ids);
    }

    @Override public int pruneTalkLines(long beforeMs) throws Exception {
        check();
        return talks.pruneTalkLines(beforeMs);
    }

    @Override public java.util.List<com.tortavik.bsp_server_utilities.talk.TalkStore.Talk> talksWithoutLines(long openedBefore) throws Exception {
        check();
        return talks.talksWithoutLines(openedBefore);
    }

    @Override public void deleteTalks(java.util.List<Long> ids) throws Exception {
        check();
        talks.deleteTalks(ids);
    }

    /**
     * Answers without check(), so it works during a simulated outage.
     */
    @Override public String describe() {
        return "memory";
    }

    /**
     * Nothing to release, and the stored data stays readable after close.
     */
    @Override public void close() { }

    /** Toggleable outage flag for tests. */
    private boolean failing;
}
