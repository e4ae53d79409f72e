/*
 * Game tests that drive the web panel's item features through their public entry points. WebItems
 * turns stacks into JSON and short hashes, InventorySync converts seam-shaped records into its own
 * read, edit and grave types, and WebActions.handle takes actions signed with KEY and answers
 * either at once or through a later future. The Stash class plays the inventory seam, keeps a slot
 * array and a version counter, and logs every edit it receives so the tests can see which requests
 * reached it. Each test installs its fakes through static useForTests hooks and puts the real ones
 * back in a finally block, so a failing check cannot leave a fake in place for the next test.
 */
package com.tortavik.bsp_server_utilities.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.compat.InventorySync;
import com.tortavik.bsp_server_utilities.log.ActionLog;
import com.tortavik.bsp_server_utilities.network.IconsAskPacket;
import com.tortavik.bsp_server_utilities.network.IconsBeginPacket;
import com.tortavik.bsp_server_utilities.network.IconsPartPacket;
import com.tortavik.bsp_server_utilities.storage.MemoryBackend;
import com.tortavik.bsp_server_utilities.storage.Storage;
import com.tortavik.bsp_server_utilities.web.WebActions;
import com.tortavik.bsp_server_utilities.web.WebAgent;
import com.tortavik.bsp_server_utilities.web.WebItemEdits;
import com.tortavik.bsp_server_utilities.web.WebItems;
import com.tortavik.bsp_server_utilities.web.WebItemsUpload;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Items: their data read without anything being written, items added,
 * removed and taken back, picture uploads assembled only from an admin asked
 * whole and in order — and all the protecting parts around them.
 */
@GameTestHolder("bsp_server_utilities")
@PrefixGameTestTemplate(false)
public class WebItemsGameTests {

    private static final String EMPTY = "empty";

    /**
     * Fixed 32-byte signing key. The same array goes to WebActions.useForTests and to
     * WebActions.sign, so every action built here passes the signature check. It is filled in the
     * static block below and never changes, so each run signs the same way.
     */
    private static final byte[] KEY = new byte[32];
    static {
        for (int i = 0; i < 32; i++) KEY[i] = (byte) (i * 3);
    }

    /**
     * Builds a version 1 action from Ana_Mod, ranked MODERATOR, for Storage.currentServerId(), and
     * signs it with KEY. The extra text is appended raw before the closing brace, so it must start
     * with a comma and hold ready-made JSON members. For example, extra ",\"player\":\"u\"" with
     * action "inv_read" ends the body with "action":"inv_read","player":"u"}. Nothing is escaped,
     * so ids and values must not contain quotes. No items flag is added; act() covers that case.
     */
    private static String action(String id, long at, String action, String extra) {
        return WebActions.sign(KEY, "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                + ",\"by\":\"Ana_Mod\",\"rank\":\"MODERATOR\",\"server\":\"" + Storage.currentServerId()
                + "\",\"action\":\"" + action + "\"" + extra + "}");
    }

