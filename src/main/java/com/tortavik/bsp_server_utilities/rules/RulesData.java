/*
 * Keeps the current rule set and a map from each player's UUID to their latest agreement as saved
 * world data, starting from the defaults when nothing is stored. The package-private setters are
 * the only mutators, and each one marks the data dirty so the change is written on the next save.
 * m_7176_ writes the rule set under rules and the agreements under agreed, keyed by UUID string,
 * and load reads them back.
 */
package com.tortavik.bsp_server_utilities.rules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Persistent rules state on the overworld: the rule set plus every player's agreement. */
public final class RulesData extends SavedData {
    private static final String NAME = "bsp_server_utilities_rules";

    private RuleSet rules = RuleSet.defaults();
    private final Map<UUID, Agreement> agreements = new HashMap<>();

    /**
     * Looks the data up by NAME in the storage of the level returned by m_129783_. It uses load
     * when data is stored and the no-argument constructor otherwise.
     */
    public static RulesData get(final MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(RulesData::load, RulesData::new, NAME);
    }

    public RuleSet rules() {
        return rules;
    }

    void setRules(final RuleSet set) {
        this.rules = set;
        m_77762_();
    }

    @Nullable
    public Agreement agreement(final UUID player) {
        return agreements.get(player);
    }

    /**
     * A null agreement removes the player's entry instead of storing null, so agreement()
     * returning null means the player has no record.
     */
    void putAgreement(final UUID player, @Nullable final Agreement agreement) {
        if (agreement == null) {
            agreements.remove(player);
        } else {
            agreements.put(player, agreement);
        }
        m_77762_();
    }

    /** Test hook: set (or remove) an agreement and mark dirty. */
    public void putAgreementForTests(final UUID player, @Nullable final Agreement agreement) {
        putAgreement(player, agreement);
    }

    /** Players who have agreed to at least {@code currentVersion}. */
    public int countAgreed(final int currentVersion) {
        // For example, stored versions 1, 2 and 3 with currentVersion 2 give a count of 2, because
        // the older agreement is not counted.
        int n = 0;
        for (Agreement a : agreements.values()) {
            if (a.version() >= currentVersion) {
                n++;
            }
        }
        return n;
    }

    private static RulesData load(final CompoundTag tag) {
        RulesData data = new RulesData();
        // Without a stored rules entry, the defaults from the field initialiser stay in place.
        if (tag.m_128441_("rules")) {
            data.rules = RuleSet.load(tag.m_128469_("rules"));
        }
        CompoundTag agreed = tag.m_128469_("agreed");
        for (String key : agreed.m_128431_()) {
            try {
                data.agreements.put(UUID.fromString(key), Agreement.load(agreed.m_128469_(key)));
            } catch (IllegalArgumentException ignored) {
                // Key is not a valid UUID; skip the entry.
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        tag.m_128365_("rules", rules.save());
        CompoundTag agreed = new CompoundTag();
        agreements.forEach((id, agreement) -> agreed.m_128365_(id.toString(), agreement.save()));
        tag.m_128365_("agreed", agreed);
        return tag;
    }
}
