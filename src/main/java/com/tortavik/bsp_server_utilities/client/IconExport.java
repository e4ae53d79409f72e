/*
 * Draws items from the creative category tabs and the item registry into 32-pixel cells on
 * 2048-pixel sheets, zips the sheets with JSON descriptions in memory, and sends the zip to the
 * server in pieces. start builds one Job, and onRender then draws up to PER_FRAME items per render
 * tick into an off-screen TextureTarget. Each filled sheet is read back as image bytes, and after
 * the last item pack builds the zip and sends an IconsBeginPacket. onTick then sends
 * PIECES_PER_TICK pieces of 30000 bytes on each client tick. Only one Job exists at a time, and it
 * is dropped when m_91403_ is null, on an error, or after the last piece.
 */
package com.tortavik.bsp_server_utilities.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.tortavik.bsp_server_utilities.BSPServerUtilities;
import com.tortavik.bsp_server_utilities.network.IconsBeginPacket;
import com.tortavik.bsp_server_utilities.network.IconsPartPacket;
import com.tortavik.bsp_server_utilities.network.ServerUtilsNetwork;
import com.tortavik.bsp_server_utilities.web.WebItemsUpload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "bsp_server_utilities", value = Dist.CLIENT)
public final class IconExport {

    public static final int CELL = 32;
    public static final int SHEET = 2048;
    /**
     * PER_ROW is 2048 / 32 = 64, so PER_SHEET is 64 × 64 = 4096 cells per sheet.
     */
    public static final int PER_ROW = SHEET / CELL;
    public static final int PER_SHEET = PER_ROW * PER_ROW;

    public static final int PER_FRAME = 256;

    /**
     * With 30000-byte pieces this sends up to 90000 bytes per client tick.
     */
    public static final int PIECES_PER_TICK = 3;

    private static final Gson GSON =
            new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The one running export, or null when idle.
     */
    @Nullable private static Job job;

    private record Entry(ItemStack stack, String id, String nbt) {}

    /**
     * While zip is null the job is in its drawing phase, handled by onRender; once pack sets zip,
     * onTick sends it. drawn counts entries already drawn, sheets holds finished sheet bytes until
     * pack, and sent counts pieces sent.
     */
    private static final class Job {
        final String ticket;
        final List<Entry> entries = new ArrayList<>();
        final JsonArray tabs = new JsonArray();

        final List<byte[]> sheets = new ArrayList<>();
        int drawn;
        @Nullable TextureTarget target;
        @Nullable byte[] zip;
        int sent;

        Job(String ticket) {
            this.ticket = ticket;
        }
    }

    private IconExport() {}