    /** A high-grade sword: the item whose data the answer has to carry. */
    static ItemStack sword() {
        // Builds a new stack on every call. This lets a test change one copy, as the hash test
        // does with its damage, without touching another copy. The assertions treat it as a
        // diamond sword.
        ItemStack s = new ItemStack(Items.f_42388_);
        // Sharpness at level 5; the first test expects exactly one ["minecraft:sharpness", 5]
        // pair.
        s.m_41663_(Enchantments.f_44977_, 5);
        // Damage 10 is the value the first test reads back as "dmg". The hash test resets a second
        // copy to 0 to get a different hash.
        s.m_41721_(10);
        s.m_41714_(Component.m_237113_("Biter"));
        ListTag lore = new ListTag();
        // Lore lines are stored as serialized JSON text inside a StringTag. WebItems has to turn
        // that back into the plain string "Dug the Moongrove mine".
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("Dug the Moongrove mine"))));
        // The lore list goes under the "display" compound's "Lore" key. That is where the reader
        // is expected to find it.
        s.m_41698_("display").m_128365_("Lore", lore);
        return s;
    }

    @GameTest(m_177046_ = EMPTY)
    public void an_item_carries_its_key_enchantments_durability_lore_and_contents(GameTestHelper h) {
        // A worn diamond sword with Sharpness V, a custom name and a lore line.
        JsonObject sw = WebItems.stack(sword(), true);
        // Both the registry id and the translation key are checked. The panel gets a machine id
        // and a key it can look up for display text.
        h.m_246336_(sw.get("id").getAsString().equals("minecraft:diamond_sword")
                && sw.get("key").getAsString().equals("item.minecraft.diamond_sword"),
                "id and key: " + sw);
        h.m_246336_(sw.get("name").getAsString().equals("Biter"),
                "a renamed item's own name: " + sw);
        JsonArray e = sw.getAsJsonArray("ench");
        // Each enchantment becomes a two-element array of [id, level], not an object. That is why
        // the check indexes the pair as positions 0 and 1.
        h.m_246336_(e.size() == 1
                && e.get(0).getAsJsonArray().get(0).getAsString().equals("minecraft:sharpness")
                && e.get(0).getAsJsonArray().get(1).getAsInt() == 5,
                "enchantments as [id, level]: " + e);
        // "max" must equal the item's own maximum damage, not a fixed number, so the panel can
        // compute wear as dmg out of max.
        h.m_246336_(sw.get("dmg").getAsInt() == 10
                && sw.get("max").getAsInt() == Items.f_42388_.m_41462_(),
                "durability: " + sw);
        h.m_246336_(sw.getAsJsonArray("lore").get(0).getAsString().equals("Dug the Moongrove mine"),
                "lore as plain text: " + sw);
        // An enchanted book carries its enchantment in StoredEnchantments;
        // one with no normal 'Enchantments' list must still read.
        ItemStack book = new ItemStack(Items.f_42690_);
        // Stores Mending in the book's stored enchantments only. The check below then proves that
        // "ench" is filled from there when the normal list is absent.
        EnchantedBookItem.m_41153_(book,
                new EnchantmentInstance(Enchantments.f_44962_, 1));
        JsonObject b = WebItems.stack(book, true);
        // A book has no durability, so the JSON must leave out the "dmg" key entirely rather than
        // send zero.
        h.m_246336_(b.getAsJsonArray("ench").get(0).getAsJsonArray().get(0).getAsString().equals("minecraft:mending")
                && !b.has("dmg"),
                "a book's stored enchantments, no durability: " + b);
        // A potion names its effect, which also drives the picture.
        ItemStack potion = new ItemStack(Items.f_42589_);
        // Writes the "Potion" string tag directly. Its value must come back unchanged in "v".
        potion.m_41784_().m_128359_("Potion", "minecraft:swiftness");
        JsonObject p = WebItems.stack(potion, true);
        h.m_246336_(p.get("v").getAsString().equals("minecraft:swiftness")
                && p.get("key").getAsString().contains("swiftness"),
                "a potion: its kind for the picture, its key: " + p);
        // A shulker box carries its contents; each slot keeps its place.
        ItemStack box = new ItemStack(Items.f_42265_);
        // Builds a shulker box's BlockEntityTag Items list by hand. Each entry is a saved stack
        // plus a Slot byte.
        ListTag items = new ListTag();
        CompoundTag one = new ItemStack(Items.f_41996_, 16).m_41739_(new CompoundTag());
        // Slots 3 and 26 leave gaps on purpose. The check then shows that "i" carries the saved
        // slot (26) and not the entry's position in the list (1).
        one.m_128344_("Slot", (byte) 3);
        items.add(one);
        CompoundTag two = new ItemStack(Items.f_42415_, 64).m_41739_(new CompoundTag());
        two.m_128344_("Slot", (byte) 26);
        items.add(two);
        box.m_41698_("BlockEntityTag").m_128365_("Items", items);
        JsonArray in = WebItems.stack(box, true).getAsJsonArray("in");
        // Entries come out in list order. Entry 0 is the 16 TNT with its count under "n", and
        // entry 1 reports slot 26.
        h.m_246336_(in.size() == 2
                && in.get(0).getAsJsonObject().get("id").getAsString().equals("minecraft:tnt")
                && in.get(0).getAsJsonObject().get("n").getAsInt() == 16
                && in.get(1).getAsJsonObject().get("i").getAsInt() == 26,
                "a shulker box's contents, with their slots: " + in);
        // And a plain stack carries only what it has: no empty fields.
        JsonObject plain = WebItems.stack(new ItemStack(Items.f_41837_, 64), true);
        // A 64-stack with no tags must omit name, ench, lore and in altogether. Only fields with
        // content are written.
        h.m_246336_(!plain.has("name") && !plain.has("ench") && !plain.has("lore")
                && !plain.has("in") && plain.get("n").getAsInt() == 64
                && plain.get("key").getAsString().equals("block.minecraft.oak_log"),
                "a plain stack carries only what it has: " + plain);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void the_hash_ignores_the_count_and_follows_the_tags(GameTestHelper h) {
        // Counts join and split, and sorting moves items between slots: the
        // same item holds the same hash whatever either did. Any tag changes it.
        String a = WebItems.hash(new ItemStack(Items.f_42415_, 1));
        String b = WebItems.hash(new ItemStack(Items.f_42415_, 64));
        // The hash is 12 characters long. A count of 1 and a count of 64 must hash the same,
        // because counts change when stacks merge or split.
        h.m_246336_(a.equals(b) && a.length() == 12,
                "the same item, any count: one hash (" + a + ", " + b + ")");
        ItemStack named = new ItemStack(Items.f_42415_, 64);
        named.m_41714_(Component.m_237113_("Shiny"));
        // A custom name is a tag, so renaming alone must change the hash.
        h.m_246336_(!WebItems.hash(named).equals(a), "renamed: another hash");
        h.m_246336_(!WebItems.hash(new ItemStack(Items.f_42616_)).equals(a), "another item: another hash");
        // A worn tool differs from a fresh one too.
        ItemStack worn = sword();
        ItemStack fresh = sword();
        // Sets the second sword's damage to 0. Both swords are otherwise built identically, so any
        // hash difference comes only from the damage tag.
        fresh.m_41721_(0);
        h.m_246336_(!WebItems.hash(worn).equals(WebItems.hash(fresh)),
                "a worn tool differs from a fresh one (its damage is a tag)");
        h.m_177412_();
    }

    /**
     * Records shaped like what the inventory seam hands over: slots, an area's place, area kinds,
     * areas and a whole player record. InventorySync.toRead is given a FakeItems and must read its
     * fields.
     */
    public record FakeSlot(int index, ItemStack stack, String missingItem, boolean locked) {}
    public record FakePlace(String area, int slot, List<String> inside) {}
    public enum FakeKind { INVENTORY, BACKPACK }
    public record FakeArea(String id, FakeKind kind, boolean addable, boolean removable,
            FakePlace place, List<FakeSlot> slots) {}
    public record FakeItems(UUID player, boolean online, String serverId, boolean live, long version,
            long savedAt, List<FakeArea> areas) {}

    @GameTest(m_177046_ = EMPTY)
    public void inventory_syncs_records_are_read_and_inv_read_answers_with_the_items(GameTestHelper h) throws Exception {
        // The running server, needed because WebActions.handle acts against it.
        MinecraftServer server = h.m_177100_().m_7654_();
        UUID vexa = UUID.randomUUID();

        // What a seam implementation hands over: an online player's record
        // with two areas.
        List<FakeSlot> inv = new ArrayList<>();
        // A 36-slot inventory where only three slots hold something. Slot 0 has the sword, slot 7
        // is the only locked slot, and slot 12 carries a missing-item id. Every other slot is
        // empty.
        for (int i = 0; i < 36; i++) {
            inv.add(new FakeSlot(i, i == 0 ? sword()
                    : i == 7 ? new ItemStack(Items.f_42747_)
                    : i == 12 ? new ItemStack(Items.f_42127_) : ItemStack.f_41583_,
                    i == 12 ? "create:brass_ingot" : null, i == 7));
        }
        // Slot 0 holds 640 of one item, above a normal stack's 64. The answer must keep that count
        // as it is.
        List<FakeSlot> pack = List.of(new FakeSlot(0, new ItemStack(Items.f_42594_, 640), null, false),
                new FakeSlot(1, ItemStack.f_41583_, null, false));
        // Version 41 and server "Moongrove" are the values the read must pass through unchanged.
        // The backpack sits in inventory slot 4 and allows removals but no additions.
        FakeItems fake = new FakeItems(vexa, true, "Moongrove", true, 41, 1_800_000_000_000L, List.of(
                new FakeArea("inventory", FakeKind.INVENTORY, true, true, null, inv),
                new FakeArea("backpack/abc", FakeKind.BACKPACK, false, true,
                        new FakePlace("inventory", 4, List.of("minecraft:shulker_box")), pack)));

        // Converts the seam-shaped record into InventorySync's own Read type. Every later answer
        // is built from this one value.
        InventorySync.Read read = InventorySync.toRead(fake);
        h.m_246336_(read.live() && read.version() == 41 && read.serverId().equals("Moongrove")
                && read.areas().size() == 2, "the records' fields: " + read);
        // The backpack area: its kind arrives as the enum's name in text form, and its place is
        // split into placeArea and placeSlot.
        InventorySync.ReadArea bp = read.areas().get(1);
        h.m_246336_(bp.kind().equals("BACKPACK") && !bp.addable() && bp.placeArea().equals("inventory")
                && bp.placeSlot() == 4 && bp.inside().equals(List.of("minecraft:shulker_box")),
                "a backpack's kind and place: " + bp);
        h.m_246336_(read.areas().get(0).slots().get(7).locked()
                && "create:brass_ingot".equals(read.areas().get(0).slots().get(12).missing()),
                "locks and missing items");

        // One fixed time for the whole test, passed to WebActions as its clock, so each action's
        // "at" matches the clock exactly.
        long now = System.currentTimeMillis();
        // A random marker gives the action ids a fresh value on every run.
        String marker = "i" + Integer.toHexString(new Random().nextInt());
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        try {
            // Without BSP-InventorySync: the read says so plainly.
            InventorySync.useItemsForTests(null);
            // With no items seam installed, the answer comes back directly, not through later(),
            // and its message names the required BSP-InventorySync version.
            WebActions.Answer none = WebActions.handle(server,
                    action("a0-" + marker, now, "inv_read", ",\"player\":\"" + vexa + "\""));
            h.m_246336_(none != null && !none.ok()
                    && none.message().contains("BSP-InventorySync 0.7.0"),
                    "without BSP-InventorySync: said plainly");

            // A player id is what can be asked: never a name to be guessed at.
            List<UUID> asked = new ArrayList<>();
            // This fake seam records every id it is asked for. It returns the prepared read only
            // for vexa and an empty result for anyone else.
            InventorySync.useItemsForTests(id -> {
                asked.add(id);
                return CompletableFuture.completedFuture(
                        id.equals(vexa) ? Optional.of(read) : Optional.empty());
            });
            // "nobody" is not a UUID. The answer must be a direct refusal with no later future,
            // and the seam's asked list must stay empty.
            WebActions.Answer bad = WebActions.handle(server,
                    action("a1-" + marker, now, "inv_read", ",\"player\":\"nobody\""));
            h.m_246336_(bad != null && !bad.ok() && bad.later() == null && asked.isEmpty(),
                    "not a player id: refused before BSP-InventorySync");

            // The answer: the read's state, and only the slots that hold something.
            WebActions.Answer got = WebActions.handle(server,
                    action("a2-" + marker, now, "inv_read", ",\"player\":\"" + vexa + "\"")).later().get();
            JsonObject d = got.data().getAsJsonObject();
            h.m_246336_(got.ok() && d.get("live").getAsBoolean() && d.get("version").getAsLong() == 41
                    && d.get("server").getAsString().equals("Moongrove"), "the read's state: " + d);
            JsonObject area = d.getAsJsonArray("areas").get(0).getAsJsonObject();
            JsonArray slots = area.getAsJsonArray("slots");
            // The area reports its size as 36 but lists only the three filled slots: indexes 0, 7
            // and 12 from the loop above.
            h.m_246336_(area.get("size").getAsInt() == 36 && slots.size() == 3,
                    "36 slots, only the 3 filled ones listed: " + slots.size());
            // Filled slots keep their order, so the listed entries are inventory slots 0, 7 and
            // 12. Entry 0 must carry its index and a hash.
            h.m_246336_(slots.get(0).getAsJsonObject().get("i").getAsInt() == 0
                    && slots.get(0).getAsJsonObject().has("h"), "each with its slot and hash");
            // Entry 1 is slot 7, which is locked ("lk"). Entry 2 is slot 12, which keeps its
            // missing item id under "miss".
            h.m_246336_(slots.get(1).getAsJsonObject().get("lk").getAsBoolean()
                    && slots.get(2).getAsJsonObject().get("miss").getAsString().equals("create:brass_ingot"),
                    "locked and missing kept");
            JsonObject back = d.getAsJsonArray("areas").get(1).getAsJsonObject();
            // The backpack's addable and removable flags come out as "add" and "rem". Its place
            // keeps slot 4, and its first slot keeps the count of 640.
            h.m_246336_(!back.get("add").getAsBoolean() && back.get("rem").getAsBoolean()
                    && back.getAsJsonObject("place").get("slot").getAsInt() == 4
                    && back.getAsJsonArray("slots").get(0).getAsJsonObject().get("n").getAsInt() == 640,
                    "a backpack: removals only, its place, counts above 64: " + back);

            // A player never saved: the read is empty-handed, and says so.
            WebActions.Answer nobody = WebActions.handle(server,
                    action("a3-" + marker, now, "inv_read", ",\"player\":\"" + UUID.randomUUID() + "\"")).later().get();
            h.m_246336_(!nobody.ok() && nobody.message().contains("Nothing has been saved"),
                    "never saved: said so: " + nobody.message());

            // The seam failing is said so too.
            InventorySync.useItemsForTests(id -> CompletableFuture.failedFuture(
                    new IllegalStateException("the store failed")));
            WebActions.Answer failed = WebActions.handle(server,
                    action("a4-" + marker, now, "inv_read", ",\"player\":\"" + vexa + "\"")).later().get();
            h.m_246336_(!failed.ok() && failed.message().contains("the store failed"),
                    "a failed read says why: " + failed.message());
        } finally {
            // Resets every static hook this test replaced. The hooks are shared by all tests, so
            // this runs even when a check throws.
            InventorySync.useItemsForTests(null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /** A fake BSP-InventorySync that remembers everything it was asked. */
    private static final class Stash implements InventorySync.Items, InventorySync.Edits {
        /**
         * The fake player's 36 inventory slots. Tests fill chosen slots directly before acting.
         */
        final ItemStack[] inv = new ItemStack[36];
        /**
         * Starts at 10. Each successful add or remove raises it by one, and offline adds and
         * inventory removals refuse a request quoting any other value.
         */
        long version = 10;
        /**
         * One text line per add or remove call, in call order. Tests check its size to prove a
         * request was refused before reaching the seam.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Any value other than "OK" makes the next add or remove refuse with that outcome and
         * leave the slots untouched.
         */
        String nextOutcome = "OK";
        /**
         * When set, add also compares the quoted version with the current one.
         */
        boolean offline;

        Stash() {
            // Starts every slot as the empty stack, so no slot is ever null.
            Arrays.fill(inv, ItemStack.f_41583_);
        }

        @Override
        public CompletableFuture<Optional<InventorySync.Read>> read(UUID player) {
            // Builds the inventory area from copies of the slot stacks. A slot is marked locked by
            // a check against Items.f_42747_, which is what slot 7 holds in the tests, so that
            // slot reads as locked.
            List<InventorySync.ReadSlot> slots = new ArrayList<>();
            for (int i = 0; i < 36; i++)
                slots.add(new InventorySync.ReadSlot(i, inv[i].m_41777_(), null, inv[i].m_150930_(Items.f_42747_)));
            // A fixed armour area with one stack in slot 0. Removals from it skip the version and
            // item checks, as the remove method shows.
            var equip = new InventorySync.ReadArea("armor", "ARMOR", false, true, null, -1, List.of(),
                    List.of(new InventorySync.ReadSlot(0, new ItemStack(Items.f_42471_), null, false)));
            var bag = new InventorySync.ReadArea("inventory", "INVENTORY", true, true, null, -1, List.of(), slots);
            // The current version is returned in every read, so the handler can quote it on the
            // edit that follows.
            return CompletableFuture.completedFuture(Optional.of(
                    new InventorySync.Read(false, "Moongrove", false, version, 1, List.of(bag, equip))));
        }

        @Override
        public CompletableFuture<InventorySync.EditOut> add(UUID player, long expectedVersion,
                String area, ItemStack stack, String by) {
            // Logs area, count, item, the quoted version and the actor, plus the tags when the
            // stack has any. For example: "add inventory 100 diamond v10 by Ana_Mod".
            calls.add("add " + area + " " + stack.m_41613_() + " " + stack.m_41720_() + " v" + expectedVersion
                    + " by " + by + (stack.m_41782_() ? " " + stack.m_41783_() : ""));
            // A preset refusal comes back naming Frostwarf as the player's server. Nothing is
            // changed and the version stays the same.
            if (!nextOutcome.equals("OK"))
                return CompletableFuture.completedFuture(
                        new InventorySync.EditOut(nextOutcome, "Vexa is online on Frostwarf.", 0, 0, "Frostwarf"));
            // The version check applies only to offline adds. An online add lands whatever version
            // was quoted.
            if (offline && expectedVersion != version)
                return CompletableFuture.completedFuture(
                        new InventorySync.EditOut("CHANGED", "Read again.", 0, 0, "Moongrove"));
            // Fills the first empty or matching slots up to 64 each. For example, 100 diamonds
            // with slots 0, 5 and 7 taken put 64 in slot 1 and 36 in slot 2.
            int left = stack.m_41613_();
            for (int i = 0; i < 36 && left > 0; i++) {
                if (inv[i].m_41619_() || ItemStack.m_150942_(inv[i], stack)) {
                    // For an empty slot the count is 0, so it can take up to a full 64.
                    int put = Math.min(left, 64 - inv[i].m_41613_());
                    inv[i] = stack.m_255036_(inv[i].m_41613_() + put);
                    left -= put;
                }
            }
            // The version goes up once per add, however many slots were filled. The result carries
            // the new version and the one before it.
            version++;
            return CompletableFuture.completedFuture(
                    new InventorySync.EditOut("OK", "Added.", version, version - 1, "Moongrove"));
        }

        @Override
        public CompletableFuture<InventorySync.EditOut> remove(UUID player,
                long expectedVersion, String area, int slot, ItemStack expected, int count, String by) {
            // Logs the count the handler asks for, not the count in the slot. This lets a test see
            // any clamping the handler did before the call.
            calls.add("remove " + area + " " + slot + " " + count + " " + expected.m_41720_()
                    + " v" + expectedVersion);
            if (!nextOutcome.equals("OK"))
                return CompletableFuture.completedFuture(
                        new InventorySync.EditOut(nextOutcome, "Vexa is online on Frostwarf.", 0, 0, "Frostwarf"));
            // Armour removal always succeeds and raises the version, whatever version or item was
            // quoted.
            if (area.equals("armor")) { // equipment is removed without checking the version or the item
                version++;
                return CompletableFuture.completedFuture(
                        new InventorySync.EditOut("OK", "Removed.", version, version - 1, "Moongrove"));
            }
            // The quoted version must be current and the slot must still match the expected stack.
            // Otherwise the result is CHANGED, telling the caller to read again.
            if (expectedVersion != version || !ItemStack.m_150942_(inv[slot], expected))
                return CompletableFuture.completedFuture(
                        new InventorySync.EditOut("CHANGED", "Read again.", 0, 0, "Moongrove"));
            // Asking for as many as the slot holds, or more, empties it. Asking for fewer leaves
            // the rest at the reduced count.
            inv[slot] = inv[slot].m_41613_() <= count ? ItemStack.f_41583_
                    : inv[slot].m_255036_(inv[slot].m_41613_() - count);
            version++;
            return CompletableFuture.completedFuture(
                    new InventorySync.EditOut("OK", "Removed.", version, version - 1, "Moongrove"));
        }
    }

    /** A signed action with a given rank and, optionally, the items power. */
    private static String act(String id, long at, String rank, boolean power,
            String action, String extra) {
        // Like action(), but the rank is a parameter and "items":true is added only when power is
        // set. With power false, a MODERATOR has no items power, while ADMIN and OWNER requests
        // still succeed in the tests.
        return WebActions.sign(KEY, "{\"v\":1,\"id\":\"" + id + "\",\"at\":" + at
                + ",\"by\":\"Ana_Mod\",\"rank\":\"" + rank + "\""
                + (power ? ",\"items\":true" : "")
                + ",\"server\":\"" + Storage.currentServerId() + "\",\"action\":\""
                + action + "\"" + extra + "}");
    }

    @GameTest(m_177046_ = EMPTY)
    public void items_are_added_removed_and_taken_back_by_those_allowed_with_a_gold_line(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        // A mock player whose UUID is used for every request. The edit hook below resolves that
        // UUID to this player, so lines can be sent to it.
        ServerPlayer vexa = TestPlayers.mockServerPlayer(h);
        UUID id = vexa.m_20148_();
        Stash stash = new Stash();
        // Slot 0 holds the sword, slot 5 holds 16 TNT, and slot 7 holds the item the Stash reports
        // as locked.
        stash.inv[0] = sword();
        stash.inv[5] = new ItemStack(Items.f_41996_, 16);
        stash.inv[7] = new ItemStack(Items.f_42747_);
        List<Component> shown = new ArrayList<>();
        long now = System.currentTimeMillis();
        String m = "e" + Integer.toHexString(new Random().nextInt());
        // The player's UUID and a display name that includes the marker. This makes the Action Log
        // line checked later unique to this run.
        String who = ",\"player\":\"" + id + "\",\"name\":\"Vexa_" + m + "\"";
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        InventorySync.useItemsForTests(stash);
        InventorySync.useEditsForTests(stash);
        // The first hook resolves only vexa's UUID to the mock player. The second collects every
        // component meant for that player into shown.
        WebItemEdits.useForTests((s, u) -> u.equals(id) ? vexa : null, (p, c) -> shown.add(c));
        try {
            // Without the items power: refused before BSP-InventorySync is asked.
            WebActions.Answer no = WebActions.handle(server,
                    act("x0-" + m, now, "MODERATOR", false, "inv_add", who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":64"));
            // The refusal must mention the items power, and the Stash must have received no call
            // at all.
            h.m_246336_(!no.ok() && no.message().contains("items power") && stash.calls.isEmpty(),
                    "a Moderator without the items power: refused before BSP-InventorySync: " + no.message());

            // An unknown item is refused.
            WebActions.Answer bad = WebActions.handle(server,
                    act("x1-" + m, now, "ADMIN", false, "inv_add", who + ",\"area\":\"inventory\",\"item\":\"minecraft:not_a_thing\",\"count\":1"));
            // The item id does not exist, so the add is refused with a "No item called" message.
            h.m_246336_(!bad.ok() && bad.message().contains("No item called"),
                    "an unknown item: " + bad.message());
            // Unreadable typed item data is refused.
            WebActions.Answer tags = WebActions.handle(server,
                    act("x2-" + m, now, "ADMIN", false, "inv_add",
                            who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"snbt\":\"{oops\",\"count\":1"));
            h.m_246336_(!tags.ok() && tags.message().contains("could not be read"),
                    "unreadable item data: " + tags.message());
            // More than 100 stacks of 64: refused here, well before the seam.
            WebActions.Answer many = WebActions.handle(server,
                    act("x3-" + m, now, "ADMIN", false, "inv_add", who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":6401"));
            h.m_246336_(!many.ok() && stash.calls.isEmpty(),
                    "over 100 stacks of 64: refused here");

            // A Moderator holding the power gives an item: BSP-InventorySync
            // adds it, the line reaches Vexa, and the answer carries its undo.
            WebActions.Answer add = WebActions.handle(server,
                    act("x4-" + m, now, "MODERATOR", true, "inv_add",
                            who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":100,\"version\":10"));
            WebActions.Answer added = add.later().get();
            h.m_246336_(added.ok() && stash.calls.get(0).startsWith("add inventory 100 diamond v10 by Ana_Mod"),
                    "a Moderator with the items power adds, through BSP-InventorySync: " + stash.calls);
            // The undo is a take of all 100. Its hash is that of a single plain diamond, because
            // the hash ignores the count.
            JsonObject undo = added.data().getAsJsonObject().getAsJsonObject("undo");
            h.m_246336_(undo.get("action").getAsString().equals("inv_take")
                    && undo.get("count").getAsInt() == 100
                    && undo.get("hash").getAsString().equals(WebItems.hash(new ItemStack(Items.f_42415_))),
                    "the answer carries its UNDO: " + undo);
            // Exactly one line reaches the player. It mentions the count, and its style's colour
            // equals GOLD's TextColor.
            h.m_246336_(shown.size() == 1
                    && shown.get(0).getString().contains("100")
                    && shown.get(0).m_7383_().m_131135_() != null
                    && shown.get(0).m_7383_().m_131135_().equals(TextColor.m_131270_(ChatFormatting.GOLD)),
                    "a gold line to the player: " + shown);
            // Scans up to 30 recent Action Log entries for the panel actor and the exact add text
            // with this run's name.
            h.m_246336_(ActionLog.recent(server, 30, false, List.of()).stream().anyMatch(
                    e -> e.actor().equals("Ana_Mod (panel)") && e.text().contains("items add Vexa_" + m + " 100 minecraft:diamond into inventory")),
                    "in the Action Log");

            // Removal: the slot must hold what the panel looked at; then at
            // most that much comes out, with the fresh version, and undo names
            // the exact thing to return.
            String tnt = WebItems.hash(new ItemStack(Items.f_41996_));
            // Quotes a hash of a different item for slot 5. The refusal says the slot changed, and
            // the Stash log stays at one line, so no remove reached it.
            WebActions.Answer wrong = WebActions.handle(server,
                    act("x5-" + m, now, "ADMIN", false, "inv_remove",
                            who + ",\"area\":\"inventory\",\"slot\":5,\"hash\":\""
                            + WebItems.hash(new ItemStack(Items.f_42616_)) + "\",\"count\":16")).later().get();
            h.m_246336_(!wrong.ok() && wrong.message().contains("changed since you looked")
                    && stash.calls.size() == 1, "the slot holds something else: untouched: " + wrong.message());
            // A locked slot is never touched, whatever is in it.
            WebActions.Answer totem = WebActions.handle(server,
                    act("x6-" + m, now, "ADMIN", false, "inv_remove",
                            who + ",\"area\":\"inventory\",\"slot\":7,\"hash\":\""
                            + WebItems.hash(new ItemStack(Items.f_42747_)) + "\",\"count\":1")).later().get();
            h.m_246336_(!totem.ok() && totem.message().contains("Shatter Totem")
                    && stash.calls.size() == 1, "a locked slot: never moved");

            // The request asks for 99 but the slot holds 16. The Stash log shows 16 and version
            // 11, the version after the earlier add, and slot 5 ends up empty.
            WebActions.Answer rem = WebActions.handle(server,
                    act("x7-" + m, now, "OWNER", false, "inv_remove",
                            who + ",\"area\":\"inventory\",\"slot\":5,\"hash\":\"" + tnt + "\",\"count\":99")).later().get();
            h.m_246336_(rem.ok() && stash.calls.get(1).equals("remove inventory 5 16 tnt v11")
                    && stash.inv[5].m_41619_(),
                    "removed, at most what is there, with the fresh version: " + stash.calls);
            JsonObject back = rem.data().getAsJsonObject().getAsJsonObject("undo");
            // The undo of a removal is an add of the same item and count, here 16 TNT.
            h.m_246336_(back.get("action").getAsString().equals("inv_add")
                    && back.get("item").getAsString().equals("minecraft:tnt")
                    && back.get("count").getAsInt() == 16, "its UNDO adds it back: " + back);
            h.m_246336_(shown.size() == 2 && shown.get(1).getString().contains("16"), "and the line: " + shown);

            // Boots taken off come back into the inventory on undo.
            WebActions.Answer boots = WebActions.handle(server,
                    act("x8-" + m, now, "ADMIN", false, "inv_remove",
                            who + ",\"area\":\"armor\",\"slot\":0,\"hash\":\""
                            + WebItems.hash(new ItemStack(Items.f_42471_)) + "\",\"count\":1")).later().get();
            h.m_246336_(boots.data().getAsJsonObject().getAsJsonObject("undo")
                    .get("area").getAsString().equals("inventory"),
                    "armour taken off comes back into the inventory: " + boots.data());

            // Take-back: everything that was added comes out; asked again,
            // nothing is left to take.
            WebActions.Answer taken = WebActions.handle(server,
                    act("x9-" + m, now, "ADMIN", false, "inv_take",
                            who + ",\"area\":\"inventory\",\"hash\":\"" + undo.get("hash").getAsString()
                            + "\",\"count\":100")).later().get();
            // Adds up diamonds across all 36 slots. Zero means every diamond added earlier has
            // been taken back.
            int diamonds = Arrays.stream(stash.inv)
                    .filter(x -> x.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum();
            h.m_246336_(taken.ok() && diamonds == 0
                    && taken.message().contains("all 100"),
                    "the UNDO of the add takes all 100 back from the two stacks it filled: "
                    + taken.message() + " " + diamonds);
            // The same take again finds nothing that matches the hash, so it fails with a message
            // saying nothing was taken back.
            WebActions.Answer none = WebActions.handle(server,
                    act("xa-" + m, now, "ADMIN", false, "inv_take",
                            who + ",\"area\":\"inventory\",\"hash\":\"" + undo.get("hash").getAsString()
                            + "\",\"count\":5")).later().get();
            h.m_246336_(!none.ok() && none.message().contains("nothing was taken back"),
                    "taken already: said so");

            // Online on another server: BSP-InventorySync says no, the panel
            // says which server, and nothing moved.
            stash.nextOutcome = "ONLINE";
            WebActions.Answer away = WebActions.handle(server,
                    act("xb-" + m, now, "ADMIN", false, "inv_add",
                            who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":1")).later().get();
            h.m_246336_(!away.ok() && away.data().getAsJsonObject().get("outcome").getAsString().equals("ONLINE")
                    && away.data().getAsJsonObject().get("serverId").getAsString().equals("Frostwarf"),
                    "online elsewhere: the server to ask is in the answer: " + away.data());
        } finally {
            // Resets every static hook this test installed, including the item-edit hooks, so
            // later tests see the real ones.
            InventorySync.useItemsForTests(null);
            InventorySync.useEditsForTests(null);
            WebItemEdits.useForTests(null, null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void deep_item_data_is_refused_and_undo_works_offline_and_says_why_it_was_refused(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        // A random player the resolver never finds, together with an offline Stash, so add
        // requests face the version check.
        UUID id = UUID.randomUUID();
        Stash stash = new Stash();
        stash.offline = true;
        stash.inv[3] = new ItemStack(Items.f_41996_, 8);
        long now = System.currentTimeMillis();
        String m = "f" + Integer.toHexString(new Random().nextInt());
        String who = ",\"player\":\"" + id + "\",\"name\":\"Vexa_" + m + "\"";
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        InventorySync.useItemsForTests(stash);
        InventorySync.useEditsForTests(stash);
        // No player is ever resolved and lines go nowhere, so this test runs only the offline
        // path.
        WebItemEdits.useForTests((s, u) -> null, (p, c) -> {});
        try {
            // Deep nesting is refused by the checker before the item is built.
            String deep = "{a:" + "[".repeat(5000) + "]".repeat(5000) + "}";
            WebActions.Answer d = WebActions.handle(server,
                    act("y0-" + m, now, "ADMIN", false, "inv_add",
                            who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":1,\"snbt\":\""
                            + deep + "\""));
            h.m_246336_(!d.ok() && d.message().contains("nested too deeply") && stash.calls.isEmpty(),
                    "deep item data: refused: " + d.message());
            // Brackets inside quoted strings never count as nesting.
            h.m_246336_(WebItemEdits.depth("{a:'[[[[[[',b:\"{{{{\\\"{{\",c:[{d:1}]}") == 3,
                    "brackets inside quotes do not count");
            // Typed data over 64 KB is refused up front.
            String big = "{x:\\\"" + "a".repeat(70000) + "\\\"}";
            WebActions.Answer typed = WebActions.handle(server,
                    act("y1-" + m, now, "ADMIN", false, "inv_add",
                            who + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":1,\"snbt\":\""
                            + big + "\""));
            h.m_246336_(!typed.ok() && typed.message().contains("too long"),
                    "typed item data over 64 KB: refused: " + typed.message());

            // Working offline: removing records the version under which BSP-InventorySync
            // saved, returned with the undo.
            WebActions.Answer rem = WebActions.handle(server,
                    act("y2-" + m, now, "ADMIN", false, "inv_remove",
                            who + ",\"area\":\"inventory\",\"slot\":3,\"hash\":\""
                            + WebItems.hash(new ItemStack(Items.f_41996_)) + "\",\"count\":8")).later().get();
            JsonObject back = rem.data().getAsJsonObject().getAsJsonObject("undo");
            h.m_246336_(rem.ok() && back.get("version").getAsLong() == stash.version,
                    "its UNDO carries the saved version: " + back);
            // Undoing it adds the same stack back, the whole of it, offline.
            back.addProperty("undo", true);
            StringBuilder extra = new StringBuilder(who);
            back.entrySet().forEach(e -> extra.append(",\"").append(e.getKey()).append("\":")
                    .append(e.getValue()));
            WebActions.Answer undone = WebActions.handle(server,
                    act("y3-" + m, now, "ADMIN", false, "inv_add", extra.toString())).later().get();
            // The TNT lands in slot 0, the first empty slot in this Stash. The full count of 8
            // comes back, and the offline version check passes because the undo quoted the current
            // version.
            h.m_246336_(undone.ok() && stash.inv[0].m_150930_(Items.f_41996_)
                    && stash.inv[0].m_41613_() == 8,
                    "the UNDO puts it back offline: " + undone.message() + " " + stash.calls);
            // An UNDO may carry larger item data.
            WebActions.Answer bigUndo = WebActions.handle(server,
                    act("y4-" + m, now, "ADMIN", false, "inv_add",
                            who + ",\"undo\":true,\"version\":" + stash.version
                            + ",\"area\":\"inventory\",\"item\":\"minecraft:diamond\",\"count\":1,\"snbt\":\""
                            + big + "\"")).later().get();
            h.m_246336_(bigUndo.ok(),
                    "an UNDO may carry larger data (the item removed): " + bigUndo.message());

            // Refused by BSP-InventorySync: the answer carries the outcome and
            // the server the player is on.
            stash.nextOutcome = "ONLINE";
            WebActions.Answer take = WebActions.handle(server,
                    act("y5-" + m, now, "ADMIN", false, "inv_take",
                            who + ",\"area\":\"inventory\",\"hash\":\""
                            + WebItems.hash(new ItemStack(Items.f_41996_)) + "\",\"count\":8")).later().get();
            h.m_246336_(!take.ok() && take.data() != null
                    && take.data().getAsJsonObject().get("outcome").getAsString().equals("ONLINE")
                    && take.data().getAsJsonObject().get("serverId").getAsString().equals("Frostwarf"),
                    "refused: the outcome and server in the answer: " + take.message() + " " + take.data());
        } finally {
            InventorySync.useItemsForTests(null);
            InventorySync.useEditsForTests(null);
            WebItemEdits.useForTests(null, null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

    /**
     * An enum and a record shaped like the seam's edit result. The test checks that toEditOut
     * reads the outcome from an enum constant's name.
     */
    public enum FakeOutcome { OK, NO_ROOM }
    public record FakeResult(FakeOutcome outcome, String message, long version,
                             long pinnedVersion, String serverId) {}

    @GameTest(m_177046_ = EMPTY)
    public void an_edit_result_is_read_through_its_accessors(GameTestHelper h) {
        // The outcome comes in as an enum and is read as a String.
        InventorySync.EditOut o = InventorySync.toEditOut(
                new FakeResult(FakeOutcome.NO_ROOM, "It did not fit.", 0, 0, "Moongrove"));
        h.m_246336_(o.outcome().equals("NO_ROOM") && !o.ok() && o.message().equals("It did not fit.")
                && o.serverId().equals("Moongrove"), "read: " + o);
        // Only the OK outcome makes ok() true; the empty message does not matter.
        h.m_246336_(InventorySync.toEditOut(new FakeResult(FakeOutcome.OK, "", 12, 11, "Moongrove")).ok(),
                "OK is ok");
        h.m_177412_();
    }

    // ---- Item pictures ------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public void item_pictures_are_taken_only_from_an_admin_asked_whole_and_in_order(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // Every packet WebItemsUpload sends, in order. Tests read each new IconsAskPacket's ticket
        // from the end of this list.
        List<Object> asked = new ArrayList<>();
        List<String> said = new ArrayList<>();
        // The second hook collects sent packets and the third collects message text. The first is
        // left null.
        WebItemsUpload.useForTests(null, (p, packet) -> asked.add(packet), (p, c) -> said.add(c.getString()));
        // In-memory storage. Its webItems rows and webItemParts chunks are read directly by the
        // checks.
        MemoryBackend db = new MemoryBackend();
        // Starts storage with the server id "alpha", which the stored row must report. Writes are
        // checked only after store.drain(), so each check drains first.
        Storage store = Storage.startWith(server, db, "alpha");
        store.drain();
        // Gives the admin player an op entry at level 4. It is removed in finally so that later
        // tests do not inherit it.
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
        try {
            // Not an admin: nothing is asked for.
            h.m_246336_(!WebItemsUpload.ask(player) && asked.isEmpty(), "not an admin: nothing asked");
            // No shared storage: say so, and ask no one either.
            Storage.useForTests(null);
            h.m_246336_(!WebItemsUpload.ask(admin) && said.get(said.size() - 1).contains("shared database"),
                    "no shared storage: said so");
            Storage.useForTests(store);

            // A successful ask sends one IconsAskPacket. Its ticket is the only one begin and part
            // will accept.
            h.m_246336_(WebItemsUpload.ask(admin) && asked.size() == 1, "an admin is asked for the pictures");
            String ticket = ((IconsAskPacket) asked.get(0)).ticket();
            // 75,000 bytes from a seeded Random, so the same bytes and SHA-256 come up on every
            // run.
            byte[] zip = new byte[75_000];
            new Random(7).nextBytes(zip);
            String sha = WebItemsUpload.sha256(zip);
            // Slices piece n as bytes n×30,000 up to the smaller of the length and (n+1)×30,000.
            // That gives pieces 0 to 30,000, 30,000 to 60,000 and 60,000 to 75,000: three pieces.
            IntFunction<IconsPartPacket> piece = n -> new IconsPartPacket(
                    ticket, n, Arrays.copyOfRange(zip, n * 30_000, Math.min(zip.length, (n + 1) * 30_000)));

            // A player other than the one asked may not push pieces.
            WebItemsUpload.begin(player, new IconsBeginPacket(ticket, zip.length, sha, 3, 1, 9));
            WebItemsUpload.part(player, piece.apply(0));
            store.drain();
            h.m_246336_(db.webItems.isEmpty(), "another player's pieces are ignored");

            // A piece out of order cancels the export.
            WebItemsUpload.begin(admin, new IconsBeginPacket(ticket, zip.length, sha, 3, 1, 9));
            WebItemsUpload.part(admin, piece.apply(1));
            h.m_246336_(said.get(said.size() - 1).contains("out of order"), "a piece out of order: refused: " + said);

            // After a refusal the old ticket takes nothing, even sent whole.
            WebItemsUpload.begin(admin, new IconsBeginPacket(ticket, zip.length, sha, 3, 1, 9));
            for (int i = 0; i < 3; i++) WebItemsUpload.part(admin, piece.apply(i));
            store.drain();
            h.m_246336_(db.webItems.isEmpty(), "after a refusal the old ticket takes nothing");

            // A fresh ticket, and the bytes match, whole.
            WebItemsUpload.ask(admin);
            String t2 = ((IconsAskPacket) asked.get(asked.size() - 1)).ticket();
            WebItemsUpload.begin(admin, new IconsBeginPacket(t2, zip.length, sha, 3, 1, 9));
            for (int i = 0; i < 3; i++) {
                byte[] d = Arrays.copyOfRange(zip, i * 30_000, Math.min(zip.length, (i + 1) * 30_000));
                WebItemsUpload.part(admin, new IconsPartPacket(t2, i, d));
            }
            store.drain();
            // The single row records the item count, the admin's profile name, the digest and the
            // storage server id "alpha".
            h.m_246336_(db.webItems.size() == 1 && db.webItems.get(0).items() == 3
                    && db.webItems.get(0).by().equals(admin.m_36316_().getName())
                    && db.webItems.get(0).sha256().equals(sha) && db.webItems.get(0).server().equals("alpha"),
                    "the export's row: " + db.webItems);
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            // Joins the stored chunks in order. The result must equal the original bytes exactly.
            db.webItemParts.forEach(back::writeBytes);
            h.m_246336_(Arrays.equals(back.toByteArray(), zip), "and its bytes, whole");

            // A piece that does not add up to the digest is not stored.
            WebItemsUpload.ask(admin);
            String t3 = ((IconsAskPacket) asked.get(asked.size() - 1)).ticket();
            // Declares a 10-byte upload but reuses the zip's digest. Ten zero bytes do not hash to
            // it, so nothing new is stored and the admin is told the data did not arrive whole.
            WebItemsUpload.begin(admin, new IconsBeginPacket(t3, 10, sha, 3, 1, 9));
            WebItemsUpload.part(admin, new IconsPartPacket(t3, 0, new byte[10]));
            store.drain();
            h.m_246336_(db.webItems.size() == 1 && said.get(said.size() - 1).contains("did not arrive whole"),
                    "a wrong SHA-256: not stored: " + said);
            // Too big: refused before any piece.
            WebItemsUpload.ask(admin);
            String t4 = ((IconsAskPacket) asked.get(asked.size() - 1)).ticket();
            // One byte over 48 MiB. The refusal comes at begin, before any piece is sent.
            WebItemsUpload.begin(admin, new IconsBeginPacket(t4, 48 * 1024 * 1024 + 1, sha, 3, 1, 9));
            h.m_246336_(said.get(said.size() - 1).contains("too big"), "too big: refused before any piece");
        } finally {
            // Removes the op entry and clears storage and upload hooks, even when a check failed.
            server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
            Storage.useForTests(null);
            WebItemsUpload.useForTests(null, null, null);
        }
        h.m_177412_();
    }

    /** A grave's items, shaped like a saved record. */
    public record FakeGraveItems(List<FakeArea> areas, int xp) {}

    @GameTest(m_177046_ = EMPTY)
    public void a_graves_items_are_read_through_inventory_sync(GameTestHelper h) throws Exception {
        MinecraftServer server = h.m_177100_().m_7654_();
        UUID vexa = UUID.randomUUID();

        // What a BSP-InventorySync grave record carries: its own contents and
        // the XP, with a backpack inside it.
        List<FakeSlot> in = List.of(new FakeSlot(0, sword(), null, false),
                new FakeSlot(1, new ItemStack(Items.f_42747_), null, true));
        // The backpack's place points at the grave's slot 0, so its placeArea must read "grave".
        FakeGraveItems fake = new FakeGraveItems(List.of(
                new FakeArea("grave", FakeKind.INVENTORY, false, false, null, in),
                new FakeArea("backpack/abc", FakeKind.BACKPACK, false, false,
                        new FakePlace("grave", 0, List.of()),
                        List.of(new FakeSlot(0, new ItemStack(Items.f_42594_, 640), null, false)))), 23);

        InventorySync.GraveContents contents = InventorySync.toGraveContents(fake);
        h.m_246336_(contents.xp() == 23 && contents.areas().size() == 2
                && contents.areas().get(1).placeArea().equals("grave"),
                "its record read: " + contents);

        long now = System.currentTimeMillis();
        String m = "g" + Integer.toHexString(new Random().nextInt());
        List<String> asked = new ArrayList<>();
        WebActions.useForTests(KEY, () -> now, null);
        WebAgent.useForTests(true, null, null);
        try {
            // A BSP-InventorySync that cannot list a grave's items.
            InventorySync.useForTests(new InventorySync.Graves() {
                @Override public CompletableFuture<JsonArray> graves(UUID id) {
                    return CompletableFuture.completedFuture(new JsonArray());
                }
                @Override public CompletableFuture<JsonObject> returnGrave(UUID id, String g, String by) {
                    return CompletableFuture.completedFuture(new JsonObject());
                }
            });
            WebActions.Answer old = WebActions.handle(server,
                    action("v0-" + m, now, "grave_items", ",\"player\":\"" + vexa + "\",\"grave\":\"3f9a2c1b\""))
                    .later().get();
            h.m_246336_(!old.ok() && old.message().contains("cannot list"),
                    "a BSP-InventorySync without it: said so: " + old.message());

            // A seam that can list grave items. It records each grave id it is asked for and
            // answers only for "3f9a2c1b".
            InventorySync.useForTests(new InventorySync.Graves() {
                @Override public CompletableFuture<JsonArray> graves(UUID id) {
                    return CompletableFuture.completedFuture(new JsonArray());
                }
                @Override public CompletableFuture<JsonObject> returnGrave(UUID id, String g, String by) {
                    return CompletableFuture.completedFuture(new JsonObject());
                }
                @Override public CompletableFuture<Optional<InventorySync.GraveContents>> graveItems(UUID id, String grave) {
                    asked.add(grave);
                    return CompletableFuture.completedFuture(
                            grave.equals("3f9a2c1b") ? Optional.of(contents) : Optional.empty());
                }
            });
            // A malformed grave id is refused before the seam is asked.
            WebActions.Answer bad = WebActions.handle(server,
                    action("v1-" + m, now, "grave_items", ",\"player\":\"" + vexa + "\",\"grave\":\"../x\""));
            h.m_246336_(!bad.ok() && bad.later() == null && asked.isEmpty(),
                    "not a grave id: refused first");

            WebActions.Answer got = WebActions.handle(server,
                    action("v2-" + m, now, "grave_items", ",\"player\":\"" + vexa + "\",\"grave\":\"3f9a2c1b\""))
                    .later().get();
            JsonObject d = got.data().getAsJsonObject();
            JsonArray areas = d.getAsJsonArray("areas");
            // The answer carries the XP of 23 and both areas, the grave and the backpack inside
            // it.
            h.m_246336_(got.ok() && d.get("xp").getAsInt() == 23 && areas.size() == 2,
                    "the grave's areas and XP: " + d);
            JsonObject grave = areas.get(0).getAsJsonObject();
            h.m_246336_(grave.get("id").getAsString().equals("grave")
                    && grave.getAsJsonArray("slots").size() == 2
                    && grave.getAsJsonArray("slots").get(1).getAsJsonObject().get("lk").getAsBoolean(),
                    "its slots, a totem locked: " + grave);
            h.m_246336_(areas.get(1).getAsJsonObject().getAsJsonObject("place")
                    .get("area").getAsString().equals("grave"), "a backpack inside it, with its place");

            // An id the seam does not know returns an empty result. The answer fails with a
            // message containing "empty".
            WebActions.Answer none = WebActions.handle(server,
                    action("v3-" + m, now, "grave_items", ",\"player\":\"" + vexa + "\",\"grave\":\"b71e04d9\""))
                    .later().get();
            h.m_246336_(!none.ok() && none.message().contains("empty"), "no such grave: said so");
        } finally {
            // Clears the grave seam and restores the real WebActions and WebAgent for the tests
            // that follow.
            InventorySync.useForTests(null);
            WebActions.useReal();
            WebAgent.useReal();
        }
        h.m_177412_();
    }

}
