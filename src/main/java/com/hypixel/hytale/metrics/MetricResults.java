/*
 * Wraps the document without copying, and toBson returns that same instance, so changes made
 * through it show in toString. toString renders indented JSON anew on each call.
 */
package com.hypixel.hytale.metrics;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.json.JsonWriterSettings;

/**
 * A snapshot of metrics by name, as a BSON document.
 */
public class MetricResults {
   @Nonnull
   private final BsonDocument document;

   public MetricResults(@Nonnull BsonDocument document) {
      this.document = document;
   }

   @Nonnull
   public BsonDocument toBson() {
      return this.document;
   }

   @Nonnull
   @Override
   public String toString() {
      return this.document.toJson(JsonWriterSettings.builder().indent(true).build());
   }
}
