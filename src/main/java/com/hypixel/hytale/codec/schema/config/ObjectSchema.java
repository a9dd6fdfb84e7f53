/*
 * An object node of the schema tree: a property map, a list of required keys and a rule for other
 * keys, written as properties, required and additionalProperties. RecordCodec fills the properties
 * and the required list from its fields.
 */
package com.hypixel.hytale.codec.schema.config;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Schema of a JSON object: its properties, the required ones, and what other keys may hold.
 */
public class ObjectSchema extends Schema {
   /**
    * Stored as given. Output order follows the map's iteration order, which RecordCodec keeps as
    * append order by passing a LinkedHashMap.
    */
   @Nullable
   private Map<String, Schema> properties;
   @Nullable
   private String[] required;
   @Nullable
   private Schema additionalProperties;
   private boolean noAdditionalProperties;

   @Override
   protected String getType() {
      return "object";
   }

   @Nullable
   public Map<String, Schema> getProperties() {
      return this.properties;
   }

   public void setProperties(@Nullable Map<String, Schema> properties) {
      this.properties = properties;
   }

   public void setRequired(@Nonnull String... required) {
      this.required = required;
   }

   @Nullable
   public Schema getAdditionalProperties() {
      return this.additionalProperties;
   }

   /**
    * The schema of every key not listed in the properties.
    */
   public void setAdditionalProperties(@Nullable Schema additionalProperties) {
      this.additionalProperties = additionalProperties;
   }

   /**
    * Forbids keys that are not listed in the properties.
    */
   public void setNoAdditionalProperties(boolean noAdditionalProperties) {
      this.noAdditionalProperties = noAdditionalProperties;
   }

   @Override
   protected void writeKeywords(@Nonnull BsonDocument doc) {
      if (this.properties != null) {
         BsonDocument props = new BsonDocument();
         // Each property schema is written recursively into a nested document.
         this.properties.forEach((key, schema) -> props.put(key, schema.toBson()));
         doc.put("properties", props);
      }

      // An empty required array is left out, the same as none.
      if (this.required != null && this.required.length > 0) {
         BsonArray array = new BsonArray();

         for (String key : this.required) {
            array.add(new BsonString(key));
         }

         doc.put("required", array);
      }

      // A schema for extra keys takes precedence, so when both are set the noAdditionalProperties
      // flag is ignored. With neither set, the keyword is omitted and other keys are allowed.
      if (this.additionalProperties != null) {
         doc.put("additionalProperties", this.additionalProperties.toBson());
      } else if (this.noAdditionalProperties) {
         doc.put("additionalProperties", BsonBoolean.FALSE);
      }
   }
}
