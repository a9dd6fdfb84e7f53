/*
 * Lets CODEC choose the ability subclass from the Type field and gives the subclasses shared
 * helpers. Keyword ids are turned into their indexes in the AbilityKeyword map, and int arrays are
 * tested for shared members.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.protocol.AbilitySlot;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ability an item carries, of the kind chosen by {@code "Type"}: a core ability cast from the
 * bench or a support ability that modifies the core abilities it matches.
 */
public abstract class ItemAbility {
   public static final CodecMapCodec<ItemAbility> CODEC = new CodecMapCodec<>("Type");

   static {
      // Type Core decodes as CoreItemAbility and Support as SupportItemAbility. Registration sits
      // in the static block, so it is done before any outside use of CODEC.
      CODEC.register("Core", CoreItemAbility.class, CoreItemAbility.CODEC);
      CODEC.register("Support", SupportItemAbility.class, SupportItemAbility.CODEC);
   }

   @Nonnull
   public abstract AbilitySlot getSlot();

   public abstract com.hypixel.hytale.protocol.ItemAbility toPacket();

   /**
    * The keywords' indexes in the AbilityKeyword asset map, or null for a null or empty list.
    */
   @Nullable
   protected static int[] resolveAbilityKeywordIndexes(@Nullable String[] keywords) {
      if (keywords == null || keywords.length == 0) {
         return null;
      }

      // The indexes keep the keywords' order and any duplicates, one index per entry.
      int[] indexes = new int[keywords.length];

      for (int i = 0; i < keywords.length; i++) {
         indexes[i] = AbilityKeyword.getAssetMap().getIndex(keywords[i]);
      }

      return indexes;
   }

   /**
    * Whether values holds at least one of wanted; a null values holds none.
    */
   protected static boolean containsAny(@Nullable int[] values, @Nonnull int[] wanted) {
      // An empty wanted returns false here, while containsAll returns true for it. With values [3,
      // 7] and wanted [7, 9], containsAny is true and containsAll is false.
      for (int w : wanted) {
         if (contains(values, w)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Whether values holds every one of wanted.
    */
   protected static boolean containsAll(@Nullable int[] values, @Nonnull int[] wanted) {
      for (int w : wanted) {
         if (!contains(values, w)) {
            return false;
         }
      }

      return true;
   }

   private static boolean contains(@Nullable int[] values, int value) {
      if (values != null) {
         for (int v : values) {
            if (v == value) {
               return true;
            }
         }
      }

      return false;
   }
}
