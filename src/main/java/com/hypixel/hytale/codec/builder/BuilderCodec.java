/*
 * Decodes objects by two routes that must agree: from a BsonDocument through decode and
 * decodeAndInherit, and straight from JSON text through decodeJson. Both routes set fields through
 * BuilderField, then handle absent keys, then run whole-object validators and finally after-decode
 * steps. Each entry is routed by its key; in a versioned codec it goes to the first field under
 * that key whose range holds the version. Builders collect fields, validators and steps, and build
 * copies them into the codec with the parent's entries first. Encoding writes each field under its
 * key, plus the codec's own version when versioned.
 */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.Metadata;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.codec.validation.ValidationResults;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Codec of a mutable object made by a supplier and filled key by key through the fields appended
 * to its builder. A child codec built with a parent codec has the parent's fields, validators and
 * after-decode steps first. Keys that no field reads are reported as warnings; a required key
 * that is missing is a validation failure; the validators of another missing key check the value
 * the object holds for it (null unless the object sets a default). A versioned codec writes {@code Version} and reads
 * only the fields whose version range holds the document's version (0 when absent).
 */
public class BuilderCodec<T> implements Codec<T> {
   /**
    * A reserved key only in versioned codecs: decodeFields skips it, and encode writes it before
    * any field.
    */
   public static final String VERSION_KEY = "Version";
   /**
    * The keys seen in each object being read from JSON on this thread, innermost last.
    */
   private static final ThreadLocal<ArrayDeque<Set<String>>> SEEN_KEYS = ThreadLocal.withInitial(ArrayDeque::new);
   /**
    * Used for the schema title and for the error message when an abstract type is decoded.
    */
   @Nonnull
   protected final Class<T> tClass;
   /**
    * Null for an abstract codec; newInstance then throws, and toSchema describes no defaults.
    */
   @Nullable
   protected final Supplier<T> supplier;
   /**
    * All fields in order, the parent's first; encode, toSchema, inherit and the missing-key check
    * all follow this order.
    */
   @Nonnull
   private final List<BuilderField<? super T, ?>> fields = new ArrayList<>();
   /**
    * One key may have several fields, for example with different version ranges. Each list keeps
    * registration order, and findField depends on that order.
    */
   @Nonnull
   private final Map<String, List<BuilderField<? super T, ?>>> fieldsByKey = new LinkedHashMap<>();
   @Nonnull
   private final List<BiConsumer<? super T, ValidationResults>> validators = new ArrayList<>();
   @Nonnull
   private final List<BiConsumer<? super T, ExtraInfo>> afterDecode = new ArrayList<>();
   /**
    * Applied to the schema after the properties are set.
    */
   @Nonnull
   private final List<Metadata> metadata;
   @Nullable
   private final String documentation;
   /**
    * When false, versions are never read, fields are never filtered by version, and Version is an
    * ordinary key.
    */
   private final boolean versioned;
   private final int codecVersion;

   /**
    * Copies the builder's lists instead of sharing them, so changing the builder after build does
    * not affect this codec. The parent's entries go first, so in an unversioned codec a parent
    * field shadows a child field with the same key when entries are routed.
    */
   protected BuilderCodec(@Nonnull BuilderCodec.BuilderBase<T, ?> builder) {
      this.tClass = builder.tClass;
      this.supplier = builder.supplier;
      if (builder.parent != null) {
         this.fields.addAll(builder.parent.fields);
         this.validators.addAll(builder.parent.validators);
         this.afterDecode.addAll(builder.parent.afterDecode);
      }

      this.fields.addAll(builder.fields);
      this.validators.addAll(builder.validators);
      this.afterDecode.addAll(builder.afterDecode);
      this.metadata = List.copyOf(builder.metadata);
      this.documentation = builder.documentation;
      this.versioned = builder.versioned;
      this.codecVersion = builder.codecVersion;

      // The index is built after every field is in place, so each list follows the order of
      // fields.
      for (BuilderField<? super T, ?> field : this.fields) {
         this.fieldsByKey.computeIfAbsent(field.getKey(), k -> new ArrayList<>()).add(field);
      }
   }

   @Nonnull
   public static <T> BuilderCodec.Builder<T> builder(@Nonnull Class<T> tClass, @Nonnull Supplier<T> supplier) {
      return new BuilderCodec.Builder<>(tClass, supplier);
   }

