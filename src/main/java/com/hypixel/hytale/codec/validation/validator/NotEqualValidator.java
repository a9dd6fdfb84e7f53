/*
 * Forbids one value. accept compares with Objects.equals and fails on a match. updateSchema turns
 * the forbidden value into a BSON constant and sets it as the schema's not clause.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Fails when the value equals the forbidden one; a null value passes.
 */
public class NotEqualValidator<T> implements Validator<T> {
   @Nonnull
   private final T forbidden;

   public NotEqualValidator(@Nonnull T forbidden) {
      this.forbidden = forbidden;
   }

   @Override
   public void accept(@Nullable T value, @Nonnull ValidationResults results) {
      if (value != null && Objects.equals(value, this.forbidden)) {
         results.fail(String.format("Must not be %s", this.forbidden));
      }
   }

   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      BsonValue constant = switch (this.forbidden) {
         // Enum constants are written in the camel-case style that EnumCodec uses for names.
         case Enum<?> e -> new BsonString(EnumCodec.EnumStyle.CAMEL_CASE.nameOf(e));
         case String s -> new BsonString(s);
         // Every number becomes a double, so notEqual(3) is stored as 3.0.
         case Number n -> new BsonDouble(n.doubleValue());
         case Boolean b -> BsonBoolean.valueOf(b);
         // Any other type gives no constant, and the schema gets no not clause.
         default -> null;
      };
      if (constant != null) {
         target.setNot(Schema.constant(constant));
      }
   }
}
