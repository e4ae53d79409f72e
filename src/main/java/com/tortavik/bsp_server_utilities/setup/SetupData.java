/*
 * Holds the shared guide state and this server's welcome status as saved data. get hands load and
 * the constructor to the server's data storage under NAME. m_7176_ writes the state as the UTF-8
 * bytes of its encoded text and the welcome status by its enum name, and load reads both back with
 * fallbacks.
 */
package com.tortavik.bsp_server_utilities.setup;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's own copy of the guide's progress, including the per-server
 * welcome note and the manual switches.
 */
public final class SetupData extends SavedData {
    /**
     * Stored data is looked up by this key, so changing it leaves earlier saves unread.
     */
    private static final String NAME = "bsp_server_utilities_setup";

    private SetupState state = SetupState.EMPTY;
    private SetupState.Status welcome = SetupState.Status.NOT_YET;

    public static SetupData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SetupData::load, SetupData::new, NAME);
    }

    public SetupState state() {
        return state;
    }

    public void setState(SetupState next) {
        this.state = next;
        m_77762_();
    }

    public SetupState.Status welcome() {
        return welcome;
    }

    public void setWelcome(SetupState.Status value) {
        this.welcome = value;
        m_77762_();
    }

    private static SetupData load(CompoundTag tag) {
        SetupData data = new SetupData();
        // A corrupt or foreign value degrades to an empty guide, never to a crash.
        SetupState parsed = tag.m_128441_("state")
                ? SetupState.decode(new String(tag.m_128463_("state"), StandardCharsets.UTF_8))
                : null;
        data.state = parsed != null ? parsed : SetupState.EMPTY;
        // A missing welcome entry, or a name that matches no Status constant (for example after a
        // rename), falls back to NOT_YET.
        try {
            data.welcome = tag.m_128441_("welcome")
                    ? SetupState.Status.valueOf(tag.m_128461_("welcome"))
                    : SetupState.Status.NOT_YET;
        } catch (IllegalArgumentException unknownStatus) {
            data.welcome = SetupState.Status.NOT_YET;
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // These bytes are read back with the same charset in load, so the two must stay in step.
        tag.m_128382_("state", state.encode().getBytes(StandardCharsets.UTF_8));
        tag.m_128359_("welcome", welcome.name());
        return tag;
    }
}
