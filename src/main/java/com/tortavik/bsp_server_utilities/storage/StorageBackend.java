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
import com.tortavik.bsp_server_utilities.players.Joined;
import com.tortavik.bsp_server_utilities.players.PlayerCounts;
import com.tortavik.bsp_server_utilities.players.PlayersSettings;
import com.tortavik.bsp_server_utilities.rooms.RoomRow;
import com.tortavik.bsp_server_utilities.rooms.RoomTable;
import com.tortavik.bsp_server_utilities.rules.Agreement;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.serverimages.ServerImageSet;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.support.SupportSettings;
import com.tortavik.bsp_server_utilities.talk.TalkStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What servers can share across the network: notices, rules, agreements, staff groups, settings, moderation and
 * logs.
 */
public interface StorageBackend extends TalkStore {

	/** The size of the parts the web items export is split into. */
	int WEB_ITEMS_PART = 1 << 19;

	/**
	 * Returns nothing, so a backend that cannot start can only report it by throwing.
	 */
	void init() throws Exception;

	/** Records a notice and returns its id. */
	long publish(Notice notice) throws Exception;

	/** Notices with id greater than {@code afterId}, at most {@code limit}. */
	List<Notice> fetchNoticesAfter(long afterId, int limit) throws Exception;

	/** The newest notice id. */
	long latestNoticeId() throws Exception;

	/** Deletes notices created before {@code cutoffMs}; returns how many went. */
	int pruneNotices(long cutoffMs) throws Exception;

	// Rules and each player's agreement to them.
	@Nullable RuleSet loadRules() throws Exception;

	void saveRules(RuleSet rules) throws Exception;

	@Nullable Agreement loadAgreement(UUID player) throws Exception;

	/**
	 * The signature admits a null agreement, so implementations must accept one.
	 */
	void saveAgreement(UUID player, @Nullable Agreement agreement) throws Exception;

	int countAgreed(int majorVersion) throws Exception;

	/** The shared staff-group save, or null when this backend has no copy of it. */
	@Nullable StaffGroups loadStaffGroups() throws Exception;

	void saveStaffGroups(StaffGroups groups) throws Exception;

	// Last-seen, one row per player.
	void saveSeen(UUID player, StaffData.Seen seen) throws Exception;

	/** Every last-seen row this backend has. */
	Map<UUID, StaffData.Seen> loadSeen() throws Exception;

	// Server log.
	void insertLog(LogEntry entry) throws Exception;

	List<LogEntry> loadLog(long afterId, int limit) throws Exception;

	/**
	 * Takes a cutoff in epoch milliseconds, like pruneNotices and pruneSteals.
	 */
	int pruneLog(long cutoffMs) throws Exception;

	/** Records the state of a log switch. */
	void saveLogSwitch(String name, boolean enabled) throws Exception;

	/** Switches this backend has any copy of, by name. */
	Map<String, Boolean> loadLogSwitches() throws Exception;

	/** The shared AFK-detection thresholds, or null when this backend keeps no copy of them. */
	@Nullable AfkSettings loadAfkSettings() throws Exception;

	void saveAfkSettings(AfkSettings settings) throws Exception;

	/** The shared force-loaded-chunk limits, or null when this backend keeps no copy of them. */
	@Nullable ChunkSettings loadChunkSettings() throws Exception;

	void saveChunkSettings(ChunkSettings settings) throws Exception;

	/** The shared item-despawn tunables, or null when this backend keeps no copy of them. */
	@Nullable DespawnSettings loadDespawnSettings() throws Exception;

	void saveDespawnSettings(DespawnSettings settings) throws Exception;

	/** The shared mob settings, or null when this backend keeps no copy of them. */
	@Nullable MobSettings loadMobSettings() throws Exception;

	void saveMobSettings(MobSettings settings) throws Exception;

	/** The shared check rules, or null when this backend keeps no copy of them. */
	@Nullable CheckRules loadCheckRules() throws Exception;

	void saveCheckRules(CheckRules rules) throws Exception;

	/** The trusted setup, or null when this backend holds no copy. */
	@Nullable TrustedSetup loadTrustedSetup() throws Exception;

	void saveTrustedSetup(TrustedSetup setup) throws Exception;

	/** The shared setup state, or null when this backend holds no copy. */
	@Nullable SetupState loadSetupState() throws Exception;

	void saveSetupState(SetupState state) throws Exception;

	// Players.
	boolean insertPlayer(Joined player) throws Exception;

	PlayerCounts playerCounts(long sinceMs, int limit) throws Exception;

	/** The join row this backend holds for {@code name}, or null. */
	@Nullable Joined playerByName(String name) throws Exception;

	/** The shared player-data toggles, or null when this backend keeps no copy of them. */
	@Nullable PlayersSettings loadPlayersSettings() throws Exception;

	void savePlayersSettings(PlayersSettings settings) throws Exception;

	/** The shared support settings, or null when this backend keeps no copy. */
	@Nullable SupportSettings loadSupportSettings() throws Exception;

	void saveSupportSettings(SupportSettings settings) throws Exception;

	/** The served image set, or null when this backend has none. */
	@Nullable ServerImageSet loadServerImages() throws Exception;

	/** Saves the image set together with the given files' bytes. */
	void saveServerImages(ServerImageSet images, Map<String, byte[]> files) throws Exception;

	/** One image by path, or null when this backend has no copy. */
	@Nullable byte[] loadServerImage(String file) throws Exception;

