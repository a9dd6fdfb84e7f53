/*
 * Converts BSON config values into small intermediate records (an integer, a range, a threshold
 * list and a condition) and back, and describes each accepted form as an anyOf schema. Decoding
 * accepts several shorthand forms, but encoding always writes one normalized form per record. The
 * condition codec handles bare numbers itself and hands every other shape to the threshold codec.
 * The records' build methods then turn the decoded data into procedurallib ranges, thresholds and
 * conditions. The two private helpers convert between BSON arrays and double arrays for all the
 * codecs.
 */
package com.hypixel.hytale.builtin.worldgen.assets.noise;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.procedurallib.condition.DefaultDoubleThresholdCondition;
import com.hypixel.hytale.procedurallib.condition.DoubleThreshold;
import com.hypixel.hytale.procedurallib.condition.DoubleThresholdCondition;
import com.hypixel.hytale.procedurallib.condition.IDoubleCondition;
import com.hypixel.hytale.procedurallib.condition.IDoubleThreshold;
import com.hypixel.hytale.procedurallib.condition.SingleDoubleCondition;
import com.hypixel.hytale.procedurallib.supplier.DoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import java.util.LinkedHashMap;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonValue;

final class NoiseValueCodecs {
   /**
    * Decoding reads any BSON number through intValue, so for a double the fraction is dropped
    * toward zero: 2.9 becomes 2 and -2.9 becomes -2.
    */
   static final Codec<Integer> TRUNCATING_INTEGER = new NoiseValueCodecs.TruncatingIntegerCodec();
   static final Codec<RangeValue> RANGE = new NoiseValueCodecs.RangeValueCodec();
   static final Codec<ThresholdValue> THRESHOLD = new NoiseValueCodecs.ThresholdValueCodec();
   static final Codec<ConditionValue> CONDITION = new NoiseValueCodecs.ConditionValueCodec();

   private NoiseValueCodecs() {
   }

   /**
    * Every element must be a BSON number, or asNumber throws; an empty array gives an empty
    * result.
    */
   private static double[] doubles(@Nonnull BsonArray array) {
      double[] values = new double[array.size()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = array.get(i).asNumber().doubleValue();
      }

      return values;
   }

   /**
    * Always writes BsonDouble elements, so integer inputs come back as doubles after a round trip.
    */
   private static BsonArray array(double[] values) {
      BsonArray array = new BsonArray();

      for(double value : values) {
         array.add(new BsonDouble(value));
      }

      return array;
   }

   private static final class ConditionValueCodec implements Codec<ConditionValue> {
      @Nonnull
      public ConditionValue decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
         // A bare number or a one-number array gives a single-value condition. Any other shape,
         // including a two-number pair, is decoded as a threshold, and the 0.0 in that branch is
         // only a placeholder for the unused single field.
         if (bsonValue.isNumber()) {
            return new ConditionValue(bsonValue.asNumber().doubleValue(), null, true);
         } else if (bsonValue.isArray() && bsonValue.asArray().size() == 1 && bsonValue.asArray().get(0).isNumber()) {
            return new ConditionValue(bsonValue.asArray().get(0).asNumber().doubleValue(), null, true);
         } else {
            return new ConditionValue(0.0, NoiseValueCodecs.THRESHOLD.decode(bsonValue, extraInfo), false);
         }
      }

      @Nonnull
      public BsonValue encode(@Nonnull ConditionValue value, ExtraInfo extraInfo) {
         // A single value is always written as a bare number, even when it was read as [x].
         return (BsonValue)(value.singleValue ? new BsonDouble(value.single) : NoiseValueCodecs.THRESHOLD.encode(value.threshold, extraInfo));
      }

