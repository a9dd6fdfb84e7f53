/*
 * Holds the shared ArgumentType instances that commands pass to withRequiredArg and the other
 * with-methods, plus a factory for enum types. Each type maps one token of text to a value, or to
 * null when the text is rejected; a parse failure is reported as null rather than as an exception.
 * STRING and GREEDY_STRING never fail, and only GREEDY_STRING asks for the rest of the line.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.common.util.StringUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The argument types commands declare their arguments with.
 */
public final class ArgTypes {
   /**
    * Integer.parseInt takes an optional sign and decimal digits only: "+7" gives 7, while "1.5",
    * "0x10" and "3000000000" (above Integer.MAX_VALUE) all give null.
    */
   @Nonnull
   public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("server.commands.parsing.argtype.integer.name") {
      @Nullable
      @Override
      public Integer parse(@Nonnull String text) {
         try {
            return Integer.parseInt(text);
         } catch (NumberFormatException e) {
            return null;
         }
      }
   };
   /** Takes what {@link Float#parseFloat} takes, NaN and Infinity included; commands check the range themselves. */
   @Nonnull
   public static final ArgumentType<Float> FLOAT = new ArgumentType<>("server.commands.parsing.argtype.float.name") {
      @Nullable
      @Override
      public Float parse(@Nonnull String text) {
         // Float.parseFloat also trims surrounding whitespace and accepts a type suffix, so "2f"
         // and "2d" both give 2.0.
         try {
            return Float.parseFloat(text);
         } catch (NumberFormatException e) {
            return null;
         }
      }
   };
   /**
    * Same rules as FLOAT but at double precision; "1e400" overflows to Infinity rather than
    * failing.
    */
   @Nonnull
   public static final ArgumentType<Double> DOUBLE = new ArgumentType<>("server.commands.parsing.argtype.double.name") {
      @Nullable
      @Override
      public Double parse(@Nonnull String text) {
         try {
            return Double.parseDouble(text);
         } catch (NumberFormatException e) {
            return null;
         }
      }
   };
   /** One word, or a quoted run of words; the quotes are kept. */
   @Nonnull
   public static final ArgumentType<String> STRING = new ArgumentType<>("server.commands.parsing.argtype.string.name") {
      @Nonnull
      @Override
      public String parse(@Nonnull String text) {
         // Returned as given, so this type never rejects a token.
         return text;
      }
   };
   @Nonnull
   public static final ArgumentType<String> GREEDY_STRING = new ArgumentType<>("server.commands.parsing.argtype.greedyString.name") {
      @Nonnull
      @Override
      public String parse(@Nonnull String text) {
         return text;
      }

      @Override
      public boolean isGreedy() {
         return true;
      }
   };
   /** A block pattern ("Stone" or "Stone,Dirt|2"): see {@link BlockPattern}. */
   @Nonnull
   public static final ArgumentType<BlockPattern> BLOCK_PATTERN = new ArgumentType<>("server.commands.parsing.argtype.blockPattern.name") {
      @Nullable
      @Override
      public BlockPattern parse(@Nonnull String text) {
         return BlockPattern.parse(text);
      }
   };

   /**
    * No instances; the class only holds the constants and forEnum.
    */
   private ArgTypes() {
   }

   /**
    * A constant of the enum, named in any case. The name key's text can show the constants through its
    * {@code {values}} parameter.
    */
   @Nonnull
   public static <E extends Enum<E>> ArgumentType<E> forEnum(@Nonnull String nameKey, @Nonnull Class<E> enumClass) {
      // Read once, when the type is built; getName and parse both use this array, in declaration
      // order.
      E[] constants = enumClass.getEnumConstants();
      return new ArgumentType<>(nameKey) {
         @Nonnull
         @Override
         public Message getName() {
            // A new Message on each call: for an enum with constants NORTH and SOUTH, the
            // parameter is "NORTH, SOUTH".
            return super.getName().param("values", Arrays.stream(constants).map(Enum::name).collect(Collectors.joining(", ")));
         }

         @Nullable
         @Override
         public E parse(@Nonnull String text) {
            // Matching ignores case, so "north" and "North" both pick NORTH.
            return StringUtil.parseEnum(constants, text, StringUtil.MatchType.CASE_INSENSITIVE);
         }
      };
   }
}
