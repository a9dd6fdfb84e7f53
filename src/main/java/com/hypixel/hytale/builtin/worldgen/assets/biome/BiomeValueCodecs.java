/*
 * Decodes, encodes and describes the schema for the biome asset value shapes: an integer that
 * truncates fractional numbers, a range written as a number, a one- or two-number array or a
 * Thresholds/Values object, and a threshold written as a number, a pair or a list of pairs. The
 * records hold the decoded numbers and turn them into procedural range and threshold objects
 * through their build methods. The shared helpers at the end convert between BSON arrays and
 * double arrays.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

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
import com.hypixel.hytale.procedurallib.condition.IDoubleThreshold;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.supplier.DoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import java.util.LinkedHashMap;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/** Codecs for biome range, threshold and truncating integer values. */
final class BiomeValueCodecs {
    /**
     * Accepts any BSON number and keeps the integer part, so 2.9 decodes to 2. It always encodes
     * as a 32-bit integer.
     */
    static final Codec<Integer> TRUNCATING_INTEGER = new TruncatingIntegerCodec();
    static final Codec<RangeValue> RANGE = new RangeValueCodec();
    static final Codec<ThresholdValue> THRESHOLD = new ThresholdValueCodec();

    private BiomeValueCodecs() {}

    /**
     * thresholdRange selects between the paired Thresholds/Values form and a plain one- or
     * two-element values array. thresholds is empty in the plain form.
     */
    record RangeValue(double[] values, double[] thresholds, boolean thresholdRange) {
        /**
         * Used for the plain number, array and Min/Max forms, which all leave thresholdRange
         * false.
         */
        RangeValue(double... values) { this(values, new double[0], false); }

        @Nonnull
        IDoubleRange build(@Nonnull SeedString<? extends SeedResource> seed) {
            return this.buildWithoutSeed();
        }

        @Nonnull
        IDoubleRange buildWithoutSeed() {
            if (this.thresholdRange) return new DoubleRange.Multiple(this.thresholds, this.values);
            return this.values.length == 1 ? new DoubleRange.Constant(this.values[0])
                                           : new DoubleRange.Normal(this.values[0], this.values[1]);
        }
    }

    /**
     * Each entry is a pair of doubles, and build turns each one into a single threshold in the
     * same order.
     */
    record ThresholdValue(double[][] entries) {
        @Nonnull
        IDoubleThreshold build(@Nonnull SeedString<? extends SeedResource> seed) {
            // decode always yields at least one entry, so the empty case only arises from direct
            // construction.
            if (this.entries.length == 0) return DefaultDoubleThresholdCondition.DEFAULT_TRUE;
            if (this.entries.length == 1) return new DoubleThreshold.Single(this.entries[0][0], this.entries[0][1]);

            DoubleThreshold.Single[] thresholds = new DoubleThreshold.Single[this.entries.length];
            for (int i = 0; i < this.entries.length; i++) {
                thresholds[i] = new DoubleThreshold.Single(this.entries[i][0], this.entries[i][1]);
            }
            return new DoubleThreshold.Multiple(thresholds);
        }
    }

    private static final class TruncatingIntegerCodec implements Codec<Integer> {
        @Override public Integer decode(@Nonnull BsonValue value, ExtraInfo extraInfo) { return value.asNumber().intValue(); }
        @Override @Nonnull public BsonValue encode(@Nonnull Integer value, ExtraInfo extraInfo) { return new BsonInt32(value); }
        @Override @Nonnull public Schema toSchema(@Nonnull SchemaContext context) { return new IntegerSchema(); }
    }

    private static final class RangeValueCodec implements Codec<RangeValue> {
        @Override
        @Nonnull
        public RangeValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            // A bare number becomes a one-value range, which builds to a constant.
            if (value.isNumber()) return new RangeValue(value.asNumber().doubleValue());
            if (value.isArray()) return decodeArray(value.asArray());

            BsonDocument document = value.asDocument();
            // Both keys must be present for the threshold form. A document with only one of them
            // falls through to the Min/Max checks and fails there.
            if (document.containsKey("Thresholds") && document.containsKey("Values")) {
                double[] thresholds = doubles(document.getArray("Thresholds"));
                BsonArray rawValues = document.getArray("Values");
                if (thresholds.length != rawValues.size()) {
                    throw new IllegalArgumentException("Range Thresholds and Values must have equal lengths");
                }
                double[] values = new double[thresholds.length];
                for (int i = 0; i < values.length; i++) values[i] = rawValues.get(i).asNumber().doubleValue();
                return new RangeValue(values, thresholds, true);
            }

