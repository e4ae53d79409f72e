/*
 * Keeps one server's client-check settings as saved data: a network and an own rule set, a network
 * and an own trusted setup, and the flag choosing between them. get fetches the instance through a
 * lookup keyed by NAME, giving load for stored data and the constructor for a fresh one. m_7176_
 * writes rules as their own tags and setups as UTF-8 JSON byte arrays, and load reads them back
 * under the same keys.
 */
package com.tortavik.bsp_server_utilities.check;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Saved data for the client check: the network and own rules, the network and own
 * trusted setups, and which of the two this server uses.
 */
public final class CheckData extends SavedData {
    /**
     * Lookup key for the stored data; data saved under a different key would not be found.
     */
    private static final String NAME = "bsp_server_utilities_check";

    /**
     * Both rule sets start at DEFAULTS, so a fresh instance never hands out null rules.
     */
    private CheckRules networkRules = CheckRules.DEFAULTS;
    private CheckRules ownRules = CheckRules.DEFAULTS;

    @Nullable
    private TrustedSetup networkSetup;
    @Nullable
    private TrustedSetup ownSetup;

    /** Whether this server uses its own rules and setup. Off by default. */
    private boolean useOwn;

    public static CheckData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CheckData::load, CheckData::new, NAME);
    }

    public CheckRules networkRules() { return networkRules; }

    /**
     * Every setter calls m_77762_ right after assigning its field.
     */
    public void setNetworkRules(CheckRules r) { networkRules = r; m_77762_(); }

    public CheckRules ownRules() { return ownRules; }

    public void setOwnRules(CheckRules r) { ownRules = r; m_77762_(); }

    @Nullable
    public TrustedSetup networkSetup() { return networkSetup; }

    public void setNetworkSetup(@Nullable TrustedSetup s) { networkSetup = s; m_77762_(); }

    @Nullable
    public TrustedSetup ownSetup() { return ownSetup; }

    public void setOwnSetup(@Nullable TrustedSetup s) { ownSetup = s; m_77762_(); }

    public boolean useOwn() { return useOwn; }

    public void setUseOwn(boolean own) { useOwn = own; m_77762_(); }

    /**
     * CheckRules.load falls back to DEFAULTS when the tag holds no encoded rules or they fail to
     * decode.
     */
    private static CheckData load(CompoundTag tag) {
        CheckData d = new CheckData();
        d.networkRules = CheckRules.load(tag.m_128469_("networkRules"));
        d.ownRules = CheckRules.load(tag.m_128469_("ownRules"));
        d.networkSetup = setup(tag, "networkSetup");
        d.ownSetup = setup(tag, "ownSetup");
        d.useOwn = tag.m_128471_("useOwn");
        return d;
    }

    /**
     * Returns null when the key is absent or when TrustedSetup.fromJson rejects the stored JSON.
     */
    @Nullable
    private static TrustedSetup setup(CompoundTag tag, String key) {
        return tag.m_128441_(key)
                ? TrustedSetup.fromJson(new String(tag.m_128463_(key), StandardCharsets.UTF_8))
                : null;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("networkRules", networkRules.save());
        tag.m_128365_("ownRules", ownRules.save());
        // A null setup writes no key at all, so setup reads it back as null.
        if (networkSetup != null) {
            tag.m_128382_("networkSetup", networkSetup.toJson().getBytes(StandardCharsets.UTF_8));
        }
        if (ownSetup != null) {
            tag.m_128382_("ownSetup", ownSetup.toJson().getBytes(StandardCharsets.UTF_8));
        }
        tag.m_128379_("useOwn", useOwn);
        return tag;
    }
}
