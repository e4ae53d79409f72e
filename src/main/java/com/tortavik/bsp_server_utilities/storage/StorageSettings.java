package com.tortavik.bsp_server_utilities.storage;

import com.tortavik.bsp_server_utilities.ServerUtilsConfig;
import com.tortavik.bsp_server_utilities.compat.BspCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

/**
 * What the storage backend runs on, settled from this mod's own config and, where it defers to them, BSP-Core's
 * settings. BSP-Core's settings are only read.
 */
public final class StorageSettings {

	/** Everything the backend needs once each setting is settled. */
	public record Resolved(@Nullable Database database, String serverId, int pollSeconds,
						   @Nullable RedisLink.Settings redis, int safetyPollSeconds, List<String> notes) {

		/** Whether a shared database is used. False means each server keeps its own. */
		public boolean shared() {
			// Derived from database alone. resolve builds a Database only when the mode is shared,
			// so the two never disagree.
			return database != null;
		}

		public @Nullable Database database() {
			return database;
		}

		public @Nullable RedisLink.Settings redis() {
			return redis;
		}
	}

	/** A MySQL database everything shares. */
	public record Database(String host, int port, String database, String user, String password, boolean ssl,
						   String tablePrefix) {

		/**
		 * Leaves out the password and the ssl flag.
		 */
		public String describe() {
			return "mysql " + host + ":" + port + "/" + database + " as " + user + ", prefix " + tablePrefix;
		}
	}

	/** This mod's own storage settings, as read from its config. */
	public record Own(String mode, boolean useBspCoreDatabase, String host, int port, String database, String user,
					  String password, boolean ssl, String tablePrefix, String serverId, int pollSeconds,
					  boolean useBspCoreRedis, boolean redisEnabled, String redisHost, int redisPort,
					  String redisUsername, String redisPassword, String redisChannel, int safetyPollSeconds) {
	}

	/** The id used when neither this mod's config nor BSP-Core names one. */
	public static final String DEFAULT_SERVER_ID = "server-1";

	/**
	 * Used here only as wording in notes, not as a path that is opened.
	 */
	public static final String CORE_FILE = "BSP-Core's config/bsp_core-network.toml";
	public static final String OWN_FILE = "config/bsp_server_utilities-network.toml";

	private StorageSettings() {
	}

