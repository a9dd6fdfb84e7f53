/*
 * Decodes a BSON document into an immutable value and encodes that value back. On decode, each
 * key's value goes into an Object array in append order, and the array is handed to a constructor
 * function; on encode, each key is read back through its getter. The staged builders Builder1 to
 * Builder4 all wrap one shared Builder, which holds the field list. Each append adds a Field and
 * returns the next stage, whose type parameters record the component types so that build can cast
 * the array slots. toSchema turns the same field list into an object schema with its required
 * keys.
 */
package com.hypixel.hytale.codec.record;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * Codec of an immutable value (typically a record): the keys are decoded first, then passed in
 * order to the constructor. The builder's type grows with each appended key, so {@code build}
 * takes a constructor of exactly those component types. A missing key gives null; unknown keys
 * are reported as warnings; validators run on each key, with null for a missing one.
 */
public class RecordCodec<R> implements Codec<R> {
   @Nonnull
   private final Class<R> type;
   /**
    * Kept in append order; field i fills slot i of the array passed to the constructor.
    */
   @Nonnull
   private final List<RecordCodec.Field<R, ?>> fields;
   /**
    * Made by a build method. It receives the values array, in which any slot whose key was absent
    * or null holds null.
    */
   @Nonnull
   private final Function<Object[], R> constructor;
   @Nullable
   private final String documentation;

   /**
    * List.copyOf takes a snapshot, so later appends on the same builder don't change this codec.
    */
   private RecordCodec(@Nonnull RecordCodec.Builder<R> builder, @Nonnull Function<Object[], R> constructor) {
      this.type = builder.type;
      this.fields = List.copyOf(builder.fields);
      this.constructor = constructor;
      this.documentation = builder.documentation;
   }

   @Nonnull
   public static <R> RecordCodec.Builder<R> builder(@Nonnull Class<R> type) {
      return new RecordCodec.Builder<>(type);
   }

