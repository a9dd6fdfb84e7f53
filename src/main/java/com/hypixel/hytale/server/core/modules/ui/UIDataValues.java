/*
 * Converts UI data values received from the client into plain Java objects. Scalar wrappers yield
 * their inner value, colors become a ColorAlpha, and objects and lists are unboxed recursively
 * into immutable ObjectValue and ListValue records. Commands, formatted messages and any
 * unrecognised type log a throttled warning and become null. A depth counter passed through unbox,
 * unboxObject and unboxList stops runaway nesting, so a malformed or hostile payload cannot
 * recurse without bound.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.ColorAlpha;
import com.hypixel.hytale.protocol.packets.interface_.UIBoolDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIByteDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIColorDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UICommandDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIDoubleDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIEnumDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIFloatDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIFormattedMessageDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIIntDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIListDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UILongDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIObjectDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UISByteDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIShortDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIStringDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIUIntDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIULongDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIUShortDataValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UIDataValues {
   /**
    * Nesting depth at which unboxing stops; the check in unbox compares against the same value,
    * 32.
    */
   private static final int MAX_DEPTH = 32;
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   private UIDataValues() {
   }

   @Nullable
   public static Object unbox(@Nullable UIDataValue value) {
      // Top-level values start at depth 0, and each object or list level passes depth + 1 to its
      // children.
      return unbox(value, 0);
   }

   // Values nested at or beyond the depth limit unbox to null.
   @Nullable
   private static Object unbox(@Nullable UIDataValue value, int depth) {
      // Trace: a list nested inside itself 33 times unboxes the outer 32 lists at depths 0 to 31.
      // The innermost list arrives at depth 32, fails this check and is stored as a null item.
      if (value != null && depth < 32) {
         return switch (value) {
            case UIStringDataValue v -> v.value;
            case UIBoolDataValue v -> v.value;
            case UIByteDataValue v -> v.value;
            case UISByteDataValue v -> v.value;
            case UIShortDataValue v -> v.value;
            case UIUShortDataValue v -> v.value;
            case UIIntDataValue v -> v.value;
            case UIUIntDataValue v -> v.value;
            case UILongDataValue v -> v.value;
            case UIULongDataValue v -> v.value;
            case UIFloatDataValue v -> v.value;
            case UIDoubleDataValue v -> v.value;
            case UIEnumDataValue v -> v.value;
            case UIObjectDataValue v -> unboxObject(v, depth);
            case UIListDataValue v -> unboxList(v, depth);
            // ColorAlpha takes alpha first, so the channel order here differs from the usual red,
            // green, blue, alpha.
            case UIColorDataValue v -> new ColorAlpha(v.alpha, v.red, v.green, v.blue);
            // Commands and formatted messages are listed explicitly but take the same
            // warn-and-null path as unknown types.
            case UICommandDataValue v -> unsupported(value);
            case UIFormattedMessageDataValue v -> unsupported(value);
            default -> unsupported(value);
         };
      } else {
         return null;
      }
   }

   @Nullable
   private static Object unsupported(@Nonnull UIDataValue value) {
      // The warning is throttled to at most once per minute, so a client flooding unsupported
      // values cannot flood the log; only the simple class name is recorded.
      LOGGER.at(Level.WARNING).atMostEvery(1, TimeUnit.MINUTES).log("Ignored a client UI value of unsupported type %s", value.getClass().getSimpleName());
      return null;
   }

   @Nonnull
   private static UIDataValues.ObjectValue unboxObject(@Nonnull UIObjectDataValue value, int depth) {
      String typeName = value.typeName;
      // An empty property map reuses the shared immutable Map.of() instead of allocating.
      if (value.properties.isEmpty()) {
         return new UIDataValues.ObjectValue(typeName, Map.of());
      } else {
         // A LinkedHashMap keeps the properties in the order they arrive, and it accepts the null
         // results from unsupported or too-deep values, which Map.of would reject.
         LinkedHashMap<String, Object> properties = new LinkedHashMap<>(value.properties.size());

         for (Entry<String, UIDataValue> entry : value.properties.entrySet()) {
            properties.put(entry.getKey(), unbox(entry.getValue(), depth + 1));
         }

         return new UIDataValues.ObjectValue(typeName, Collections.unmodifiableMap(properties));
      }
   }

   @Nonnull
   private static UIDataValues.ListValue unboxList(@Nonnull UIListDataValue value, int depth) {
      String itemTypeName = value.itemTypeName;
      // An empty array maps to List.of(); otherwise an ArrayList is used because items may unbox
      // to null.
      if (value.items.length == 0) {
         return new UIDataValues.ListValue(itemTypeName, List.of());
      } else {
         ArrayList<Object> items = new ArrayList<>(value.items.length);

         for (UIDataValue item : value.items) {
            items.add(unbox(item, depth + 1));
         }

         return new UIDataValues.ListValue(itemTypeName, Collections.unmodifiableList(items));
      }
   }

   /**
    * Items keep their array order and may contain nulls wherever an entry was unsupported or
    * nested too deeply.
    */
   public record ListValue(@Nonnull String itemTypeName, @Nonnull List<Object> items) {
   }

   public record ObjectValue(@Nonnull String typeName, @Nonnull Map<String, Object> properties) {
   }
}
