/*
 * A string node with an optional regular expression, length limits and a fixed list of allowed
 * values, written as pattern, minLength, maxLength and enum when set.
 */
package com.hypixel.hytale.codec.schema.config;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * Schema of a JSON string: pattern, length limits and the allowed values.
 */
public class StringSchema extends Schema {
   /**
    * Stored as a compiled Pattern, but only its source text is written, so flags given to
    * Pattern.compile don't appear in the schema.
    */
   @Nullable
   private Pattern pattern;
   @Nullable
   private Integer minLength;
   @Nullable
   private Integer maxLength;
   @Nullable
   private String[] enumValues;

   @Override
   protected String getType() {
      return "string";
   }

   public void setPattern(@Nullable Pattern pattern) {
      this.pattern = pattern;
   }

   public void setMinLength(int minLength) {
      this.minLength = minLength;
   }

   public void setEnum(@Nonnull String... values) {
      this.enumValues = values;
   }

   @Override
   protected void writeKeywords(@Nonnull BsonDocument doc) {
      if (this.pattern != null) {
         doc.put("pattern", new BsonString(this.pattern.pattern()));
      }

      if (this.minLength != null) {
         doc.put("minLength", new BsonInt32(this.minLength));
      }

      if (this.maxLength != null) {
         doc.put("maxLength", new BsonInt32(this.maxLength));
      }

      // An enum array is written whenever one is set, even an empty one, unlike ObjectSchema's
      // required list.
      if (this.enumValues != null) {
         BsonArray array = new BsonArray();

         for (String value : this.enumValues) {
            array.add(new BsonString(value));
         }

         doc.put("enum", array);
      }
   }
}
