/*
 * Converts cave world-gen settings between BSON and in-memory values, then turns those values into
 * runtime ranges and block/fluid entries. Decoding yields plain records (RangeValue, BlockValue,
 * FillingValue) holding raw numbers and asset keys. Their build methods later resolve them into
 * DoubleRange/FloatRange objects or BlockFluidEntry arrays through the block and fluid asset maps.
 * FILLING hands each entry to BLOCK, and buildResolvedBlocks resolves a BlockValue array in order.
 * Each codec also publishes a schema describing the input shapes that its decode accepts.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.ResolvedBlockArray;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.supplier.DoubleRange;
import com.hypixel.hytale.procedurallib.supplier.FloatRange;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IFloatRange;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.function.DoubleUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

final class CaveValueCodecs {
   /**
    * Accepts any BSON number and narrows it through intValue, so 3.9 decodes to 3, while encoding
    * always writes an Int32.
    */
   static final Codec<Integer> TRUNCATING_INTEGER = new TruncatingIntegerCodec();
   static final Codec<Long> TRUNCATING_LONG = new TruncatingLongCodec();
   /**
    * Shared stateless codec instances; FILLING reuses BLOCK both for its entries and as a
    * referenced schema definition.
    */
   static final Codec<RangeValue> RANGE = new RangeValueCodec();
   static final Codec<BlockValue> BLOCK = new BlockValueCodec();
   static final Codec<FillingValue> FILLING = new FillingValueCodec();

   private CaveValueCodecs() {
   }

   /**
    * Resolves each BlockValue through build in the same order, so index i of the result matches
    * values[i] and any parallel weight array. The first unknown block or fluid throws and aborts
    * the whole array. An empty input gives an empty ResolvedBlockArray.
    */
   @Nonnull
   static ResolvedBlockArray buildResolvedBlocks(@Nonnull BlockValue[] values) {
      BlockFluidEntry[] entries = new BlockFluidEntry[values.length];

      for (int i = 0; i < entries.length; i++) {
         entries[i] = values[i].build();
      }

      return new ResolvedBlockArray(entries);
   }

   /**
    * A missing key gives null, but a present non-string value makes asString throw, so "Block": 5
    * is rejected rather than ignored.
    */
   @Nullable
   private static String stringOrNull(@Nonnull BsonDocument document, @Nonnull String key) {
      BsonValue value = document.get(key);
      return value == null ? null : value.asString().getValue();
   }

   /**
    * Int32, Int64 and double elements are all read as doubles; any non-number element makes
    * asNumber throw.
    */
   private static double[] doubles(@Nonnull BsonArray array) {
      double[] values = new double[array.size()];

      for (int i = 0; i < values.length; i++) {
         values[i] = array.get(i).asNumber().doubleValue();
      }

      return values;
   }

   /**
    * Always writes BsonDouble, so a range read from integers, such as [2, 5], is written back as
    * [2.0, 5.0].
    */
   private static BsonArray array(double[] values) {
      BsonArray array = new BsonArray();

      for (double value : values) {
         array.add(new BsonDouble(value));
      }

      return array;
   }

   /**
    * Reads a block either as a bare string, which is taken as a block key, or as a document with
    * optional Block and Fluid keys.
    */
   private static final class BlockValueCodec implements Codec<BlockValue> {
      @Nonnull
      @Override
      public BlockValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
         if (value.isString()) {
            return new BlockValue(value.asString().getValue(), null);
         } else {
            BsonDocument document = value.asDocument();
            // Both keys are optional, so an empty document yields two nulls, which build turns
            // into an entry with block id, rotation and fluid id of 0.
            return new BlockValue(CaveValueCodecs.stringOrNull(document, "Block"), CaveValueCodecs.stringOrNull(document, "Fluid"));
         }
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull BlockValue value, ExtraInfo extraInfo) {
         // A block-only value returns to the compact bare-string form; a fluid-only value, or one
         // with both keys, needs the document form.
         if (value.fluid == null && value.block != null) {
            return new BsonString(value.block);
         }
         BsonDocument document = new BsonDocument();
         if (value.block != null) {
            document.put("Block", new BsonString(value.block));
         }
         if (value.fluid != null) {
            document.put("Fluid", new BsonString(value.fluid));
         }
         return document;
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         ObjectSchema object = new ObjectSchema();
         LinkedHashMap<String, Schema> properties = new LinkedHashMap<>();
         StringSchema blockSchema = new StringSchema();
         blockSchema.setMarkdownDescription("The optional block key represented by this cave filling entry.");
         properties.put("Block", blockSchema);
         StringSchema fluidSchema = new StringSchema();
         fluidSchema.setMarkdownDescription("The optional fluid key represented by this cave filling entry.");
         properties.put("Fluid", fluidSchema);
         object.setProperties(properties);
         // Neither property is marked required, matching decode, which treats both keys as
         // optional.
         return Schema.anyOf(new StringSchema(), object);
      }
   }

   /**
    * Reads a filling as a single block string, a plain array of blocks, or a weighted document;
    * the shape is kept in Kind so that encode can reproduce it.
    */
   private static final class FillingValueCodec implements Codec<FillingValue> {
      @Nonnull
      @Override
      public FillingValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
         if (value.isString()) {
            // A bare string becomes a one-entry filling with weight 1.0; decoding goes through
            // BLOCK so the string is read as a block key.
            return new FillingValue(FillingValue.Kind.STRING, new BlockValue[]{CaveValueCodecs.BLOCK.decode(value, extraInfo)}, new double[]{1.0});
         } else if (value.isArray()) {
            BlockValue[] blocks = blocks(value.asArray(), extraInfo);
            double[] weights = new double[blocks.length];
            // Unweighted arrays give every entry equal weight, e.g. ["a", "b"] becomes weights
            // [1.0, 1.0].
            Arrays.fill(weights, 1.0);
            return new FillingValue(FillingValue.Kind.ARRAY, blocks, weights);
         } else {
            BsonDocument document = value.asDocument();
            // Types is checked before Weight, so a document missing both reports the missing Types
            // array.
            if (!document.containsKey("Types")) {
               throw new IllegalArgumentException("Weighted Filling has no Types array");
            } else if (!document.containsKey("Weight")) {
               throw new IllegalArgumentException("Weighted Filling has no Weight array");
            } else {
               BlockValue[] blocks = blocks(document.getArray("Types"), extraInfo);
               double[] weights = CaveValueCodecs.doubles(document.getArray("Weight"));
               // Weights are matched to blocks by index, so two Types with three Weight entries
               // are rejected here rather than being misaligned later.
               if (blocks.length != weights.length) {
                  throw new IllegalArgumentException("Filling Types and Weight must have equal lengths");
               } else {
                  return new FillingValue(FillingValue.Kind.WEIGHTED, blocks, weights);
               }
            }
         }
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull FillingValue value, ExtraInfo extraInfo) {
         // Only blocks[0] is written for STRING; since BLOCK encodes it, a block that also has a
         // fluid comes out as a document, not a string.
         if (value.kind == FillingValue.Kind.STRING) {
            return CaveValueCodecs.BLOCK.encode(value.blocks[0], extraInfo);
         }
         BsonArray blocks = new BsonArray();

         for (BlockValue block : value.blocks) {
            blocks.add(CaveValueCodecs.BLOCK.encode(block, extraInfo));
         }

         // ARRAY drops the weights, because decode refills them all with 1.0.
         if (value.kind == FillingValue.Kind.ARRAY) {
            return blocks;
         }
         BsonDocument document = new BsonDocument();
         document.put("Types", blocks);
         document.put("Weight", CaveValueCodecs.array(value.weights));
         return document;
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         // Uses refDefinition so the block schema is emitted once and referenced from both the
         // array and the Types property.
         Schema block = context.refDefinition(CaveValueCodecs.BLOCK);
         ArraySchema array = new ArraySchema(block);
         ObjectSchema weighted = new ObjectSchema();
         LinkedHashMap<String, Schema> properties = new LinkedHashMap<>();
         ArraySchema typesSchema = new ArraySchema(block);
         typesSchema.setMarkdownDescription("The block or fluid entries available to this weighted filling.");
         properties.put("Types", typesSchema);
         ArraySchema weightSchema = new ArraySchema(new NumberSchema());
         weightSchema.setMarkdownDescription("The selection weights corresponding by index to Types entries.");
         properties.put("Weight", weightSchema);
         weighted.setProperties(properties);
         // The required list matches the two exceptions that decode throws for a weighted document
         // missing either key.
         weighted.setRequired("Types", "Weight");
         return Schema.anyOf(new StringSchema(), array, weighted);
      }

      @Nonnull
      private static BlockValue[] blocks(@Nonnull BsonArray input, @Nonnull ExtraInfo extraInfo) {
         BlockValue[] blocks = new BlockValue[input.size()];

         for (int i = 0; i < blocks.length; i++) {
            blocks[i] = CaveValueCodecs.BLOCK.decode(input.get(i), extraInfo);
         }

         return blocks;
      }
   }

   /**
    * Keeps the raw block and fluid keys; asset-map lookups happen only in build, not during
    * decoding.
    */
   record BlockValue(@Nullable String block, @Nullable String fluid) {
      @Nonnull
      BlockFluidEntry build() {
         // Any part left out resolves to 0, and rotation stays 0 when there is no block.
         int blockId = 0;
         int rotation = 0;
         int fluidId = 0;
         if (this.block != null) {
            // The block string may carry more than a type key; BlockEntry.decode splits it, only
            // the type key is looked up, and its rotation is copied.
            BlockPattern.BlockEntry key = BlockPattern.BlockEntry.decode(this.block);
            blockId = BlockType.getAssetMap().getIndex(key.blockTypeKey());
            // The asset map's getIndex signals an unknown key with Integer.MIN_VALUE, which is
            // turned into an asset diagnostic naming the bad key.
            if (blockId == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + this.block);
            }
            rotation = key.rotation();
         }
         if (this.fluid != null) {
            fluidId = Fluid.getAssetMap().getIndex(this.fluid);
            if (fluidId == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + this.fluid);
            }
         }
         return new BlockFluidEntry(blockId, rotation, fluidId);
      }
   }

   /**
    * blocks and weights are parallel arrays of equal length; kind records which input shape
    * produced them.
    */
   record FillingValue(FillingValue.Kind kind, CaveValueCodecs.BlockValue[] blocks, double[] weights) {
      enum Kind {
         STRING,
         ARRAY,
         WEIGHTED;
      }

      /**
       * Only the single-string form can skip a ResolvedBlockArray; array and weighted fillings
       * hold several entries.
       */
      boolean usesResolvedBlockArray() {
         return this.kind != Kind.STRING;
      }
   }

   /**
    * For plain ranges, values holds zero, one or two numbers; for a threshold range it holds one
    * value per entry of thresholds.
    */
   record RangeValue(double[] values, double[] thresholds, boolean thresholdRange) {
      /**
       * Builds a plain range; calling it with no numbers gives empty values, which the build
       * methods treat as "use the defaults".
       */
      RangeValue(double... values) {
         this(values, new double[0], false);
      }

      /**
       * Chooses by content: empty values use the defaults, a threshold range becomes Multiple, one
       * value a Constant, otherwise a Normal over the first two. For example, values [2, 5] gives
       * Normal(2, 5), and no values with defaults 1 and 1 gives Constant(1).
       */
      @Nonnull
      IDoubleRange build(@Nonnull SeedString<? extends SeedResource> seed, double defaultMin, double defaultMax) {
         if (this.values.length == 0) {
            return defaultMin == defaultMax ? new DoubleRange.Constant(defaultMin) : new DoubleRange.Normal(defaultMin, defaultMax);
         } else if (this.thresholdRange) {
            return new DoubleRange.Multiple(this.thresholds, this.values);
         } else {
            return (IDoubleRange)(this.values.length == 1 ? new DoubleRange.Constant(this.values[0]) : new DoubleRange.Normal(this.values[0], this.values[1]));
         }
      }

      /**
       * Works like build but passes each bound through mapper before narrowing to float; threshold
       * ranges are rejected first, even when their arrays are empty.
       */
      @Nonnull
      IFloatRange buildFloat(@Nonnull SeedString<? extends SeedResource> seed, float defaultMin, float defaultMax, @Nonnull DoubleUnaryOperator mapper) {
         if (this.thresholdRange) {
            throw WorldGenAssetDiagnostics.invalid("Float", "Float ranges do not support threshold values");
         } else if (this.values.length == 0) {
            return (IFloatRange)(defaultMin == defaultMax
               ? new FloatRange.Constant((float)mapper.applyAsDouble(defaultMin))
               : new FloatRange.Normal((float)mapper.applyAsDouble(defaultMin), (float)mapper.applyAsDouble(defaultMax)));
         } else {
            // Stored values are cast to float before mapper sees them, so the mapper gets float
            // precision just as it does for the float defaults.
            return (IFloatRange)(this.values.length == 1
               ? new FloatRange.Constant((float)mapper.applyAsDouble((float)this.values[0]))
               : new FloatRange.Normal((float)mapper.applyAsDouble((float)this.values[0]), (float)mapper.applyAsDouble((float)this.values[1])));
         }
      }
   }

   /**
    * Reads a range as a single number, an array of one or two numbers, or a document holding
    * either Thresholds with Values or Min with Max.
    */
   private static final class RangeValueCodec implements Codec<RangeValue> {
      @Nonnull
      @Override
      public RangeValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
         if (value.isNumber()) {
            return new CaveValueCodecs.RangeValue(value.asNumber().doubleValue());
         } else if (value.isArray()) {
            return decodeArray(value.asArray());
         } else {
            BsonDocument document = value.asDocument();
            // Thresholds with Values takes precedence; a document with only one of the two falls
            // through to the Min/Max checks and fails there unless both Min and Max exist.
            if (document.containsKey("Thresholds") && document.containsKey("Values")) {
               double[] thresholds = CaveValueCodecs.doubles(document.getArray("Thresholds"));
               double[] values = CaveValueCodecs.doubles(document.getArray("Values"));
               if (thresholds.length != values.length) {
                  throw new IllegalArgumentException("Range Thresholds and Values must have equal lengths");
               } else {
                  return new CaveValueCodecs.RangeValue(values, thresholds, true);
               }
            } else if (!document.containsKey("Min")) {
               throw new IllegalArgumentException("Range has no Min value");
            } else if (!document.containsKey("Max")) {
               throw new IllegalArgumentException("Range has no Max value");
            } else {
               // Min/Max is stored as a two-element plain range, so encode writes it back as the
               // array [min, max], not as a document.
               return new CaveValueCodecs.RangeValue(document.getNumber("Min").doubleValue(), document.getNumber("Max").doubleValue());
            }
         }
      }

      @Nonnull
      private static CaveValueCodecs.RangeValue decodeArray(@Nonnull BsonArray array) {
         // Arrays must hold one or two numbers, so empty or three-element arrays fail here rather
         // than being silently cut.
         if (array.size() != 1 && array.size() != 2) {
            throw new IllegalArgumentException("Range arrays must contain one or two numbers");
         }
         return new CaveValueCodecs.RangeValue(CaveValueCodecs.doubles(array));
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull RangeValue range, ExtraInfo extraInfo) {
         if (range.thresholdRange) {
            BsonDocument document = new BsonDocument();
            document.put("Thresholds", CaveValueCodecs.array(range.thresholds));
            document.put("Values", CaveValueCodecs.array(range.values));
            return document;
         } else {
            // A single value goes back to a bare number; any other length is written as an array.
            return (BsonValue)(range.values.length == 1 ? new BsonDouble(range.values[0]) : CaveValueCodecs.array(range.values));
         }
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         ArraySchema oneOrTwoNumbers = new ArraySchema();
         oneOrTwoNumbers.setItem(new NumberSchema());
         oneOrTwoNumbers.setMinItems(1);
         oneOrTwoNumbers.setMaxItems(2);
         ObjectSchema thresholdRange = new ObjectSchema();
         LinkedHashMap<String, Schema> properties = new LinkedHashMap<>();
         ArraySchema thresholdsSchema = new ArraySchema(new NumberSchema());
         thresholdsSchema.setMarkdownDescription("The ordered random thresholds selecting corresponding Values entries.");
         properties.put("Thresholds", thresholdsSchema);
         ArraySchema valuesSchema = new ArraySchema(new NumberSchema());
         valuesSchema.setMarkdownDescription("The range values corresponding by index to Thresholds entries.");
         properties.put("Values", valuesSchema);
         thresholdRange.setProperties(properties);
         thresholdRange.setRequired("Thresholds", "Values");
         return Schema.anyOf(new NumberSchema(), oneOrTwoNumbers, thresholdRange);
      }
   }

   /**
    * Narrows any BSON number to int through intValue, so fractional input is accepted and cut
    * toward zero.
    */
   private static final class TruncatingIntegerCodec implements Codec<Integer> {
      @Override
      public Integer decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
         return value.asNumber().intValue();
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Integer value, ExtraInfo extraInfo) {
         return new BsonInt32(value);
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         // Advertises an integer, although decode also accepts fractional numbers and narrows
         // them.
         return new IntegerSchema();
      }
   }

   /**
    * Same approach as the integer codec, but uses longValue and writes an Int64.
    */
   private static final class TruncatingLongCodec implements Codec<Long> {
      @Override
      public Long decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
         return value.asNumber().longValue();
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Long value, ExtraInfo extraInfo) {
         return new BsonInt64(value);
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         return new IntegerSchema();
      }
   }
}
