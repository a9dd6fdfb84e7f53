/*
 * Static factories that wrap Java values in the protocol's typed UI data values, plus builders for
 * object instances, and factories for lists, colors and brushes. Scalar factories map one-to-one
 * onto a data value class, while the color and brush overloads funnel into the four-byte variants
 * so alpha handling sits in one place. ObjBuilder collects named properties into a map, routing
 * each typed put through the matching factory here. Its build wraps the type name, that map and
 * the optional notification context into a UIObjectDataValue; brush itself is built this way.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.ColorAlpha;
import com.hypixel.hytale.protocol.FormattedMessage;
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
import com.hypixel.hytale.server.core.Message;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fluent factories for UI data values.
 * Dynamic instances of view model types are created with the builder {@link #obj(String)}.
 */
public final class Ui {
   private Ui() {
   }

   @Nonnull
   public static UIStringDataValue stringVal(@Nonnull String value) {
      return new UIStringDataValue(value);
   }

   @Nonnull
   public static UIFormattedMessageDataValue formattedMessageVal(@Nonnull FormattedMessage value) {
      return new UIFormattedMessageDataValue(value);
   }

   @Nonnull
   public static UIFloatDataValue floatVal(float value) {
      return new UIFloatDataValue(value);
   }

   @Nonnull
   public static UIIntDataValue intVal(int value) {
      return new UIIntDataValue(value);
   }

   @Nonnull
   public static UIBoolDataValue boolVal(boolean value) {
      return new UIBoolDataValue(value);
   }

   @Nonnull
   public static UISByteDataValue byteVal(byte value) {
      // Signed byte value; ubyteVal below takes the same Java byte but yields UIByteDataValue, so
      // the caller picks the interpretation, not the bit pattern.
      return new UISByteDataValue(value);
   }

   @Nonnull
   public static UIByteDataValue ubyteVal(byte value) {
      return new UIByteDataValue(value);
   }

   @Nonnull
   public static UIShortDataValue shortVal(short value) {
      return new UIShortDataValue(value);
   }

   @Nonnull
   public static UILongDataValue longVal(long value) {
      return new UILongDataValue(value);
   }

   @Nonnull
   public static UIDoubleDataValue doubleVal(double value) {
      return new UIDoubleDataValue(value);
   }

   @Nonnull
   public static UIEnumDataValue enumVal(long ordinal) {
      // The caller supplies the numeric ordinal directly; no lookup by member name is done here.
      return new UIEnumDataValue(ordinal);
   }

   @Nonnull
   public static UICommandDataValue commandVal(@Nonnull String commandId) {
      return new UICommandDataValue(commandId);
   }

   /**
    * Creates an instance value of the view model type {@code typeName}.
    *
    * <p>{@code notificationToken} is the property changed notification context of this instance; an empty
    * string corresponds to unnamed property changed notifications.
    */
   @Nonnull
   public static UIObjectDataValue obj(
      @Nonnull String typeName, @Nonnull Map<String, UIDataValue> properties, String notificationToken
   ) {
      // Wraps the three arguments as given, with no check that typeName is registered or that the
      // properties match its definition.
      return new UIObjectDataValue(typeName, properties, notificationToken);
   }

   @Nonnull
   public static Ui.ObjBuilder obj(@Nonnull String typeName) {
      return new Ui.ObjBuilder(typeName);
   }

   @Nonnull
   public static UIListDataValue list(@Nonnull String itemTypeName, @Nonnull UIDataValue... items) {
      // Items are passed as the varargs array; calling with no items gives an empty list of
      // itemTypeName, and no item is checked against that type.
      return new UIListDataValue(itemTypeName, items);
   }

   /**
    * Creates an opaque color value from its RGB components.
    *
    * @see #color(byte, byte, byte, byte)
    */
   @Nonnull
   public static UIColorDataValue color(byte red, byte green, byte blue) {
      // (byte)-1 has the bit pattern 0xFF, so read as an unsigned component the alpha is 255,
      // fully opaque; color(r, g, b) equals color(r, g, b, (byte)-1).
      return color(red, green, blue, (byte)-1);
   }

   @Nonnull
   public static UIColorDataValue color(byte red, byte green, byte blue, byte alpha) {
      return new UIColorDataValue(red, green, blue, alpha);
   }

   @Nonnull
   public static UIColorDataValue color(@Nonnull Color color) {
      // Only the RGB fields of Color are read, so the result is opaque via the three-byte
      // overload.
      return color(color.red, color.green, color.blue);
   }

