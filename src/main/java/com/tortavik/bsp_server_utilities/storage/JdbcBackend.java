/*
 * Stores the plugin's shared state in a MySQL or MariaDB database through JDBC. There is one table
 * per kind of data, and every table name carries the configured prefix. Every query gets its
 * connection from conn(), which reopens the single shared connection when it is closed or invalid;
 * init() must run first to create and migrate the tables. Single-row settings live at id 1 and are
 * written with INSERT ... ON DUPLICATE KEY UPDATE. Lists that must change together (rules, staff
 * groups, server images, rooms) are rewritten in one transaction that restores the earlier
 * auto-commit mode. Records carrying a unique uid (log, chat, steals, talk lines) go in through
 * INSERT IGNORE so replays are dropped, and timestamps that must not move backwards are merged
 * with GREATEST.
 */
package com.tortavik.bsp_server_utilities.storage;

import com.tortavik.bsp_server_utilities.afk.AfkSettings;
import com.tortavik.bsp_server_utilities.check.CheckRules;
import com.tortavik.bsp_server_utilities.check.TrustedSetup;
import com.tortavik.bsp_server_utilities.chunks.ChunkSettings;
import com.tortavik.bsp_server_utilities.mobs.MobSettings;
import com.tortavik.bsp_server_utilities.players.PlayersSettings;
import com.tortavik.bsp_server_utilities.rules.Agreement;
import com.tortavik.bsp_server_utilities.rules.RuleSet;
import com.tortavik.bsp_server_utilities.setup.SetupState;
import com.tortavik.bsp_server_utilities.support.SupportSettings;
import com.tortavik.bsp_server_utilities.talk.TalkStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.Nullable;

/** A MySQL/MariaDB backend over one long-lived JDBC connection, reopened when it drops. Creates
 *  its tables and migrates older ones in {@link #init}. */
public final class JdbcBackend implements StorageBackend {

    /** The drivers tried, in order: a plain MySQL connector, then BSP-Core's shaded copy. */
    public static final java.util.List<String> DRIVERS =
            java.util.List.of("com.mysql.cj.jdbc.Driver",
                    "com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver");
    /** The driver that is loaded, cached so the list is only walked once. {@code null} until found. */
    private static volatile @org.jetbrains.annotations.Nullable String driver;

    /** Load the first MySQL driver found on the classpath, returning its class name, or
     *  {@code null} when none can be loaded. */
    public static @org.jetbrains.annotations.Nullable String loadDriver() {
        // Reads the volatile cache once into a local, so the null check and the return see the
        // same value. After the first success, every call returns here without touching the class
        // loader.
        String d = driver;
        if (d != null) return d;
        // The order of DRIVERS decides which driver wins when both are present, so the plain
        // connector is taken first. A class that is missing or fails to link is skipped rather
        // than ending the search.
        for (String name : DRIVERS) {
            try {
                // initialize=true runs the driver's static initialiser, registering it with DriverManager.
                Class.forName(name, true, JdbcBackend.class.getClassLoader());
                // Assigns the cache and returns the same name in one expression, so later calls
                // take the early return above.
                return driver = name;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // next one
            }
        }
        // Neither class could be loaded and nothing was cached, so the next call walks the list
        // again.
        return null;
    }

    /**
     * Kept for the user and password on every reconnect and for describe().
     */
    private final StorageSettings.Database settings;
    /**
     * Built once here and reused by every reconnect in conn().
     */
    private final String url;
    /**
     * Put in front of every table name by string concatenation, since JDBC placeholders cannot
     * stand for identifiers such as table names.
     */
    private final String prefix;
    /**
     * The single connection shared by all methods: null before the first conn() call and after
     * close().
     */
    private Connection conn;

    /**
     * Only builds strings; no connection is opened until a method first calls conn().
     */
    public JdbcBackend(StorageSettings.Database settings) {
        this.settings = settings;
        // connectTimeout and socketTimeout are MySQL Connector/J settings in milliseconds. A
        // connection must open within 5 seconds, and a read fails after 15 seconds without a
        // reply. useSSL takes the configured flag as text, for example useSSL=true, and
        // characterEncoding sets the client-side encoding.
        this.url = "jdbc:mysql://" + settings.host() + ":" + settings.port() + "/"
                + settings.database() + "?useSSL=" + settings.ssl()
                + "&allowPublicKeyRetrieval=true&characterEncoding=utf8"
                + "&connectTimeout=5000&socketTimeout=15000";
        // Copied out of settings so the many SQL strings below can use a short field.
        this.prefix = settings.tablePrefix();
    }

    /** A live connection, reopening if the old one dropped. */
    private Connection conn() throws SQLException {
        // Reopens in three cases: never opened, closed, or failing the driver's validity check,
        // which waits at most 2 seconds. A healthy connection is returned as is, so each call
        // costs a validity check but not a new login.
        if (conn == null || conn.isClosed() || !conn.isValid(2)) {
            // The old handle is closed first so its resources are released. An error while closing
            // a dead connection is ignored, since a new one replaces it either way.
            if (conn != null) try { conn.close(); } catch (SQLException ignored) {}
            // The driver is loaded before DriverManager is asked, because loading it with
            // initialisation is what registers it for the jdbc:mysql URL.
            if (loadDriver() == null) {
                throw new SQLException("No MySQL driver: install BSP-Core's full jar (not the -slim "
                        + "one) or a MySQL connector");
            }
            // If this throws, conn still holds the closed old handle. The next call then fails the
            // isClosed check and tries to connect again.
            conn = DriverManager.getConnection(url, settings.user(), settings.password());
        }
        return conn;
    }

