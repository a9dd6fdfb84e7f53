/*
 * Converts an item ability between objects and a binary layout held in a MemorySegment: a 56-byte
 * fixed block followed by a variable block. The fixed block starts with two presence-flag bytes,
 * then the scalar fields, then ten 4-byte slots. Each slot holds the start of one nullable field
 * relative to the variable block, or -1 when that field is absent. toObject reads the flags,
 * checks each slot against where the previous field ended and decodes the fields in declaration
 * order. serialize writes them in that same order, and computeSize adds up the bytes serialize
 * writes, so a change to field order must be made in all three together.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The client form of an item ability. A field that belongs to the other slot's kind is null.
 * Keyword and tag filters are asset indexes, on-hit effects are ids, and rootInteraction is the
 * index of the root interaction cast.
 */
public class ItemAbility {
   /**
    * Two flag bytes: byte 0 carries bits 1 to 128 for weapons through attributes in declaration
    * order, and byte 1 carries bit 1 for descriptionValues and bit 2 for attributeModifiers.
    */
   public static final int NULLABLE_BIT_FIELD_SIZE = 2;
   /**
    * Bytes 0 to 15 hold the flags at 0 and 1, slot at 2, cooldownS at 3, cost at 7, costType at 11
    * and rootInteraction at 12, so the floats sit at unaligned offsets.
    */
   public static final int FIXED_BLOCK_SIZE = 16;
   public static final int VARIABLE_FIELD_COUNT = 10;
   /**
    * The ten 4-byte slots fill bytes 16 to 55, so variable data begins at 16 + 10 * 4 = 56; every
    * slot value is measured from this point.
    */
   public static final int VARIABLE_BLOCK_START = 56;
   public static final int MAX_SIZE = 1677721600;
   /**
    * Stored as one byte at offset 2 through getValue and decoded with AbilitySlot.fromValue;
    * serialize dereferences it, so it must stay non-null.
    */
   @Nonnull
   public AbilitySlot slot = AbilitySlot.Core;
   public float cooldownS;
   public float cost;
   /**
    * Stored as one byte at offset 11; like slot, serialize calls getValue on it, so it must not be
    * null.
    */
   @Nonnull
   public AbilityCostType costType = AbilityCostType.None;
   /**
    * Each entry goes on the wire as a length-prefixed string, read and written under the 4096000
    * limit used throughout this class.
    */
   @Nullable
   public String[] weapons;
   /**
    * Each index is a fixed 4-byte int after a VarInt count; the four keyword-index arrays below
    * share this layout and differ only in their slot and flag bit.
    */
   @Nullable
   public int[] weaponTagIndexes;
   @Nullable
   public int[] abilityKeywordIndexes;
   @Nullable
   public int[] requiresAnyAbilityKeywordIndexes;
   @Nullable
   public int[] requiresAllAbilityKeywordIndexes;
   @Nullable
   public int[] excludesAnyAbilityKeywordIndexes;
   @Nullable
   public String[] onHitEffects;
   /**
    * Each entry is a string key followed by a 4-byte float, and both serialize and toObject pass
    * the float through requireFinite.
    */
   @Nullable
   public Map<String, Float> attributes;
   /**
    * Values are decoded with AbilityDescriptionValue.toObject and a cursor, because this class
    * does not fix their encoded length.
    */
   @Nullable
   public Map<String, AbilityDescriptionValue> descriptionValues;
   /**
    * Each key maps to an array of Modifier records that take exactly 6 bytes apiece; equals and
    * hashCode compare these arrays by content through the helpers at the end.
    */
   @Nullable
   public Map<String, Modifier[]> attributeModifiers;
   /**
    * A 4-byte int at offset 12, copied without any range check in either direction.
    */
   public int rootInteraction;

   public ItemAbility() {
   }

   public ItemAbility(@Nonnull AbilitySlot slot, float cooldownS, float cost, @Nonnull AbilityCostType costType, @Nullable String[] weapons, @Nullable int[] weaponTagIndexes, @Nullable int[] abilityKeywordIndexes, @Nullable int[] requiresAnyAbilityKeywordIndexes, @Nullable int[] requiresAllAbilityKeywordIndexes, @Nullable int[] excludesAnyAbilityKeywordIndexes, @Nullable String[] onHitEffects, @Nullable Map<String, Float> attributes, @Nullable Map<String, AbilityDescriptionValue> descriptionValues, @Nullable Map<String, Modifier[]> attributeModifiers, int rootInteraction) {
      this.slot = slot;
      this.cooldownS = cooldownS;
      this.cost = cost;
      this.costType = costType;
      this.weapons = weapons;
      this.weaponTagIndexes = weaponTagIndexes;
      this.abilityKeywordIndexes = abilityKeywordIndexes;
      this.requiresAnyAbilityKeywordIndexes = requiresAnyAbilityKeywordIndexes;
      this.requiresAllAbilityKeywordIndexes = requiresAllAbilityKeywordIndexes;
      this.excludesAnyAbilityKeywordIndexes = excludesAnyAbilityKeywordIndexes;
      this.onHitEffects = onHitEffects;
      this.attributes = attributes;
      this.descriptionValues = descriptionValues;
      this.attributeModifiers = attributeModifiers;
      this.rootInteraction = rootInteraction;
   }