   @Nonnull
   public static UIColorDataValue color(@Nonnull Color color, byte alpha) {
      return color(color.red, color.green, color.blue, alpha);
   }

   @Nonnull
   public static UIColorDataValue color(@Nonnull ColorAlpha color) {
      // ColorAlpha keeps its own alpha instead of the opaque default.
      return color(color.red, color.green, color.blue, color.alpha);
   }

   /**
    * Creates an instance of the framework type {@code SolidColorBrush} from its RGB components.
    *
    * @see #brush(byte, byte, byte, byte)
    */
   @Nonnull
   public static UIObjectDataValue brush(byte red, byte green, byte blue) {
      return brush(red, green, blue, (byte)-1);
   }

   @Nonnull
   public static UIObjectDataValue brush(byte red, byte green, byte blue, byte alpha) {
      // The brush object has a single Color property holding the color value;
      // notifyPropertyChanged is not called, so its notification context stays null.
      return obj("SolidColorBrush").put("Color", color(red, green, blue, alpha)).build();
   }

   @Nonnull
   public static UIObjectDataValue brush(@Nonnull Color color) {
      return brush(color.red, color.green, color.blue);
   }

   @Nonnull
   public static UIObjectDataValue brush(@Nonnull Color color, byte alpha) {
      return brush(color.red, color.green, color.blue, alpha);
   }

   @Nonnull
   public static UIObjectDataValue brush(@Nonnull ColorAlpha color) {
      return brush(color.red, color.green, color.blue, color.alpha);
   }

   public static final class ObjBuilder {
      @Nonnull
      private final String typeName;
      @Nonnull
      private final Map<String, UIDataValue> properties = new HashMap<>();
      /**
       * Stays null unless a notifyPropertyChanged overload is called; null and the empty string
       * reach UIObjectDataValue as distinct values.
       */
      @Nullable
      private String propertyChangedNotificationContext;

      private ObjBuilder(@Nonnull String typeName) {
         this.typeName = typeName;
      }

      @Nonnull
      public Ui.ObjBuilder notifyPropertyChanged(@Nonnull String context) {
         this.propertyChangedNotificationContext = context;
         return this;
      }

      @Nonnull
      public Ui.ObjBuilder notifyPropertyChanged() {
         // Calling this after notifyPropertyChanged(context) replaces the named context with the
         // empty string; the last call wins.
         this.propertyChangedNotificationContext = "";
         return this;
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull UIDataValue value) {
         // Every typed put ends here; HashMap replaces an earlier value under the same name, so
         // the last put wins, and property order is not kept.
         this.properties.put(name, value);
         return this;
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull String value) {
         return this.put(name, Ui.stringVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull FormattedMessage value) {
         return this.put(name, Ui.formattedMessageVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull Message value) {
         // Converts to a FormattedMessage first and reuses that overload, so Message values are
         // sent the same way as formatted ones.
         return this.put(name, value.getFormattedMessage());
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull CommandDefinition command) {
         // Stores only the command's id as a command value, not the definition itself.
         return this.put(name, Ui.commandVal(command.getId()));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull Color color) {
         return this.put(name, Ui.color(color));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, @Nonnull ColorAlpha color) {
         return this.put(name, Ui.color(color));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, boolean value) {
         return this.put(name, Ui.boolVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, int value) {
         // Java overload resolution picks this for an int literal, so put("Count", 5) stores an
         // int value; short and byte values need a cast or a typed variable to reach their
         // overloads.
         return this.put(name, Ui.intVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, short value) {
         return this.put(name, Ui.shortVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, byte value) {
         // Uses byteVal, so the value is sent as a signed byte; pass ubyteVal through put(String,
         // UIDataValue) for the unsigned form.
         return this.put(name, Ui.byteVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, long value) {
         return this.put(name, Ui.longVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, float value) {
         return this.put(name, Ui.floatVal(value));
      }

      @Nonnull
      public Ui.ObjBuilder put(@Nonnull String name, double value) {
         return this.put(name, Ui.doubleVal(value));
      }

      @Nonnull
      public UIObjectDataValue build() {
         // Each call produces a new UIObjectDataValue from the builder's current type name,
         // properties and context, so build may be called more than once.
         return new UIObjectDataValue(this.typeName, this.properties, this.propertyChangedNotificationContext);
      }
   }
}