            if (!document.containsKey("Min")) throw new IllegalArgumentException("Range has no Min value");
            if (!document.containsKey("Max")) throw new IllegalArgumentException("Range has no Max value");
            // Min and Max become a two-element values array, so encode writes them back as [Min,
            // Max] rather than as a document.
            return new RangeValue(document.getNumber("Min").doubleValue(), document.getNumber("Max").doubleValue());
        }

        @Nonnull
        private static RangeValue decodeArray(@Nonnull BsonArray array) {
            // Reading past index 0 in build relies on this limit, together with the Min/Max path,
            // to keep arrays at one or two elements.
            if (array.size() != 1 && array.size() != 2) {
                throw new IllegalArgumentException("Range arrays must contain one or two numbers");
            }
            return new RangeValue(doubles(array));
        }

        @Override
        @Nonnull
        public BsonValue encode(@Nonnull RangeValue range, ExtraInfo extraInfo) {
            // Plain ranges always encode as an array of their one or two values, which decode
            // accepts again.
            if (range.thresholdRange) {
                BsonDocument document = new BsonDocument();
                document.put("Thresholds", array(range.thresholds));
                document.put("Values", array(range.values));
                return document;
            }
            return array(range.values);
        }

        @Override
        @Nonnull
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
            // The schema mirrors the three forms that decode accepts. The object form lists both
            // keys as required, matching the equal-length pairing enforced in decode.
            return Schema.anyOf(new NumberSchema(), oneOrTwoNumbers, thresholdRange);
        }
    }

    private static final class ThresholdValueCodec implements Codec<ThresholdValue> {
        @Override
        @Nonnull
        public ThresholdValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            // A bare number becomes the pair (0.0, n), so 0.7 decodes to one entry {0.0, 0.7} and
            // encodes back as [0.0, 0.7].
            if (value.isNumber()) return new ThresholdValue(new double[][] {{0.0d, value.asNumber().doubleValue()}});

            BsonArray input = value.asArray();
            if (input.isEmpty()) throw new IllegalArgumentException("Threshold arrays must not be empty");
            // Only the first element is inspected to choose the shape. If it is not an array, the
            // input must be a flat pair of two numbers.
            if (!input.get(0).isArray()) {
                if (input.size() != 2) throw new IllegalArgumentException("Threshold arrays must contain two numbers");
                return new ThresholdValue(new double[][] {{
                    input.get(0).asNumber().doubleValue(),
                    input.get(1).asNumber().doubleValue()}});
            }

            double[][] entries = new double[input.size()][2];
            // Every element must itself be a two-number array. A non-array element after the first
            // fails in asArray.
            for (int i = 0; i < entries.length; i++) {
                BsonArray entry = input.get(i).asArray();
                if (entry.size() != 2) throw new IllegalArgumentException("Each threshold entry must contain two numbers");
                entries[i][0] = entry.get(0).asNumber().doubleValue();
                entries[i][1] = entry.get(1).asNumber().doubleValue();
            }
            return new ThresholdValue(entries);
        }

        @Override
        @Nonnull
        public BsonValue encode(@Nonnull ThresholdValue threshold, ExtraInfo extraInfo) {
            // A one-entry threshold is written as a flat pair, so a nested list holding a single
            // pair round-trips to the flat form.
            if (threshold.entries.length == 1) return array(threshold.entries[0]);
            BsonArray outer = new BsonArray();
            for (double[] entry : threshold.entries) outer.add(array(entry));
            return outer;
        }

        @Override
        @Nonnull
        public Schema toSchema(@Nonnull SchemaContext context) {
            ArraySchema pair = new ArraySchema();
            pair.setItem(new NumberSchema());
            pair.setMinItems(2);
            pair.setMaxItems(2);
            return Schema.anyOf(new NumberSchema(), pair, new ArraySchema(pair));
        }
    }

    /**
     * Converts each element with asNumber, so an element that is not a number fails the whole
     * decode.
     */
    private static double[] doubles(@Nonnull BsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).asNumber().doubleValue();
        return values;
    }

    private static BsonArray array(double[] values) {
        BsonArray array = new BsonArray();
        for (double value : values) array.add(new BsonDouble(value));
        return array;
    }
}