   /**
    * Copies references only: the new object shares every array and map with other, so a change to
    * their contents shows in both; clone makes separate copies instead.
    */
   public ItemAbility(@Nonnull ItemAbility other) {
      this.slot = other.slot;
      this.cooldownS = other.cooldownS;
      this.cost = other.cost;
      this.costType = other.costType;
      this.weapons = other.weapons;
      this.weaponTagIndexes = other.weaponTagIndexes;
      this.abilityKeywordIndexes = other.abilityKeywordIndexes;
      this.requiresAnyAbilityKeywordIndexes = other.requiresAnyAbilityKeywordIndexes;
      this.requiresAllAbilityKeywordIndexes = other.requiresAllAbilityKeywordIndexes;
      this.excludesAnyAbilityKeywordIndexes = other.excludesAnyAbilityKeywordIndexes;
      this.onHitEffects = other.onHitEffects;
      this.attributes = other.attributes;
      this.descriptionValues = other.descriptionValues;
      this.attributeModifiers = other.attributeModifiers;
      this.rootInteraction = other.rootInteraction;
   }

   /**
    * Covers only the 56-byte fixed block; toObject checks each variable field's length against
    * mem.byteSize() as it reaches that field. The sum is computed in long so an offset near
    * Integer.MAX_VALUE cannot wrap, and the size reported in the error is clamped to int.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ItemAbility", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 56L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ItemAbility", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * The has* readers test one bit of the flag bytes without a bounds check of their own, so they
    * rely on requireBounds having covered the first two bytes; toObject calls it first.
    */
   public static boolean hasWeapons(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasWeaponTagIndexes(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
   }

   public static boolean hasAbilityKeywordIndexes(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 4) != 0;
   }

