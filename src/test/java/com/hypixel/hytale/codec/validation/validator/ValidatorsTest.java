/*
 * Checks validator messages and schema effects directly, without a codec around them. failures
 * runs one validator against a fresh ValidationResults and keeps only the messages. The size
 * validators for object, int and double arrays share one message format. The factory validators
 * from Validators describe their rule in the message. Each updateSchema call is checked by the
 * JSON Schema keywords it adds.
 */
package com.hypixel.hytale.codec.validation.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.codec.validation.Validators;

import java.util.List;
import java.util.function.Function;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class ValidatorsTest {
   /**
    * Each call gets its own ExtraInfo, so entries from an earlier check never carry into a later
    * one.
    */
   private static <T> List<String> failures(Validator<T> validator, T value) {
      ValidationResults results = new ExtraInfo().getValidationResults();
      validator.accept(value, results);
      return results.getEntries().stream().map(ValidationResults.Entry::message).toList();
   }

   @Test
   void arraySizeValidatorsFailNullAndWrongLengthAndPinTheSchema() {
      String wrong = "Array size is invalid! Was 2, expected 3";
      assertEquals(List.of(wrong), failures(new ArraySizeValidator<>(3), new String[2]));
      assertEquals(List.of(wrong), failures(new IntArraySizeValidator(3), new int[2]));
      assertEquals(List.of(wrong), failures(new DoubleArraySizeValidator(3), new double[2]));
      // A null array counts as a failure for size validators, unlike the unique-key validator
      // below.
      assertEquals(List.of("Array must not be null"), failures(new IntArraySizeValidator(3), null));
      assertEquals(List.of(), failures(new DoubleArraySizeValidator(3), new double[3]));

      ArraySchema schema = new ArraySchema();
      // A fixed size is written as equal minItems and maxItems.
      new ArraySizeValidator<>(3).updateSchema(new SchemaContext(), schema);
      assertEquals(BsonDocument.parse("{\"type\": \"array\", \"minItems\": 3, \"maxItems\": 3}"), schema.toBson());
   }

   @Test
   void uniqueKeyReportsEachRepeatAgainstTheFirst() {
      // Function.identity() uses each string as its own key; the name "Id" appears only in the
      // message.
      UniqueKeyInArrayValidator<String> validator = new UniqueKeyInArrayValidator<>("Id", Function.identity());
      assertEquals(
         List.of(
            "The objects at index 0 and 2 have the same Id 'a', which must be unique!",
            "The objects at index 0 and 3 have the same Id 'a', which must be unique!"
         ),
         failures(validator, new String[]{"a", "b", "a", "a", null})
      );
      // A null array yields no entries at all.
      assertEquals(List.of(), failures(validator, null));
   }

   @Test
   void factoryValidatorsCheckAndDescribeTheirRule() {
      assertEquals(List.of("Must be at least 1, but was 0"), failures(Validators.range(1, 5), 0));
      assertEquals(List.of("Must be at most 5, but was 6"), failures(Validators.range(1, 5), 6));
      // greaterThan is strict and greaterThanOrEqual is not, so 0.0 fails only the first.
      assertEquals(List.of("Must be greater than 0.0, but was 0.0"), failures(Validators.greaterThan(0.0), 0.0));
      assertEquals(List.of(), failures(Validators.greaterThanOrEqual(0.0), 0.0));
      // min passes null through, leaving null checks to nonNull.
      assertEquals(List.of(), failures(Validators.min(1), null));
      assertEquals(List.of("Value must not be null"), failures(Validators.nonNull(), null));
      assertEquals(List.of("String can't be empty!"), failures(Validators.nonEmptyString(), ""));
      assertEquals(List.of("Array can't be empty!"), failures(Validators.<String>nonEmptyArray(), new String[0]));
      assertEquals(List.of("Element at index 1 must not be null"), failures(Validators.<String>nonNullArrayElements(), new String[]{"a", null}));
      assertEquals(List.of("Must not be B"), failures(Validators.notEqual("B"), "B"));

      // Each element validator reports at the element's index.
      ValidationResults results = new ExtraInfo().getValidationResults();
      // ArrayValidator applies the inner validator to each element and prefixes its entries with
      // that element's index.
      new ArrayValidator<>(Validators.nonEmptyString()).accept(new String[]{"a", ""}, results);
      assertEquals("[1]", results.getEntries().getFirst().keyPath());

      IntegerSchema number = new IntegerSchema();
      // Applying both validators to one schema merges their keywords, and the bounds are written
      // as doubles, so 3 appears as 3.0.
      Validators.range(1, 5).updateSchema(new SchemaContext(), number);
      Validators.notEqual(3).updateSchema(new SchemaContext(), number);
      assertEquals(
         BsonDocument.parse("{\"type\": \"integer\", \"not\": {\"const\": 3.0}, \"minimum\": 1.0, \"maximum\": 5.0}"), number.toBson()
      );
      ArraySchema array = new ArraySchema(new StringSchema());
      // For an array schema, the element validator's rule goes under items, here as minLength 1.
      new ArrayValidator<>(Validators.nonEmptyString()).updateSchema(new SchemaContext(), array);
      assertEquals(BsonDocument.parse("{\"type\": \"array\", \"items\": {\"type\": \"string\", \"minLength\": 1}}"), array.toBson());
   }
}
