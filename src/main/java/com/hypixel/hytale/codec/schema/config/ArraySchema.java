/*
 * An array node of the schema tree. It holds an item schema and count limits, and writes them as
 * items, minItems, maxItems and uniqueItems when set.
 */
package com.hypixel.hytale.codec.schema.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;

/**
 * Schema of a JSON array: the schema of its items and the limits on their count.
 */
public class ArraySchema extends Schema {
   @Nullable
   private Schema item;
   /**
    * Boxed so that an unset limit is left out of the output rather than written as zero.
    */
   @Nullable
   private Integer minItems;
   @Nullable
   private Integer maxItems;
   private boolean uniqueItems;

   public ArraySchema() {
   }

   public ArraySchema(@Nullable Schema item) {
      this.item = item;
   }

   @Override
   protected String getType() {
      return "array";
   }

   @Nullable
   public Schema getItem() {
      return this.item;
   }

   public void setItem(@Nullable Schema item) {
      this.item = item;
   }

   public void setMinItems(int minItems) {
      this.minItems = minItems;
   }

   public void setMaxItems(int maxItems) {
      this.maxItems = maxItems;
   }

   public void setUniqueItems(boolean uniqueItems) {
      this.uniqueItems = uniqueItems;
   }

   @Override
   protected void writeKeywords(@Nonnull BsonDocument doc) {
      if (this.item != null) {
         // The item node is written recursively through its own toBson.
         doc.put("items", this.item.toBson());
      }

      if (this.minItems != null) {
         doc.put("minItems", new BsonInt32(this.minItems));
      }

      if (this.maxItems != null) {
         doc.put("maxItems", new BsonInt32(this.maxItems));
      }

      // Written only when true, since false is the JSON schema default.
      if (this.uniqueItems) {
         doc.put("uniqueItems", BsonBoolean.TRUE);
      }
   }
}