    /**
     * Does nothing without f_91074_; progress updates pass bar as true, while start and failure
     * messages pass false.
     */
    private static void say(String key, String fallback, boolean bar, Object... args) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null)
            mc.f_91074_.m_5661_(Component.m_264642_("message.bsp_server_utilities.icons." + key, fallback, args)
                    .m_130940_(ChatFormatting.GOLD), bar);
    }

    public static void start(String ticket) {
        if (IconExport.job != null) {
            say("busy", "The item pictures are already being made.", false);
            return;
        }
        try {
            Job j = new Job(ticket);
            // collect runs before job is assigned, so a failing collect leaves job null and no
            // drawing starts.
            IconExport.collect(j);
            IconExport.job = j;
            say("drawing", "Drawing item pictures: %s / %s", false, 0, j.entries.size());
        } catch (RuntimeException e) {
            BSPServerUtilities.LOGGER.warn("Item pictures for the staff panel: {}", e.toString());
            say("failed", "The item pictures could not be drawn: %s", false, e.toString());
        }
    }

    private static void collect(Job j) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) throw new IllegalStateException("not in a world");

        CreativeModeTabs.m_269226_(
                mc.f_91074_.f_108617_.m_247016_(), true, mc.f_91073_.m_9598_());

        // Maps "id|nbt" to an entry index, so a stack listed in several tabs gets a single cell.
        Map<String, Integer> seen = new LinkedHashMap<>();
        for (CreativeModeTab tab : CreativeModeTabs.m_257388_()) {
            if (tab.m_257962_() != CreativeModeTab.Type.CATEGORY) continue;
            JsonArray items = new JsonArray();
            for (ItemStack st : tab.m_260957_()) {
                int i = add(j, seen, st);
                if (i >= 0) items.add(i);
            }
            // A tab whose stacks were all skipped is left out of the tabs list.
            if (items.isEmpty()) continue;

            JsonObject t = new JsonObject();
            t.addProperty("name", tab.m_40786_().getString());
            // add returns -1 for a skipped icon, and Math.max turns that into entry 0.
            t.addProperty("icon", Math.max(0, add(j, seen, tab.m_40787_())));
            t.add("items", items);
            j.tabs.add(t);
        }

        // Items not yet listed in any category tab go to an extra "Other" tab.
        JsonArray other = new JsonArray();
        for (ItemStack st : CreativeModeTabs.m_258007_().m_260957_()) {
            int before = j.entries.size();
            int i = add(j, seen, st);
            // A new entry's index equals the size before the call, so i >= before holds only for
            // stacks not seen before. With 120 entries a new item gets 120 and joins Other, while
            // a repeat returning 7, or a skip returning -1, does not.
            if (i >= before) other.add(i);
        }
        // A default stack of every registry item is added, so items listed in no tab still get a
        // cell.
        for (Item it : ForgeRegistries.ITEMS) {
            int before = j.entries.size();
            int i = add(j, seen, new ItemStack(it));
            if (i >= before) other.add(i);
        }
        if (!other.isEmpty()) {
            JsonObject t = new JsonObject();
            t.addProperty("name", "Other");
            t.addProperty("icon", other.get(0).getAsInt());
            t.add("items", other);
            j.tabs.add(t);
        }
    }

    private static int add(Job j, Map<String, Integer> seen, ItemStack st) {
        // Returns -1 for a null or empty stack and for Items.f_41852_, and also when the item has
        // no registry key.
        if (st == null || st.m_41619_() || st.m_150930_(Items.f_41852_)) return -1;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        if (id == null) return -1;
        String nbt = st.m_41783_() == null ? "" : st.m_41783_().toString();
        String key = id + "|" + nbt;
        Integer at = seen.get(key);
        if (at != null) return at;
        j.entries.add(new Entry(st.m_255036_(1), id.toString(), nbt));
        seen.put(key, j.entries.size() - 1);
        return j.entries.size() - 1;
    }

    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent e) {
        Job j = IconExport.job;
        // Runs only while drawing, since zip is null until pack.
        if (e.phase != TickEvent.Phase.END || j == null || j.zip != null) return;

        if (Minecraft.m_91087_().m_91403_() == null) {
            IconExport.stop(j);
            return;
        }
        try {
            IconExport.drawSome(j);
            // After the last item the partly filled sheet is read back and the zip is built.
            if (j.drawn >= j.entries.size()) {
                IconExport.finishSheet(j);
                IconExport.pack(j);
            }
        } catch (Exception x) {
            IconExport.stop(j);
            BSPServerUtilities.LOGGER.warn("Item pictures for the staff panel: {}", x.toString());
            say("failed", "The item pictures could not be drawn: %s", false, x.toString());
        }
    }

    private static void drawSome(Job j) {
        Minecraft mc = Minecraft.m_91087_();
        // The target is made on the first call and reused for every sheet.
        if (j.target == null) {
            j.target = new TextureTarget(SHEET, SHEET, true, Minecraft.f_91002_);
            j.target.m_83931_(0, 0, 0, 0);
            j.target.m_83954_(Minecraft.f_91002_);
        }

        // With 10000 entries and drawn at 4000, end is min(10000, 4256) = 4256, then min(4256,
        // 4096) = 4096, so only 96 items are drawn and the first sheet ends exactly full.
        int end = Math.min(j.entries.size(), j.drawn + PER_FRAME);

        // Never draw past the end of the current sheet.
        end = Math.min(end, (j.drawn / PER_SHEET + 1) * PER_SHEET);

        j.target.m_83947_(true);

        RenderSystem.backupProjectionMatrix();
        // The orthographic range puts y = 0 at the top of a SHEET-square area. The -11000 z shift
        // below places items inside its 1000 to 21000 depth range.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0.0F, SHEET, SHEET, 0.0F, 1000.0F, 21000.0F),
                VertexSorting.f_276633_);
        PoseStack mv = RenderSystem.getModelViewStack();
        // This push is matched by the pop in finally. Both matrices and the bound target are
        // restored even if drawing throws.
        mv.m_85836_();
        mv.m_166856_();
        mv.m_252880_(0.0F, 0.0F, -11000.0F);
        RenderSystem.applyModelViewMatrix();
        Lighting.m_84931_();

        try {
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());

            // Items render at 16 px; scale them up to fill a cell.
            g.m_280168_().m_85841_(2, 2, 1);
            for (int i = j.drawn; i < end; i++) {
                // Item i goes to column cell % 64 and row cell / 64, in 16-unit steps scaled by 2.
                // For example, i = 4161 gives cell 65, which is column 1 and row 1, or pixel (32,
                // 32) on the second sheet.
                int cell = i % PER_SHEET;
                try {
                    g.m_280480_(j.entries.get(i).stack(),
                            (cell % PER_ROW) * 16, (cell / PER_ROW) * 16);
                } catch (RuntimeException ignored) {
                    // An item that fails to render leaves its cell empty.
                }
            }
            g.m_280262_();
        } finally {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();

            mc.m_91385_().m_83947_(true);
        }

        j.drawn = end;
        // A sheet that fills while items remain is read back here. The final sheet is left to
        // onRender, so it is not read twice.
        if (j.drawn % PER_SHEET == 0 && j.drawn < j.entries.size()) finishSheet(j);
        say("drawing", "Drawing item pictures: %s / %s", true, j.drawn, j.entries.size());
    }

    private static void finishSheet(Job j) throws RuntimeException {
        TextureTarget t = j.target;
        if (t == null) return;

        // Counts the items on the current sheet. With drawn at 5000 and one sheet stored, that is
        // 904, and rows = (904 + 63) / 64 = 15, so the kept image is 15 × 32 = 480 pixels tall.
        int onSheet = j.drawn - j.sheets.size() * PER_SHEET;
        // With nothing drawn on the current sheet, no empty sheet is added.
        if (onSheet <= 0) return;
        int rows = (onSheet + PER_ROW - 1) / PER_ROW;

        try (NativeImage full = new NativeImage(SHEET, SHEET, false);
                NativeImage cut = new NativeImage(SHEET, rows * CELL, false)) {
            // Reads the target's texture into full, then copies its top rows × CELL pixel rows
            // into cut, whose bytes are kept.
            RenderSystem.bindTexture(t.m_83975_());
            full.m_85045_(0, false);
            full.m_85122_();
            full.m_260930_(cut, 0, 0, 0, 0, SHEET, rows * CELL, false, false);
            j.sheets.add(cut.m_85121_());

        } catch (IOException e) {
            // Wrapped so the IOException reaches onRender's catch, which stops the job.
            throw new IllegalStateException(e);
        }

        // Called again as at creation, so the next sheet starts the same way as the first.
        t.m_83954_(Minecraft.f_91002_);
    }

    private static void pack(Job j) throws IOException {
        // Drawing is over, so the off-screen target is released before the zip is built.
        stopTarget(j);

        JsonObject items = new JsonObject();
        // These let a reader find item n on sheet n / perSheet, at cell n % perSheet.
        items.addProperty("cell", CELL);
        items.addProperty("perRow", PER_ROW);
        items.addProperty("perSheet", PER_SHEET);

        Minecraft mc = Minecraft.m_91087_();
        items.addProperty("by", mc.f_91074_ == null ? "" : mc.f_91074_.m_36316_().getName());
        items.addProperty("mods", ModList.get().size());
        JsonArray list = new JsonArray();
        for (Entry en : j.entries) {
            JsonObject o = new JsonObject();
            o.addProperty("id", en.id());

            // NBT is written only when present and at most 4096 characters long.
            if (!en.nbt().isEmpty()
                    && en.nbt().length() <= 4096)
                o.addProperty("nbt", en.nbt());

            o.addProperty("name", en.stack().m_41786_().getString());

            if (en.stack().m_41783_() != null && en.stack().m_41783_().m_128441_("Potion"))
                o.addProperty("v", en.stack().m_41783_().m_128461_("Potion"));
            list.add(o);
        }
        items.add("items", list);
        items.add("tabs", j.tabs);

        JsonObject names = new JsonObject();
        JsonObject keys = new JsonObject();
        JsonObject ench = new JsonObject();
        JsonObject fx = new JsonObject();
        // Default names for every registry item are written first. Entries then write their
        // description keys again, and a later value for the same key replaces the earlier one.
        for (Item it : ForgeRegistries.ITEMS) {
            ItemStack st = new ItemStack(it);
            keys.addProperty(st.m_41778_(), st.m_41786_().getString());
        }
        j.entries.forEach(en -> keys.addProperty(
                en.stack().m_41778_(),
                Component.m_237115_(en.stack().m_41778_()).getString()));
        for (Map.Entry<ResourceKey<Enchantment>, Enchantment> en : ForgeRegistries.ENCHANTMENTS.getEntries())
            ench.addProperty(
                    en.getKey().m_135782_().toString(),
                    Component.m_237115_(en.getValue().m_44704_()).getString());
        for (Map.Entry<ResourceKey<MobEffect>, MobEffect> en : ForgeRegistries.MOB_EFFECTS.getEntries())
            fx.addProperty(
                    en.getKey().m_135782_().toString(),
                    en.getValue().m_19482_().getString());
        names.add("keys", keys);
        names.add("ench", ench);
        names.add("effects", fx);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("items.json"));
            z.write(GSON.toJson(items).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            z.putNextEntry(new ZipEntry("names.json"));
            z.write(GSON.toJson(names).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            for (int i = 0; i < j.sheets.size(); i++) {
                z.putNextEntry(new ZipEntry("sheet" + i + ".png"));
                z.write(j.sheets.get(i));
                z.closeEntry();
            }
        }
        // Sheet bytes are dropped once zipped; only the zip is kept for sending.
        j.sheets.clear();
        j.zip = out.toByteArray();

        // The limit is 48 × 1024 × 1024 bytes. The message shows whole megabytes, so 52,000,000
        // bytes reads as 49 MB.
        if (j.zip.length > 50331648) {
            stop(j);
            say("failed", "The item pictures could not be drawn: %s", false,
                    "too big (" + (j.zip.length / (1024 * 1024)) + " MB)");
            return;
        }

        // The begin packet goes first; onTick sees zip set and starts sending pieces on the next
        // client tick.
        ServerUtilsNetwork.sendToServer(new IconsBeginPacket(j.ticket,
                j.zip.length, WebItemsUpload.sha256(j.zip),
                j.entries.size(), j.tabs.size(), ModList.get().size()));
        say("sending", "Sending to the staff panel: %s / %s pieces", false, 0, pieces(j));
    }

    private static int pieces(Job j) {
        // Rounds up, so 65001 bytes give (65001 + 29999) / 30000 = 3 pieces of 30000, 30000 and
        // 5001 bytes.
        return j.zip == null
                ? 0
                : (j.zip.length + 30000 - 1) / 30000;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        Job j = IconExport.job;
        // Runs only once pack has built the zip.
        if (e.phase != TickEvent.Phase.END || j == null || j.zip == null) return;
        if (Minecraft.m_91087_().m_91403_() == null) {
            IconExport.stop(j);
            return;
        }
        int total = pieces(j);
        for (int k = 0; k < PIECES_PER_TICK && j.sent < total; k++) {
            int from = j.sent * 30000;
            // Piece n covers bytes n × 30000 onward, and the last piece is cut off at the zip's
            // length.
            byte[] part = Arrays.copyOfRange(j.zip, from, Math.min(j.zip.length, from + 30000));
            ServerUtilsNetwork.sendToServer(new IconsPartPacket(j.ticket, j.sent, part));
            j.sent++;
        }
        say("sending", "Sending to the staff panel: %s / %s pieces", true, j.sent, total);
        // Clearing job after the last piece lets start accept a new export.
        if (j.sent >= total) IconExport.job = null;
    }

    private static void stopTarget(Job j) {
        // The null check lets this run more than once without error.
        if (j.target != null) {
            j.target.m_83930_();
            j.target = null;
        }
    }

    private static void stop(Job j) {
        stopTarget(j);
        // job is cleared only if it still holds this Job.
        if (IconExport.job == j) IconExport.job = null;
    }
}
