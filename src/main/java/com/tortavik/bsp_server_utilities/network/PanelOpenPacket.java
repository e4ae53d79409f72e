/*
 * Sends what the client needs to open a panel screen: the panel's origin and size, its settings
 * tag, the server name and a list of folder files. Each file carries its name, byte count, width
 * and height. Decode reads the same order and passes the result to PanelScreen.open on the client.
 */
package com.tortavik.bsp_server_utilities.network;

import com.tortavik.bsp_server_utilities.client.PanelScreen;
import com.tortavik.bsp_server_utilities.image.ImageService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Opens the panel screen for the panel the player clicked. */
public record PanelOpenPacket(BlockPos origin, int width, int height, CompoundTag settings, String server,
                              List<ImageService.FolderFile> files) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(origin);
        buf.m_130130_(width);
        buf.m_130130_(height);
        buf.m_130079_(settings);
        buf.m_130072_(server, 64);
        buf.m_130130_(files.size());
        for (ImageService.FolderFile f : files) {
            buf.m_130072_(f.name(), 128);
            buf.m_130103_(f.bytes());
            buf.m_130130_(f.width());
            buf.m_130130_(f.height());
        }
    }

    public static PanelOpenPacket decode(FriendlyByteBuf buf) {
        BlockPos origin = buf.m_130135_();
        int w = buf.m_130242_();
        int h = buf.m_130242_();
        CompoundTag tag = buf.m_130260_();
        String server = buf.m_130136_(64);
        // The file count is capped at 200 before the list is sized.
        int n = Math.min(buf.m_130242_(), 200);
        List<ImageService.FolderFile> files = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Each file is read as name, byte count, width, height, the order encode writes them.
            files.add(new ImageService.FolderFile(buf.m_130136_(128), buf.m_130258_(),
                    buf.m_130242_(), buf.m_130242_()));
        }
        // A missing settings tag becomes an empty CompoundTag, so PanelScreen.open always gets a
        // non-null tag.
        return new PanelOpenPacket(origin, w, h, tag == null ? new CompoundTag() : tag, server, files);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PanelScreen.open(this));
        ctx.get().setPacketHandled(true);
    }
}