	/** Replaces what one server published. */
	void saveWebServer(String server, long atMs, String snapshot) throws Exception;

	/** Every server's last snapshot, in one read. */
	List<WebServer> loadWebServers() throws Exception;

	/** Replaces the whole chat buffer. */
	void saveWebChat(List<WebChat> items) throws Exception;

	/** Saves the items export and its parts. */
	void saveWebItems(WebItemsExport export, List<byte[]> parts) throws Exception;

	// Moderation, shared across the network. untilMs of 0 is permanent.
	/** Bans still in force at {@code now}. */
	List<Ban> loadActiveBans(long now) throws Exception;

	/** Records a new ban and returns its id. */
	long insertBan(Ban ban) throws Exception;

	/** Lifts a ban in place, returning whether there was one to lift. */
	boolean liftBan(long id, String liftedBy, long liftedAt) throws Exception;

	/** Changes the wording and duration of a ban, returning whether there was one to change. */
	boolean editBan(long id, long editedAt, String reason, String note, long untilMs) throws Exception;

	/** One ban by id, or null. */
	@Nullable Ban ban(long id) throws Exception;

	// Rooms, per server.

	/** Replaces what one server reported and stamps the seen time. */
	void saveRooms(String server, long seenMs, List<RoomRow> rooms) throws Exception;

	/** Stamps the seen time without touching rooms. */
	void touchRooms(String server, long seenMs) throws Exception;

	/** Drops one server's rooms. */
	int forgetRooms(String server) throws Exception;

	/** Every server's rooms and the time each last reported. */
	RoomTable loadRooms() throws Exception;

	// Steals: forcible claim removals.

	/** Records a batch of steals. */
	void insertSteals(List<Steal> steals) throws Exception;

	/** Steals since {@code sinceMs}, at most {@code limit}. */
	List<Steal> loadSteals(long sinceMs, int limit) throws Exception;

	/** Deletes steals older than {@code cutoffMs}. */
	int pruneSteals(long cutoffMs) throws Exception;

	// Last seen, across the whole network.

	/** Updates the rows given and keeps every other player's row as it was. */
	void saveSeen(List<Seen> seen) throws Exception;

	/**
	 * This and saveSeen(List) use the nested Seen record, while saveSeen(UUID, ...) and loadSeen()
	 * use StaffData.Seen. The overloads share names but not types. This one may return null, so
	 * callers must check.
	 */
	@Nullable Seen loadSeen(UUID player) throws Exception;

	/**
	 * Unlike the rest of the backend methods it declares no checked exception, so callers need not
	 * handle a failure.
	 */
	String describe();

	/**
	 * Declares Exception, so shutdown code has to cope with a failed close.
	 */
	void close() throws Exception;

	/** One published notice. */
	record Notice(long id, String uid, long createdAt, String source, String kind, String payload) {
	}

	/** One server's last published snapshot. */
	record WebServer(String server, long atMs, String snapshot) {
	}

	/** One chat line. {@code line} is the finished text. */
	record WebChat(String uid, long atMs, String server, String name, String text, String line) {
	}

	/** The items export without its bytes, which are saved in {@link #WEB_ITEMS_PART}-sized parts. */
	record WebItemsExport(long id, long atMs, String by, String server, int items, int tabs, int mods, int size,
						  int parts, String sha256) {
	}

	/**
	 * One ban. {@code untilMs} is the moment it lifts and zero means it never does. {@code liftedAt} is zero while a
	 * ban has not been lifted.
	 */
	record Ban(long id, UUID player, String name, String reason, String note, String by, long atMs, long untilMs,
			   long liftedAt, String liftedBy, long editedAt) {

		/** Whether this ban is still in force at {@code now}. */
		public boolean activeAt(long now) {
			// A lift outranks everything: once liftedAt is non-zero the ban is off whatever
			// untilMs says. Zero untilMs is permanent. Otherwise the end is exclusive, so with
			// untilMs 1000 the ban holds at now 999 and is over at now 1000.
			return liftedAt == 0L && (untilMs == 0L || untilMs > now);
		}
	}

	/** One forcible claim removal. {@code line} is the signed transcript line. */
	record Steal(String uid, String server, String dimension, int x, int y, int z, UUID thief, String thiefName,
				 @Nullable UUID owner, String ownerName, String source, int tier, int points, long startedMs,
				 long endedMs, int expectedSeconds, boolean success, String reason, int ticks, String line) {

		/** Returns this steal carrying {@code signed} as its line; null becomes empty. */
		public Steal withLine(String signed) {
			// Every other component is carried over unchanged. A null signed becomes an empty
			// string, so a line set through here is never null.
			return new Steal(uid, server, dimension, x, y, z, thief, thiefName, owner, ownerName, source, tier, points,
				startedMs, endedMs, expectedSeconds, success, reason, ticks, signed == null ? "" : signed);
		}

		public @Nullable UUID owner() {
			return owner;
		}
	}

	/**
	 * These are the values Seen.kind holds. Renaming one leaves rows written with the old text
	 * matching neither constant.
	 */
	String SEEN_LOGOUT = "logout";
	String SEEN_REFRESH = "seen";

	/** The newest sighting of one player. {@code kind} says what it came from, such as {@link #SEEN_LOGOUT}. */
	record Seen(UUID player, String name, long atMs, String server, String dimension, int x, int y, int z,
				String kind, String line) {
	}
}