   @Nonnull
   public static <T> BuilderCodec.Builder<T> builder(@Nonnull Class<T> tClass, @Nonnull Supplier<T> supplier, @Nonnull BuilderCodec<? super T> parent) {
      return new BuilderCodec.Builder<>(tClass, supplier, parent);
   }

   /**
    * A builder of a codec that only lends its fields to child codecs; decoding it directly fails.
    */
   @Nonnull
   public static <T> BuilderCodec.Builder<T> abstractBuilder(@Nonnull Class<T> tClass) {
      // The parent class passed to builder(tClass, supplier, parent) can be a codec built this
      // way; its fields, validators and steps are copied into the child.
      return new BuilderCodec.Builder<>(tClass, null);
   }

   @Nonnull
   public Class<T> getInnerClass() {
      return this.tClass;
   }

   @Nonnull
   protected T newInstance() {
      if (this.supplier == null) {
         throw new CodecException("Cannot decode abstract type " + this.tClass.getSimpleName());
      }

      return this.supplier.get();
   }

   @Nonnull
   @Override
   public T decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      // A non-document throws before the object is filled. Validators run only after the fields
      // are set and the missing keys are handled.
      T value = this.newInstance();
      this.decode0(expectDocument(bsonValue), value, extraInfo);
      this.afterDecodeAndValidate(value, extraInfo);
      return value;
   }

   /**
    * Decodes over a copy of the parent: keys missing from the document take the parent's value
    * through the fields' inherit functions.
    */
   @Nonnull
   public T decodeAndInherit(@Nonnull BsonDocument document, @Nullable T parent, @Nonnull ExtraInfo extraInfo) {
      // The new object always comes from the supplier, not from the parent. Only keys missing from
      // the document take the parent's values, through handleMissingKeys calling each field's
      // inherit.
      T value = this.newInstance();
      if (parent == null) {
         this.decode0(document, value, extraInfo);
      } else {
         this.decodeAndInherit0(document, value, parent, extraInfo);
      }

      this.afterDecodeAndValidate(value, extraInfo);
      return value;
   }

   protected void decode0(@Nonnull BsonDocument document, T value, @Nonnull ExtraInfo extraInfo) {
      this.decodeFields(document, value, null, extraInfo);
   }

   protected void decodeAndInherit0(@Nonnull BsonDocument document, T value, T parent, @Nonnull ExtraInfo extraInfo) {
      this.decodeFields(document, value, parent, extraInfo);
   }

   private void decodeFields(@Nonnull BsonDocument document, @Nonnull T value, @Nullable T parent, @Nonnull ExtraInfo extraInfo) {
      // The version is read before any field, because it decides which fields apply; unversioned
      // codecs use 0.
      int version = this.readVersion(document, extraInfo);

      for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
         String key = entry.getKey();
         // Version is skipped only when versioned. In an unversioned codec a Version entry goes to
         // a field of that name or is reported as an unknown key.
         if (!this.versioned || !key.equals(VERSION_KEY)) {
            BuilderField<? super T, ?> field = this.findField(key, version);
            if (field == null) {
               // Unknown keys only add a warning, and decoding goes on with the next entry.
               extraInfo.addUnknownKey(key);
            } else {
               field.decode(value, entry.getValue(), extraInfo);
            }
         }
      }

      // Missing keys are judged after every present entry is set, against the keys the document
      // actually has.
      this.handleMissingKeys(document.keySet(), value, parent, version, extraInfo);
   }

   @Nonnull
   @Override
   public T decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException {
      if (this.versioned) {
         // The version may come after the fields it selects, so the object is read whole first.
         return this.decode(reader.readBsonValue(), extraInfo);
      }

      // Unversioned objects are filled while the text is read, without building a BSON tree first.
      T value = this.newInstance();
      this.readObject(reader, value, null, extraInfo);
      this.afterDecodeAndValidate(value, extraInfo);
      return value;
   }

   private void readObject(@Nonnull RawJsonReader reader, @Nonnull T value, @Nullable T parent, @Nonnull ExtraInfo extraInfo) throws IOException {
      reader.consumeWhiteSpace();
      // Peeks before consuming, so a non-object value is read whole and its type named in the
      // error.
      if (reader.peek() != '{') {
         throw new CodecException("Expected an object but found " + reader.readBsonValue().getBsonType());
      }

      reader.expect('{');
      // readEntry finds this set through SEEN_KEYS because it is overridable and takes no set
      // parameter. The stack keeps the sets of nested objects, read by other builder codecs on the
      // same thread, apart from this one.
      Set<String> seen = new HashSet<>();
      ArrayDeque<Set<String>> stack = SEEN_KEYS.get();
      stack.addLast(seen);

      try {
         reader.consumeWhiteSpace();
         if (!reader.tryConsume('}')) {
            do {
               reader.consumeWhiteSpace();
               if (parent == null) {
                  this.readEntry(reader, value, extraInfo);
               } else {
                  this.readAndInheritEntry(reader, value, parent, extraInfo);
               }

               reader.consumeWhiteSpace();
            } while (reader.tryConsume(','));

            reader.expect('}');
         }
      } finally {
         // Removed in finally, so an exception inside this object never leaves its set on the
         // stack for the next read.
         stack.removeLast();
      }

      // Version 0 is enough: decodeJson sends versioned codecs to the BSON route, so this point is
      // reached only by unversioned codecs.
      this.handleMissingKeys(seen, value, parent, 0, extraInfo);
   }

   /**
    * Reads one {@code "key": value} entry, the reader standing at the key.
    */
   protected void readEntry(@Nonnull RawJsonReader reader, T value, @Nonnull ExtraInfo extraInfo) throws IOException {
      String key = reader.readString();
      reader.consumeWhiteSpace();
      reader.expect(':');
      reader.consumeWhiteSpace();
      // The innermost set belongs to the object being read; peekLast gives null when the stack is
      // empty.
      Set<String> seen = SEEN_KEYS.get().peekLast();
      if (seen != null) {
         seen.add(key);
      }

      // Uses version 0 for the same reason as readObject: versioned codecs never read entries from
      // text here.
      BuilderField<? super T, ?> field = this.findField(key, 0);
      if (field == null) {
         extraInfo.addUnknownKey(key);
         // The unknown value must still be skipped, so the reader ends up at the next comma or
         // closing brace.
         reader.skipValue();
      } else {
         field.decodeJson(value, reader, extraInfo);
      }
   }

   /**
    * Reads one entry of an object that inherits from a parent; the parent fills the keys that
    * are missing once the whole object is read.
    */
   protected void readAndInheritEntry(@Nonnull RawJsonReader reader, T value, T parent, @Nonnull ExtraInfo extraInfo) throws IOException {
      // In this class the parent plays no part while entries are read; subclasses can override
      // this to use it.
      this.readEntry(reader, value, extraInfo);
   }

   /**
    * Copies every inheritable field from the parent.
    */
   public void inherit(T value, @Nonnull T parent, @Nonnull ExtraInfo extraInfo) {
      // Copies every field, whatever its version range and whether the object already set it; the
      // extraInfo argument goes unused here.
      for (BuilderField<? super T, ?> field : this.fields) {
         field.inherit(value, parent);
      }
   }

   @Nonnull
   @Override
   public BsonDocument encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
      BsonDocument document = new BsonDocument();
      if (this.versioned) {
         document.put(VERSION_KEY, new BsonInt32(this.codecVersion));
      }

      for (BuilderField<? super T, ?> field : this.fields) {
         // Only fields valid at the codec's own version are written, matching what a decode at
         // that version will read back.
         if (!this.versioned || field.supportsVersion(this.codecVersion)) {
            extraInfo.pushKey(field.getKey());

            try {
               BsonValue encoded = field.encode(value, extraInfo);
               // A null encoding leaves the key out, so a later decode sees it as missing: it
               // fails if the key is required and runs the absent-value validation if not.
               if (encoded != null) {
                  document.put(field.getKey(), encoded);
               }
            } finally {
               // Popped in finally so the path stays balanced even if a field's encode throws.
               extraInfo.popKey();
            }
         }
      }

      return document;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      // A fresh object from the supplier supplies the default values; abstract codecs pass null.
      return this.toSchema(context, this.supplier != null ? this.supplier.get() : null);
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context, @Nullable T def) {
      ObjectSchema schema = new ObjectSchema();
      schema.setTitle(this.tClass.getSimpleName());
      Map<String, Schema> properties = new LinkedHashMap<>();
      List<String> required = new ArrayList<>();
      if (this.versioned) {
         // Listed as an integer property but never as required, since readVersion treats a missing
         // version as 0.
         properties.put(VERSION_KEY, new IntegerSchema());
      }

      for (BuilderField<? super T, ?> field : this.fields) {
         if (!this.versioned || field.supportsVersion(this.codecVersion)) {
            properties.put(field.getKey(), field.toSchema(context, def));
            KeyedCodec<?> keyed = field.getCodec();
            // Required comes from the field's KeyedCodec, the same flag handleMissingKeys checks.
            if (keyed.isRequired()) {
               required.add(keyed.getKey());
            }
         }
      }

      schema.setProperties(properties);
      schema.setRequired(required.toArray(String[]::new));
      if (this.documentation != null) {
         schema.setMarkdownDescription(this.documentation);
      }

      // Metadata runs last, so it can change anything set above, including the title and the
      // description.
      for (Metadata m : this.metadata) {
         m.modify(schema);
      }

      return schema;
   }

   @Nullable
   private BuilderField<? super T, ?> findField(@Nonnull String key, int version) {
      // Gives the first field under the key whose range holds the version; in an unversioned codec
      // it is always the first one registered. Example: if field A under a key supports only
      // version 1 and field B only version 2, a version 2 document reaches B.
      List<BuilderField<? super T, ?>> candidates = this.fieldsByKey.get(key);
      if (candidates == null) {
         return null;
      }

      for (BuilderField<? super T, ?> field : candidates) {
         if (!this.versioned || field.supportsVersion(version)) {
            return field;
         }
      }

      return null;
   }

   private int readVersion(@Nonnull BsonDocument document, @Nonnull ExtraInfo extraInfo) {
      if (!this.versioned) {
         return 0;
      }

      BsonValue version = document.get(VERSION_KEY);
      if (version == null) {
         return 0;
      }

      extraInfo.pushKey(VERSION_KEY);

      try {
         // The key is pushed so any message points at Version. A thrown error is passed to
         // CodecException.locate together with the current path, and the result is thrown.
         return Codec.INTEGER.decode(version, extraInfo);
      } catch (RuntimeException e) {
         throw CodecException.locate(extraInfo, e);
      } finally {
         extraInfo.popKey();
      }
   }

   private void handleMissingKeys(@Nonnull Set<String> present, @Nonnull T value, @Nullable T parent, int version, @Nonnull ExtraInfo extraInfo) {
      for (BuilderField<? super T, ?> field : this.fields) {
         // Only fields for the document's version are checked, so a field outside that version's
         // range never counts as missing.
         if ((!this.versioned || field.supportsVersion(version)) && !present.contains(field.getKey())) {
            // With a parent, a missing key inherits the parent's value and is never reported as a
            // missing required key.
            if (parent != null) {
               field.inherit(value, parent);
            } else if (field.getCodec().isRequired()) {
               extraInfo.pushKey(field.getKey());
               // The key is pushed so the failure is recorded at the field's own path rather than
               // at the object's path.
               extraInfo.getValidationResults().fail("Missing required key");
               extraInfo.popKey();
            } else {
               // Lets the field check the value the object already holds for the key, which is
               // whatever the supplier set up.
               field.validateAbsent(value, extraInfo);
            }
         }
      }
   }

   /**
    * Runs the codec's validators on the whole object, then its after-decode steps.
    */
   private void afterDecodeAndValidate(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
      // Validators run before the after-decode steps, so they see the fields as decoded, not as
      // the steps change them.
      ValidationResults results = extraInfo.getValidationResults();

      for (BiConsumer<? super T, ValidationResults> validator : this.validators) {
         validator.accept(value, results);
      }

      for (BiConsumer<? super T, ExtraInfo> step : this.afterDecode) {
         step.accept(value, extraInfo);
      }
   }

   @Nonnull
   private static BsonDocument expectDocument(@Nonnull BsonValue bsonValue) {
      if (!bsonValue.isDocument()) {
         throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
      }

      return bsonValue.asDocument();
   }

   /**
    * The configuration shared by builders of builder codecs; {@code S} is the concrete builder,
    * returned by every step so chains keep their type.
    */
   public abstract static class BuilderBase<T, S extends BuilderCodec.BuilderBase<T, S>> {
      @Nonnull
      protected final Class<T> tClass;
      @Nullable
      protected final Supplier<T> supplier;
      @Nullable
      protected final BuilderCodec<? super T> parent;
      /**
       * Holds only this builder's own fields; the parent's fields are added by the BuilderCodec
       * constructor.
       */
      @Nonnull
      private final List<BuilderField<T, ?>> fields = new ArrayList<>();
      @Nonnull
      private final List<BiConsumer<? super T, ValidationResults>> validators = new ArrayList<>();
      @Nonnull
      private final List<BiConsumer<? super T, ExtraInfo>> afterDecode = new ArrayList<>();
      @Nonnull
      private final List<Metadata> metadata = new ArrayList<>();
      @Nullable
      private String documentation;
      private boolean versioned;
      private int codecVersion;

      protected BuilderBase(@Nonnull Class<T> tClass, @Nullable Supplier<T> supplier) {
         this(tClass, supplier, null);
      }

      protected BuilderBase(@Nonnull Class<T> tClass, @Nullable Supplier<T> supplier, @Nullable BuilderCodec<? super T> parent) {
         this.tClass = tClass;
         this.supplier = supplier;
         this.parent = parent;
      }

      @SuppressWarnings("unchecked")
      @Nonnull
      private S self() {
         // The unchecked cast holds as long as S is the concrete subclass itself, as it is for
         // Builder.
         return (S)this;
      }

      @Nonnull
      public <F> BuilderField.FieldBuilder<T, F, S> append(@Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter, @Nonnull Function<T, F> getter) {
         // Passes null as the inherit function, unlike appendInherited; addField is the only shown
         // method that puts a field into the list.
         return new BuilderField.FieldBuilder<>(this.self(), new BuilderField<>(codec, setter, getter, null));
      }

      /**
       * Like {@link #append}, with the function that copies the value from a parent object when
       * the key is missing.
       */
      @Nonnull
      public <F> BuilderField.FieldBuilder<T, F, S> appendInherited(
         @Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter, @Nonnull Function<T, F> getter, @Nonnull BiConsumer<T, T> inherit
      ) {
         return new BuilderField.FieldBuilder<>(this.self(), new BuilderField<>(codec, setter, getter, inherit));
      }

      @Nonnull
      public S addField(@Nonnull BuilderField<T, ?> field) {
         this.fields.add(field);
         return this.self();
      }

      @Nonnull
      public S afterDecode(@Nonnull Consumer<T> afterDecode) {
         // Wraps the one-argument step in the stored form, which also receives the ExtraInfo.
         this.afterDecode.add((value, extraInfo) -> afterDecode.accept(value));
         return this.self();
      }

      @Nonnull
      public S afterDecode(@Nonnull BiConsumer<T, ExtraInfo> afterDecode) {
         this.afterDecode.add(afterDecode);
         return this.self();
      }

      /**
       * Checks the whole decoded object, after every field is set.
       */
      @Nonnull
      public S validator(@Nonnull BiConsumer<T, ValidationResults> validator) {
         this.validators.add(validator);
         return this.self();
      }

      @Nonnull
      public S metadata(@Nonnull Metadata metadata) {
         this.metadata.add(metadata);
         return this.self();
      }

      @Nonnull
      public S documentation(@Nonnull String documentation) {
         // A later call replaces the earlier text.
         this.documentation = documentation;
         return this.self();
      }

      @Nonnull
      public S versioned() {
         // Without a codecVersion call, a versioned codec writes version 0 and builds its schema
         // for version 0.
         this.versioned = true;
         return this.self();
      }

      @Nonnull
      public S codecVersion(int codecVersion) {
         // Has an effect only if versioned is also called; otherwise encode and toSchema never
         // look at it.
         this.codecVersion = codecVersion;
         return this.self();
      }

      @Nonnull
      public abstract BuilderCodec<T> build();
   }

   public static class Builder<T> extends BuilderCodec.BuilderBase<T, BuilderCodec.Builder<T>> {
      /**
       * Protected, so callers go through BuilderCodec.builder or abstractBuilder.
       */
      protected Builder(@Nonnull Class<T> tClass, @Nullable Supplier<T> supplier) {
         super(tClass, supplier);
      }

      protected Builder(@Nonnull Class<T> tClass, @Nullable Supplier<T> supplier, @Nullable BuilderCodec<? super T> parent) {
         super(tClass, supplier, parent);
      }

      @Nonnull
      @Override
      public BuilderCodec<T> build() {
         // Each call makes a new codec from the builder's lists as they are at that moment.
         return new BuilderCodec<>(this);
      }
   }
}