	/**
	 * Settles everything from this mod's own settings and BSP-Core's, the latter read through {@code core} by field
	 * name and type.
	 */
	public static Resolved resolve(Own own, java.util.function.BiFunction<String, Class<?>, Optional<?>> core) {
		List<String> notes = new ArrayList<>();

		// An absent STORAGE_MODE becomes empty. Auto treats that as not shared, and the note below
		// reports it as BSP-Core not installed.
		String coreMode = string(core, "STORAGE_MODE").orElse("");
		boolean shared;
		// Trimmed and lower-cased, so " MySQL " counts as mysql. Any other value, blank included,
		// keeps storage on this server only.
		switch (own.mode().trim().toLowerCase(Locale.ROOT)) {
			case "mysql" -> shared = true;

			// auto inherits BSP-Core's storage mode: shared only when it runs MySQL.
			case "auto" -> shared = "mysql".equalsIgnoreCase(coreMode);
			default -> shared = false;
		}
		if (own.mode().trim().equalsIgnoreCase("auto")) {
			notes.add(coreMode.isEmpty() ? "mode auto: BSP-Core not installed, this server only" : "mode auto: BSP-Core's storage.mode is " + coreMode);
		}

		String serverId = own.serverId().trim();
		// This mod's id wins unless blank, then BSP-Core's unless blank, then DEFAULT_SERVER_ID.
		// Own "  " with core "" gives "server-1". BSP-Core's value is used untrimmed.
		if (serverId.isEmpty()) {
			Optional<String> fromCore = string(core, "STORAGE_SERVER_ID").filter(s -> !s.isBlank());
			serverId = fromCore.orElse(DEFAULT_SERVER_ID);
			notes.add(fromCore.isPresent() ? "server id from BSP-Core" : "server id defaulted");
		}

		Database database = null;
		if (shared) {
			Optional<String> coreHost = string(core, "STORAGE_HOST");
			// BSP-Core's database is used only when opted in and it names a host. Each other field
			// falls back on its own to this mod's value, and the table prefix is always this
			// mod's.
			if (own.useBspCoreDatabase() && coreHost.isPresent()) {
				database = new Database(coreHost.get(), integer(core, "STORAGE_PORT").orElse(own.port()), string(core, "STORAGE_DATABASE").orElse(own.database()), string(core, "STORAGE_USER").orElse(own.user()), string(core, "STORAGE_PASSWORD").orElse(own.password()), bool(core, "STORAGE_SSL").orElse(own.ssl()), own.tablePrefix());
				notes.add("database settings from " + CORE_FILE);
			} else {
				database = new Database(own.host(), own.port(), own.database(), own.user(), own.password(), own.ssl(), own.tablePrefix());
				notes.add("database settings from " + OWN_FILE);
			}
		}

		RedisLink.Settings redis = null;
		if (shared) {
			Optional<Boolean> coreEnabled = bool(core, "REDIS_ENABLED");
			// Once this defers to BSP-Core and BSP-Core has a REDIS_ENABLED value, this mod's
			// redis.enabled is ignored. A false there leaves Redis off.
			if (own.useBspCoreRedis() && coreEnabled.isPresent()) {
				notes.add("Redis settings from " + CORE_FILE);
				if (coreEnabled.get()) {
					// A missing REDIS_SSL counts as false.
					if (bool(core, "REDIS_SSL").orElse(false)) {
						// This mod's Redis client has no TLS, so Redis stays off and the table carries notices.
						notes.add("BSP-Core reaches Redis with TLS, which this mod's client does not speak: Redis left off, the table carries notices");
					} else {
						// When the rest comes from BSP-Core, the username is always empty and the
						// channel is always this mod's.
						redis = new RedisLink.Settings(string(core, "REDIS_HOST").orElse(own.redisHost()), integer(core, "REDIS_PORT").orElse(own.redisPort()), "", string(core, "REDIS_PASSWORD").orElse(own.redisPassword()), own.redisChannel());
					}
				}
			} else if (own.redisEnabled()) {
				redis = new RedisLink.Settings(own.redisHost(), own.redisPort(), own.redisUsername(), own.redisPassword(), own.redisChannel());
				notes.add("Redis settings from " + OWN_FILE);
			}
		} else if (own.redisEnabled()) {
			// Without shared storage Redis has nothing to carry.
			notes.add("redis.enabled is on but nothing is shared: Redis not used");
		}

		// Poll intervals come from this mod's config whatever the mode. List.copyOf hands out a
		// list that cannot be changed.
		return new Resolved(database, serverId, own.pollSeconds(), redis, own.safetyPollSeconds(), List.copyOf(notes));
	}

	/** This mod's config read out into the plain record {@link #resolve} works from. */
	public static Own ownFromConfig() {
		// Arguments are positional and must follow Own's component order. Swapping two of the same
		// type, such as the two ports, still compiles.
		return new Own(ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_MODE, "auto"), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_USE_BSP_CORE, true), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_HOST, "localhost"), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_PORT, 3306), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_DATABASE, "bsp"), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_USER, "bsp"), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_PASSWORD, ""), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_SSL, false), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_TABLE_PREFIX, "bsp_su_"), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_SERVER_ID, ""), ServerUtilsConfig.getOr(ServerUtilsConfig.STORAGE_POLL_SECONDS, 5), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_USE_BSP_CORE, true), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_ENABLED, false), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_HOST, "localhost"), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_PORT, 6379), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_USERNAME, ""), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_PASSWORD, ""), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_CHANNEL, "network"), ServerUtilsConfig.getOr(ServerUtilsConfig.REDIS_SAFETY_POLL_SECONDS, 30));
	}

	/** Everything settled against the live config and BSP-Core. */
	public static Resolved current() {
		return resolve(ownFromConfig(), (field, type) -> BspCore.setting(field, type));
	}

	private static Optional<String> string(java.util.function.BiFunction<String, Class<?>, Optional<?>> core, String field) {
		// A value of a type other than the one asked for throws ClassCastException here instead of
		// coming back empty.
		return core.apply(field, String.class).map(String.class::cast);
	}

	private static Optional<Integer> integer(java.util.function.BiFunction<String, Class<?>, Optional<?>> core, String field) {
		return core.apply(field, Integer.class).map(Integer.class::cast);
	}

	private static Optional<Boolean> bool(java.util.function.BiFunction<String, Class<?>, Optional<?>> core, String field) {
		return core.apply(field, Boolean.class).map(Boolean.class::cast);
	}
}
