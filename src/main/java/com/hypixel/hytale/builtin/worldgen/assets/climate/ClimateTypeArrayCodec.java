/*
 * Decodes and encodes an array of climate type values, one element at a time, through the element
 * type's own codec. A per-thread counter tracks how deeply these calls are nested and stops the
 * work once it passes a fixed limit. Decode and encode each raise the counter before they start
 * and lower it in a finally block. The schema describes an array whose items refer to the element
 * codec's definition.
 */
package com.hypixel.hytale.builtin.worldgen.assets.climate;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonValue;

final class ClimateTypeArrayCodec implements Codec<ClimateMaskAsset.ClimateTypeValue[]> {
   static final int MAX_DEPTH = 64;
   /**
    * Each thread keeps its own count, which starts at 0. Nested calls on one thread add up, while
    * work on other threads does not change it.
    */
   private final ThreadLocal<Integer> traversalDepth = ThreadLocal.withInitial(() -> 0);

   public ClimateMaskAsset.ClimateTypeValue[] decode(@Nonnull BsonValue bson, @Nonnull ExtraInfo extraInfo) {
      // This runs outside the try block, so a call that enter() rejects never reaches exit() and
      // cannot lower the counter for a level it never added.
      this.enter("decode");

      ClimateMaskAsset.ClimateTypeValue[] decoded;
      try {
         BsonArray array = bson.asArray();
         ClimateMaskAsset.ClimateTypeValue[] values = new ClimateMaskAsset.ClimateTypeValue[array.size()];

         for (int i = 0; i < values.length; i++) {
            // The index is pushed so that problems inside an element are reported at its position.
            // Popping in finally keeps the key path balanced when an element fails to decode.
            extraInfo.pushIntKey(i);

            try {
               values[i] = ClimateMaskAsset.ClimateTypeValue.CODEC.decode(array.get(i), extraInfo);
            } finally {
               extraInfo.popKey();
            }
         }

         decoded = values;
      } finally {
         // The counter goes back down even when decoding throws, so one bad asset does not leave
         // this thread's count too high.
         this.exit();
      }

      return decoded;
   }

   @Nonnull
   public BsonValue encode(@Nonnull ClimateMaskAsset.ClimateTypeValue[] values, @Nonnull ExtraInfo extraInfo) {
      this.enter("encode");

      BsonArray encoded;
      try {
         BsonArray array = new BsonArray();

         for (ClimateMaskAsset.ClimateTypeValue value : values) {
            array.add(ClimateMaskAsset.ClimateTypeValue.CODEC.encode(value, extraInfo));
         }

         encoded = array;
      } finally {
         this.exit();
      }

      return encoded;
   }

   @Nonnull
   public Schema toSchema(@Nonnull SchemaContext context) {
      ArraySchema schema = new ArraySchema();
      // Building the schema does not touch the depth counter.
      schema.setItem(context.refDefinition(ClimateMaskAsset.ClimateTypeValue.CODEC));
      return schema;
   }

   private void enter(@Nonnull String operation) {
      int depth = this.traversalDepth.get();
      // The depths that pass are 0 through 63, so 64 nested calls can run. For example, a call
      // that finds the depth at 64 throws before it adds anything.
      if (depth >= 64) {
         throw new IllegalArgumentException(
            "ClimateMask ClimateType Children exceed the maximum depth of " + 64 + " during " + operation + "."
         );
      } else {
         this.traversalDepth.set(depth + 1);
      }
   }

   private void exit() {
      int depth = this.traversalDepth.get() - 1;
      if (depth == 0) {
         // At depth 0 the entry is removed rather than set to 0, so the thread keeps no stored
         // value once it leaves the outermost call.
         this.traversalDepth.remove();
      } else {
         this.traversalDepth.set(depth);
      }
   }
}
