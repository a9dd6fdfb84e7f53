/*
 * A number node with up to four bounds, each written as a BSON double only when set. IntegerSchema
 * reuses it with a different type keyword.
 */
package com.hypixel.hytale.codec.schema.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonDouble;

/**
 * Schema of a JSON number with optional inclusive and exclusive bounds.
 */
public class NumberSchema extends Schema {
   /**
    * The bounds are boxed Doubles, so null means absent. The setters take primitives, so a bound
    * cannot be set back to null.
    */
   @Nullable
   private Double minimum;
   @Nullable
   private Double maximum;
   @Nullable
   private Double exclusiveMinimum;
   @Nullable
   private Double exclusiveMaximum;

   @Override
   protected String getType() {
      return "number";
   }

   public void setMinimum(double minimum) {
      this.minimum = minimum;
   }

   public void setMaximum(double maximum) {
      this.maximum = maximum;
   }

   public void setExclusiveMinimum(double exclusiveMinimum) {
      this.exclusiveMinimum = exclusiveMinimum;
   }

   public void setExclusiveMaximum(double exclusiveMaximum) {
      this.exclusiveMaximum = exclusiveMaximum;
   }

   @Override
   protected void writeKeywords(@Nonnull BsonDocument doc) {
      // Every bound is written as a double, even for IntegerSchema, so an integer bound of 5 comes
      // out as 5.0.
      if (this.minimum != null) {
         doc.put("minimum", new BsonDouble(this.minimum));
      }

      if (this.maximum != null) {
         doc.put("maximum", new BsonDouble(this.maximum));
      }

      if (this.exclusiveMinimum != null) {
         doc.put("exclusiveMinimum", new BsonDouble(this.exclusiveMinimum));
      }

      if (this.exclusiveMaximum != null) {
         doc.put("exclusiveMaximum", new BsonDouble(this.exclusiveMaximum));
      }
   }
}
