/*
 * Encodes and decodes one input action binding in a flat byte layout on a MemorySegment: optional
 * strings, two optional key codes, a modifier byte, an optional gamepad button and an optional
 * trigger-to-int map. A leading mask byte marks which optional fields are present. The fixed-width
 * values follow, then five int slots that each hold a variable field's offset within the variable
 * block, which starts 27 bytes in. The static getters read one field straight from the segment.
 * toObject decodes the whole record and requires the back-to-back layout that serialize writes
 * into a segment sized with computeSize.
 */
package com.hypixel.hytale.protocol;

import static com.hypixel.hytale.protocol.io.PacketIO.PROTO_BYTE;
import static com.hypixel.hytale.protocol.io.PacketIO.PROTO_INT;
import static com.hypixel.hytale.protocol.io.PacketIO.PROTO_SHORT;
import static com.hypixel.hytale.protocol.io.PacketIO.readVarString;
import static com.hypixel.hytale.protocol.io.PacketIO.stringSize;
import static com.hypixel.hytale.protocol.io.PacketIO.writeVarString;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InputActionConfig {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * The mask byte plus the fixed-width values: 2 bytes of scancode, 2 bytes of keycode, 1 byte of
    * modifiers and 1 byte of gamepad button.
    */
   public static final int FIXED_BLOCK_SIZE = 7;
   public static final int VARIABLE_FIELD_COUNT = 5;
   /**
    * The 7 fixed bytes plus five 4-byte slots at 7, 11, 15, 19 and 23 give 27, where variable data
    * begins; every slot value is counted from here.
    */
   public static final int VARIABLE_BLOCK_START = 27;
   public static final int MAX_SIZE = 20482100;
   @Nullable
   public String id;
   @Nullable
   public String settingNameLocKey;
   @Nullable
   public String settingDescriptionLocKey;
   @Nullable
   public String packName;
   @Nullable
   public InputKey scancode;
   @Nullable
   public InputKey keycode;
   /**
    * Has no bit in the mask: it lives at byte 5 and is always written and read.
    */
   @Nonnull
   public byte modifiers;
   @Nullable
   public InputGamepadButton gamepadButton;
   /**
    * Each entry takes 5 bytes, a 1-byte trigger value and a 4-byte int, after a VarInt count.
    */
   @Nullable
   public Map<InputActionTrigger, Integer> interactions;

   public InputActionConfig() {
   }

   public InputActionConfig(
      @Nullable String id,
      @Nullable String settingNameLocKey,
      @Nullable String settingDescriptionLocKey,
      @Nullable String packName,
      @Nullable InputKey scancode,
      @Nullable InputKey keycode,
      @Nonnull byte modifiers,
      @Nullable InputGamepadButton gamepadButton,
      @Nullable Map<InputActionTrigger, Integer> interactions
   ) {
      this.id = id;
      this.settingNameLocKey = settingNameLocKey;
      this.settingDescriptionLocKey = settingDescriptionLocKey;
      this.packName = packName;
      this.scancode = scancode;
      this.keycode = keycode;
      this.modifiers = modifiers;
      this.gamepadButton = gamepadButton;
      this.interactions = interactions;
   }

   /**
    * Shares the interactions map with other, unlike clone, which copies it.
    */
   public InputActionConfig(@Nonnull InputActionConfig other) {
      this.id = other.id;
      this.settingNameLocKey = other.settingNameLocKey;
      this.settingDescriptionLocKey = other.settingDescriptionLocKey;
      this.packName = other.packName;
      this.scancode = other.scancode;
      this.keycode = other.keycode;
      this.modifiers = other.modifiers;
      this.gamepadButton = other.gamepadButton;
      this.interactions = other.interactions;
   }

   /**
    * Checks only that the 27-byte header fits after offset, and the readers bounds-check the
    * variable data later. For example, offset 10 in a 30-byte segment needs 37 bytes and throws
    * bufferTooSmall; Math.min keeps the reported size within int range.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("InputActionConfig", offset, (int)mem.byteSize());
      } else {
         long needed = (long)offset + 27L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("InputActionConfig", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nullable
   public static String getId(MemorySegment mem) {
      return getId(mem, 0);
   }

   @Nullable
   public static String getId(MemorySegment mem, int offset) {
      // The single-field getters don't call requireBounds, so the caller must make sure the header
      // fits. getValidatedOffset returns a position relative to offset, which is why offset is
      // added.
      return hasId(mem, offset)
         ? readVarString("Id", mem, offset + getValidatedOffset(mem, offset, 7, 27, "Id"), 128)
         : null;
   }

   @Nullable
   public static String getSettingNameLocKey(MemorySegment mem) {
      return getSettingNameLocKey(mem, 0);
   }

   @Nullable
   public static String getSettingNameLocKey(MemorySegment mem, int offset) {
      return hasSettingNameLocKey(mem, offset)
         ? readVarString(
            "SettingNameLocKey", mem, offset + getValidatedOffset(mem, offset, 11, 27, "SettingNameLocKey"), 128
         )
         : null;
   }

   @Nullable
   public static String getSettingDescriptionLocKey(MemorySegment mem) {
      return getSettingDescriptionLocKey(mem, 0);
   }

   @Nullable
   public static String getSettingDescriptionLocKey(MemorySegment mem, int offset) {
      return hasSettingDescriptionLocKey(mem, offset)
         ? readVarString(
            "SettingDescriptionLocKey",
            mem,
            offset + getValidatedOffset(mem, offset, 15, 27, "SettingDescriptionLocKey"),
            128
         )
         : null;
   }

   @Nullable
   public static String getPackName(MemorySegment mem) {
      return getPackName(mem, 0);
   }

   @Nullable
   public static String getPackName(MemorySegment mem, int offset) {
      return hasPackName(mem, offset)
         ? readVarString("PackName", mem, offset + getValidatedOffset(mem, offset, 19, 27, "PackName"), 128)
         : null;
   }

   @Nullable
   public static InputKey getScancode(MemorySegment mem) {
      return getScancode(mem, 0);
   }

   @Nullable
   public static InputKey getScancode(MemorySegment mem, int offset) {
      // Scancode is a 2-byte value at bytes 1–2, read only when mask bit 1 is set; keycode at
      // bytes 3–4 works the same way with bit 2.
      return hasScancode(mem, offset) ? InputKey.fromValue(mem.get(PROTO_SHORT, offset + 1)) : null;
   }

   @Nullable
   public static InputKey getKeycode(MemorySegment mem) {
      return getKeycode(mem, 0);
   }

   @Nullable
   public static InputKey getKeycode(MemorySegment mem, int offset) {
      return hasKeycode(mem, offset) ? InputKey.fromValue(mem.get(PROTO_SHORT, offset + 3)) : null;
   }

   public static byte getModifiers(MemorySegment mem) {
      return getModifiers(mem, 0);
   }

   public static byte getModifiers(MemorySegment mem, int offset) {
      return mem.get(PROTO_BYTE, offset + 5);
   }

   @Nullable
   public static InputGamepadButton getGamepadButton(MemorySegment mem) {
      return getGamepadButton(mem, 0);
   }

   @Nullable
   public static InputGamepadButton getGamepadButton(MemorySegment mem, int offset) {
      return hasGamepadButton(mem, offset) ? InputGamepadButton.fromValue(mem.get(PROTO_BYTE, offset + 6)) : null;
   }

   @Nullable
   public static Map<InputActionTrigger, Integer> getInteractions(MemorySegment mem) {
      return getInteractions(mem, 0);
   }

   /**
    * The packed VarInt result holds the entry count in its low 32 bits and the prefix's byte
    * length in its high 32 bits, with -1 meaning it couldn't be decoded. The whole entry run is
    * bounds-checked before the map is allocated: a count of 3 whose entries start at 41 needs a
    * segment of at least 56 bytes. InputActionTrigger has three values, so any count above 3 ends
    * in an invalidEnumValue or duplicateKey exception.
    */
   @Nullable
   public static Map<InputActionTrigger, Integer> getInteractions(MemorySegment mem, int offset) {
      if (!hasInteractions(mem, offset)) {
         return null;
      } else {
         int off = offset + getValidatedOffset(mem, offset, 23, 27, "Interactions");
         long packed = VarInt.getWithLength(mem, off);
         if (packed == -1L) {
            throw ProtocolException.invalidVarInt("Interactions");
         } else {
            int len = (int)packed;
            if (len > 4096000) {
               throw ProtocolException.dictionaryTooLarge("Interactions", len, 4096000);
            } else {
               off += (int)(packed >>> 32);
               if (off + len * 5L > mem.byteSize()) {
                  throw ProtocolException.bufferTooSmall(
                     "Interactions", (int)Math.min(off + len * 5L, 2147483647L), (int)mem.byteSize()
                  );
               } else {
                  Map<InputActionTrigger, Integer> data = new HashMap<>(len);

                  for (int i = 0; i < len; i++) {
                     InputActionTrigger key = InputActionTrigger.fromValue(mem.get(PROTO_BYTE, off++));
                     int value = mem.get(PROTO_INT, off);
                     off += 4;
                     // put returns the previous value, and the boxed int values are never null, so
                     // a non-null result means the key repeated.
                     if (data.put(key, value) != null) {
                        throw ProtocolException.duplicateKey("Interactions", key);
                     }
                  }

                  return data;
               }
            }
         }
      }
   }

   /**
    * Each has* method tests one bit of the mask byte at offset: bits 1, 2 and 4 for the fixed
    * fields and 8 through 128 for the variable ones, matching serialize. Bit 128 still tests
    * correctly on the signed byte because sign extension keeps that bit.
    */
   public static boolean hasScancode(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasKeycode(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
   }

   public static boolean hasGamepadButton(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 4) != 0;
   }

   public static boolean hasId(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 8) != 0;
   }

   public static boolean hasSettingNameLocKey(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 16) != 0;
   }

   public static boolean hasSettingDescriptionLocKey(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 32) != 0;
   }

   public static boolean hasPackName(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 64) != 0;
   }

   public static boolean hasInteractions(MemorySegment mem, int offset) {
      byte b = mem.get(PROTO_BYTE, offset + 0);
      return (b & 128) != 0;
   }

   /**
    * Turns a slot's relative value into a position relative to base, rejecting negatives and
    * values past the segment end; for base 0, a slot value of 5 gives 32. An absent field's slot
    * holds -1, so a mask bit that is set over a -1 slot throws invalidOffset.
    */
   private static int getValidatedOffset(MemorySegment buffer, int base, int slotPosition, int varBlockStart, String fieldName) {
      int offset = buffer.get(PROTO_INT, base + slotPosition);
      if (offset >= 0 && offset <= buffer.byteSize() - base - varBlockStart) {
         return varBlockStart + offset;
      } else {
         throw ProtocolException.invalidOffset(fieldName, offset, (int)buffer.byteSize());
      }
   }

   /**
    * slotPosition is absolute, so callers add offset themselves. Requiring an exact value means
    * toObject accepts only serialize's layout: present fields packed in the order id, setting
    * name, setting description, pack name, interactions, and -1 for absent ones. The single-field
    * getters accept any in-range slot.
    */
   private static void requireSlot(MemorySegment mem, int slotPosition, int expected, String fieldName) {
      int slot = mem.get(PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   public static InputActionConfig toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static InputActionConfig toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * varPos counts the bytes used so far in the variable block, so each present field's slot must
    * equal where the previous field ended. When a cursor is given, it is left at the absolute end
    * of this record so the caller can decode what follows.
    */
   public static InputActionConfig toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 27;

      // Field 1: id — bit 3 of null mask, fixed slot at +7, var block rel advances
      int varPos = 0;
      String id = null;
      if (hasId(mem, offset)) {
         requireSlot(mem, offset + 7, varPos, "Id");
         int off = varBase + varPos;
         long packed = VarInt.getWithLength(mem, off);
         id = readVarString("Id", mem, off, 0, 128, packed);
         // Advances by the VarInt value (low half) plus the prefix length (high half). A value of
         // 3 with a 1-byte prefix moves varPos to 4, so a present settingNameLocKey slot must then
         // hold 4.
         varPos += (int) packed + (int) (packed >>> 32);
      } else {
         requireSlot(mem, offset + 7, -1, "Id");
      }

      // Field 2: settingNameLocKey — bit 4 of null mask, fixed slot at +11
      String settingNameLocKey = null;
      if (hasSettingNameLocKey(mem, offset)) {
         requireSlot(mem, offset + 11, varPos, "SettingNameLocKey");
         int off = varBase + varPos;
         long packed = VarInt.getWithLength(mem, off);
         settingNameLocKey = readVarString("SettingNameLocKey", mem, off, 0, 128, packed);
         varPos += (int) packed + (int) (packed >>> 32);
      } else {
         requireSlot(mem, offset + 11, -1, "SettingNameLocKey");
      }

      // Field 3: settingDescriptionLocKey — bit 5 of null mask, fixed slot at +15
      String settingDescriptionLocKey = null;
      if (hasSettingDescriptionLocKey(mem, offset)) {
         requireSlot(mem, offset + 15, varPos, "SettingDescriptionLocKey");
         int off = varBase + varPos;
         long packed = VarInt.getWithLength(mem, off);
         settingDescriptionLocKey = readVarString("SettingDescriptionLocKey", mem, off, 0, 128, packed);
         varPos += (int) packed + (int) (packed >>> 32);
      } else {
         requireSlot(mem, offset + 15, -1, "SettingDescriptionLocKey");
      }

      // Field 4: packName — bit 6 of null mask, fixed slot at +19
      String packName = null;
      if (hasPackName(mem, offset)) {
         requireSlot(mem, offset + 19, varPos, "PackName");
         int off = varBase + varPos;
         long packed = VarInt.getWithLength(mem, off);
         packName = readVarString("PackName", mem, off, 0, 128, packed);
         varPos += (int) packed + (int) (packed >>> 32);
      } else {
         requireSlot(mem, offset + 19, -1, "PackName");
      }

      // Field 5: interactions — bit 7 of null mask, fixed slot at +23
      Map<InputActionTrigger, Integer> interactionMap = null;
      if (hasInteractions(mem, offset)) {
         requireSlot(mem, offset + 23, varPos, "Interactions");
         int off = varBase + varPos;
         long packed = VarInt.getWithLength(mem, off);
         if (packed == -1) {
            throw ProtocolException.invalidVarInt("Interactions");
         }
         int len = (int) packed;
         if (len > 4096000) {
            throw ProtocolException.dictionaryTooLarge("Interactions", len, 4096000);
         }
         off += (int) (packed >>> 32);
         if (off + len * 5L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Interactions", (int) Math.min(off + len * 5L, Integer.MAX_VALUE), (int) mem.byteSize());
         }
         interactionMap = new HashMap<>(len);
         for (int i = 0; i < len; i++) {
            InputActionTrigger key = InputActionTrigger.fromValue(mem.get(PROTO_BYTE, off++));
            int value = mem.get(PROTO_INT, off);
            off += 4;
            if (interactionMap.put(key, value) != null) {
               throw ProtocolException.duplicateKey("Interactions", key);
            }
         }
         // Map entries have no length prefix of their own, so the end is taken from the read
         // position; this is the last field, so it fixes the cursor's end.
         varPos = off - varBase;
      } else {
         requireSlot(mem, offset + 23, -1, "Interactions");
      }

      // The fixed-width fields are read only after the variable block has passed validation, gated
      // by the same mask bits as the single-field getters.
      InputActionConfig result = new InputActionConfig(
         id, settingNameLocKey, settingDescriptionLocKey, packName,
         hasScancode(mem, offset) ? InputKey.fromValue(mem.get(PROTO_SHORT, offset + 1)) : null,
         hasKeycode(mem, offset) ? InputKey.fromValue(mem.get(PROTO_SHORT, offset + 3)) : null,
         mem.get(PROTO_BYTE, offset + 5),
         hasGamepadButton(mem, offset) ? InputGamepadButton.fromValue(mem.get(PROTO_BYTE, offset + 6)) : null,
         interactionMap
      );
      if (cursor != null) {
         cursor.position = varBase + varPos;
      }
      return result;
   }

   /**
    * Needs at least computeSize() bytes from offset and returns the number of bytes written. The
    * mask is built from field nullness first, so its bits always agree with the slots and fixed
    * values written below.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits = 0;
      if (this.scancode != null) {
         nullBits |= 1;
      }

      if (this.keycode != null) {
         nullBits |= 2;
      }

      if (this.gamepadButton != null) {
         nullBits |= 4;
      }

      if (this.id != null) {
         nullBits |= 8;
      }

      if (this.settingNameLocKey != null) {
         nullBits |= 16;
      }

      if (this.settingDescriptionLocKey != null) {
         nullBits |= 32;
      }

      if (this.packName != null) {
         nullBits |= 64;
      }

      if (this.interactions != null) {
         nullBits |= 128;
      }

      mem.set(PROTO_BYTE, offset + 0, nullBits);
      if (this.scancode != null) {
         mem.set(PROTO_SHORT, offset + 1, (short)this.scancode.getValue());
      } else {
         // Absent fixed fields are zero-filled so the output doesn't depend on what the segment
         // held before.
         mem.asSlice(offset + 1, 2L).fill((byte)0);
      }

      if (this.keycode != null) {
         mem.set(PROTO_SHORT, offset + 3, (short)this.keycode.getValue());
      } else {
         mem.asSlice(offset + 3, 2L).fill((byte)0);
      }

      mem.set(PROTO_BYTE, offset + 5, this.modifiers);
      if (this.gamepadButton != null) {
         mem.set(PROTO_BYTE, offset + 6, (byte)this.gamepadButton.getValue());
      } else {
         mem.asSlice(offset + 6, 1L).fill((byte)0);
      }

      int varOffset = offset + 27;
      if (this.id != null) {
         // Slots store offsets relative to the variable block, hence offset and 27 are subtracted.
         // The first present field therefore gets 0, which is what toObject's requireSlot expects.
         mem.set(PROTO_INT, offset + 7, varOffset - offset - 27);
         varOffset += writeVarString(mem, varOffset, this.id, 128);
      } else {
         mem.set(PROTO_INT, offset + 7, -1);
      }

      if (this.settingNameLocKey != null) {
         mem.set(PROTO_INT, offset + 11, varOffset - offset - 27);
         varOffset += writeVarString(mem, varOffset, this.settingNameLocKey, 128);
      } else {
         mem.set(PROTO_INT, offset + 11, -1);
      }

      if (this.settingDescriptionLocKey != null) {
         mem.set(PROTO_INT, offset + 15, varOffset - offset - 27);
         varOffset += writeVarString(mem, varOffset, this.settingDescriptionLocKey, 128);
      } else {
         mem.set(PROTO_INT, offset + 15, -1);
      }

      if (this.packName != null) {
         mem.set(PROTO_INT, offset + 19, varOffset - offset - 27);
         varOffset += writeVarString(mem, varOffset, this.packName, 128);
      } else {
         mem.set(PROTO_INT, offset + 19, -1);
      }

      if (this.interactions != null) {
         mem.set(PROTO_INT, offset + 23, varOffset - offset - 27);
         // This is the same count limit the readers enforce. Entries go out in the map's iteration
         // order; the readers require no order, only unique keys.
         if (this.interactions.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("Interactions", this.interactions.size(), 4096000);
         }

         varOffset += VarInt.set(mem,varOffset, this.interactions.size());

         for (Map.Entry<InputActionTrigger, Integer> e : this.interactions.entrySet()) {
            mem.set(PROTO_BYTE, varOffset++, (byte)e.getKey().getValue());
            mem.set(PROTO_INT, varOffset, e.getValue());
            varOffset += 4;
         }
      } else {
         mem.set(PROTO_INT, offset + 23, -1);
      }

      return varOffset - offset;
   }

   /**
    * Must match serialize byte for byte: 27 header bytes, each present string's encoded size, and
    * for the map a VarInt count plus 5 bytes per entry. Two interactions, for example, add 10
    * bytes plus the count's size.
    */
   public int computeSize() {
      int size = 27;
      if (this.id != null) {
         size += stringSize(this.id);
      }

      if (this.settingNameLocKey != null) {
         size += stringSize(this.settingNameLocKey);
      }

      if (this.settingDescriptionLocKey != null) {
         size += stringSize(this.settingDescriptionLocKey);
      }

      if (this.packName != null) {
         size += stringSize(this.packName);
      }

      if (this.interactions != null) {
         size += VarInt.size(this.interactions.size()) + this.interactions.size() * 5;
      }

      return size;
   }

   /**
    * Strings and enum constants are shared, but the interactions map is copied into a new HashMap,
    * so changing the copy's map leaves this one unchanged.
    */
   public InputActionConfig clone() {
      InputActionConfig copy = new InputActionConfig();
      copy.id = this.id;
      copy.settingNameLocKey = this.settingNameLocKey;
      copy.settingDescriptionLocKey = this.settingDescriptionLocKey;
      copy.packName = this.packName;
      copy.scancode = this.scancode;
      copy.keycode = this.keycode;
      copy.modifiers = this.modifiers;
      copy.gamepadButton = this.gamepadButton;
      copy.interactions = this.interactions != null ? new HashMap<>(this.interactions) : null;
      return copy;
   }

   /**
    * modifiers is compared after boxing, and the map compares by contents, so entry order doesn't
    * matter.
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof InputActionConfig)) {
         return false;
      } else {
         InputActionConfig other = (InputActionConfig)obj;
         return Objects.equals(this.id, other.id)
            && Objects.equals(this.settingNameLocKey, other.settingNameLocKey)
            && Objects.equals(this.settingDescriptionLocKey, other.settingDescriptionLocKey)
            && Objects.equals(this.packName, other.packName)
            && Objects.equals(this.scancode, other.scancode)
            && Objects.equals(this.keycode, other.keycode)
            && Objects.equals(this.modifiers, other.modifiers)
            && Objects.equals(this.gamepadButton, other.gamepadButton)
            && Objects.equals(this.interactions, other.interactions);
      }
   }

   public int hashCode() {
      return Objects.hash(
         this.id,
         this.settingNameLocKey,
         this.settingDescriptionLocKey,
         this.packName,
         this.scancode,
         this.keycode,
         this.modifiers,
         this.gamepadButton,
         this.interactions
      );
   }
}
