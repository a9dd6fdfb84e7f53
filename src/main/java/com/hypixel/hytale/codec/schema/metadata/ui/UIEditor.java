/*
 * Attaches an editor component to a schema node. modify stores the component in the node's
 * HytaleMetadata, and Schema.toBson later writes it under hytale.uiEditorComponent through the
 * component's own toBson. FormattedNumber is one such component, serialized as a document tagged
 * with its component name.
 */
package com.hypixel.hytale.codec.schema.metadata.ui;

import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.Metadata;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * Chooses the editor component that edits a value.
 */
public class UIEditor implements Metadata {
   @Nonnull
   private final UIEditor.EditorComponent component;

   public UIEditor(@Nonnull UIEditor.EditorComponent component) {
      this.component = component;
   }

   @Override
   public void modify(@Nonnull Schema schema) {
      // Replaces any component set earlier on the same node, so the last modify wins.
      schema.getHytale().setUiEditorComponent(this.component);
   }

   /**
    * One kind of editor component, written into the schema as a document with its type name.
    */
   public interface EditorComponent {
      @Nonnull
      BsonDocument toBson();
   }

   /**
    * A number field with a step, a unit suffix and a limit on the decimal places shown; unset
    * parts are left to the editor.
    */
   public static class FormattedNumber implements UIEditor.EditorComponent {
      /**
       * Nullable boxes, so FormattedNumber(0.5, null, 2) writes step and maxDecimalPlaces but no
       * suffix.
       */
      @Nullable
      private final Double step;
      @Nullable
      private final String suffix;
      @Nullable
      private final Integer maxDecimalPlaces;

      public FormattedNumber(@Nullable Double step, @Nullable String suffix, @Nullable Integer maxDecimalPlaces) {
         this.step = step;
         this.suffix = suffix;
         this.maxDecimalPlaces = maxDecimalPlaces;
      }

      @Nullable
      public Double getStep() {
         return this.step;
      }

      @Nullable
      public String getSuffix() {
         return this.suffix;
      }

      @Nullable
      public Integer getMaxDecimalPlaces() {
         return this.maxDecimalPlaces;
      }

      @Nonnull
      @Override
      public BsonDocument toBson() {
         // The component key is always written first, so a reader can tell component kinds apart.
         // For example, step 0.1 with suffix m gives component FormattedNumber, step 0.1 and
         // suffix m.
         BsonDocument doc = new BsonDocument("component", new BsonString("FormattedNumber"));
         if (this.step != null) {
            doc.put("step", new BsonDouble(this.step));
         }

         if (this.suffix != null) {
            doc.put("suffix", new BsonString(this.suffix));
         }

         if (this.maxDecimalPlaces != null) {
            doc.put("maxDecimalPlaces", new BsonInt32(this.maxDecimalPlaces));
         }

         return doc;
      }
   }
}
