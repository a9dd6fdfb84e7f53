/*
 * Binds one key of a builder-made object to a KeyedCodec, a setter, a getter and an optional
 * inherit function. decode and decodeJson push the key on ExtraInfo, turn the stored value into F
 * through the child codec, hand it to the setter and then run the validators. encode goes the
 * other way through the getter, and toSchema builds the key's schema from the same codec and
 * validators. FieldBuilder fills in validators, documentation and version range before add()
 * passes the field to the codec builder. Late validators are made from their suppliers on first
 * use and then cached, so every supplier must be added before the first decode, validateAbsent or
 * toSchema call.
 */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.codec.validation.LateValidator;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * One key of a {@link BuilderCodec}: how its value is read into the object, written from it,
 * copied from a parent object, and validated.
 */
public class BuilderField<T, F> {
   @Nonnull
   private final KeyedCodec<F> codec;
   @Nonnull
   private final BiConsumer<T, F> setter;
   @Nonnull
   private final Function<T, F> getter;
   @Nullable
   private final BiConsumer<T, T> inherit;
   @Nonnull
   private final List<Validator<? super F>> validators = new ArrayList<>();
   @Nonnull
   private final List<Supplier<? extends LateValidator<? super F>>> lateValidatorSuppliers = new ArrayList<>();
   /**
    * Filled from lateValidatorSuppliers on the first getLateValidators call and reused after that;
    * volatile so that a list written by one thread is seen whole by others. Two threads making the
    * first call together may each run the suppliers.
    */
   @Nullable
   private volatile List<LateValidator<? super F>> lateValidators;
   @Nullable
   private String documentation;
   /**
    * The default range takes every int, so a field without setVersionRange supports all versions;
    * both ends are inclusive, e.g. a range of 2 to 4 accepts 2, 3 and 4 but not 5.
    */
   private int minVersion = Integer.MIN_VALUE;
   private int maxVersion = Integer.MAX_VALUE;

   public BuilderField(@Nonnull KeyedCodec<F> codec, @Nonnull BiConsumer<T, F> setter, @Nonnull Function<T, F> getter, @Nullable BiConsumer<T, T> inherit) {
      this.codec = codec;
      this.setter = setter;
      this.getter = getter;
      this.inherit = inherit;
   }

   @Nonnull
   public KeyedCodec<F> getCodec() {
      return this.codec;
   }

   @Nonnull
   public String getKey() {
      return this.codec.getKey();
   }

   public boolean supportsVersion(int version) {
      return version >= this.minVersion && version <= this.maxVersion;
   }

   /**
    * Decodes the value (an explicit null stays null), sets it and validates it, all at this
    * field's key path; a failure to decode or set names that path.
    */
   public void decode(@Nonnull T target, @Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
      // Pushed before decoding and popped in finally, so errors and validation results carry this
      // key and the path returns to the parent's even when decoding throws.
      extraInfo.pushKey(this.getKey());

      try {
         F decoded;
         try {
            // Null is caught here so the child codec never sees a BSON null; the setter then
            // receives null.
            decoded = Codec.isNullBsonValue(value) ? null : this.codec.getChildCodec().decode(value, extraInfo);
            this.setter.accept(target, decoded);
         } catch (RuntimeException e) {
            // Validation below sits outside this try, so anything it throws does not go through
            // CodecException.locate.
            throw CodecException.locate(extraInfo, e);
         }

         // Runs after the setter, so the object already holds the value even when validators
         // report problems.
         this.validate(decoded, extraInfo);
      } finally {
         extraInfo.popKey();
      }
   }

