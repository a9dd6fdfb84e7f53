/*
 * A registry is built by chaining register calls and then used through toMetricResults or as a
 * codec. encode calls every getter in registration order and writes each result under its name. A
 * provider's results are nested as a sub-document, so registries compose through MetricProvider.
 */
package com.hypixel.hytale.metrics;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * The named metrics of one type, each read by a getter and written by a codec (or by the value's
 * own registry when it is a {@link MetricProvider}). Registries are immutable: {@code register}
 * returns a new registry. A registry is an encode-only codec of its type, so it can nest inside
 * other codecs such as an array codec.
 */
public class MetricsRegistry<T> implements Codec<T> {
   @Nonnull
   private final List<MetricsRegistry.Metric<T, ?>> metrics;

   public MetricsRegistry() {
      this.metrics = List.of();
   }

   private MetricsRegistry(@Nonnull List<MetricsRegistry.Metric<T, ?>> metrics) {
      this.metrics = metrics;
   }

   @Nonnull
   public <R> MetricsRegistry<T> register(@Nonnull String name, @Nonnull Function<T, R> getter, @Nonnull Codec<R> codec) {
      return this.with(new MetricsRegistry.Metric<>(name, getter, codec));
   }

   /**
    * A metric whose value reports itself.
    */
   @Nonnull
   public MetricsRegistry<T> register(@Nonnull String name, @Nonnull Function<T, ? extends MetricProvider> getter) {
      // getter::apply widens the getter's result type to MetricProvider; the null codec is what
      // later marks the metric as a provider.
      return this.with(new MetricsRegistry.Metric<T, MetricProvider>(name, getter::apply, null));
   }

   @Nonnull
   private MetricsRegistry<T> with(@Nonnull MetricsRegistry.Metric<T, ?> metric) {
      List<MetricsRegistry.Metric<T, ?>> list = new ArrayList<>(this.metrics);
      list.add(metric);
      // List.copyOf makes the stored list unmodifiable, so an existing registry keeps its metrics
      // when a new one is derived from it.
      return new MetricsRegistry<>(List.copyOf(list));
   }

   @Nonnull
   public MetricResults toMetricResults(@Nonnull T value) {
      // A fresh ExtraInfo per snapshot, so no path state carries between calls.
      return new MetricResults(this.encode(value, new ExtraInfo()));
   }

   /**
    * Metrics are only reported, never read back.
    */
   @Nonnull
   @Override
   public T decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      throw new CodecException("Metrics cannot be decoded");
   }

   @Nonnull
   @Override
   public BsonDocument encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
      BsonDocument document = new BsonDocument();

      for (MetricsRegistry.Metric<T, ?> metric : this.metrics) {
         // Registering one name twice keeps both metrics, and the later one overwrites the earlier
         // value in the document.
         document.put(metric.name, metric.encode(value, extraInfo));
      }

      return document;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ObjectSchema schema = new ObjectSchema();
      Map<String, Schema> properties = new LinkedHashMap<>();

      for (MetricsRegistry.Metric<T, ?> metric : this.metrics) {
         // A provider's fields are not known here, so it is described by an empty object schema.
         properties.put(metric.name, metric.codec != null ? metric.codec.toSchema(context) : new ObjectSchema());
      }

      schema.setProperties(properties);
      return schema;
   }

   /**
    * One metric; without a codec the value is a {@link MetricProvider}.
    */
   private record Metric<T, R>(@Nonnull String name, @Nonnull Function<T, R> getter, @Nullable Codec<R> codec) {
      @Nonnull
      BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
         R metric = this.getter.apply(value);
         if (metric == null) {
            // A null reading is written as BSON null rather than omitted, so the key is always
            // present.
            return BsonNull.VALUE;
         }

         // The cast holds because only the provider overload creates a metric without a codec.
         return this.codec != null ? this.codec.encode(metric, extraInfo) : ((MetricProvider)metric).toMetricResults().toBson();
      }
   }
}