      @Nonnull
      public Schema toSchema(@Nonnull SchemaContext context) {
         ArraySchema singleArray = new ArraySchema();
         singleArray.setItem(new NumberSchema());
         singleArray.setMinItems(1);
         singleArray.setMaxItems(1);
         // Mirrors decode: a number, a one-number array, or anything the threshold schema accepts.
         return Schema.anyOf(new Schema[]{new NumberSchema(), singleArray, NoiseValueCodecs.THRESHOLD.toSchema(context)});
      }
   }

   private static final class RangeValueCodec implements Codec<RangeValue> {
      @Nonnull
      public RangeValue decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
         // Accepted forms: a number (constant), a one- or two-number array, a Thresholds/Values
         // document, or a Min/Max document.
         if (bsonValue.isNumber()) {
            return new RangeValue(bsonValue.asNumber().doubleValue());
         } else if (bsonValue.isArray()) {
            return decodeArray(bsonValue.asArray());
         } else {
            BsonDocument document = bsonValue.asDocument();
            // Both keys are needed for the threshold form; a document with only one of them falls
            // through and fails the Min check.
            if (document.containsKey("Thresholds") && document.containsKey("Values")) {
               double[] thresholds = NoiseValueCodecs.doubles(document.getArray("Thresholds"));
               BsonArray rawValues = document.getArray("Values");
               // The Values length is taken from Thresholds, so extra Values entries are dropped
               // and too few make rawValues.get throw an index error.
               double[] values = new double[thresholds.length];

               for(int i = 0; i < values.length; ++i) {
                  values[i] = rawValues.get(i).asNumber().doubleValue();
               }

               return new RangeValue(values, thresholds, true);
            } else if (!document.containsKey("Min")) {
               throw new IllegalArgumentException("Range has no Min value");
            } else if (!document.containsKey("Max")) {
               throw new IllegalArgumentException("Range has no Max value");
            } else {
               // Min and Max become a two-value range, which encode later writes back as an array
               // [Min, Max] rather than as a document.
               return new RangeValue(document.getNumber("Min").doubleValue(), document.getNumber("Max").doubleValue());
            }
         }
      }

      @Nonnull
      private static RangeValue decodeArray(@Nonnull BsonArray array) {
         // Lengths other than 1 or 2 are rejected here, which keeps RangeValue.build from indexing
         // past values[1].
         if (array.size() != 1 && array.size() != 2) {
            throw new IllegalArgumentException("Range arrays must contain one or two numbers");
         } else {
            return new RangeValue(NoiseValueCodecs.doubles(array));
         }
      }

      @Nonnull
      public BsonValue encode(@Nonnull RangeValue range, ExtraInfo extraInfo) {
         // Only threshold ranges are written as documents; constant and two-value ranges become a
         // plain array of one or two numbers.
         if (range.thresholdRange) {
            BsonDocument document = new BsonDocument();
            document.put("Thresholds", NoiseValueCodecs.array(range.thresholds));
            document.put("Values", NoiseValueCodecs.array(range.values));
            return document;
         } else {
            return NoiseValueCodecs.array(range.values);
         }
      }

      @Nonnull
      public Schema toSchema(@Nonnull SchemaContext context) {
         ArraySchema oneOrTwoNumbers = new ArraySchema();
         oneOrTwoNumbers.setItem(new NumberSchema());
         oneOrTwoNumbers.setMinItems(1);
         oneOrTwoNumbers.setMaxItems(2);
         ObjectSchema thresholdRange = new ObjectSchema();
         ArraySchema thresholdsSchema = new ArraySchema(new NumberSchema());
         thresholdsSchema.setMarkdownDescription("The ordered random thresholds selecting corresponding Values entries.");
         ArraySchema valuesSchema = new ArraySchema(new NumberSchema());
         valuesSchema.setMarkdownDescription("The range values corresponding by index to Thresholds entries.");
         LinkedHashMap<String, Schema> properties = new LinkedHashMap<>();
         properties.put("Thresholds", thresholdsSchema);
         properties.put("Values", valuesSchema);
         thresholdRange.setProperties(properties);
         thresholdRange.setRequired(new String[]{"Thresholds", "Values"});
         // Any of a number, a one- or two-number array, or an object that requires both Thresholds
         // and Values.
         return Schema.anyOf(new Schema[]{new NumberSchema(), oneOrTwoNumbers, thresholdRange});
      }
   }

   private static final class ThresholdValueCodec implements Codec<ThresholdValue> {
      @Nonnull
      public ThresholdValue decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
         // A bare number n becomes the single entry {0.0, n}; for example, 0.7 decodes to {0.0,
         // 0.7}.
         if (bsonValue.isNumber()) {
            return new ThresholdValue(new double[][]{{0.0, bsonValue.asNumber().doubleValue()}});
         } else {
            BsonArray array = bsonValue.asArray();
            if (array.isEmpty()) {
               throw new IllegalArgumentException("Threshold arrays must not be empty");
            } else if (!array.get(0).isArray()) {
               if (array.size() != 2) {
                  throw new IllegalArgumentException("Threshold arrays must contain two numbers");
               } else {
                  return new ThresholdValue(new double[][]{{array.get(0).asNumber().doubleValue(), array.get(1).asNumber().doubleValue()}});
               }
            } else {
               double[][] entries = new double[array.size()][2];

               for(int i = 0; i < entries.length; ++i) {
                  // asArray throws if a later element is a bare number, so mixed flat and nested
                  // entries are rejected.
                  BsonArray entry = array.get(i).asArray();
                  if (entry.size() != 2) {
                     throw new IllegalArgumentException("Each threshold entry must contain two numbers");
                  }

                  entries[i][0] = entry.get(0).asNumber().doubleValue();
                  entries[i][1] = entry.get(1).asNumber().doubleValue();
               }

               return new ThresholdValue(entries);
            }
         }
      }

      @Nonnull
      public BsonValue encode(@Nonnull ThresholdValue threshold, ExtraInfo extraInfo) {
         // One entry is written flat, and any other count as nested pairs. A value decoded from a
         // bare number therefore comes back as [0.0, n].
         if (threshold.entries.length == 1) {
            return NoiseValueCodecs.array(threshold.entries[0]);
         } else {
            BsonArray outer = new BsonArray();

            for(double[] entry : threshold.entries) {
               outer.add(NoiseValueCodecs.array(entry));
            }

            return outer;
         }
      }

      @Nonnull
      public Schema toSchema(@Nonnull SchemaContext context) {
         ArraySchema pair = new ArraySchema();
         pair.setItem(new NumberSchema());
         pair.setMinItems(2);
         pair.setMaxItems(2);
         return Schema.anyOf(new Schema[]{new NumberSchema(), pair, new ArraySchema(pair)});
      }
   }

   private static final class TruncatingIntegerCodec implements Codec<Integer> {
      /**
       * Any BSON number is accepted, including doubles, even though toSchema advertises an
       * integer.
       */
      public Integer decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
         return bsonValue.asNumber().intValue();
      }

      @Nonnull
      public BsonValue encode(@Nonnull Integer value, ExtraInfo extraInfo) {
         return new BsonInt32(value);
      }

      @Nonnull
      public Schema toSchema(@Nonnull SchemaContext context) {
         return new IntegerSchema();
      }
   }

   /**
    * The threshold is null when singleValue is true; build reads only the field that the flag
    * selects.
    */
   static record ConditionValue(double single, ThresholdValue threshold, boolean singleValue) {
      @Nonnull
      IDoubleCondition build() {
         return (IDoubleCondition)(this.singleValue ? new SingleDoubleCondition(this.single) : new DoubleThresholdCondition(this.threshold.build()));
      }
   }

   /**
    * thresholdRange selects between a Thresholds/Values table and a one- or two-entry values
    * array.
    */
   static record RangeValue(double[] values, double[] thresholds, boolean thresholdRange) {
      RangeValue(double... values) {
         // Used for number and array inputs, with no thresholds and thresholdRange false.
         this(values, new double[0], false);
      }

      @Nonnull
      IDoubleRange build() {
         if (this.thresholdRange) {
            // Thresholds and values are passed in their stored order, paired by index.
            return new DoubleRange.Multiple(this.thresholds, this.values);
         } else {
            // One value gives a constant range and two values give Normal(values[0], values[1]);
            // decode guarantees exactly one or two values here.
            return (IDoubleRange)(this.values.length == 1 ? new DoubleRange.Constant(this.values[0]) : new DoubleRange.Normal(this.values[0], this.values[1]));
         }
      }

      double first() {
         return this.values[0];
      }

      double second() {
         // A one-value range reports the same number twice, so [5] gives first 5 and second 5.
         return this.values.length == 1 ? this.values[0] : this.values[1];
      }
   }

   static record ThresholdValue(double[][] entries) {
      @Nonnull
      IDoubleThreshold build() {
         // No entries builds an always-true threshold, one entry builds a Single, and more entries
         // build a Multiple of Singles in array order.
         if (this.entries.length == 0) {
            return DefaultDoubleThresholdCondition.DEFAULT_TRUE;
         } else if (this.entries.length == 1) {
            return new DoubleThreshold.Single(this.entries[0][0], this.entries[0][1]);
         } else {
            DoubleThreshold.Single[] thresholds = new DoubleThreshold.Single[this.entries.length];

            for(int i = 0; i < this.entries.length; ++i) {
               thresholds[i] = new DoubleThreshold.Single(this.entries[i][0], this.entries[i][1]);
            }

            return new DoubleThreshold.Multiple(thresholds);
         }
      }
   }
}
