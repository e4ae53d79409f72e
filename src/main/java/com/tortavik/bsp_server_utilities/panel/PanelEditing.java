package com.tortavik.bsp_server_utilities.panel;

import com.tortavik.bsp_server_utilities.access.Perms;
import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.network.PanelOpenPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.SetupService;
import com.tortavik.bsp_server_utilities.storage.Storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The server-side authority behind the panel editor: every action checks that the player is
 * authorised, in reach, and that the block is actually a panel.
 */
public final class PanelEditing {

    /**
     * Distance is measured in blocks from the player's position to the block centre.
     */
    public static final double REACH = 40.0;

    private PanelEditing() {
    }

    /** Snapshot the wall and send the editor its open packet. */
    public static void open(ServerPlayer player, BlockPos pos, BlockState state) {
        Direction facing = state.m_61143_(DisplayPanelBlock.FACING);
        PanelShape.Rect rect = PanelShape.rectOf(player.m_9236_(), pos, facing);
        // sync returns the settings the wall now shares. They are sent as the editor's starting
        // values.
        var settings = PanelShape.sync(player.m_9236_(), pos, facing);
        ServerUtilsNetwork.sendTo(player, new PanelOpenPacket(
                rect.origin(), rect.width(), rect.height(), settings.save(),
                Storage.currentServerId(), ImageService.folderFiles()));
    }

    /** Reload the panel's image without saving anything. */
    public static Outcome refresh(ServerPlayer player, BlockPos pos) {
        Outcome ok = check(player, pos);
        // check uses SAVED to mean "passed".
        if (ok != Outcome.SAVED) {
            return ok;
        }
        ImageService.load((ServerLevel) player.m_9236_(), pos);
        return Outcome.SAVED;
    }

    /** Who may edit, how far, and whether the block is still there. */
    private static Outcome check(ServerPlayer player, BlockPos pos) {
        if (!Perms.canEdit(player)) {
            return Outcome.REFUSED;
        }
        Level level = player.m_9236_();
        // An unloaded position counts as too far, so the block read below never touches an
        // unloaded chunk.
        if (!level.m_46749_(pos)
                || player.m_20182_().m_82554_(Vec3.m_82512_(pos)) > REACH) {
            return Outcome.TOO_FAR;
        }
        // The block is checked again because it may have been broken since the editor opened.
        return level.m_8055_(pos).m_60734_() instanceof DisplayPanelBlock ? Outcome.SAVED : Outcome.NOT_A_PANEL;
    }

    /**
     * Save the settings onto the whole wall, keeping who placed it and the current image state.
     */
    public static Outcome save(ServerPlayer player, BlockPos pos, CompoundTag tag) {
        // This is recorded before the check, so refused or out-of-reach saves still count as
        // touched.
        SetupService.touched(player.f_8924_, Feature.PANELS);
        Outcome ok = check(player, pos);
        if (ok != Outcome.SAVED) {
            return ok;
        }
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        Direction facing = state.m_61143_(DisplayPanelBlock.FACING);
        var current = PanelShape.sync(level, pos, facing);
        // placedBy and the loaded state always come from the wall, never from the client's tag.
        var incoming = PanelSettings.load(tag).withPlacedBy(current.placedBy()).withLoaded(current.loaded());
        var applied = PanelShape.save(level, pos, facing, incoming);
        // A changed picture, or one that has not loaded, reloads.
        if (applied.mode() == PanelSettings.Mode.IMAGE
                && (!applied.image().equals(current.image()) || !applied.loaded().ok())
                && level instanceof ServerLevel server) {
            ImageService.load(server, pos);
        }
        return Outcome.SAVED;
    }

    public enum Outcome {
        SAVED, REFUSED, TOO_FAR, NOT_A_PANEL
    }
}