   public void decodeJson(@Nonnull T target, @Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException {
      extraInfo.pushKey(this.getKey());

      try {
         F decoded;
         try {
            // tryConsumeNull reads a JSON null literal so the child codec only sees real values;
            // the rest follows the same steps as decode.
            decoded = reader.tryConsumeNull() ? null : this.codec.getChildCodec().decodeJson(reader, extraInfo);
            this.setter.accept(target, decoded);
         } catch (RuntimeException e) {
            throw CodecException.locate(extraInfo, e);
         }

         this.validate(decoded, extraInfo);
      } finally {
         extraInfo.popKey();
      }
   }

   /**
    * Validates the value that the object holds for this key when the key is absent, at this
    * field's key path.
    */
   public void validateAbsent(@Nonnull T target, @Nonnull ExtraInfo extraInfo) {
      // With no validator of either kind there is nothing to check, so the getter is not called
      // and no key is pushed.
      if (!this.validators.isEmpty() || !this.lateValidatorSuppliers.isEmpty()) {
         extraInfo.pushKey(this.getKey());

         try {
            // Checks whatever the object already holds, such as a constructor default or an
            // inherited value, since nothing was decoded for this key.
            this.validate(this.getter.apply(target), extraInfo);
         } finally {
            extraInfo.popKey();
         }
      }
   }

   /**
    * Copies the value from the parent object; fields appended without an inherit function are
    * left as they are.
    */
   public void inherit(@Nonnull T target, @Nonnull T parent) {
      if (this.inherit != null) {
         this.inherit.accept(target, parent);
      }
   }

   /**
    * The encoded value, or null when the object holds none for this key.
    */
   @Nullable
   public BsonValue encode(@Nonnull T source, @Nonnull ExtraInfo extraInfo) {
      F value = this.getter.apply(source);
      return value == null ? null : this.codec.getChildCodec().encode(value, extraInfo);
   }

   /**
    * The property schema: object codecs by reference to their definition, other codecs inline so
    * that validators can add their limits. The default comes from a freshly made object.
    */
   @Nonnull
   public Schema toSchema(@Nonnull SchemaContext context, @Nullable T defaults) {
      Codec<F> child = this.codec.getChildCodec();
      Schema schema;
      // Object codecs go by reference, so the default taken from the getter is not passed for
      // them.
      if (child instanceof BuilderCodec) {
         schema = context.refDefinition(child);
      } else {
         // With no defaults object the child schema gets no default value.
         schema = child.toSchema(context, defaults != null ? this.getter.apply(defaults) : null);
      }

      if (this.documentation != null) {
         schema.setMarkdownDescription(this.documentation);
      }

      for (Validator<? super F> validator : this.validators) {
         validator.updateSchema(context, schema);
      }

      // Resolving here runs the late suppliers, so building a schema also fixes the cached late
      // validator list.
      for (LateValidator<? super F> validator : this.getLateValidators()) {
         validator.updateSchema(context, schema);
      }

      return schema;
   }

   /**
    * Plain validators write into the shared ValidationResults at once; late ones are handed to
    * ExtraInfo.validateLate together with the value, which decides when they run.
    */
   private void validate(@Nullable F value, @Nonnull ExtraInfo extraInfo) {
      ValidationResults results = extraInfo.getValidationResults();

      for (Validator<? super F> validator : this.validators) {
         validator.accept(value, results);
      }

      for (LateValidator<? super F> validator : this.getLateValidators()) {
         extraInfo.validateLate(value, validator);
      }
   }

   @Nonnull
   private List<LateValidator<? super F>> getLateValidators() {
      List<LateValidator<? super F>> resolved = this.lateValidators;
      if (resolved == null) {
         resolved = new ArrayList<>(this.lateValidatorSuppliers.size());

         for (Supplier<? extends LateValidator<? super F>> supplier : this.lateValidatorSuppliers) {
            resolved.add(supplier.get());
         }

         // Stored only after every supplier has run, so readers never see a part-filled list.
         this.lateValidators = resolved;
      }

      return resolved;
   }

   /**
    * Configures one field and hands it to the codec builder with {@link #add()}.
    */
   public static class FieldBuilder<T, F, S extends BuilderCodec.BuilderBase<T, S>> {
      @Nonnull
      private final S parent;
      @Nonnull
      private final BuilderField<T, F> field;

      public FieldBuilder(@Nonnull S parent, @Nonnull BuilderField<T, F> field) {
         this.parent = parent;
         this.field = field;
      }

      @Nonnull
      public BuilderField.FieldBuilder<T, F, S> addValidator(@Nonnull Validator<? super F> validator) {
         this.field.validators.add(validator);
         return this;
      }

      /**
       * A late validator already made when the codec is built.
       */
      @Nonnull
      public BuilderField.FieldBuilder<T, F, S> addValidator(@Nonnull LateValidator<? super F> validator) {
         // Wrapped in a constant supplier so plain and deferred late validators share one list and
         // keep their add order.
         return this.addValidatorLate(() -> validator);
      }

      /**
       * The supplier runs on first use, so the validator may come from a class that is not ready
       * when the codec is built.
       */
      @Nonnull
      public BuilderField.FieldBuilder<T, F, S> addValidatorLate(@Nonnull Supplier<? extends LateValidator<? super F>> validator) {
         this.field.lateValidatorSuppliers.add(validator);
         return this;
      }

      @Nonnull
      public BuilderField.FieldBuilder<T, F, S> documentation(@Nonnull String documentation) {
         this.field.documentation = documentation;
         return this;
      }

      /**
       * Limits the field to documents of these versions (inclusive) in a versioned codec.
       */
      @Nonnull
      public BuilderField.FieldBuilder<T, F, S> setVersionRange(int minVersion, int maxVersion) {
         // If minVersion is above maxVersion, supportsVersion returns false for every version.
         this.field.minVersion = minVersion;
         this.field.maxVersion = maxVersion;
         return this;
      }

      @Nonnull
      public S add() {
         // Returns what the parent builder's addField returns, so chaining goes on at the codec
         // builder.
         return this.parent.addField(this.field);
      }
   }
}
