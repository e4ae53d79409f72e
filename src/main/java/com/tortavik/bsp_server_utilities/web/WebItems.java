package com.tortavik.bsp_server_utilities.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortavik.bsp_server_utilities.compat.InventorySync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a player's inventory read and its item stacks into the JSON the staff panel shows: flat
 * fields for the tooltip (count, name, enchantments) plus, for full stacks, a short hash,
 * durability, lore and the items stored inside a container item.
 */
public final class WebItems {
  /** Lore lines kept per item. */
  public static final int MAX_LORE = 8;
  /** Characters kept per text line. */
  public static final int MAX_LINE = 120;
  /** Items kept from inside a container item. */
  public static final int MAX_INSIDE = 54;

  private WebItems() {}

  /**
   * Areas are written in the order r.areas() yields them; each area is built by area().
   */
  public static JsonObject toJson(UUID player, InventorySync.Read r) {
    JsonObject o = new JsonObject();
    o.addProperty("player", player.toString());
    o.addProperty("online", r.online());
    o.addProperty("server", r.serverId());
    o.addProperty("live", r.live());
    o.addProperty("version", r.version());
    o.addProperty("savedAt", r.savedAt());
    JsonArray areas = new JsonArray();
    for (InventorySync.ReadArea a : r.areas()) areas.add(area(a));
    o.add("areas", areas);
    return o;
  }

  public static JsonObject area(InventorySync.ReadArea a) {
    JsonObject o = new JsonObject();
    o.addProperty("id", a.id());
    o.addProperty("kind", a.kind());
    o.addProperty("add", a.addable());
    o.addProperty("rem", a.removable());
    o.addProperty("size", a.slots().size());
    // The "place" object is sent only when placeArea is set, and its inside list is copied entry
    // for entry.
    if (a.placeArea() != null) {
      JsonObject p = new JsonObject();
      p.addProperty("area", a.placeArea());
      p.addProperty("slot", a.placeSlot());
      var in = new JsonArray();
      a.inside().forEach(in::add);
      p.add("inside", in);
      o.add("place", p);
    }
    JsonArray slots = new JsonArray();
    for (InventorySync.ReadSlot s : a.slots()) {
      // Null stacks and those m_41619_ flags are skipped, so "slots" is sparse: "size" keeps the
      // full slot count and "i" keeps each stack's own index.
      if (s.stack() == null || s.stack().m_41619_()) continue;
      JsonObject j = stack(s.stack(), true);
      j.addProperty("i", s.index());
      if (s.locked()) j.addProperty("lk", true);
      if (s.missing() != null) j.addProperty("miss", s.missing());
      slots.add(j);
    }
    o.add("slots", slots);
    return o;
  }

  /** One stack, hashed when [full]. Without [full] only the flat tooltip fields are sent. */
  public static JsonObject stack(ItemStack st, boolean full) {
    return stack(st, full, true);
  }

  /**
   * One stack. With [full] durability, lore and container contents are added, and the short
   * hash (see hash()) too when [hash] is set.
   */
  public static JsonObject stack(ItemStack st, boolean full, boolean hash) {
    JsonObject o = new JsonObject();
    ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
    // An unregistered item is sent as "minecraft:air" so "id" is never null.
    o.addProperty("id", id == null ? "minecraft:air" : id.toString());
    o.addProperty("n", st.m_41613_()); // the count the inventory actually holds
    // The item's translation key.
    o.addProperty("key", st.m_41778_());
    if (st.m_41788_()) o.addProperty("name", clip(st.m_41786_().getString()));
    CompoundTag tag = st.m_41783_();
    // The potion type, straight from the Potion string tag.
    if (tag != null && tag.m_128425_("Potion", 8))
      o.addProperty("v", tag.m_128461_("Potion"));
    // Enchantments as id+level, readable without NBT knowledge.
    Map<Enchantment, Integer> ench = EnchantmentHelper.m_44831_(st);
    if (!ench.isEmpty()) {
      JsonArray e = new JsonArray();
      ench.forEach(
          (en, lvl) -> {
            ResourceLocation k = ForgeRegistries.ENCHANTMENTS.getKey(en);
            JsonArray pair = new JsonArray();
            // An unregistered enchantment still sends its level, under the id "unknown"; each
            // entry is an [id, level] pair.
            pair.add(k == null ? "unknown" : k.toString());
            pair.add(lvl);
            e.add(pair);
          });
      o.add("ench", e);
    }
    // The slim view ends here, with no hash, durability, lore or contents.
    if (!full) return o; // the slim view
    if (hash) o.addProperty("h", hash(st));
    if (st.m_41763_()) {
      o.addProperty("dmg", st.m_41773_());
      o.addProperty("max", st.m_41776_());
    }
    JsonArray lore = lore(tag);
    if (!lore.isEmpty()) o.add("lore", lore);
    JsonArray in = inside(tag);
    if (!in.isEmpty()) o.add("in", in);
    return o;
  }

  /**
   * A short identity for an item regardless of its count: the first twelve hex chars of the
   * SHA-256 over the saved NBT of a one-item copy.
   */
  public static String hash(ItemStack st) {
    // The copy is held at count one so stacks that differ only in count hash alike. The 32-byte
    // digest gives 64 hex chars and only the first 12 are kept.
    ItemStack one = st.m_255036_(1);
    String saved = one.m_41739_(new CompoundTag()).toString();
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(saved.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(d).substring(0, 12);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected to be reached.
      throw new IllegalStateException(e);
    }
  }

  /** display.Lore lines as plain text. */
  private static JsonArray lore(@Nullable CompoundTag tag) {
    JsonArray out = new JsonArray();
    // NBT type 10 is a compound and type 8 is a string; a tag of any other type reads as absent.
    if (tag == null || !tag.m_128425_("display", 10)) return out;
    ListTag lines = tag.m_128469_("display").m_128437_("Lore", 8);
    // At most MAX_LORE lines are kept and each is clipped to MAX_LINE chars.
    for (int i = 0; i < lines.size() && out.size() < MAX_LORE; i++) {
      try {
        Component c = Component.Serializer.m_130701_(lines.m_128778_(i));
        if (c != null) out.add(clip(c.getString()));
      } catch (RuntimeException bad) {
        out.add(clip(lines.m_128778_(i))); // not a component line: show the raw text
      }
    }
    return out;
  }

  /** Items stored in a container item's BlockEntityTag, one level deep. */
  private static JsonArray inside(@Nullable CompoundTag tag) {
    JsonArray out = new JsonArray();
    if (tag == null || !tag.m_128425_("BlockEntityTag", 10)) return out;
    ListTag items = tag.m_128469_("BlockEntityTag").m_128437_("Items", 10);
    // MAX_INSIDE counts kept items, not scanned entries, because empty stacks are skipped.
    for (int i = 0; i < items.size() && out.size() < MAX_INSIDE; i++) {
      ItemStack in = ItemStack.m_41712_(items.m_128728_(i));
      if (in.m_41619_()) continue;
      // The slim view adds no "in" of its own, so nested containers stop at one level.
      JsonObject j = stack(in, false);
      // The Slot byte is masked to 0..255, so a stored -1 is sent as 255.
      j.addProperty("i", items.m_128728_(i).m_128445_("Slot") & 255);
      out.add(j);
    }
    return out;
  }

  /**
   * Cuts at MAX_LINE UTF-16 chars, so a 130-char name keeps its first 120.
   */
  private static String clip(String s) {
    return s.length() > MAX_LINE ? s.substring(0, MAX_LINE) : s;
  }
}
