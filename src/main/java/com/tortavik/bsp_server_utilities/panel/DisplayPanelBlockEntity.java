/*
 * Keeps one panel's settings, saves them under the "panel" key and sends the full saved data to
 * clients in block updates. The settings are registered with ImageService when the entity loads in
 * a ServerLevel and whenever setSettings replaces them. They are unregistered when the entity is
 * removed.
 */
package com.tortavik.bsp_server_utilities.panel;

import com.tortavik.bsp_server_utilities.image.ImageService;
import com.tortavik.bsp_server_utilities.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds one panel's settings and keeps the image service informed of them.
 */
public class DisplayPanelBlockEntity extends BlockEntity {

    private PanelSettings settings = PanelSettings.defaults();

    public DisplayPanelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DISPLAY_PANEL_ENTITY.get(), pos, state);
    }

    public PanelSettings settings() {
        return settings;
    }

    /** Replace the settings, push them to clients and re-track the image. */
    public void setSettings(PanelSettings next) {
        this.settings = next;
        // The entity is marked changed first so the new settings get saved. The block update and
        // image tracking follow only when a level is attached and its f_46443_ flag is false.
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // The same state is passed as both old and new, with flag 2, so only the update itself
            // is announced.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
            if (f_58857_ instanceof ServerLevel server) {
                ImageService.track(server, f_58858_, next);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel server) {
            ImageService.track(server, f_58858_, settings);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel server) {
            ImageService.untrack(server, f_58858_);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // This key must match the one the load method reads below.
        tag.m_128365_("panel", settings.save());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        settings = PanelSettings.load(tag.m_128469_("panel"));
    }

    // --- client sync ---

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved data, so clients receive the settings.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The render box extends 8 blocks in every direction around this block.
        return new AABB(f_58858_).m_82400_(8.0);
    }
}