   @Nonnull
   @Override
   public R decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isDocument()) {
         throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
      }

      BsonDocument document = bsonValue.asDocument();
      // One slot per field. A slot stays null unless the document has that key with a non-null
      // value.
      Object[] values = new Object[this.fields.size()];
      // Maps each key to its slot. If two fields share a key, the later index overwrites the
      // earlier one, and the earlier slot stays null.
      Map<String, Integer> indexByKey = new LinkedHashMap<>();

      for (int i = 0; i < values.length; i++) {
         indexByKey.put(this.fields.get(i).codec.getKey(), i);
      }

      // Walks the document's own entries, so unknown keys are reported in document order and each
      // known key is decoded into its slot.
      for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
         Integer index = indexByKey.get(entry.getKey());
         if (index == null) {
            extraInfo.addUnknownKey(entry.getKey());
         } else {
            values[index] = this.fields.get(index).decode(entry.getValue(), extraInfo);
         }
      }

      // A second pass, for keys the document lacks. A required key adds a failure at that key's
      // path. An optional key is decoded as BsonNull only so that its validators run with null;
      // the result is dropped because the slot already holds null.
      for (RecordCodec.Field<R, ?> field : this.fields) {
         if (field.codec.isRequired() && !document.containsKey(field.codec.getKey())) {
            extraInfo.pushKey(field.codec.getKey());
            extraInfo.getValidationResults().fail("Missing required key");
            extraInfo.popKey();
         } else if (!document.containsKey(field.codec.getKey())) {
            field.decode(BsonNull.VALUE, extraInfo);
         }
      }

      // Runs even when required keys were missing, so the constructor must accept nulls. Missing
      // keys are left as failures in the validation results rather than thrown.
      return this.constructor.apply(values);
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull R value, @Nonnull ExtraInfo extraInfo) {
      BsonDocument document = new BsonDocument();

      // A key whose getter returns null is left out rather than written as BSON null, so decode
      // later treats it as missing.
      for (RecordCodec.Field<R, ?> field : this.fields) {
         BsonValue encoded = field.encode(value, extraInfo);
         if (encoded != null) {
            document.put(field.codec.getKey(), encoded);
         }
      }

      return document;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ObjectSchema schema = new ObjectSchema();
      schema.setTitle(this.type.getSimpleName());
      // LinkedHashMap keeps properties in append order. Only keys whose codec reports isRequired
      // go into the required list.
      Map<String, Schema> properties = new LinkedHashMap<>();
      List<String> required = new ArrayList<>();

      for (RecordCodec.Field<R, ?> field : this.fields) {
         properties.put(field.codec.getKey(), field.toSchema(context));
         if (field.codec.isRequired()) {
            required.add(field.codec.getKey());
         }
      }

      schema.setProperties(properties);
      schema.setRequired(required.toArray(String[]::new));
      // An empty documentation string is treated the same as none.
      if (this.documentation != null && !this.documentation.isEmpty()) {
         schema.setMarkdownDescription(this.documentation);
      }

      return schema;
   }

   /**
    * Options of one key: its documentation and validators.
    */
   public static class FieldOptions<F> {
      @Nullable
      private String documentation;
      /**
       * Run in insertion order on every decoded value, null included.
       */
      @Nonnull
      private final List<Validator<? super F>> validators = new ArrayList<>();

      @Nonnull
      public RecordCodec.FieldOptions<F> documentation(@Nonnull String documentation) {
         this.documentation = documentation;
         return this;
      }

      @Nonnull
      public RecordCodec.FieldOptions<F> addValidator(@Nonnull Validator<? super F> validator) {
         this.validators.add(validator);
         return this;
      }
   }

   /**
    * One appended key: the codec that reads and writes it, the getter that reads it back from a
    * value for encoding, and the options that the append call's consumer filled in.
    */
   private record Field<R, F>(@Nonnull KeyedCodec<?> codec, @Nonnull Function<R, F> getter, @Nonnull RecordCodec.FieldOptions<F> options) {
      /**
       * The decoded value, validated at this key's path. The key's codec gives the component type
       * that the getter declares.
       */
      @SuppressWarnings("unchecked")
      @Nullable
      F decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
         // Pushed before decoding and popped in finally, so failures report this key's path and
         // the path stays balanced even when decoding throws.
         extraInfo.pushKey(this.codec.getKey());

         try {
            F decoded;
            try {
               // Null or missing values skip the child codec entirely, so the child codec never
               // receives a BSON null from here.
               decoded = Codec.isNullBsonValue(value) ? null : (F)this.codec.getChildCodec().decode(value, extraInfo);
            } catch (RuntimeException e) {
               // Runtime failures of the child codec pass through CodecException.locate while this
               // key is still pushed on the ExtraInfo path.
               throw CodecException.locate(extraInfo, e);
            }

            ValidationResults results = extraInfo.getValidationResults();

            // Validators report into the shared results rather than throwing, so every validator
            // runs on the value.
            for (Validator<? super F> validator : this.options.validators) {
               validator.accept(decoded, results);
            }

            return decoded;
         } finally {
            extraInfo.popKey();
         }
      }

      @SuppressWarnings("unchecked")
      @Nullable
      BsonValue encode(@Nonnull R record, @Nonnull ExtraInfo extraInfo) {
         F value = this.getter.apply(record);
         return value == null ? null : ((Codec<F>)this.codec.getChildCodec()).encode(value, extraInfo);
      }

      @Nonnull
      Schema toSchema(@Nonnull SchemaContext context) {
         // The key's own documentation replaces whatever description the child schema set. Each
         // validator then updates this same node.
         Schema schema = this.codec.getChildCodec().toSchema(context);
         if (this.options.documentation != null) {
            schema.setMarkdownDescription(this.options.documentation);
         }

         for (Validator<? super F> validator : this.options.validators) {
            validator.updateSchema(context, schema);
         }

         return schema;
      }
   }

   /**
    * The builder before any key is appended.
    */
   public static class Builder<R> {
      @Nonnull
      private final Class<R> type;
      @Nonnull
      private final List<RecordCodec.Field<R, ?>> fields = new ArrayList<>();
      @Nullable
      private String documentation;

      private Builder(@Nonnull Class<R> type) {
         this.type = type;
      }

      @Nonnull
      public RecordCodec.Builder<R> documentation(@Nonnull String documentation) {
         this.documentation = documentation;
         return this;
      }

      @Nonnull
      public <A> RecordCodec.Builder1<R, A> append(
         @Nonnull KeyedCodec<?> codec, @Nonnull Function<R, A> getter, @Nonnull Consumer<RecordCodec.FieldOptions<A>> options
      ) {
         this.add(codec, getter, options);
         // The next stage wraps this same Builder, so no fields are copied between stages.
         return new RecordCodec.Builder1<>(this);
      }

      /**
       * Runs the options consumer at once on a fresh FieldOptions, so the key's documentation and
       * validators are fixed by the time append returns.
       */
      private <F> void add(@Nonnull KeyedCodec<?> codec, @Nonnull Function<R, F> getter, @Nonnull Consumer<RecordCodec.FieldOptions<F>> options) {
         RecordCodec.FieldOptions<F> fieldOptions = new RecordCodec.FieldOptions<>();
         options.accept(fieldOptions);
         this.fields.add(new RecordCodec.Field<>(codec, getter, fieldOptions));
      }
   }

   public static class Builder1<R, A> {
      @Nonnull
      private final RecordCodec.Builder<R> builder;

      private Builder1(@Nonnull RecordCodec.Builder<R> builder) {
         this.builder = builder;
      }

      @Nonnull
      public <B> RecordCodec.Builder2<R, A, B> append(
         @Nonnull KeyedCodec<?> codec, @Nonnull Function<R, B> getter, @Nonnull Consumer<RecordCodec.FieldOptions<B>> options
      ) {
         this.builder.add(codec, getter, options);
         return new RecordCodec.Builder2<>(this.builder);
      }
   }

   public static class Builder2<R, A, B> {
      @Nonnull
      private final RecordCodec.Builder<R> builder;

      private Builder2(@Nonnull RecordCodec.Builder<R> builder) {
         this.builder = builder;
      }

      @Nonnull
      public <C> RecordCodec.Builder3<R, A, B, C> append(
         @Nonnull KeyedCodec<?> codec, @Nonnull Function<R, C> getter, @Nonnull Consumer<RecordCodec.FieldOptions<C>> options
      ) {
         this.builder.add(codec, getter, options);
         return new RecordCodec.Builder3<>(this.builder);
      }

      @SuppressWarnings("unchecked")
      @Nonnull
      public RecordCodec<R> build(@Nonnull BiFunction<A, B, R> constructor) {
         // Slots 0 and 1 hold the first and second appended keys. The unchecked casts rely on each
         // key's codec producing the type that its getter declared.
         return new RecordCodec<>(this.builder, values -> constructor.apply((A)values[0], (B)values[1]));
      }
   }

   public static class Builder3<R, A, B, C> {
      @Nonnull
      private final RecordCodec.Builder<R> builder;

      private Builder3(@Nonnull RecordCodec.Builder<R> builder) {
         this.builder = builder;
      }

      @Nonnull
      public <D> RecordCodec.Builder4<R, A, B, C, D> append(
         @Nonnull KeyedCodec<?> codec, @Nonnull Function<R, D> getter, @Nonnull Consumer<RecordCodec.FieldOptions<D>> options
      ) {
         this.builder.add(codec, getter, options);
         return new RecordCodec.Builder4<>(this.builder);
      }
   }

   public static class Builder4<R, A, B, C, D> {
      @Nonnull
      private final RecordCodec.Builder<R> builder;

      private Builder4(@Nonnull RecordCodec.Builder<R> builder) {
         this.builder = builder;
      }

      @SuppressWarnings("unchecked")
      @Nonnull
      public RecordCodec<R> build(@Nonnull RecordCodec.Function4<A, B, C, D, R> constructor) {
         // With four keys appended, slots 0 to 3 go to the four constructor arguments in append
         // order.
         return new RecordCodec<>(this.builder, values -> constructor.apply((A)values[0], (B)values[1], (C)values[2], (D)values[3]));
      }
   }

   /**
    * The four-argument counterpart of BiFunction, taken by Builder4.build as a four-component
    * constructor.
    */
   @FunctionalInterface
   public interface Function4<A, B, C, D, R> {
      R apply(A a, B b, C c, D d);
   }
}
