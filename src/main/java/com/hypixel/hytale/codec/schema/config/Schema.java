/*
 * The base node of a JSON schema tree that codecs build and toBson serializes to BSON. The base
 * class holds the keywords any node may carry: title, descriptions, combinators, const, default
 * and $ref. The static factories build type-less nodes for anyOf, allOf, $ref and const.
 * Subclasses supply the type keyword through getType and their own keywords through writeKeywords,
 * which toBson calls midway through its output. Editor hints live in a HytaleMetadata that is
 * created on first use and written only when non-empty.
 */
package com.hypixel.hytale.codec.schema.config;

import com.hypixel.hytale.codec.schema.metadata.ui.UIEditor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * One JSON schema node. Subclasses add the keywords of their type; {@link #toBson()} writes the
 * node as a JSON schema document.
 */
public class Schema {
   @Nullable
   private String title;
   @Nullable
   private String description;
   @Nullable
   private String markdownDescription;
   /**
    * Held as a BSON value, so it goes into the output without conversion.
    */
   @Nullable
   private BsonValue defaultValue;
   @Nullable
   private Schema[] anyOf;
   @Nullable
   private Schema[] allOf;
   @Nullable
   private Schema not;
   @Nullable
   private BsonValue constValue;
   /**
    * Set through ref(). SchemaContext uses it to point at entries under #/definitions.
    */
   @Nullable
   private String ref;
   @Nullable
   private Schema.HytaleMetadata hytale;
   @Nullable
   private String hytaleAssetRef;

   /**
    * The array is stored as given, so later changes to it show up in the output.
    */
   @Nonnull
   public static Schema anyOf(@Nonnull Schema... schemas) {
      Schema schema = new Schema();
      schema.anyOf = schemas;
      return schema;
   }

   @Nonnull
   public static Schema allOf(@Nonnull Schema... schemas) {
      Schema schema = new Schema();
      schema.allOf = schemas;
      return schema;
   }

   @Nonnull
   public static Schema ref(@Nonnull String ref) {
      Schema schema = new Schema();
      schema.ref = ref;
      return schema;
   }

   /**
    * Matches exactly the given value.
    */
   @Nonnull
   public static Schema constant(@Nonnull BsonValue value) {
      Schema schema = new Schema();
      schema.constValue = value;
      return schema;
   }

   /**
    * The JSON type keyword, or null for a schema without a single type (anyOf, $ref).
    */
   @Nullable
   protected String getType() {
      return null;
   }

   public void setTitle(@Nullable String title) {
      this.title = title;
   }

   @Nullable
   public String getDescription() {
      return this.description;
   }

   public void setMarkdownDescription(@Nullable String markdownDescription) {
      this.markdownDescription = markdownDescription;
   }

   public void setDefault(@Nullable BsonValue defaultValue) {
      this.defaultValue = defaultValue;
   }

   public void setNot(@Nullable Schema not) {
      this.not = not;
   }

   @Nullable
   public String getRef() {
      return this.ref;
   }

   /**
    * Marks the value as the key of an asset of the named type.
    */
   public void setHytaleAssetRef(@Nullable String assetType) {
      this.hytaleAssetRef = assetType;
   }

   /**
    * The editor hints of this node, created on first use.
    */
   @Nonnull
   public Schema.HytaleMetadata getHytale() {
      // Created only when asked for, so a node that no Metadata touches writes no hytale key.
      if (this.hytale == null) {
         this.hytale = new Schema.HytaleMetadata();
      }

      return this.hytale;
   }

   @Nonnull
   public BsonDocument toBson() {
      BsonDocument doc = new BsonDocument();
      // Keys are put in a fixed order: $ref, type, title, descriptions, combinators and const,
      // then the subclass keywords, default and the hytale entries.
      if (this.ref != null) {
         doc.put("$ref", new BsonString(this.ref));
      }

      // Null for the base class, so ref, anyOf, allOf and const nodes carry no type keyword.
      String type = this.getType();
      if (type != null) {
         doc.put("type", new BsonString(type));
      }

      if (this.title != null) {
         doc.put("title", new BsonString(this.title));
      }

      if (this.description != null) {
         doc.put("description", new BsonString(this.description));
      }

      if (this.markdownDescription != null) {
         doc.put("markdownDescription", new BsonString(this.markdownDescription));
      }

      if (this.anyOf != null) {
         // Each combinator element is serialized recursively through toBsonArray.
         doc.put("anyOf", toBsonArray(this.anyOf));
      }

      if (this.allOf != null) {
         doc.put("allOf", toBsonArray(this.allOf));
      }

      if (this.not != null) {
         doc.put("not", this.not.toBson());
      }

      if (this.constValue != null) {
         doc.put("const", this.constValue);
      }

      // Called before default is written, so default follows, for example, minimum or items in the
      // output.
      this.writeKeywords(doc);
      if (this.defaultValue != null) {
         doc.put("default", this.defaultValue);
      }

      if (this.hytaleAssetRef != null) {
         doc.put("hytaleAssetRef", new BsonString(this.hytaleAssetRef));
      }

      // An empty metadata object, such as one that getHytale created but nothing filled, is left
      // out.
      if (this.hytale != null && !this.hytale.isEmpty()) {
         doc.put("hytale", this.hytale.toBson());
      }

      return doc;
   }

   /**
    * Adds the keywords of the subclass's type.
    */
   protected void writeKeywords(@Nonnull BsonDocument doc) {
   }

   @Nonnull
   protected static BsonArray toBsonArray(@Nonnull Schema[] schemas) {
      BsonArray array = new BsonArray();

      for (Schema schema : schemas) {
         array.add(schema.toBson());
      }

      return array;
   }

   /**
    * Editor hints that are not part of JSON schema itself, written under the {@code hytale} key.
    */
   public static class HytaleMetadata {
      /**
       * Set by UIEditor.modify and UIDisplayMode.modify respectively.
       */
      @Nullable
      private UIEditor.EditorComponent uiEditorComponent;
      @Nullable
      private String uiDisplayMode;

      @Nullable
      public UIEditor.EditorComponent getUiEditorComponent() {
         return this.uiEditorComponent;
      }

      public void setUiEditorComponent(@Nullable UIEditor.EditorComponent uiEditorComponent) {
         this.uiEditorComponent = uiEditorComponent;
      }

      public void setUiDisplayMode(@Nullable String uiDisplayMode) {
         this.uiDisplayMode = uiDisplayMode;
      }

      /**
       * Empty when neither hint is set. Schema.toBson checks this before writing the hytale key.
       */
      boolean isEmpty() {
         return this.uiEditorComponent == null && this.uiDisplayMode == null;
      }

      @Nonnull
      BsonDocument toBson() {
         BsonDocument doc = new BsonDocument();
         if (this.uiEditorComponent != null) {
            doc.put("uiEditorComponent", this.uiEditorComponent.toBson());
         }

         if (this.uiDisplayMode != null) {
            doc.put("uiDisplayMode", new BsonString(this.uiDisplayMode));
         }

         return doc;
      }
   }
}