   public static boolean hasRequiresAnyAbilityKeywordIndexes(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 8) != 0;
   }

   public static boolean hasRequiresAllAbilityKeywordIndexes(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 16) != 0;
   }

   public static boolean hasExcludesAnyAbilityKeywordIndexes(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 32) != 0;
   }

   public static boolean hasOnHitEffects(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 64) != 0;
   }

   public static boolean hasAttributes(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 128) != 0;
   }

   /**
    * From here on the flags come from the second byte, at offset 1.
    */
   public static boolean hasDescriptionValues(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 1);
      return (b & 1) != 0;
   }

   public static boolean hasAttributeModifiers(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 1);
      return (b & 2) != 0;
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended, or -1 when its
    * field is absent.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      // Example: weapons is always first, so when present it starts at 0; if it encodes to 6
      // bytes, a present weaponTagIndexes slot must read 6. A slot pointing anywhere else is
      // rejected, so fields can neither leave gaps nor overlap.
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   @Nonnull
   public static ItemAbility toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ItemAbility toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ItemAbility toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      // Walks the variable block in field order, with off as an absolute position starting at
      // offset + 56, and each present field must begin where the last one ended. The fixed scalars
      // are decoded only after every variable field, so a bad enum byte or non-finite float is
      // reported after the variable data has passed its checks.
      requireBounds(mem, offset);
      int varBase = offset + 56;
      int off = varBase;
      // descriptionValues entries report where they end through a cursor. A caller's cursor is
      // reused for this, and only when none is given is a local one made.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String[] weaponsValue = null;
      if (hasWeapons(mem, offset)) {
         // off - varBase is how far the variable block has advanced so far; for the first present
         // field it is 0.
         requireSlot(mem, offset + 16, off - varBase, "Weapons");
         // The packed long holds the decoded count in its low 32 bits and the number of prefix
         // bytes in its high 32 bits; -1 marks a malformed VarInt.
         long weaponsCount = VarInt.getWithLength(mem, off);
         if (weaponsCount == -1L) {
            throw ProtocolException.invalidVarInt("Weapons");
         }

         int weaponsLen = (int)weaponsCount;
         // The count is bounded before anything is allocated from it; the buffer check below then
         // bounds it again by the bytes actually left.
         if (weaponsLen > 4096000) {
            throw ProtocolException.arrayTooLong("Weapons", weaponsLen, 4096000);
         }

         // Step past the count prefix so that the entries start right after it.
         off += (int)(weaponsCount >>> 32);
         // Every entry takes at least 1 byte, so a count the buffer cannot hold fails before allocation.
         if (off + (long)weaponsLen > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Weapons", (int)Math.min(off + (long)weaponsLen, 2147483647L), (int)mem.byteSize());
         }

         weaponsValue = new String[weaponsLen];
         for (int i = 0; i < weaponsLen; i++) {
            // Each string is a VarInt length followed by its bytes, so off advances by length plus
            // prefix size: a 3-byte name with a 1-byte prefix moves off by 4.
            long itemPacked = VarInt.getWithLength(mem, off);
            String item = PacketIO.readVarString("Weapons", mem, off, 0, 4096000, itemPacked);
            off += (int)itemPacked + (int)(itemPacked >>> 32);
            weaponsValue[i] = item;
         }
      } else {
         // Absent field: its slot must hold -1, which is what serialize writes for a null field.
         requireSlot(mem, offset + 16, -1, "Weapons");
      }

      int[] weaponTagIndexesValue = null;
      if (hasWeaponTagIndexes(mem, offset)) {
         requireSlot(mem, offset + 20, off - varBase, "WeaponTagIndexes");
         long weaponTagIndexesCount = VarInt.getWithLength(mem, off);
         if (weaponTagIndexesCount == -1L) {
            throw ProtocolException.invalidVarInt("WeaponTagIndexes");
         }

         int weaponTagIndexesLen = (int)weaponTagIndexesCount;
         if (weaponTagIndexesLen > 4096000) {
            throw ProtocolException.arrayTooLong("WeaponTagIndexes", weaponTagIndexesLen, 4096000);
         }

         off += (int)(weaponTagIndexesCount >>> 32);
         // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + weaponTagIndexesLen * 4L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("WeaponTagIndexes", (int)Math.min(off + weaponTagIndexesLen * 4L, 2147483647L), (int)mem.byteSize());
         }

         weaponTagIndexesValue = new int[weaponTagIndexesLen];
         for (int i = 0; i < weaponTagIndexesLen; i++) {
            // Entries are fixed-width ints rather than VarInts, so each one moves off by exactly
            // 4.
            int item = mem.get(PacketIO.PROTO_INT, off);
            off += 4;
            weaponTagIndexesValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 20, -1, "WeaponTagIndexes");
      }

      int[] abilityKeywordIndexesValue = null;
      if (hasAbilityKeywordIndexes(mem, offset)) {
         // Same layout as weaponTagIndexes; only the slot at offset + 24 and flag bit 4 differ.
         // The three arrays after it follow the same pattern with slots at 28, 32 and 36.
         requireSlot(mem, offset + 24, off - varBase, "AbilityKeywordIndexes");
         long abilityKeywordIndexesCount = VarInt.getWithLength(mem, off);
         if (abilityKeywordIndexesCount == -1L) {
            throw ProtocolException.invalidVarInt("AbilityKeywordIndexes");
         }

         int abilityKeywordIndexesLen = (int)abilityKeywordIndexesCount;
         if (abilityKeywordIndexesLen > 4096000) {
            throw ProtocolException.arrayTooLong("AbilityKeywordIndexes", abilityKeywordIndexesLen, 4096000);
         }

         off += (int)(abilityKeywordIndexesCount >>> 32);
         // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + abilityKeywordIndexesLen * 4L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("AbilityKeywordIndexes", (int)Math.min(off + abilityKeywordIndexesLen * 4L, 2147483647L), (int)mem.byteSize());
         }

         abilityKeywordIndexesValue = new int[abilityKeywordIndexesLen];
         for (int i = 0; i < abilityKeywordIndexesLen; i++) {
            int item = mem.get(PacketIO.PROTO_INT, off);
            off += 4;
            abilityKeywordIndexesValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 24, -1, "AbilityKeywordIndexes");
      }

      int[] requiresAnyAbilityKeywordIndexesValue = null;
      if (hasRequiresAnyAbilityKeywordIndexes(mem, offset)) {
         requireSlot(mem, offset + 28, off - varBase, "RequiresAnyAbilityKeywordIndexes");
         long requiresAnyAbilityKeywordIndexesCount = VarInt.getWithLength(mem, off);
         if (requiresAnyAbilityKeywordIndexesCount == -1L) {
            throw ProtocolException.invalidVarInt("RequiresAnyAbilityKeywordIndexes");
         }

         int requiresAnyAbilityKeywordIndexesLen = (int)requiresAnyAbilityKeywordIndexesCount;
         if (requiresAnyAbilityKeywordIndexesLen > 4096000) {
            throw ProtocolException.arrayTooLong("RequiresAnyAbilityKeywordIndexes", requiresAnyAbilityKeywordIndexesLen, 4096000);
         }

         off += (int)(requiresAnyAbilityKeywordIndexesCount >>> 32);
         // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + requiresAnyAbilityKeywordIndexesLen * 4L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("RequiresAnyAbilityKeywordIndexes", (int)Math.min(off + requiresAnyAbilityKeywordIndexesLen * 4L, 2147483647L), (int)mem.byteSize());
         }

         requiresAnyAbilityKeywordIndexesValue = new int[requiresAnyAbilityKeywordIndexesLen];
         for (int i = 0; i < requiresAnyAbilityKeywordIndexesLen; i++) {
            int item = mem.get(PacketIO.PROTO_INT, off);
            off += 4;
            requiresAnyAbilityKeywordIndexesValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 28, -1, "RequiresAnyAbilityKeywordIndexes");
      }

      int[] requiresAllAbilityKeywordIndexesValue = null;
      if (hasRequiresAllAbilityKeywordIndexes(mem, offset)) {
         requireSlot(mem, offset + 32, off - varBase, "RequiresAllAbilityKeywordIndexes");
         long requiresAllAbilityKeywordIndexesCount = VarInt.getWithLength(mem, off);
         if (requiresAllAbilityKeywordIndexesCount == -1L) {
            throw ProtocolException.invalidVarInt("RequiresAllAbilityKeywordIndexes");
         }

         int requiresAllAbilityKeywordIndexesLen = (int)requiresAllAbilityKeywordIndexesCount;
         if (requiresAllAbilityKeywordIndexesLen > 4096000) {
            throw ProtocolException.arrayTooLong("RequiresAllAbilityKeywordIndexes", requiresAllAbilityKeywordIndexesLen, 4096000);
         }

         off += (int)(requiresAllAbilityKeywordIndexesCount >>> 32);
         // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + requiresAllAbilityKeywordIndexesLen * 4L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("RequiresAllAbilityKeywordIndexes", (int)Math.min(off + requiresAllAbilityKeywordIndexesLen * 4L, 2147483647L), (int)mem.byteSize());
         }

         requiresAllAbilityKeywordIndexesValue = new int[requiresAllAbilityKeywordIndexesLen];
         for (int i = 0; i < requiresAllAbilityKeywordIndexesLen; i++) {
            int item = mem.get(PacketIO.PROTO_INT, off);
            off += 4;
            requiresAllAbilityKeywordIndexesValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 32, -1, "RequiresAllAbilityKeywordIndexes");
      }

      int[] excludesAnyAbilityKeywordIndexesValue = null;
      if (hasExcludesAnyAbilityKeywordIndexes(mem, offset)) {
         requireSlot(mem, offset + 36, off - varBase, "ExcludesAnyAbilityKeywordIndexes");
         long excludesAnyAbilityKeywordIndexesCount = VarInt.getWithLength(mem, off);
         if (excludesAnyAbilityKeywordIndexesCount == -1L) {
            throw ProtocolException.invalidVarInt("ExcludesAnyAbilityKeywordIndexes");
         }

         int excludesAnyAbilityKeywordIndexesLen = (int)excludesAnyAbilityKeywordIndexesCount;
         if (excludesAnyAbilityKeywordIndexesLen > 4096000) {
            throw ProtocolException.arrayTooLong("ExcludesAnyAbilityKeywordIndexes", excludesAnyAbilityKeywordIndexesLen, 4096000);
         }

         off += (int)(excludesAnyAbilityKeywordIndexesCount >>> 32);
         // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + excludesAnyAbilityKeywordIndexesLen * 4L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ExcludesAnyAbilityKeywordIndexes", (int)Math.min(off + excludesAnyAbilityKeywordIndexesLen * 4L, 2147483647L), (int)mem.byteSize());
         }

         excludesAnyAbilityKeywordIndexesValue = new int[excludesAnyAbilityKeywordIndexesLen];
         for (int i = 0; i < excludesAnyAbilityKeywordIndexesLen; i++) {
            int item = mem.get(PacketIO.PROTO_INT, off);
            off += 4;
            excludesAnyAbilityKeywordIndexesValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 36, -1, "ExcludesAnyAbilityKeywordIndexes");
      }

      String[] onHitEffectsValue = null;
      if (hasOnHitEffects(mem, offset)) {
         // Decoded the same way as weapons, with its slot at offset + 40.
         requireSlot(mem, offset + 40, off - varBase, "OnHitEffects");
         long onHitEffectsCount = VarInt.getWithLength(mem, off);
         if (onHitEffectsCount == -1L) {
            throw ProtocolException.invalidVarInt("OnHitEffects");
         }

         int onHitEffectsLen = (int)onHitEffectsCount;
         if (onHitEffectsLen > 4096000) {
            throw ProtocolException.arrayTooLong("OnHitEffects", onHitEffectsLen, 4096000);
         }

         off += (int)(onHitEffectsCount >>> 32);
         // Every entry takes at least 1 byte, so a count the buffer cannot hold fails before allocation.
         if (off + (long)onHitEffectsLen > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("OnHitEffects", (int)Math.min(off + (long)onHitEffectsLen, 2147483647L), (int)mem.byteSize());
         }

         onHitEffectsValue = new String[onHitEffectsLen];
         for (int i = 0; i < onHitEffectsLen; i++) {
            long itemPacked = VarInt.getWithLength(mem, off);
            String item = PacketIO.readVarString("OnHitEffects", mem, off, 0, 4096000, itemPacked);
            off += (int)itemPacked + (int)(itemPacked >>> 32);
            onHitEffectsValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 40, -1, "OnHitEffects");
      }

      // attributes is the first map; its slot is at offset + 44 and its flag is the top bit of
      // byte 0.
      Map<String, Float> attributesValue = null;
      if (hasAttributes(mem, offset)) {
         requireSlot(mem, offset + 44, off - varBase, "Attributes");
         long attributesCount = VarInt.getWithLength(mem, off);
         if (attributesCount == -1L) {
            throw ProtocolException.invalidVarInt("Attributes");
         }

         int attributesLen = (int)attributesCount;
         // Maps share the 4096000 bound with arrays but report an excess through
         // dictionaryTooLarge instead of arrayTooLong.
         if (attributesLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("Attributes", attributesLen, 4096000);
         }

         off += (int)(attributesCount >>> 32);
         // Every entry takes at least 5 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + attributesLen * 5L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Attributes", (int)Math.min(off + attributesLen * 5L, 2147483647L), (int)mem.byteSize());
         }

         // Sized to the count up front, since the count is already bounded by the limit and by the
         // buffer check above.
         attributesValue = new HashMap<>(attributesLen);
         for (int i = 0; i < attributesLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("Attributes", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            // The earlier check assumed 1-byte keys; a longer key can move off past that estimate,
            // so the float's 4 bytes are checked again for every entry.
            if (off + 4L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("Attributes", (int)Math.min(off + 4L, 2147483647L), (int)mem.byteSize());
            }

            float value = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, off), "Attributes");
            off += 4;
            // put returns the previous value, which is never null here because every stored float
            // is boxed, so a non-null result means the key occurred twice and the whole record is
            // rejected.
            if (attributesValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("Attributes", key);
            }
         }
      } else {
         requireSlot(mem, offset + 44, -1, "Attributes");
      }

      // descriptionValues is the first field flagged in byte 1; its slot is at offset + 48.
      Map<String, AbilityDescriptionValue> descriptionValuesValue = null;
      if (hasDescriptionValues(mem, offset)) {
         requireSlot(mem, offset + 48, off - varBase, "DescriptionValues");
         long descriptionValuesCount = VarInt.getWithLength(mem, off);
         if (descriptionValuesCount == -1L) {
            throw ProtocolException.invalidVarInt("DescriptionValues");
         }

         int descriptionValuesLen = (int)descriptionValuesCount;
         if (descriptionValuesLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("DescriptionValues", descriptionValuesLen, 4096000);
         }

         off += (int)(descriptionValuesCount >>> 32);
         // Every entry takes at least 7 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + descriptionValuesLen * 7L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("DescriptionValues", (int)Math.min(off + descriptionValuesLen * 7L, 2147483647L), (int)mem.byteSize());
         }

         descriptionValuesValue = new HashMap<>(descriptionValuesLen);
         for (int i = 0; i < descriptionValuesLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("DescriptionValues", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            // The value's length is not fixed, so its decoder moves walkCursor to where it ended
            // and off then takes that position.
            AbilityDescriptionValue value = AbilityDescriptionValue.toObject(mem, off, walkCursor);
            off = walkCursor.position;
            // A repeated key is rejected instead of letting the later entry replace the earlier
            // one.
            if (descriptionValuesValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("DescriptionValues", key);
            }
         }
      } else {
         requireSlot(mem, offset + 48, -1, "DescriptionValues");
      }

      // The last variable field, with its slot at offset + 52; whatever follows it in mem belongs
      // to the caller.
      Map<String, Modifier[]> attributeModifiersValue = null;
      if (hasAttributeModifiers(mem, offset)) {
         requireSlot(mem, offset + 52, off - varBase, "AttributeModifiers");
         long attributeModifiersCount = VarInt.getWithLength(mem, off);
         if (attributeModifiersCount == -1L) {
            throw ProtocolException.invalidVarInt("AttributeModifiers");
         }

         int attributeModifiersLen = (int)attributeModifiersCount;
         if (attributeModifiersLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("AttributeModifiers", attributeModifiersLen, 4096000);
         }

         off += (int)(attributeModifiersCount >>> 32);
         // Every entry takes at least 2 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + attributeModifiersLen * 2L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("AttributeModifiers", (int)Math.min(off + attributeModifiersLen * 2L, 2147483647L), (int)mem.byteSize());
         }

         attributeModifiersValue = new HashMap<>(attributeModifiersLen);
         for (int i = 0; i < attributeModifiersLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("AttributeModifiers", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            // Each key carries its own VarInt count of Modifier records, bounded by the same limit
            // as the outer count.
            long valueCount = VarInt.getWithLength(mem, off);
            if (valueCount == -1L) {
               throw ProtocolException.invalidVarInt("AttributeModifiers");
            }

            int valueLen = (int)valueCount;
            if (valueLen > 4096000) {
               throw ProtocolException.arrayTooLong("AttributeModifiers", valueLen, 4096000);
            }

            off += (int)(valueCount >>> 32);
            // Modifier records are exactly 6 bytes, so this check covers the whole array at once:
            // two records need off + 12 to lie within the buffer.
            if (off + valueLen * 6L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("AttributeModifiers", (int)Math.min(off + valueLen * 6L, 2147483647L), (int)mem.byteSize());
            }

            Modifier[] value = new Modifier[valueLen];
            for (int j = 0; j < valueLen; j++) {
               // Records are read at fixed 6-byte strides without a cursor, and off moves past all
               // of them only after the loop.
               value[j] = Modifier.toObject(mem, off + j * 6);
            }

            off += valueLen * 6;
            if (attributeModifiersValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("AttributeModifiers", key);
            }
         }
      } else {
         requireSlot(mem, offset + 52, -1, "AttributeModifiers");
      }

      // The fixed fields are read only now, after every variable field has passed its slot and
      // length checks; cooldownS and cost go through requireFinite.
      ItemAbility result = new ItemAbility();
      result.slot = AbilitySlot.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 2));
      result.cooldownS = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 3), "CooldownS");
      result.cost = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 7), "Cost");
      result.costType = AbilityCostType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 11));
      // Taken as stored; nothing here checks its range.
      result.rootInteraction = mem.get(PacketIO.PROTO_INT, offset + 12);
      result.weapons = weaponsValue;
      result.weaponTagIndexes = weaponTagIndexesValue;
      result.abilityKeywordIndexes = abilityKeywordIndexesValue;
      result.requiresAnyAbilityKeywordIndexes = requiresAnyAbilityKeywordIndexesValue;
      result.requiresAllAbilityKeywordIndexes = requiresAllAbilityKeywordIndexesValue;
      result.excludesAnyAbilityKeywordIndexes = excludesAnyAbilityKeywordIndexesValue;
      result.onHitEffects = onHitEffectsValue;
      result.attributes = attributesValue;
      result.descriptionValues = descriptionValuesValue;
      result.attributeModifiers = attributeModifiersValue;
      // Leaves the cursor at the absolute end of the variable data so the caller can read what
      // follows. When the caller supplied the cursor, it also served as walkCursor, and this
      // assignment sets its final value.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * Writes the flags and fixed fields first, then each present field in declaration order,
    * recording in its slot the distance from offset + 56 to where that field starts. No bounds
    * check is made, so mem must have at least computeSize() bytes from offset. Returns the total
    * bytes written; an exception from a limit or finite check leaves whatever was already written
    * in place.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      byte nullBits1 = 0;
      // A set bit tells the reader that the field is present and that its slot holds an offset;
      // the bits must agree with the slots written below, or toObject rejects the record.
      if (this.weapons != null) {
         nullBits0 |= 1;
      }

      if (this.weaponTagIndexes != null) {
         nullBits0 |= 2;
      }

      if (this.abilityKeywordIndexes != null) {
         nullBits0 |= 4;
      }

      if (this.requiresAnyAbilityKeywordIndexes != null) {
         nullBits0 |= 8;
      }

      if (this.requiresAllAbilityKeywordIndexes != null) {
         nullBits0 |= 16;
      }

      if (this.excludesAnyAbilityKeywordIndexes != null) {
         nullBits0 |= 32;
      }

      if (this.onHitEffects != null) {
         nullBits0 |= 64;
      }

      if (this.attributes != null) {
         nullBits0 |= 128;
      }

      if (this.descriptionValues != null) {
         nullBits1 |= 1;
      }

      if (this.attributeModifiers != null) {
         nullBits1 |= 2;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      mem.set(PacketIO.PROTO_BYTE, offset + 1, nullBits1);
      // slot and costType are dereferenced here, so a null enum field throws after the two flag
      // bytes are already written.
      mem.set(PacketIO.PROTO_BYTE, offset + 2, (byte)this.slot.getValue());
      PacketIO.requireFinite(this.cooldownS, "CooldownS");
      mem.set(PacketIO.PROTO_FLOAT, offset + 3, this.cooldownS);
      PacketIO.requireFinite(this.cost, "Cost");
      mem.set(PacketIO.PROTO_FLOAT, offset + 7, this.cost);
      mem.set(PacketIO.PROTO_BYTE, offset + 11, (byte)this.costType.getValue());
      mem.set(PacketIO.PROTO_INT, offset + 12, this.rootInteraction);
      int varOffset = offset + 56;
      if (this.weapons != null) {
         // weapons is always the first variable field, so when present varOffset still equals
         // offset + 56 and its slot is 0.
         mem.set(PacketIO.PROTO_INT, offset + 16, varOffset - offset - 56);
         if (this.weapons.length > 4096000) {
            throw ProtocolException.arrayTooLong("Weapons", this.weapons.length, 4096000);
         }

         // VarInt.set returns how many bytes the count took, so varOffset moves past the prefix.
         varOffset += VarInt.set(mem, varOffset, this.weapons.length);
         for (String item : this.weapons) {
            // writeVarString returns the bytes it wrote, which keeps varOffset on the next entry.
            varOffset += PacketIO.writeVarString(mem, varOffset, item, 4096000);
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 16, -1);
      }

      if (this.weaponTagIndexes != null) {
         // If weapons took 6 bytes, varOffset is offset + 62 here and this slot is 6, which is the
         // value toObject demands.
         mem.set(PacketIO.PROTO_INT, offset + 20, varOffset - offset - 56);
         if (this.weaponTagIndexes.length > 4096000) {
            throw ProtocolException.arrayTooLong("WeaponTagIndexes", this.weaponTagIndexes.length, 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.weaponTagIndexes.length);
         for (int item : this.weaponTagIndexes) {
            mem.set(PacketIO.PROTO_INT, varOffset, item);
            varOffset += 4;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 20, -1);
      }

      if (this.abilityKeywordIndexes != null) {
         mem.set(PacketIO.PROTO_INT, offset + 24, varOffset - offset - 56);
         if (this.abilityKeywordIndexes.length > 4096000) {
            throw ProtocolException.arrayTooLong("AbilityKeywordIndexes", this.abilityKeywordIndexes.length, 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.abilityKeywordIndexes.length);
         for (int item : this.abilityKeywordIndexes) {
            mem.set(PacketIO.PROTO_INT, varOffset, item);
            varOffset += 4;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 24, -1);
      }

      if (this.requiresAnyAbilityKeywordIndexes != null) {
         mem.set(PacketIO.PROTO_INT, offset + 28, varOffset - offset - 56);
         if (this.requiresAnyAbilityKeywordIndexes.length > 4096000) {
            throw ProtocolException.arrayTooLong("RequiresAnyAbilityKeywordIndexes", this.requiresAnyAbilityKeywordIndexes.length, 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.requiresAnyAbilityKeywordIndexes.length);
         for (int item : this.requiresAnyAbilityKeywordIndexes) {
            mem.set(PacketIO.PROTO_INT, varOffset, item);
            varOffset += 4;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 28, -1);
      }

      if (this.requiresAllAbilityKeywordIndexes != null) {
         mem.set(PacketIO.PROTO_INT, offset + 32, varOffset - offset - 56);
         if (this.requiresAllAbilityKeywordIndexes.length > 4096000) {
            throw ProtocolException.arrayTooLong("RequiresAllAbilityKeywordIndexes", this.requiresAllAbilityKeywordIndexes.length, 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.requiresAllAbilityKeywordIndexes.length);
         for (int item : this.requiresAllAbilityKeywordIndexes) {
            mem.set(PacketIO.PROTO_INT, varOffset, item);
            varOffset += 4;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 32, -1);
      }

      if (this.excludesAnyAbilityKeywordIndexes != null) {
         mem.set(PacketIO.PROTO_INT, offset + 36, varOffset - offset - 56);
         if (this.excludesAnyAbilityKeywordIndexes.length > 4096000) {
            throw ProtocolException.arrayTooLong("ExcludesAnyAbilityKeywordIndexes", this.excludesAnyAbilityKeywordIndexes.length, 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.excludesAnyAbilityKeywordIndexes.length);
         for (int item : this.excludesAnyAbilityKeywordIndexes) {
            mem.set(PacketIO.PROTO_INT, varOffset, item);
            varOffset += 4;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 36, -1);
      }

      if (this.onHitEffects != null) {
         mem.set(PacketIO.PROTO_INT, offset + 40, varOffset - offset - 56);
         if (this.onHitEffects.length > 4096000) {
            throw ProtocolException.arrayTooLong("OnHitEffects", this.onHitEffects.length, 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.onHitEffects.length);
         for (String item : this.onHitEffects) {
            varOffset += PacketIO.writeVarString(mem, varOffset, item, 4096000);
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 40, -1);
      }

      if (this.attributes != null) {
         mem.set(PacketIO.PROTO_INT, offset + 44, varOffset - offset - 56);
         // Maps are checked against the limit before any of their entries are written.
         if (this.attributes.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("Attributes", this.attributes.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.attributes.size());
         // Entries go out in the map's iteration order; toObject rebuilds a HashMap, so decoding
         // does not depend on that order.
         for (Map.Entry<String, Float> e : this.attributes.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            // A non-finite value throws here after its key has already been written.
            PacketIO.requireFinite(e.getValue(), "Attributes");
            mem.set(PacketIO.PROTO_FLOAT, varOffset, e.getValue());
            varOffset += 4;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 44, -1);
      }

      if (this.descriptionValues != null) {
         mem.set(PacketIO.PROTO_INT, offset + 48, varOffset - offset - 56);
         if (this.descriptionValues.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("DescriptionValues", this.descriptionValues.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.descriptionValues.size());
         for (Map.Entry<String, AbilityDescriptionValue> e : this.descriptionValues.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            // The value writes itself and returns its size, which keeps varOffset in step for the
            // next key.
            varOffset += e.getValue().serialize(mem, varOffset);
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 48, -1);
      }

      if (this.attributeModifiers != null) {
         mem.set(PacketIO.PROTO_INT, offset + 52, varOffset - offset - 56);
         if (this.attributeModifiers.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("AttributeModifiers", this.attributeModifiers.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.attributeModifiers.size());
         for (Map.Entry<String, Modifier[]> e : this.attributeModifiers.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            // Each array length is checked against the same limit the reader enforces.
            if (e.getValue().length > 4096000) {
               throw ProtocolException.arrayTooLong("AttributeModifiers", e.getValue().length, 4096000);
            }

            varOffset += VarInt.set(mem, varOffset, e.getValue().length);
            for (Modifier item : e.getValue()) {
               // The return value is not used: varOffset moves a fixed 6 bytes per record,
               // matching the 6-byte stride toObject reads with.
               item.serialize(mem, varOffset);
               varOffset += 6;
            }
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 52, -1);
      }

      // varOffset - offset is the full record size, 56 plus all variable bytes, which computeSize
      // must reproduce for the same object.
      return varOffset - offset;
   }

   /**
    * Adds the same pieces serialize writes: 56 fixed bytes, then for each present field its VarInt
    * count size plus its entries. Absent fields add nothing, since their -1 slot lives in the
    * fixed block.
    */
   public int computeSize() {
      int size = 56;
      if (this.weapons != null) {
         size += VarInt.size(this.weapons.length);
         for (String item : this.weapons) {
            // Must equal what writeVarString returns for the same string, or a buffer sized from
            // this total will not fit.
            size += PacketIO.stringSize(item);
         }
      }
      if (this.weaponTagIndexes != null) {
         // Keyword-index arrays cost their count prefix plus 4 bytes per entry, so 3 indexes add
         // 12 bytes plus the prefix.
         size += VarInt.size(this.weaponTagIndexes.length) + this.weaponTagIndexes.length * 4;
      }
      if (this.abilityKeywordIndexes != null) {
         size += VarInt.size(this.abilityKeywordIndexes.length) + this.abilityKeywordIndexes.length * 4;
      }
      if (this.requiresAnyAbilityKeywordIndexes != null) {
         size += VarInt.size(this.requiresAnyAbilityKeywordIndexes.length) + this.requiresAnyAbilityKeywordIndexes.length * 4;
      }
      if (this.requiresAllAbilityKeywordIndexes != null) {
         size += VarInt.size(this.requiresAllAbilityKeywordIndexes.length) + this.requiresAllAbilityKeywordIndexes.length * 4;
      }
      if (this.excludesAnyAbilityKeywordIndexes != null) {
         size += VarInt.size(this.excludesAnyAbilityKeywordIndexes.length) + this.excludesAnyAbilityKeywordIndexes.length * 4;
      }
      if (this.onHitEffects != null) {
         size += VarInt.size(this.onHitEffects.length);
         for (String item : this.onHitEffects) {
            size += PacketIO.stringSize(item);
         }
      }
      if (this.attributes != null) {
         size += VarInt.size(this.attributes.size());
         for (Map.Entry<String, Float> e : this.attributes.entrySet()) {
            // Each attribute costs its key plus a 4-byte float.
            size += PacketIO.stringSize(e.getKey()) + 4;
         }
      }
      if (this.descriptionValues != null) {
         // Each description value reports its own size, which must match what its serialize
         // returns.
         size += VarInt.size(this.descriptionValues.size());
         for (Map.Entry<String, AbilityDescriptionValue> e : this.descriptionValues.entrySet()) {
            size += PacketIO.stringSize(e.getKey()) + e.getValue().computeSize();
         }
      }
      if (this.attributeModifiers != null) {
         size += VarInt.size(this.attributeModifiers.size());
         for (Map.Entry<String, Modifier[]> e : this.attributeModifiers.entrySet()) {
            // Each key adds its own count prefix plus 6 bytes per Modifier, so 3 modifiers add 18
            // bytes beyond the key and the prefix.
            size += PacketIO.stringSize(e.getKey()) + (VarInt.size(e.getValue().length) + e.getValue().length * 6);
         }
      }

      return size;
   }

   /**
    * Unlike the copy constructor, gives the copy its own arrays and maps and clones each
    * AbilityDescriptionValue and Modifier, so changing the copy's collections does not touch the
    * original's.
    */
   @Override
   public ItemAbility clone() {
      ItemAbility copy = new ItemAbility();
      copy.slot = this.slot;
      copy.cooldownS = this.cooldownS;
      copy.cost = this.cost;
      copy.costType = this.costType;
      // Strings are immutable, so a new array holding the same elements is enough.
      copy.weapons = this.weapons != null ? Arrays.copyOf(this.weapons, this.weapons.length) : null;
      copy.weaponTagIndexes = this.weaponTagIndexes != null ? Arrays.copyOf(this.weaponTagIndexes, this.weaponTagIndexes.length) : null;
      copy.abilityKeywordIndexes = this.abilityKeywordIndexes != null ? Arrays.copyOf(this.abilityKeywordIndexes, this.abilityKeywordIndexes.length) : null;
      copy.requiresAnyAbilityKeywordIndexes = this.requiresAnyAbilityKeywordIndexes != null ? Arrays.copyOf(this.requiresAnyAbilityKeywordIndexes, this.requiresAnyAbilityKeywordIndexes.length) : null;
      copy.requiresAllAbilityKeywordIndexes = this.requiresAllAbilityKeywordIndexes != null ? Arrays.copyOf(this.requiresAllAbilityKeywordIndexes, this.requiresAllAbilityKeywordIndexes.length) : null;
      copy.excludesAnyAbilityKeywordIndexes = this.excludesAnyAbilityKeywordIndexes != null ? Arrays.copyOf(this.excludesAnyAbilityKeywordIndexes, this.excludesAnyAbilityKeywordIndexes.length) : null;
      copy.onHitEffects = this.onHitEffects != null ? Arrays.copyOf(this.onHitEffects, this.onHitEffects.length) : null;
      // Float values are immutable, so copying the map is enough.
      copy.attributes = this.attributes != null ? new HashMap<>(this.attributes) : null;
      if (this.descriptionValues != null) {
         Map<String, AbilityDescriptionValue> m = new HashMap<>();
         for (Map.Entry<String, AbilityDescriptionValue> e : this.descriptionValues.entrySet()) {
            // Each value is cloned rather than shared, so edits made through the copy stay
            // separate.
            m.put(e.getKey(), e.getValue().clone());
         }

         copy.descriptionValues = m;
      }
      if (this.attributeModifiers != null) {
         Map<String, Modifier[]> m = new HashMap<>();
         for (Map.Entry<String, Modifier[]> e : this.attributeModifiers.entrySet()) {
            // Builds a new array of cloned Modifiers for each key.
            m.put(e.getKey(), Arrays.stream(e.getValue()).map(item -> item.clone()).toArray(Modifier[]::new));
         }

         copy.attributeModifiers = m;
      }
      copy.rootInteraction = this.rootInteraction;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ItemAbility other)) {
         return false;
      } else {
         // Arrays compare by content with Arrays.equals, the float fields compare with ==, and
         // attributeModifiers goes through arrayMapsEqual.
         return Objects.equals(this.slot, other.slot)
            && this.cooldownS == other.cooldownS
            && this.cost == other.cost
            && Objects.equals(this.costType, other.costType)
            && Arrays.equals(this.weapons, other.weapons)
            && Arrays.equals(this.weaponTagIndexes, other.weaponTagIndexes)
            && Arrays.equals(this.abilityKeywordIndexes, other.abilityKeywordIndexes)
            && Arrays.equals(this.requiresAnyAbilityKeywordIndexes, other.requiresAnyAbilityKeywordIndexes)
            && Arrays.equals(this.requiresAllAbilityKeywordIndexes, other.requiresAllAbilityKeywordIndexes)
            && Arrays.equals(this.excludesAnyAbilityKeywordIndexes, other.excludesAnyAbilityKeywordIndexes)
            && Arrays.equals(this.onHitEffects, other.onHitEffects)
            && Objects.equals(this.attributes, other.attributes)
            && Objects.equals(this.descriptionValues, other.descriptionValues)
            && arrayMapsEqual(this.attributeModifiers, other.attributeModifiers)
            && this.rootInteraction == other.rootInteraction;
      }
   }

   @Override
   public int hashCode() {
      // Mixes each field's hash in the order equals tests the fields, using content hashes for
      // arrays and arrayMapHashCode for attributeModifiers, so array contents rather than array
      // identity drive the result.
      int result = 1;
      result = 31 * result + Objects.hashCode(this.slot);
      result = 31 * result + Objects.hashCode(this.cooldownS);
      result = 31 * result + Objects.hashCode(this.cost);
      result = 31 * result + Objects.hashCode(this.costType);
      result = 31 * result + Arrays.hashCode(this.weapons);
      result = 31 * result + Arrays.hashCode(this.weaponTagIndexes);
      result = 31 * result + Arrays.hashCode(this.abilityKeywordIndexes);
      result = 31 * result + Arrays.hashCode(this.requiresAnyAbilityKeywordIndexes);
      result = 31 * result + Arrays.hashCode(this.requiresAllAbilityKeywordIndexes);
      result = 31 * result + Arrays.hashCode(this.excludesAnyAbilityKeywordIndexes);
      result = 31 * result + Arrays.hashCode(this.onHitEffects);
      result = 31 * result + Objects.hashCode(this.attributes);
      result = 31 * result + Objects.hashCode(this.descriptionValues);
      result = 31 * result + arrayMapHashCode(this.attributeModifiers);
      result = 31 * result + Objects.hashCode(this.rootInteraction);
      return result;
   }

   /**
    * Compares the arrays by content, which Map.equals alone would compare by identity.
    */
   private static boolean arrayMapsEqual(@Nullable Map<String, Modifier[]> a, @Nullable Map<String, Modifier[]> b) {
      // Two null maps are equal, while a null map and a non-null map are not.
      if (a == null || b == null) {
         return a == b;
      } else if (a.size() != b.size()) {
         return false;
      } else {
         for (Map.Entry<String, Modifier[]> e : a.entrySet()) {
            // containsKey matters when a's value is null: b.get would return null for a missing
            // key, and Arrays.equals(null, null) is true.
            if (!b.containsKey(e.getKey()) || !Arrays.equals(e.getValue(), b.get(e.getKey()))) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Sums key hash XOR array-content hash over the entries, so the result does not depend on
    * iteration order, as with Map.hashCode, and two maps that arrayMapsEqual accepts get the same
    * value.
    */
   private static int arrayMapHashCode(@Nullable Map<String, Modifier[]> map) {
      if (map == null) {
         return 0;
      } else {
         int hash = 0;

         for (Map.Entry<String, Modifier[]> e : map.entrySet()) {
            hash += Objects.hashCode(e.getKey()) ^ Arrays.hashCode(e.getValue());
         }

         return hash;
      }
   }
}