    /**
     * Every table uses CREATE TABLE IF NOT EXISTS, so init can run on each start. An existing
     * table is left exactly as it was, older columns included, which is why the migrations at the
     * end are needed. Every table is created with the utf8mb4 charset.
     */
    @Override public void init() throws SQLException {
        try (Statement st = conn().createStatement()) {
            // The auto-increment id is the cursor that fetchNoticesAfter pages by. The created
            // index serves pruneNotices, which deletes by age.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "notices ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "uid VARCHAR(36) NOT NULL, "
                    + "created_at BIGINT NOT NULL, "
                    + "source VARCHAR(64) NOT NULL, "
                    + "kind VARCHAR(32) NOT NULL, "
                    + "payload MEDIUMTEXT, "
                    + "KEY created (created_at)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // Holds a single row at id 1 with the rule set's header; the items live in rule_items,
            // and loadRules reads both.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "rules ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "heading VARCHAR(64) NOT NULL, "
                    + "intro VARCHAR(320) NOT NULL, "
                    + "leave_message VARCHAR(320) NOT NULL, "
                    + "version INT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // pos is the item's index in the list, 0 for the first. loadRules orders by it to
            // rebuild the list in its saved order.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "rule_items ("
                    + "pos INT NOT NULL PRIMARY KEY, "
                    + "title VARCHAR(96) NOT NULL, "
                    + "text TEXT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // One row per player, keyed on the UUID's 36-character text form. The version index
            // serves countAgreed.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "rules_agreed ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "version INT NOT NULL, "
                    + "agreed_at BIGINT NOT NULL, "
                    + "server VARCHAR(64) NOT NULL, "
                    + "KEY version (version)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // Single row at id 1; the role list that goes with it lives in staff_groups.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "staff_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "operators BOOLEAN NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // Same shape as rule_items: pos is the list index, and saveStaffGroups replaces every
            // row at once.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "staff_groups ("
                    + "pos INT NOT NULL PRIMARY KEY, "
                    + "grp VARCHAR(64) NOT NULL, "
                    + "label VARCHAR(48) NOT NULL, "
                    + "colour INT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // The last sighting of each staff member, written by saveSeen(UUID, Seen) with
            // newest-wins merging.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "staff_seen ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "seen_at BIGINT NOT NULL, "
                    + "server VARCHAR(64) NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // The unique uid lets insertLog use INSERT IGNORE, so a replayed entry is dropped. The
            // at index serves both loadLog's time window and pruneLog.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "log ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "uid VARCHAR(36) NOT NULL, "
                    + "at_ms BIGINT NOT NULL, "
                    + "server VARCHAR(64) NOT NULL, "
                    + "actor_id VARCHAR(36) NOT NULL, "
                    + "actor VARCHAR(32) NOT NULL, "
                    + "role_group VARCHAR(64) NOT NULL, "
                    + "role_label VARCHAR(48) NOT NULL, "
                    + "colour INT NOT NULL, "
                    + "kind VARCHAR(16) NOT NULL, "
                    + "text TEXT NOT NULL, "
                    + "UNIQUE KEY uid (uid), "
                    + "KEY at (at_ms)"
                    + ") DEFAULT CHARSET=utf8mb4");
            // One row per command root, keyed on the command, so saving a switch again overwrites
            // it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "log_switches ("
                    + "cmd VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "enabled BOOLEAN NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");

            // This and the next four tables share one shape: a single row at id 1 holding encoded
            // text and the revision of the object that wrote it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "despawn_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "settings MEDIUMTEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "mob_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "settings MEDIUMTEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "check_rules ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "rules MEDIUMTEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "check_setup ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "setup MEDIUMTEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "setup_state ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "state MEDIUMTEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");

            // Everyone who has ever joined, kept by UUID so a rename is simply a change of name on
            // the same row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "players ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "first_at BIGINT NOT NULL, "
                    + "first_server VARCHAR(64) NOT NULL, "
                    + "KEY first_at (first_at)"
                    + ") DEFAULT CHARSET=utf8mb4");
            // TEXT rather than MEDIUMTEXT, which limits the encoded settings to 65,535 bytes.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "players_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "settings TEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // Same single-row shape, but saveSupportSettings only lets a higher revision replace
            // the stored text.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "support_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "settings TEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // Holds the encoded image set. The PNG bytes it names are stored apart in
            // server_image_bytes, and saveServerImages keeps the two in step.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "server_images ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "images MEDIUMTEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // The image bytes themselves, one row per id.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "server_image_bytes ("
                    + "id CHAR(40) NOT NULL PRIMARY KEY, "
                    + "png MEDIUMBLOB NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // One row per server, holding its latest snapshot.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "web_servers ("
                    + "server VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "at_ms BIGINT NOT NULL, "
                    + "snapshot MEDIUMTEXT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // The chat table comes from the WEB_CHAT_TABLE constant, with its <prefix> placeholder
            // replaced by the configured prefix.
            st.executeUpdate(WEB_CHAT_TABLE.replace("<prefix>", prefix));
            // One row per ban. "until" 0 is a forever ban; "lifted_at" 0 means the ban stands. Bans
            // are lifted rather than deleted.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "bans ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "uuid CHAR(36) NOT NULL, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "reason VARCHAR(200) NOT NULL, "
                    + "note VARCHAR(600) NOT NULL, "
                    + "by_name VARCHAR(32) NOT NULL, "
                    + "at_ms BIGINT NOT NULL, "
                    + "until_ms BIGINT NOT NULL, "
                    + "lifted_at BIGINT NOT NULL DEFAULT 0, "
                    + "lifted_by VARCHAR(32) NOT NULL DEFAULT '', "
                    + "edited_at BIGINT NOT NULL DEFAULT 0, "
                    + "KEY uuid (uuid), "
                    + "KEY at (at_ms)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // One row per uploaded item export; its bytes are split over web_item_parts rows keyed
            // on (export, part).
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "web_items ("
                    + "id BIGINT NOT NULL PRIMARY KEY, "
                    + "at_ms BIGINT NOT NULL, "
                    + "made_by VARCHAR(32) NOT NULL, "
                    + "server VARCHAR(64) NOT NULL, "
                    + "items INT NOT NULL, "
                    + "tabs INT NOT NULL, "
                    + "mods INT NOT NULL, "
                    + "size INT NOT NULL, "
                    + "parts INT NOT NULL, "
                    + "sha256 CHAR(64) NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");
            // Parts are numbered from 0, and the composite key makes each (export, part) pair
            // unique, so writing the same part twice fails instead of duplicating it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "web_item_parts ("
                    + "export BIGINT NOT NULL, "
                    + "part INT NOT NULL, "
                    + "data MEDIUMBLOB NOT NULL, "
                    + "PRIMARY KEY (export, part)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // Same single-row settings shape as the other settings tables.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "chunk_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "settings TEXT NOT NULL, "
                    + "revision BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");

            // The AFK settings, one row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "afk_settings ("
                    + "id INT NOT NULL PRIMARY KEY, "
                    + "enabled BOOLEAN NOT NULL, "
                    + "afk_minutes INT NOT NULL, "
                    + "kick BOOLEAN NOT NULL, "
                    + "kick_minutes INT NOT NULL, "
                    + "message VARCHAR(320) NOT NULL, "
                    + "revision BIGINT NOT NULL, "
                    + "macros BOOLEAN NOT NULL DEFAULT TRUE"
                    + ") DEFAULT CHARSET=utf8mb4");

            // One row per claimed room, keyed on its server and coordinates, so rows of several
            // servers can share the table.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "cm_rooms ("
                    + "server VARCHAR(64) NOT NULL, "
                    + "x INT NOT NULL, "
                    + "z INT NOT NULL, "
                    + "owner CHAR(36) NOT NULL, "
                    + "size INT NOT NULL, "
                    + "name VARCHAR(64) NOT NULL, "
                    + "machine VARCHAR(160) NOT NULL, "
                    + "machines INT NOT NULL, "
                    + "state VARCHAR(16) NOT NULL, "
                    + "grace_until BIGINT NOT NULL, "
                    + "reason VARCHAR(32) NOT NULL, "
                    + "told BOOLEAN NOT NULL, "
                    + "owner_name VARCHAR(16) NOT NULL DEFAULT '', "
                    + "PRIMARY KEY (server, x, z), "
                    + "KEY owner (owner)"
                    + ") DEFAULT CHARSET=utf8mb4");
            // Which servers report here, and when each last reported. Kept apart from cm_rooms so a
            // server with no rooms still has a heartbeat.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "cm_servers ("
                    + "server VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "heard_at BIGINT NOT NULL"
                    + ") DEFAULT CHARSET=utf8mb4");

            // One row per attempt to open a safe. "owner" is empty when the block has no claim over
            // it. The unique uid keeps a replayed row from being recorded twice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "steals ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "uid CHAR(36) NOT NULL, "
                     + "server VARCHAR(64) NOT NULL, "
                     + "dimension VARCHAR(160) NOT NULL, "
                    + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
                    + "thief CHAR(36) NOT NULL, "
                    + "thief_name VARCHAR(32) NOT NULL, "
                    + "owner CHAR(36) NOT NULL DEFAULT '', "
                    + "owner_name VARCHAR(32) NOT NULL DEFAULT '', "
                    + "source VARCHAR(16) NOT NULL, "
                    + "tier INT NOT NULL, "
                    + "points INT NOT NULL, "
                    + "started_ms BIGINT NOT NULL, "
                    + "ended_ms BIGINT NOT NULL, "
                    + "expected_s INT NOT NULL, "
                    + "success BOOLEAN NOT NULL, "
                    + "reason VARCHAR(128) NOT NULL DEFAULT '', "
                    + "ticks INT NOT NULL DEFAULT 0, "
                    + "line TEXT NULL, "
                    + "UNIQUE KEY uid (uid), "
                    + "KEY ended (ended_ms), KEY thief (thief, ended_ms)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // A conversation is the unit, not the message. is_open is 1 while a conversation is open
            // and NULL once it closes, which lets the schema itself refuse a second open conversation
            // for the same player: unique indexes over MySQL do not treat two NULLs as the same value,
            // so any number of closed rows sit in the index harmlessly and only one open row per player
            // can exist.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "talks ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "player CHAR(36) NOT NULL, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "opened_at BIGINT NOT NULL, "
                    + "opened_by VARCHAR(32) NOT NULL, "
                    + "ended_at BIGINT NOT NULL DEFAULT 0, "
                    + "ended_by VARCHAR(32) NOT NULL DEFAULT '', "
                    + "last_staff_at BIGINT NOT NULL DEFAULT 0, "
                    + "last_player_at BIGINT NOT NULL DEFAULT 0, "
                    + "told_at BIGINT NOT NULL DEFAULT 0, "
                    + "is_open TINYINT NULL DEFAULT 1, "
                    + "last_kind VARCHAR(8) NOT NULL DEFAULT '', "
                    + "UNIQUE KEY one_open (player, is_open), "
                    + "KEY open_talks (is_open), "
                    + "KEY ended (ended_at)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // The unique uid keeps a replayed line from being stored twice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "talk_lines ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                    + "uid CHAR(36) NOT NULL, "
                    + "talk BIGINT NOT NULL, "
                    + "player CHAR(36) NOT NULL, "
                    + "at_ms BIGINT NOT NULL, "
                    + "kind VARCHAR(8) NOT NULL, "
                    + "staff VARCHAR(32) NOT NULL DEFAULT '', "
                    + "text VARCHAR(512) NOT NULL DEFAULT '', "
                    + "server VARCHAR(64) NOT NULL, "
                    + "line TEXT NULL, "
                    + "UNIQUE KEY uid (uid), "
                    + "KEY talk (talk, at_ms), KEY player (player, at_ms), "
                    + "KEY at (at_ms)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // One row per player ever seen, carrying the last known position as columns.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "seen ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(32) NOT NULL, "
                    + "at_ms BIGINT NOT NULL, "
                    + "server VARCHAR(64) NOT NULL, "
                    + "dimension VARCHAR(160) NOT NULL, "
                    + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
                    + "kind VARCHAR(8) NOT NULL, "
                    + "line TEXT NULL, "
                    + "KEY at (at_ms)"
                    + ") DEFAULT CHARSET=utf8mb4");

            // Migrations: an older table lacks a column. hasColumn() first because ADD COLUMN fails
            // when the column is already there.
            if (!hasColumn(prefix + "talks", "last_kind")) {
                // Adds the column and the open_talks index in one statement, so a talks table
                // lacking last_kind gets the index at the same time.
                st.executeUpdate("ALTER TABLE " + prefix + "talks"
                        + " ADD COLUMN last_kind VARCHAR(8) NOT NULL DEFAULT '',"
                        + " ADD KEY open_talks (is_open)");
            }
            // Only logs; any failure inside it is swallowed, so a charset check never stops init.
            warnCharsets();
            // Each migration below stands alone, so a table several steps behind gets every
            // missing column added on this start.
            if (!hasColumn(prefix + "steals", "line")) {
                // Nullable, since the rows already in the table have no line.
                st.executeUpdate("ALTER TABLE " + prefix + "steals ADD COLUMN line TEXT NULL");
            }
            if (!hasColumn(prefix + "steals", "ticks")) {
                // NOT NULL needs a value for rows already in the table, so DEFAULT 0 fills them.
                st.executeUpdate("ALTER TABLE " + prefix + "steals ADD COLUMN ticks INT NOT NULL DEFAULT 0");
            }
            if (!hasColumn(prefix + "afk_settings", "macros")) {
                // Existing rows take TRUE through the default.
                st.executeUpdate("ALTER TABLE " + prefix + "afk_settings ADD COLUMN macros BOOLEAN NOT NULL DEFAULT TRUE");
            }
        }
    }

    /** Name any shared table that is not utf8mb4, since emoji and some symbols cannot be stored in
     *  it. Logged rather than fatal, and silently skipped when the check itself fails. */
    private void warnCharsets() {
        // Names of the prefixed tables whose collation does not start with utf8mb4.
        java.util.List<String> old = new java.util.ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT TABLE_NAME, TABLE_COLLATION FROM information_schema.TABLES"
                        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE ?")) {
            // In LIKE, an underscore matches any single character, so each underscore in the
            // prefix is escaped with a backslash. For a prefix bsp_ the pattern becomes bsp\_%,
            // and only names that really start with bsp_ match.
            ps.setString(1, prefix.replace("_", "\\_") + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A collation name starts with its charset, for example utf8mb4_general_ci, so
                    // this prefix test works as a charset test. A row with a null collation is not
                    // reported.
                    String c = rs.getString(2);
                    if (c != null && !c.startsWith("utf8mb4")) old.add(rs.getString(1));
                }
            }
        } catch (SQLException e) { return; }
        // The warning lists the tables and gives one ALTER TABLE ... CONVERT TO CHARACTER SET
        // utf8mb4 statement per table, joined with spaces.
        if (!old.isEmpty()) {
            com.tortavik.bsp_server_utilities.BSPServerUtilities.LOGGER.warn(
                    "BSP-Server Utilities: {} shared tables are not utf8mb4, so emoji and some symbols"
                            + " cannot be stored in them: {}. Once, with the servers stopped: {}",
                    old.size(), old, String.join(" ", old.stream()
                            .map(t -> "ALTER TABLE " + t + " CONVERT TO CHARACTER SET utf8mb4;").toList()));
        }
    }

    /**
     * Lets init's migrations run ADD COLUMN only when the column is absent.
     */
    private boolean hasColumn(String table, String column) throws SQLException {
        java.sql.DatabaseMetaData meta = conn().getMetaData();
        // The catalog is the current database, so only this schema is searched. The table and
        // column go in as metadata name patterns, and any matching row counts as the column being
        // present.
        try (ResultSet rs = meta.getColumns(conn().getCatalog(), null, table, column)) {
            return rs.next();
        }
    }

    /**
     * Returns the id the database assigned, which is the cursor value fetchNoticesAfter compares
     * against. Returns 0 if the driver hands back no key.
     */
    @Override public long publish(Notice n) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "notices (uid, created_at, source, kind, payload) VALUES (?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, n.uid());
            ps.setLong(2, n.createdAt());
            ps.setString(3, n.source());
            ps.setString(4, n.kind());
            ps.setString(5, n.payload());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0L;
            }
        }
    }

    /**
     * Cursor paging: pass the last id already handled and get the following rows in ascending id
     * order, at most limit of them. With rows 41 to 50 stored, id 40 and limit 3 gives 41, 42 and
     * 43, and the caller then passes 43. Ids removed by pruning just leave gaps.
     */
    @Override public java.util.List<Notice> fetchNoticesAfter(long id, int limit) throws SQLException {
        java.util.List<Notice> out = new java.util.ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, uid, created_at, source, kind, payload FROM " + prefix
                        + "notices WHERE id > ? ORDER BY id LIMIT ?")) {
            ps.setLong(1, id);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Notice(rs.getLong(1), rs.getString(2), rs.getLong(3),
                            rs.getString(4), rs.getString(5), rs.getString(6)));
                }
            }
        }
        return out;
    }

    /**
     * COALESCE turns the NULL that MAX gives on an empty table into 0. A reader starting from that
     * value still sees the first notice, whose id is above 0.
     */
    @Override public long latestNoticeId() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + prefix + "notices")) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Returns the number of notices deleted. The test is strict, so a notice created exactly at
     * beforeMs is kept.
     */
    @Override public int pruneNotices(long beforeMs) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM " + prefix + "notices WHERE created_at < ?")) {
            ps.setLong(1, beforeMs);
            return ps.executeUpdate();
        }
    }

    /**
     * The header and the items are read by two separate queries. With no header row, null is
     * returned without looking at rule_items.
     */
    @Override public @Nullable RuleSet loadRules() throws SQLException {
        String heading;
        String intro;
        String leave;
        int version;
        long revision;
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT heading, intro, leave_message, version, revision"
                        + " FROM " + prefix + "rules WHERE id = 1")) {
            if (!rs.next()) return null;
            heading = rs.getString(1); intro = rs.getString(2); leave = rs.getString(3);
            version = rs.getInt(4); revision = rs.getLong(5);
        }
        // Items come back in pos order, which is the list order saveRules wrote.
        java.util.List<RuleSet.Rule> rules = new java.util.ArrayList<>();
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT title, text FROM " + prefix + "rule_items ORDER BY pos")) {
            while (rs.next()) rules.add(new RuleSet.Rule(rs.getString(1), rs.getString(2)));
        }
        // The assembled set passes through sanitised() before it is returned.
        return new RuleSet(heading, intro, leave, rules, version, revision).sanitised();
    }

    @Override public void saveRules(RuleSet r) throws SQLException {
        // Transactions belong to the connection, so auto-commit is switched off on the shared
        // connection here and set back in the finally block. Other methods then find it in the
        // mode they expect.
        Connection c = conn();
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // Upserts the single header row at id 1. The first save inserts it, and later saves
            // overwrite every column.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "rules"
                    + " (id, heading, intro, leave_message, version, revision)"
                    + " VALUES (1, ?, ?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE heading = VALUES(heading), intro = VALUES(intro),"
                    + " leave_message = VALUES(leave_message), version = VALUES(version),"
                    + " revision = VALUES(revision)")) {
                ps.setString(1, r.heading());
                ps.setString(2, r.intro());
                ps.setString(3, r.leaveMessage());
                ps.setInt(4, r.version());
                ps.setLong(5, r.revision());
                ps.executeUpdate();
            }
            try (Statement st = c.createStatement()) {
                // The items are replaced whole: deleting all rows first means an item removed from
                // the list does not linger at its old pos. A failure below also rolls this delete
                // back.
                st.executeUpdate("DELETE FROM " + prefix + "rule_items");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix
                    + "rule_items (pos, title, text) VALUES (?, ?, ?)")) {
                // pos is the list index, so a list of three rules is written at positions 0, 1 and
                // 2.
                for (int i = 0; i < r.rules().size(); i++) {
                    ps.setInt(1, i);
                    ps.setString(2, r.rules().get(i).title());
                    ps.setString(3, r.rules().get(i).text());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        } catch (SQLException e) {
            // Undoes the header and item writes, so no reader sees a new header with old items,
            // then rethrows.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    /**
     * Returns null when the player has no agreement row.
     */
    @Override public @Nullable Agreement loadAgreement(java.util.UUID player) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT version, agreed_at, server, name FROM " + prefix
                        + "rules_agreed WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Agreement(rs.getInt(1), rs.getLong(2), rs.getString(3), rs.getString(4)) : null;
            }
        }
    }

    /**
     * A null agreement deletes the player's row, after which loadAgreement returns null.
     */
    @Override public void saveAgreement(java.util.UUID player, @Nullable Agreement a) throws SQLException {
        if (a == null) {
            try (PreparedStatement ps = conn().prepareStatement(
                    "DELETE FROM " + prefix + "rules_agreed WHERE uuid = ?")) {
                ps.setString(1, player.toString());
                ps.executeUpdate();
            }
            return;
        }
        // Keeps one row per player: a later agreement overwrites the version, time, server and
        // name of the earlier one.
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + prefix
                + "rules_agreed (uuid, name, version, agreed_at, server) VALUES (?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE name = VALUES(name), version = VALUES(version),"
                + " agreed_at = VALUES(agreed_at), server = VALUES(server)")) {
            ps.setString(1, player.toString());
            ps.setString(2, a.name());
            ps.setInt(3, a.version());
            ps.setLong(4, a.agreedAtMs());
            ps.setString(5, a.server());
            ps.executeUpdate();
        }
    }

    /**
     * Counts players whose agreed version is at least the one given. With agreements at versions
     * 2, 3 and 3, countAgreed(3) is 2 and countAgreed(2) is 3.
     */
    @Override public int countAgreed(int version) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT COUNT(*) FROM " + prefix + "rules_agreed WHERE version >= ?")) {
            ps.setInt(1, version);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Single row at id 1; null when the settings were never saved.
     */
    @Override public @Nullable AfkSettings loadAfkSettings() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT enabled, afk_minutes, kick, kick_minutes,"
                        + " message, revision, macros FROM " + prefix + "afk_settings WHERE id = 1")) {
            if (!rs.next()) return null;
            // The arguments are not in column order: macros from column 7 is passed ahead of
            // revision from column 6.
            return new AfkSettings(rs.getBoolean(1), rs.getInt(2), rs.getBoolean(3), rs.getInt(4),
                    rs.getString(5), rs.getBoolean(7), rs.getLong(6)).sanitised();
        }
    }

    @Override public void saveAfkSettings(AfkSettings s) throws SQLException {
        // Every column, revision included, takes the new value with no comparison, so the last
        // writer wins.
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + prefix + "afk_settings"
                + " (id, enabled, afk_minutes, kick, kick_minutes, message, revision, macros)"
                + " VALUES (1, ?, ?, ?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE enabled = VALUES(enabled),"
                + " afk_minutes = VALUES(afk_minutes), kick = VALUES(kick),"
                + " kick_minutes = VALUES(kick_minutes), message = VALUES(message),"
                + " revision = VALUES(revision), macros = VALUES(macros)")) {
            ps.setBoolean(1, s.enabled());
            ps.setInt(2, s.afkMinutes());
            ps.setBoolean(3, s.kick());
            ps.setInt(4, s.kickMinutes());
            ps.setString(5, s.message());
            ps.setLong(6, s.revision());
            ps.setBoolean(7, s.macros());
            ps.executeUpdate();
        }
    }

    /**
     * Null when no state was saved; otherwise the stored text goes through SetupState.decode.
     */
    @Override public @Nullable SetupState loadSetupState() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT state FROM " + prefix + "setup_state WHERE id = 1")) {
            return rs.next() ? SetupState.decode(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins; the revision is stored as given, not compared.
     */
    @Override public void saveSetupState(SetupState s) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "setup_state (id, state, revision) VALUES (1, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE state = VALUES(state),"
                        + " revision = VALUES(revision)")) {
            ps.setString(1, s.encode());
            ps.setLong(2, s.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Names are not a key in players, so LIMIT 1 picks one row when several share a name. A row
     * whose uuid does not parse yields null instead of an exception.
     */
    @Override public @Nullable com.tortavik.bsp_server_utilities.players.Joined playerByName(String name)
            throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT uuid, name, first_at, first_server FROM " + prefix + "players WHERE name = ? LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    java.util.UUID id = uuidOrNull(rs.getString(1));
                    return id == null ? null : new com.tortavik.bsp_server_utilities.players.Joined(
                            id, rs.getString(2), rs.getLong(3), rs.getString(4));
                }
                return null;
            }
        }
    }

    @Override public boolean insertPlayer(com.tortavik.bsp_server_utilities.players.Joined j) throws SQLException {
        // Inserted before counted, so two servers both meeting the same player cannot both get credit.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT IGNORE INTO " + prefix + "players (uuid, name, first_at, first_server) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, j.id().toString());
            ps.setString(2, j.name());
            ps.setLong(3, j.atMs());
            ps.setString(4, j.server());
            // INSERT IGNORE reports 1 for a new uuid and 0 when the row already exists. When two
            // servers insert at once, the primary key lets exactly one of them see 1 and return
            // true.
            if (ps.executeUpdate() > 0) return true;
        }
        // A name kept current, but earning nothing.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE " + prefix + "players SET name = ? WHERE uuid = ? AND name <> ?")) {
            ps.setString(1, j.name());
            ps.setString(2, j.id().toString());
            ps.setString(3, j.name());
            ps.executeUpdate();
        }
        return false;
    }

    /**
     * Makes three reads: the total count, the players first seen since sinceMs (newest first, at
     * most limit), and, when needed, the newest player overall.
     */
    @Override public com.tortavik.bsp_server_utilities.players.PlayerCounts playerCounts(long sinceMs, int limit)
            throws SQLException {
        int real;
        try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM " + prefix + "players")) {
            real = rs.next() ? rs.getInt(1) : 0;
        }
        java.util.List<com.tortavik.bsp_server_utilities.players.Joined> recent = new java.util.ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT uuid, name, first_at, first_server FROM " + prefix
                        + "players WHERE first_at >= ? ORDER BY first_at DESC LIMIT ?")) {
            ps.setLong(1, sinceMs);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) joined(rs).ifPresent(recent::add);
            }
        }
        // recent is ordered by first_at descending, so its first element is the newest player in
        // the window.
        com.tortavik.bsp_server_utilities.players.Joined newest = recent.isEmpty() ? null : recent.get(0);
        // Runs only when the window is empty but the table is not. Example: 100 players, none
        // since sinceMs. recent is empty, real is 100, and this query supplies the newest player
        // of all time.
        if (newest == null && real > 0) {
            try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT uuid, name, first_at, first_server FROM " + prefix
                            + "players ORDER BY first_at DESC LIMIT 1")) {
                if (rs.next()) newest = joined(rs).orElse(null);
            }
        }
        return new com.tortavik.bsp_server_utilities.players.PlayerCounts(real, recent, newest);
    }

    /**
     * Turns a malformed uuid cell into an empty Optional, so one bad row is left out of the list
     * instead of failing the whole read.
     */
    private static java.util.Optional<com.tortavik.bsp_server_utilities.players.Joined> joined(ResultSet rs)
            throws SQLException {
        try {
            return java.util.Optional.of(new com.tortavik.bsp_server_utilities.players.Joined(
                    java.util.UUID.fromString(rs.getString(1)), rs.getString(2), rs.getLong(3), rs.getString(4)));
        } catch (IllegalArgumentException e) {
            return java.util.Optional.empty();
        }
    }

    /**
     * Null when no image set was saved.
     */
    @Override public @Nullable com.tortavik.bsp_server_utilities.serverimages.ServerImageSet loadServerImages()
            throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT images FROM " + prefix + "server_images WHERE id = 1")) {
            return rs.next() ? com.tortavik.bsp_server_utilities.serverimages.ServerImageSet.decode(rs.getString(1)) : null;
        }
    }

    @Override public void saveServerImages(
            com.tortavik.bsp_server_utilities.serverimages.ServerImageSet set, java.util.Map<String, byte[]> bytes)
            throws SQLException {
        // The whole save runs as one transaction on the shared connection, so the bytes, the set
        // and the cleanup land together or not at all.
        Connection c = conn();
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // The bytes first, then the set that names them.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO " + prefix + "server_image_bytes (id, png) VALUES (?, ?)")) {
                // INSERT IGNORE keeps the bytes already stored under an id, so only ids new to the
                // table are written.
                for (java.util.Map.Entry<String, byte[]> e : bytes.entrySet()) {
                    ps.setString(1, e.getKey());
                    ps.setBytes(2, e.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // Upserts the single set row at id 1; last write wins.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "server_images"
                    + " (id, images, revision) VALUES (1, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE images = VALUES(images), revision = VALUES(revision)")) {
                ps.setString(1, set.encode());
                ps.setLong(2, set.revision());
                ps.executeUpdate();
            }
            // Bytes the set no longer names are removed.
            java.util.Set<String> ids = set.ids();
            // An empty set names nothing, so every stored image is removed. A NOT IN with no
            // values is not valid SQL, hence the separate statement.
            if (ids.isEmpty()) {
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("DELETE FROM " + prefix + "server_image_bytes");
                }
            } else {
                // One placeholder per id: three ids give "?, ?, ?".
                String marks = String.join(", ", java.util.Collections.nCopies(ids.size(), "?"));
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM " + prefix + "server_image_bytes WHERE id NOT IN (" + marks + ")")) {
                    int i = 1;
                    // Placeholders are numbered from 1 in the set's iteration order, which does
                    // not matter for NOT IN.
                    for (String id : ids) ps.setString(i++, id);
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (SQLException e) {
            // Undoes the byte inserts, the set row and the deletes together, then rethrows.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    /**
     * One row per server; a new snapshot replaces the old one along with its time.
     */
    @Override public void saveWebServer(String server, long atMs, String snapshot) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "web_servers (server, at_ms, snapshot) VALUES (?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE at_ms = VALUES(at_ms), snapshot = VALUES(snapshot)")) {
            ps.setString(1, server);
            ps.setLong(2, atMs);
            ps.setString(3, snapshot);
            ps.executeUpdate();
        }
    }

    @Override public void saveWebChat(java.util.List<WebChat> lines) throws SQLException {
        // With nothing to write, returns before a connection is even checked.
        if (lines.isEmpty()) return;
        // INSERT IGNORE against the unique uid, so a line sent twice is stored once and the rest
        // of the batch still goes in.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT IGNORE INTO " + prefix + "web_chat (uid, at_ms, server, name, text, line)"
                        + " VALUES (?, ?, ?, ?, ?, ?)")) {
            for (WebChat l : lines) {
                ps.setString(1, l.uid());
                ps.setLong(2, l.atMs());
                ps.setString(3, l.server());
                ps.setString(4, l.name());
                ps.setString(5, l.text());
                ps.setString(6, l.line());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Each server's latest snapshot; there is no ORDER BY, so the order is whatever the database
     * returns.
     */
    @Override public java.util.List<WebServer> loadWebServers() throws SQLException {
        java.util.List<WebServer> out = new java.util.ArrayList<>();
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT server, at_ms, snapshot FROM " + prefix + "web_servers")) {
            while (rs.next()) out.add(new WebServer(rs.getString(1), rs.getLong(2), rs.getString(3)));
        }
        return out;
    }

    /**
     * The bytes of one image, or null when no row has that id.
     */
    @Override public byte @Nullable [] loadServerImage(String id) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT png FROM " + prefix + "server_image_bytes WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    /**
     * Null when never saved; otherwise the text goes through PlayersSettings.decode.
     */
    @Override public @Nullable PlayersSettings loadPlayersSettings() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery(
                        "SELECT settings FROM " + prefix + "players_settings WHERE id = 1")) {
            return rs.next() ? PlayersSettings.decode(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins, unlike saveSupportSettings, which compares revisions.
     */
    @Override public void savePlayersSettings(PlayersSettings s) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "players_settings (id, settings, revision) VALUES (1, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE settings = VALUES(settings),"
                        + " revision = VALUES(revision)")) {
            ps.setString(1, s.encode());
            ps.setLong(2, s.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Null when never saved; otherwise the text goes through SupportSettings.decode.
     */
    @Override public @Nullable SupportSettings loadSupportSettings() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery(
                        "SELECT settings FROM " + prefix + "support_settings WHERE id = 1")) {
            return rs.next() ? SupportSettings.decode(rs.getString(1)) : null;
        }
    }

    @Override public void saveSupportSettings(SupportSettings s) throws SQLException {
        // Only a higher revision replaces the support settings. MySQL applies these assignments
        // left to right, so the IF compares against the old revision before the next assignment
        // raises it. Example: stored revision 7. Saving revision 5 or 7 leaves the settings alone
        // and revision at 7; saving revision 8 replaces the settings and stores 8.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "support_settings (id, settings, revision) VALUES (1, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE"
                        + " settings = IF(VALUES(revision) > revision, VALUES(settings), settings),"
                        + " revision = GREATEST(revision, VALUES(revision))")) {
            ps.setString(1, s.encode());
            ps.setLong(2, s.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Null when never saved; otherwise the text goes through CheckRules.decode.
     */
    @Override public @Nullable CheckRules loadCheckRules() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT rules FROM " + prefix + "check_rules WHERE id = 1")) {
            return rs.next() ? CheckRules.decode(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins; the revision is stored as given.
     */
    @Override public void saveCheckRules(CheckRules r) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + prefix + "check_rules"
                + " (id, rules, revision) VALUES (1, ?, ?)"
                + " ON DUPLICATE KEY UPDATE rules = VALUES(rules), revision = VALUES(revision)")) {
            ps.setString(1, r.encode());
            ps.setLong(2, r.revision());
            ps.executeUpdate();
        }
    }

    /**
     * The setup is stored as JSON and read back through TrustedSetup.fromJson; null when absent.
     */
    @Override public @Nullable TrustedSetup loadTrustedSetup() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT setup FROM " + prefix + "check_setup WHERE id = 1")) {
            return rs.next() ? TrustedSetup.fromJson(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins; the setup is written with toJson.
     */
    @Override public void saveTrustedSetup(TrustedSetup t) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + prefix + "check_setup"
                + " (id, setup, revision) VALUES (1, ?, ?)"
                + " ON DUPLICATE KEY UPDATE setup = VALUES(setup), revision = VALUES(revision)")) {
            ps.setString(1, t.toJson());
            ps.setLong(2, t.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Null when never saved; otherwise the text goes through DespawnSettings.decode.
     */
    @Override public @Nullable com.tortavik.bsp_server_utilities.despawn.DespawnSettings loadDespawnSettings()
            throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT settings FROM " + prefix + "despawn_settings WHERE id = 1")) {
            return rs.next() ? com.tortavik.bsp_server_utilities.despawn.DespawnSettings
                    .decode(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins.
     */
    @Override public void saveDespawnSettings(com.tortavik.bsp_server_utilities.despawn.DespawnSettings s)
            throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "despawn_settings (id, settings, revision) VALUES (1, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE settings = VALUES(settings),"
                        + " revision = VALUES(revision)")) {
            ps.setString(1, s.encode());
            ps.setLong(2, s.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Null when never saved; otherwise the text goes through MobSettings.decode.
     */
    @Override public @Nullable MobSettings loadMobSettings() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT settings FROM " + prefix + "mob_settings WHERE id = 1")) {
            return rs.next() ? MobSettings.decode(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins.
     */
    @Override public void saveMobSettings(MobSettings s) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "mob_settings (id, settings, revision) VALUES (1, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE settings = VALUES(settings),"
                        + " revision = VALUES(revision)")) {
            ps.setString(1, s.encode());
            ps.setLong(2, s.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Null when never saved; otherwise the text goes through ChunkSettings.decode.
     */
    @Override public @Nullable ChunkSettings loadChunkSettings() throws SQLException {
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT settings FROM " + prefix + "chunk_settings WHERE id = 1")) {
            return rs.next() ? ChunkSettings.decode(rs.getString(1)) : null;
        }
    }

    /**
     * Last write wins.
     */
    @Override public void saveChunkSettings(ChunkSettings s) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "chunk_settings (id, settings, revision) VALUES (1, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE settings = VALUES(settings),"
                        + " revision = VALUES(revision)")) {
            ps.setString(1, s.encode());
            ps.setLong(2, s.revision());
            ps.executeUpdate();
        }
    }

    /**
     * Same shape as loadRules: a missing settings row means null, and the roles come back in pos
     * order.
     */
    @Override public @Nullable com.tortavik.bsp_server_utilities.access.StaffGroups loadStaffGroups()
            throws SQLException {
        boolean operators;
        long revision;
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT operators, revision FROM " + prefix
                        + "staff_settings WHERE id = 1")) {
            if (!rs.next()) return null;
            operators = rs.getBoolean(1);
            revision = rs.getLong(2);
        }
        java.util.List<com.tortavik.bsp_server_utilities.access.Staff.Role> roles = new java.util.ArrayList<>();
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT grp, label, colour FROM " + prefix
                        + "staff_groups ORDER BY pos")) {
            while (rs.next()) {
                roles.add(new com.tortavik.bsp_server_utilities.access.Staff.Role(rs.getString(1), rs.getString(2), rs.getInt(3)));
            }
        }
        // The assembled groups pass through sanitised() before return.
        return new com.tortavik.bsp_server_utilities.access.StaffGroups(roles, operators, revision).sanitised();
    }

    /**
     * Same transaction pattern as saveRules: upsert the settings row, delete every role, re-insert
     * in list order, then commit. A failure rolls all three back, and auto-commit is restored
     * either way.
     */
    @Override public void saveStaffGroups(com.tortavik.bsp_server_utilities.access.StaffGroups g) throws SQLException {
        Connection c = conn();
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "staff_settings"
                    + " (id, operators, revision) VALUES (1, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE operators = VALUES(operators), revision = VALUES(revision)")) {
                ps.setBoolean(1, g.operators());
                ps.setLong(2, g.revision());
                ps.executeUpdate();
            }
            try (Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM " + prefix + "staff_groups");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix
                    + "staff_groups (pos, grp, label, colour) VALUES (?, ?, ?, ?)")) {
                // pos is the list index, read back in that order by loadStaffGroups.
                for (int i = 0; i < g.roles().size(); i++) {
                    ps.setInt(1, i);
                    ps.setString(2, g.roles().get(i).group());
                    ps.setString(3, g.roles().get(i).label());
                    ps.setInt(4, g.roles().get(i).colour());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    @Override public void saveSeen(java.util.UUID player, com.tortavik.bsp_server_utilities.access.StaffData.Seen s)
            throws SQLException {
        // Newest wins on every column at once, so an out-of-order write can never mix the name of
        // one moment with the server of another.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "staff_seen (uuid, name, seen_at, server) VALUES (?, ?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE name = IF(VALUES(seen_at) >= seen_at, VALUES(name), name),"
                        + " server = IF(VALUES(seen_at) >= seen_at, VALUES(server), server),"
                        + " seen_at = GREATEST(seen_at, VALUES(seen_at))")) {
            // MySQL applies the assignments left to right, so name and server are decided against
            // the old seen_at before the last assignment raises it. Example: stored seen_at 1000.
            // A write at 900 changes nothing, while a write at 1000 or later replaces name and
            // server.
            ps.setString(1, player.toString());
            ps.setString(2, s.name());
            ps.setLong(3, s.atMs());
            ps.setString(4, s.server());
            ps.executeUpdate();
        }
    }

    /**
     * Rows whose uuid does not parse are skipped without error.
     */
    @Override public java.util.Map<java.util.UUID, com.tortavik.bsp_server_utilities.access.StaffData.Seen> loadSeen()
            throws SQLException {
        java.util.Map<java.util.UUID, com.tortavik.bsp_server_utilities.access.StaffData.Seen> out
                = new java.util.HashMap<>();
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT uuid, name, seen_at, server FROM " + prefix + "staff_seen")) {
            while (rs.next()) {
                try {
                    out.put(java.util.UUID.fromString(rs.getString(1)),
                            new com.tortavik.bsp_server_utilities.access.StaffData.Seen(rs.getString(2), rs.getLong(3), rs.getString(4)));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return out;
    }

    @Override public void insertLog(com.tortavik.bsp_server_utilities.log.LogEntry e) throws SQLException {
        // INSERT IGNORE against the unique uid, so an entry sent twice is stored once.
        try (PreparedStatement ps = conn().prepareStatement("INSERT IGNORE INTO " + prefix + "log"
                + " (uid, at_ms, server, actor_id, actor, role_group, role_label, colour, kind, text)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, e.uid());
            ps.setLong(2, e.atMs());
            ps.setString(3, e.server());
            ps.setString(4, e.actorId());
            ps.setString(5, e.actor());
            ps.setString(6, e.roleGroup());
            ps.setString(7, e.roleLabel());
            ps.setInt(8, e.colour());
            ps.setString(9, e.kind());
            ps.setString(10, e.text());
            ps.executeUpdate();
        }
    }

    /**
     * Entries from sinceMs on, newest first, at most limit.
     */
    @Override public java.util.List<com.tortavik.bsp_server_utilities.log.LogEntry> loadLog(long sinceMs, int limit)
            throws SQLException {
        java.util.List<com.tortavik.bsp_server_utilities.log.LogEntry> out = new java.util.ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement("SELECT id, uid, at_ms, server, actor_id, actor,"
                + " role_group, role_label, colour, kind, text FROM " + prefix
                + "log WHERE at_ms >= ? ORDER BY at_ms DESC LIMIT ?")) {
            ps.setLong(1, sinceMs);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The database id is read as the first field, ahead of the uid.
                    out.add(new com.tortavik.bsp_server_utilities.log.LogEntry(rs.getLong(1), rs.getString(2),
                            rs.getLong(3), rs.getString(4), rs.getString(5), rs.getString(6),
                            rs.getString(7), rs.getString(8), rs.getInt(9), rs.getString(10), rs.getString(11)));
                }
            }
        }
        return out;
    }

    /**
     * One DELETE with no row cap, unlike pruneSteals and pruneTalkLines; returns the number of
     * entries removed.
     */
    @Override public int pruneLog(long beforeMs) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM " + prefix + "log WHERE at_ms < ?")) {
            ps.setLong(1, beforeMs);
            return ps.executeUpdate();
        }
    }

    /**
     * One row per command root; saving again overwrites enabled.
     */
    @Override public void saveLogSwitch(String root, boolean on) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "log_switches (cmd, enabled) VALUES (?, ?)"
                        + " ON DUPLICATE KEY UPDATE enabled = VALUES(enabled)")) {
            ps.setString(1, root);
            ps.setBoolean(2, on);
            ps.executeUpdate();
        }
    }

    /**
     * A root with no row is simply absent from the map.
     */
    @Override public java.util.Map<String, Boolean> loadLogSwitches() throws SQLException {
        java.util.Map<String, Boolean> out = new java.util.HashMap<>();
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT cmd, enabled FROM " + prefix + "log_switches")) {
            while (rs.next()) out.put(rs.getString(1), rs.getBoolean(2));
        }
        return out;
    }

    @Override public void saveRooms(String server, long atMs, java.util.List<com.tortavik.bsp_server_utilities.rooms.RoomRow> rows)
            throws SQLException {
        // One transaction, so a server's rooms are replaced whole and its heartbeat moves with them.
        Connection c = conn();
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // Deleting first means rooms the server no longer reports disappear instead of
            // lingering.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + prefix + "cm_rooms WHERE server = ?")) {
                ps.setString(1, server);
                ps.executeUpdate();
            }
            // With no rows, the delete alone empties the server's rooms, and the heartbeat below
            // still moves.
            if (!rows.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "cm_rooms"
                        + " (server, x, z, owner, size, name, machine, machines, state, grace_until, reason, told, owner_name)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (com.tortavik.bsp_server_utilities.rooms.RoomRow r : rows) {
                        ps.setString(1, r.server());
                        ps.setInt(2, r.x());
                        ps.setInt(3, r.z());
                        // A null owner throws here; the catch below also catches RuntimeException,
                        // so the delete is rolled back too.
                        ps.setString(4, r.owner().toString());
                        ps.setInt(5, r.size());
                        ps.setString(6, r.name());
                        ps.setString(7, r.machine());
                        ps.setInt(8, r.machines());
                        ps.setString(9, r.state());
                        ps.setLong(10, r.graceUntil());
                        ps.setString(11, r.reason());
                        ps.setBoolean(12, r.told());
                        ps.setString(13, r.ownerName());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            // The heartbeat goes through the same connection c, so it commits or rolls back with
            // the rooms.
            touchRooms(c, server, atMs);
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    /**
     * The public form runs on conn() outside any transaction, for a server reporting that it is
     * alive without changing its rooms.
     */
    @Override public void touchRooms(String server, long atMs) throws SQLException {
        touchRooms(conn(), server, atMs);
    }

    /**
     * Upsert keyed on server: the first call inserts, and later calls overwrite heard_at with
     * whatever time they bring.
     */
    private void touchRooms(Connection c, String server, long atMs) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + prefix + "cm_servers (server, heard_at) VALUES (?, ?)"
                        + " ON DUPLICATE KEY UPDATE heard_at = VALUES(heard_at)")) {
            ps.setString(1, server);
            ps.setLong(2, atMs);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the number of rooms deleted. The heartbeat row goes too, so the server also
     * disappears from loadRooms' heard map.
     */
    @Override public int forgetRooms(String server) throws SQLException {
        Connection c = conn();
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            int n;
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + prefix + "cm_rooms WHERE server = ?")) {
                ps.setString(1, server);
                n = ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + prefix + "cm_servers WHERE server = ?")) {
                ps.setString(1, server);
                ps.executeUpdate();
            }
            c.commit();
            return n;
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    /**
     * Makes two reads through one Statement: the heartbeat map first, then every room of every
     * server.
     */
    @Override public com.tortavik.bsp_server_utilities.rooms.RoomTable loadRooms() throws SQLException {
        java.util.Map<String, Long> heard = new java.util.HashMap<>();
        java.util.List<com.tortavik.bsp_server_utilities.rooms.RoomRow> rows = new java.util.ArrayList<>();
        try (Statement st = conn().createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT server, heard_at FROM " + prefix + "cm_servers")) {
                while (rs.next()) heard.put(rs.getString(1), rs.getLong(2));
            }
            try (ResultSet rs = st.executeQuery("SELECT server, x, z, owner, size, name, machine,"
                    + " machines, state, grace_until, reason, told, owner_name FROM " + prefix + "cm_rooms")) {
                while (rs.next()) {
                    java.util.UUID owner;
                    try {
                        // A room whose owner does not parse is skipped.
                        owner = java.util.UUID.fromString(rs.getString(4));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    rows.add(new com.tortavik.bsp_server_utilities.rooms.RoomRow(rs.getString(1), rs.getInt(2), rs.getInt(3),
                            owner, rs.getInt(5), rs.getString(6), rs.getString(7), rs.getInt(8),
                            rs.getString(9), rs.getLong(10), rs.getString(11), rs.getBoolean(12), rs.getString(13)));
                }
            }
        }
        return new com.tortavik.bsp_server_utilities.rooms.RoomTable(heard, rows);
    }

    @Override public void insertSteals(java.util.List<Steal> steals) throws SQLException {
        // With nothing to write, returns before a connection is checked.
        if (steals.isEmpty()) return;
        // INSERT IGNORE against the unique uid, so a resent attempt is not recorded twice.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT IGNORE INTO " + prefix + "steals (uid, server, dimension, x, y, z, thief, thief_name, owner,"
                        + " owner_name, source, tier, points, started_ms, ended_ms, expected_s, success, reason, ticks, line)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (Steal s : steals) {
                ps.setString(1, s.uid());
                ps.setString(2, s.server());
                ps.setString(3, s.dimension());
                ps.setInt(4, s.x());
                ps.setInt(5, s.y());
                ps.setInt(6, s.z());
                ps.setString(7, s.thief().toString());
                ps.setString(8, s.thiefName());
                // No owner is stored as '' to match the column default; loadSteals maps '' back to
                // null through uuidOrNull.
                ps.setString(9, s.owner() == null ? "" : s.owner().toString());
                ps.setString(10, s.ownerName());
                ps.setString(11, s.source());
                ps.setInt(12, s.tier());
                ps.setInt(13, s.points());
                ps.setLong(14, s.startedMs());
                ps.setLong(15, s.endedMs());
                ps.setInt(16, s.expectedSeconds());
                ps.setBoolean(17, s.success());
                ps.setString(18, s.reason());
                ps.setInt(19, s.ticks());
                ps.setString(20, s.line());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Attempts that ended at or after sinceMs, newest first. id DESC orders attempts that ended in
     * the same millisecond, the latest inserted first.
     */
    @Override public java.util.List<Steal> loadSteals(long sinceMs, int limit) throws SQLException {
        java.util.List<Steal> out = new java.util.ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT uid, server, dimension, x, y, z, thief, thief_name, owner, owner_name, source, tier, points,"
                        + " started_ms, ended_ms, expected_s, success, reason, ticks, line FROM " + prefix
                        + "steals WHERE ended_ms >= ? ORDER BY ended_ms DESC, id DESC LIMIT ?")) {
            ps.setLong(1, sinceMs);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.UUID thief;
                    try {
                        // The thief is required, so a row whose thief does not parse is skipped; a
                        // bad owner only becomes null.
                        thief = java.util.UUID.fromString(rs.getString(7));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // A null line, as in rows from before the line column was added, is returned
                    // as "".
                    out.add(new Steal(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4),
                            rs.getInt(5), rs.getInt(6), thief, rs.getString(8),
                            uuidOrNull(rs.getString(9)), rs.getString(10), rs.getString(11),
                            rs.getInt(12), rs.getInt(13), rs.getLong(14), rs.getLong(15),
                            rs.getInt(16), rs.getBoolean(17), rs.getString(18), rs.getInt(19),
                            rs.getString(20) == null ? "" : rs.getString(20)));
                }
            }
        }
        return out;
    }

    @Override public void saveSeen(java.util.List<Seen> rows) throws SQLException {
        // With nothing to write, returns before a connection is checked.
        if (rows.isEmpty()) return;
        // Each column only takes the new value when the row is not older than the stored one.
        String newer = "VALUES(at_ms) >= at_ms";
        // at_ms is assigned last, so every IF compares against the stored time before it rises.
        // Example: stored at_ms 2000 with x 10. A row at 1500 with x 50 leaves x at 10, while a
        // row at 2000 or later replaces it.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "seen (uuid, name, at_ms, server, dimension, x, y, z, kind, line)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        + " ON DUPLICATE KEY UPDATE"
                        + " name = IF(" + newer + ", VALUES(name), name),"
                        + " server = IF(" + newer + ", VALUES(server), server),"
                        + " dimension = IF(" + newer + ", VALUES(dimension), dimension),"
                        + " x = IF(" + newer + ", VALUES(x), x), y = IF(" + newer + ", VALUES(y), y),"
                        + " z = IF(" + newer + ", VALUES(z), z), kind = IF(" + newer + ", VALUES(kind), kind),"
                        + " line = IF(" + newer + ", VALUES(line), line),"
                        + " at_ms = GREATEST(at_ms, VALUES(at_ms))")) {
            for (Seen r : rows) {
                ps.setString(1, r.player().toString());
                ps.setString(2, r.name());
                ps.setLong(3, r.atMs());
                ps.setString(4, r.server());
                ps.setString(5, r.dimension());
                ps.setInt(6, r.x());
                ps.setInt(7, r.y());
                ps.setInt(8, r.z());
                ps.setString(9, r.kind());
                ps.setString(10, r.line());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Null when the player was never seen; a null line is returned as "".
     */
    @Override public @org.jetbrains.annotations.Nullable Seen loadSeen(java.util.UUID player) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT name, at_ms, server, dimension, x, y, z, kind, line FROM " + prefix + "seen WHERE uuid = ?")) {
            // Bounded, so a stuck database cannot hang the calling thread.
            ps.setQueryTimeout(SEEN_READ_TIMEOUT_S);
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Seen(player, rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                        rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getString(8),
                        rs.getString(9) == null ? "" : rs.getString(9));
            }
        }
    }

    /** A player UUID parsed, or null when the cell is null, empty or not a valid UUID. */
    private static @org.jetbrains.annotations.Nullable java.util.UUID uuidOrNull(
            @org.jetbrains.annotations.Nullable String s) {
        // Used wherever a UUID column may be empty, such as the owner of a steal with no claim.
        if (s == null || s.isEmpty()) return null;
        try {
            return java.util.UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Example with PRUNE_BATCH 5000: 12,000 old rows go as 5000, 5000 and 2000, and the loop stops
     * because 2000 is below the cap, returning 12,000. With exactly 10,000, a third round deletes
     * 0 and ends the loop.
     */
    @Override public int pruneSteals(long beforeMs) throws SQLException {
        // In capped batches, so no single delete holds its locks for long.
        int total = 0;
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM " + prefix + "steals WHERE ended_ms < ? LIMIT " + PRUNE_BATCH)) {
            int n;
            do {
                // The statement is reused, and the cutoff is set again before each round.
                ps.setLong(1, beforeMs);
                n = ps.executeUpdate();
                total += n;
            } while (n >= PRUNE_BATCH);
        }
        return total;
    }

    /** Run a talks query and hydrate the rows. */
    private java.util.List<TalkStore.Talk> talks(PreparedStatement ps) throws SQLException {
        java.util.List<TalkStore.Talk> out = new java.util.ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                java.util.UUID player = uuidOrNull(rs.getString(2));
                // A row whose player is not a UUID is skipped rather than failing the whole query.
                if (player == null) continue;
                out.add(new TalkStore.Talk(rs.getLong(1), player, rs.getString(3), rs.getLong(4),
                        rs.getString(5), rs.getLong(6), rs.getString(7), rs.getLong(8),
                        rs.getLong(9), rs.getLong(10), rs.getString(11) == null ? "" : rs.getString(11)));
            }
        }
        return out;
    }

    @Override public @org.jetbrains.annotations.Nullable TalkStore.Talk openTalk(java.util.UUID player)
            throws SQLException {
        // The columns are written out here but match TALK_COLUMNS, which talks() reads by
        // position. The one_open key allows at most one open row per player, so the first result
        // is the one.
        try (PreparedStatement ps = conn().prepareStatement("SELECT id, player, name, opened_at,"
                + " opened_by, ended_at, ended_by, last_staff_at, last_player_at, told_at, last_kind FROM "
                + prefix + "talks WHERE player = ? AND is_open = 1")) {
            ps.setString(1, player.toString());
            java.util.List<TalkStore.Talk> l = talks(ps);
            return l.isEmpty() ? null : l.get(0);
        }
    }

    @Override public TalkStore.Talk openOrCreateTalk(java.util.UUID player, String name, long at, String by)
            throws SQLException {
        // INSERT IGNORE against the one_open key. is_open is NULL once a conversation ends, and over
        // MySQL NULLs never collide in a unique index, so this insert is only ignored when the player
        // already has an open conversation. Either way the open one is read back below.
        try (PreparedStatement ps = conn().prepareStatement("INSERT IGNORE INTO " + prefix
                + "talks (player, name, opened_at, opened_by, is_open) VALUES (?, ?, ?, ?, 1)")) {
            ps.setString(1, player.toString());
            // clip keeps the name and the opener within their VARCHAR(32) columns.
            ps.setString(2, clip(name, 32));
            ps.setLong(3, at);
            ps.setString(4, clip(by, 32));
            ps.executeUpdate();
        }

        // Read back rather than taken from a generated key, so one path serves both the new and
        // the already-open case.
        TalkStore.Talk t = openTalk(player);
        if (t == null) {
            // Reached if the open conversation was ended between the insert and this read.
            throw new SQLException("no open conversation after opening one for " + player);
        }
        return t;
    }

    /**
     * Null when no conversation has that id; open and closed ones are both returned.
     */
    @Override public @org.jetbrains.annotations.Nullable TalkStore.Talk talk(long id) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT " + TALK_COLUMNS + " FROM " + prefix + "talks WHERE id = ?")) {
            ps.setLong(1, id);
            java.util.List<TalkStore.Talk> l = talks(ps);
            return l.isEmpty() ? null : l.get(0);
        }
    }

    /**
     * All of one player's conversations, newest opened first.
     */
    @Override public java.util.List<TalkStore.Talk> talksOf(java.util.UUID player) throws SQLException {
        // id breaks ties between conversations opened in the same millisecond.
        try (PreparedStatement ps = conn().prepareStatement("SELECT " + TALK_COLUMNS + " FROM " + prefix
                + "talks WHERE player = ? ORDER BY opened_at DESC, id DESC")) {
            ps.setString(1, player.toString());
            return talks(ps);
        }
    }

    /**
     * Every open conversation across all players.
     */
    @Override public java.util.List<TalkStore.Talk> openTalks() throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT " + TALK_COLUMNS + " FROM " + prefix + "talks WHERE is_open = 1")) {
            return talks(ps);
        }
    }

    /**
     * Returns false only on the whileOpen path, when the conversation is closed or missing.
     */
    @Override public boolean insertTalkLine(TalkStore.Line l, boolean whileOpen) throws SQLException {
        if (whileOpen) {
            // The open-check and the insert in one statement, so the answer cannot go stale in
            // between it and the line landing against a conversation that has since closed.
            try (PreparedStatement ps = conn().prepareStatement("INSERT IGNORE INTO " + prefix
                    + "talk_lines (uid, talk, player, at_ms, kind, staff, text, server, line)"
                    + " SELECT ?, ?, ?, ?, ?, ?, ?, ?, ? FROM " + prefix
                    + "talks WHERE id = ? AND is_open = 1")) {
                // The SELECT yields one row when the talks row with this id is open and none
                // otherwise; parameter 10 repeats the talk id for its WHERE.
                ps.setString(1, l.uid());
                ps.setLong(2, l.talk());
                ps.setString(3, l.player().toString());
                ps.setLong(4, l.at());
                ps.setString(5, l.kind());
                ps.setString(6, clip(l.staff(), 32));
                // staff, text and server are clipped to 32, 512 and 64 characters, the widths of
                // their columns.
                ps.setString(7, clip(l.text(), 512));
                ps.setString(8, clip(l.server(), 64));
                ps.setString(9, l.line());
                ps.setLong(10, l.talk());
                // 1 means the line is stored now; 0 means either the conversation was not open or
                // the uid was already there.
                if (ps.executeUpdate() == 1) {
                    return true;
                }
            }
            // Nothing inserted: either a replay of a stored line, or the conversation is no longer open.
            TalkStore.Talk t = talk(l.talk());
            // A duplicate uid on a still-open conversation counts as success, so a retry gets
            // true; a closed or missing conversation gives false.
            return t != null && t.open();
        }

        // Without the open check, the line is stored whatever the state, and true is returned even
        // when a duplicate uid makes the insert a no-op.
        try (PreparedStatement ps = conn().prepareStatement("INSERT IGNORE INTO " + prefix
                + "talk_lines (uid, talk, player, at_ms, kind, staff, text, server, line)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, l.uid());
            ps.setLong(2, l.talk());
            ps.setString(3, l.player().toString());
            ps.setLong(4, l.at());
            ps.setString(5, l.kind());
            ps.setString(6, clip(l.staff(), 32));
            ps.setString(7, clip(l.text(), 512));
            ps.setString(8, clip(l.server(), 64));
            ps.setString(9, l.line());
            ps.executeUpdate();
        }
        return true;
    }

    @Override public void touchTalk(long id, String kind, long at, String name) throws SQLException {
        // One statement, so GREATEST never lets an older stamp replace a newer one, whatever order
        // the calls arrive in. The kind decides which stamp may move and what last_kind records.
        String column = kind.equals("player") ? "last_player_at" : "last_staff_at";
        // The name is only updated when one is given.
        try (PreparedStatement ps = conn().prepareStatement("UPDATE " + prefix + "talks SET " + column
                + " = GREATEST(" + column + ", ?), last_kind = ?"
                + (name.isEmpty() ? "" : ", name = ?") + " WHERE id = ?")) {
            // Any kind other than "player" counts as staff, and last_kind is written on every call
            // even when GREATEST keeps the older stamp. Example: stored last_player_at 700, call
            // with player at 500. The stamp stays 700 and last_kind becomes "player".
            ps.setLong(1, at);
            ps.setString(2, kind.equals("player") ? "player" : "staff");
            // Placeholder numbers depend on the name: with a name the id is parameter 4, without
            // one it is 3.
            int i = 3;
            if (!name.isEmpty()) {
                ps.setString(i++, clip(name, 32));
            }
            ps.setLong(i, id);
            ps.executeUpdate();
        }
    }

    /**
     * Returns true only for the caller whose update changed the row. Setting is_open to NULL frees
     * the one_open slot, so openOrCreateTalk can start a new conversation for that player.
     */
    @Override public boolean endTalk(long id, long at, String by) throws SQLException {
        // Guarded on is_open itself, so when two staff end the same conversation at once only one
        // update changes the row, and the caller learns whether it was theirs.
        //
        // ended_at is kept at 1 or above, because 0 is the column's way of saying "not ended".
        try (PreparedStatement ps = conn().prepareStatement("UPDATE " + prefix
                + "talks SET ended_at = ?, ended_by = ?, is_open = NULL WHERE id = ? AND is_open = 1")) {
            // Example: an at of 0 is stored as 1, and any positive time is kept as given.
            ps.setLong(1, Math.max(1, at));
            ps.setString(2, clip(by, 32));
            ps.setLong(3, id);
            return ps.executeUpdate() == 1;
        }
    }

    @Override public void talkTold(long id, long at) throws SQLException {
        // GREATEST again, so a retried or late call never moves told_at backwards.
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE " + prefix + "talks SET told_at = GREATEST(told_at, ?) WHERE id = ?")) {
            // Returns nothing; an unknown id simply matches no row.
            ps.setLong(1, at);
            ps.setLong(2, id);
            ps.executeUpdate();
        }
    }

    /**
     * Lines of several conversations at once, in id order, which is insertion order across them
     * all. An empty id list returns before any query.
     */
    @Override public java.util.List<TalkStore.Line> talkLines(java.util.List<Long> ids) throws SQLException {
        java.util.List<TalkStore.Line> out = new java.util.ArrayList<>();
        if (ids.isEmpty()) return out;
        // One placeholder per id: two ids give "?, ?".
        String marks = String.join(", ", java.util.Collections.nCopies(ids.size(), "?"));
        try (PreparedStatement ps = conn().prepareStatement("SELECT id, uid, talk, player, at_ms, kind,"
                + " staff, text, server, line FROM " + prefix + "talk_lines WHERE talk IN (" + marks
                + ") ORDER BY id")) {
            for (int i = 0; i < ids.size(); i++) {
                ps.setLong(i + 1, ids.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.UUID player = uuidOrNull(rs.getString(4));
                    // Lines whose player does not parse are skipped; a null line is returned as
                    // "".
                    if (player == null) continue;
                    out.add(new TalkStore.Line(rs.getLong(1), rs.getString(2), rs.getLong(3), player,
                            rs.getLong(5), rs.getString(6), rs.getString(7), rs.getString(8),
                            rs.getString(9), rs.getString(10) == null ? "" : rs.getString(10)));
                }
            }
        }
        return out;
    }

    /**
     * The same capped loop as pruneSteals, applied to talk lines by at_ms; returns the total
     * deleted.
     */
    @Override public int pruneTalkLines(long beforeMs) throws SQLException {
        int total = 0;
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM " + prefix + "talk_lines WHERE at_ms < ? LIMIT " + PRUNE_BATCH)) {
            int n;
            do {
                ps.setLong(1, beforeMs);
                n = ps.executeUpdate();
                total += n;
            } while (n >= PRUNE_BATCH);
        }
        return total;
    }

    /**
     * Conversations opened before the cutoff that have no lines left, at most PRUNE_BATCH per
     * call. Open ones are not excluded here, but deleteTalks keeps them.
     */
    @Override public java.util.List<TalkStore.Talk> talksWithoutLines(long openedBefore) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("SELECT " + TALK_COLUMNS + " FROM " + prefix
                + "talks t WHERE opened_at < ? AND NOT EXISTS (SELECT 1 FROM " + prefix
                + "talk_lines l WHERE l.talk = t.id) LIMIT " + PRUNE_BATCH)) {
            ps.setLong(1, openedBefore);
            return talks(ps);
        }
    }

    /**
     * Batched as one delete per id; an empty list returns before a connection is checked.
     */
    @Override public void deleteTalks(java.util.List<Long> ids) throws SQLException {
        if (ids.isEmpty()) return;
        // Only closed conversations are deleted, so an open one is kept even when it is listed.
        try (PreparedStatement ps = conn().prepareStatement(
                "DELETE FROM " + prefix + "talks WHERE id = ? AND is_open IS NULL")) {
            for (long id : ids) {
                ps.setLong(1, id);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** Trim to the column width, treating null as empty. */
    private static String clip(@org.jetbrains.annotations.Nullable String s, int max) {
        // Example: clip("abcdef", 4) is "abcd" and clip(null, 4) is "". The length is counted in
        // Java chars.
        return s == null ? "" : s.length() <= max ? s : s.substring(0, max);
    }

    /** Rows deleted per statement when pruning, so each delete stays bounded. */
    static final int PRUNE_BATCH = 5000;

    /** Query timeout, in seconds, for reading one player's seen row. */
    static final int SEEN_READ_TIMEOUT_S = 5;

    /**
     * The order talks() reads by position; changing it means changing the indices there.
     */
    private static final String TALK_COLUMNS =
            "id, player, name, opened_at, opened_by, ended_at, ended_by,"
                    + " last_staff_at, last_player_at, told_at, last_kind";

    /** Table definitions; {@code <prefix>} stands for the configured table prefix. */
    public static final String TALKS_TABLE = "CREATE TABLE IF NOT EXISTS <prefix>talks ("
            + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "player CHAR(36) NOT NULL, "
            + "name VARCHAR(32) NOT NULL, "
            + "opened_at BIGINT NOT NULL, "
            + "opened_by VARCHAR(32) NOT NULL, "
            + "ended_at BIGINT NOT NULL DEFAULT 0, "
            + "ended_by VARCHAR(32) NOT NULL DEFAULT '', "
            + "last_staff_at BIGINT NOT NULL DEFAULT 0, "
            + "last_player_at BIGINT NOT NULL DEFAULT 0, "
            + "told_at BIGINT NOT NULL DEFAULT 0, "
            + "is_open TINYINT NULL DEFAULT 1, "
            + "last_kind VARCHAR(8) NOT NULL DEFAULT '', "
            + "UNIQUE KEY one_open (player, is_open), "
            + "KEY open_talks (is_open), KEY ended (ended_at)"
            + ") DEFAULT CHARSET=utf8mb4";

    /**
     * Holds the same columns and keys as the talk_lines table that init creates.
     */
    public static final String TALK_LINES_TABLE = "CREATE TABLE IF NOT EXISTS <prefix>talk_lines ("
            + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "uid CHAR(36) NOT NULL, "
            + "talk BIGINT NOT NULL, "
            + "player CHAR(36) NOT NULL, "
            + "at_ms BIGINT NOT NULL, "
            + "kind VARCHAR(8) NOT NULL, "
            + "staff VARCHAR(32) NOT NULL DEFAULT '', "
            + "text VARCHAR(512) NOT NULL DEFAULT '', "
            + "server VARCHAR(64) NOT NULL, "
            + "line TEXT NULL, "
            + "UNIQUE KEY uid (uid), "
            + "KEY talk (talk, at_ms), KEY player (player, at_ms), KEY at (at_ms)"
            + ") DEFAULT CHARSET=utf8mb4";

    /**
     * Holds the same columns and keys as the seen table that init creates.
     */
    public static final String SEEN_TABLE = "CREATE TABLE IF NOT EXISTS <prefix>seen ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
            + "name VARCHAR(32) NOT NULL, "
            + "at_ms BIGINT NOT NULL, "
            + "server VARCHAR(64) NOT NULL, "
            + "dimension VARCHAR(160) NOT NULL, "
            + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
            + "kind VARCHAR(8) NOT NULL, "
            + "line TEXT NULL, "
            + "KEY at (at_ms)"
            + ") DEFAULT CHARSET=utf8mb4";

    /**
     * Holds the same columns and keys as the steals table that init creates.
     */
    public static final String STEALS_TABLE = "CREATE TABLE IF NOT EXISTS <prefix>steals ("
            + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "uid CHAR(36) NOT NULL, "
            + "server VARCHAR(64) NOT NULL, "
            + "dimension VARCHAR(160) NOT NULL, "
            + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
            + "thief CHAR(36) NOT NULL, "
            + "thief_name VARCHAR(32) NOT NULL, "
            + "owner CHAR(36) NOT NULL DEFAULT '', "
            + "owner_name VARCHAR(32) NOT NULL DEFAULT '', "
            + "source VARCHAR(16) NOT NULL, "
            + "tier INT NOT NULL, "
            + "points INT NOT NULL, "
            + "started_ms BIGINT NOT NULL, "
            + "ended_ms BIGINT NOT NULL, "
            + "expected_s INT NOT NULL, "
            + "success BOOLEAN NOT NULL, "
            + "reason VARCHAR(128) NOT NULL DEFAULT '', "
            + "ticks INT NOT NULL DEFAULT 0, "
            + "line TEXT NULL, "
            + "UNIQUE KEY uid (uid), "
            + "KEY ended (ended_ms), KEY thief (thief, ended_ms)"
            + ") DEFAULT CHARSET=utf8mb4";

    /**
     * Example: export 42 with 3 parts writes rows (42,0), (42,1) and (42,2), then the export row,
     * then deletes the parts of every export below 42. Rows in web_items itself are not deleted
     * here.
     */
    @Override public void saveWebItems(WebItemsExport e, java.util.List<byte[]> parts) throws SQLException {
        Connection c = conn();
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "web_item_parts"
                + " (export, part, data) VALUES (?, ?, ?)")) {
            // Each part is sent as its own statement, numbered by its list index.
            for (int i = 0; i < parts.size(); i++) {
                ps.setLong(1, e.id());
                ps.setInt(2, i);
                ps.setBytes(3, parts.get(i));
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + prefix + "web_items"
                + " (id, at_ms, made_by, server, items, tabs, mods, size, parts, sha256)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, e.id());
            ps.setLong(2, e.atMs());
            ps.setString(3, e.by());
            ps.setString(4, e.server());
            ps.setInt(5, e.items());
            ps.setInt(6, e.tabs());
            ps.setInt(7, e.mods());
            ps.setInt(8, e.size());
            ps.setInt(9, e.parts());
            ps.setString(10, e.sha256());
            ps.executeUpdate();
        }
        // Parts of older exports are removed only once this one is fully written.
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM " + prefix + "web_item_parts WHERE export < ?")) {
            ps.setLong(1, e.id());
            ps.executeUpdate();
        }
    }

    /**
     * init creates this after replacing <prefix>. The unique uid backs saveWebChat's INSERT
     * IGNORE, and line here is NOT NULL, unlike the nullable line columns of the other tables.
     */
    public static final String WEB_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS <prefix>web_chat ("
            + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "uid CHAR(36) NOT NULL, "
            + "at_ms BIGINT NOT NULL, "
            + "server VARCHAR(64) NOT NULL, "
            + "name VARCHAR(32) NOT NULL, "
            + "text VARCHAR(512) NOT NULL, "
            + "line TEXT NOT NULL, "
            + "UNIQUE KEY uid (uid), "
            + "KEY at (at_ms), KEY name (name)"
            + ") DEFAULT CHARSET=utf8mb4";

    /** The columns {@link #readBan} expects, in order. */
    private static final String BAN_COLS = "id, uuid, name, reason, note, by_name, at_ms, until_ms,"
            + " lifted_at, lifted_by, edited_at";

    /**
     * Reads by position in BAN_COLS order. A malformed uuid throws IllegalArgumentException to the
     * caller instead of being skipped.
     */
    private static Ban readBan(ResultSet rs) throws SQLException {
        return new Ban(rs.getLong(1), java.util.UUID.fromString(rs.getString(2)), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getString(6), rs.getLong(7), rs.getLong(8),
                rs.getLong(9), rs.getString(10), rs.getLong(11));
    }

    /**
     * Active means not lifted and either forever (until_ms 0) or ending after now. Example with
     * now 1000: until 0 or 1500 is active, until 1000 is not.
     */
    @Override public java.util.List<Ban> loadActiveBans(long now) throws SQLException {
        java.util.List<Ban> out = new java.util.ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement("SELECT " + BAN_COLS + " FROM " + prefix
                + "bans WHERE lifted_at = 0 AND (until_ms = 0 OR until_ms > ?)")) {
            ps.setLong(1, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readBan(rs));
            }
        }
        return out;
    }

    /**
     * lifted_at, lifted_by and edited_at take their defaults of 0, '' and 0, so the new ban
     * stands. Returns the generated id, or 0 when no key comes back.
     */
    @Override public long insertBan(Ban b) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + prefix
                + "bans (uuid, name, reason, note, by_name, at_ms, until_ms)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, b.player().toString());
            ps.setString(2, b.name());
            ps.setString(3, b.reason());
            ps.setString(4, b.note());
            ps.setString(5, b.by());
            ps.setLong(6, b.atMs());
            ps.setLong(7, b.untilMs());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0L;
            }
        }
    }

    /**
     * Guarded on lifted_at = 0, so lifting the same ban again changes nothing and returns false,
     * and the first lifter's name and time remain.
     */
    @Override public boolean liftBan(long id, String by, long at) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("UPDATE " + prefix
                + "bans SET lifted_at = ?, lifted_by = ? WHERE id = ? AND lifted_at = 0")) {
            ps.setLong(1, at);
            ps.setString(2, by);
            ps.setLong(3, id);
            return ps.executeUpdate() > 0;
        }
    }

    @Override public boolean editBan(long id, long untilMs, String reason, String note, long at) throws SQLException {
        // Only a ban that still stands can be edited; a lifted one matches nothing and edits nothing.
        try (PreparedStatement ps = conn().prepareStatement("UPDATE " + prefix
                + "bans SET until_ms = ?, reason = ?, note = ?, edited_at = ? WHERE id = ? AND lifted_at = 0")) {
            // Returns whether a standing ban matched; edited_at records the time of this edit.
            ps.setLong(1, untilMs);
            ps.setString(2, reason);
            ps.setString(3, note);
            ps.setLong(4, at);
            ps.setLong(5, id);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Null when no ban has that id.
     */
    @Override public Ban ban(long id) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT " + BAN_COLS + " FROM " + prefix + "bans WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readBan(rs) : null;
            }
        }
    }

    /**
     * Delegates to the settings.
     */
    @Override public String describe() {
        return settings.describe();
    }

    @Override public void close() throws SQLException {
        // Clears the field, so the backend holds no closed handle; a later conn() would open a new
        // connection.
        if (conn != null) { conn.close(); conn = null; }
    }
}
