/*
 * Exercises BuilderCodec through two nested codecs. FOO decodes a required Name string and an
 * inherited array of BAZ objects, and each BAZ holds an Integer checked against the range 0 to 10.
 * The tests feed the same text through the JSON reader and through BSON, then inspect both the
 * decoded objects and the ExtraInfo that each decode fills with validation entries. Validator
 * failures are only collected until logOrThrowValidatorExceptions is called, while a value of the
 * wrong kind throws at once. The later tests build local codecs to check validators on absent keys
 * and version-based field selection.
 */
package com.hypixel.hytale.codec.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.exception.CodecValidationException;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class BuilderCodecTest {
   /**
    * Handed to logOrThrowValidatorExceptions, which the validator test expects to throw rather
    * than only log.
    */
   private static final HytaleLogger LOGGER = HytaleLogger.get("BuilderCodecTest");

   static class Baz {
      /**
       * Boxed, so an absent Value can stay null instead of becoming zero.
       */
      Integer value;
   }

   static class Foo {
      String name;
      Baz[] bar;
      /**
       * Counts calls of the afterDecode hook; the round-trip test expects exactly one per decoded
       * Foo.
       */
      int decodedHooks;
   }

   /**
    * The range validator runs on every decoded Value, so 11 yields "Must be at most 10, but was
    * 11" under that element's key path.
    */
   static final BuilderCodec<Baz> BAZ = BuilderCodec.builder(Baz.class, Baz::new)
      .append(new KeyedCodec<>("Value", Codec.INTEGER), (o, v) -> o.value = v, o -> o.value)
      .addValidator(Validators.range(0, 10))
      .add()
      .build();
   /**
    * The third KeyedCodec argument marks Name as required, so a document without it records
    * "Missing required key". Bar uses appendInherited, whose last lambda copies the parent's array
    * when decodeAndInherit finds no Bar key. afterDecode increments decodedHooks once per decode.
    */
   static final BuilderCodec<Foo> FOO = BuilderCodec.builder(Foo.class, Foo::new)
      .append(new KeyedCodec<>("Name", Codec.STRING, true), (o, v) -> o.name = v, o -> o.name)
      .add()
      .appendInherited(new KeyedCodec<>("Bar", new ArrayCodec<>(BAZ, Baz[]::new)), (o, v) -> o.bar = v, o -> o.bar, (o, p) -> o.bar = p.bar)
      .add()
      .afterDecode(o -> o.decodedHooks++)
      .build();

   /**
    * Wraps the string in a RawJsonReader that try-with-resources closes whether decoding returns
    * or throws; the caller's ExtraInfo collects the validation entries.
    */
   private static Foo decodeJson(String json, ExtraInfo extraInfo) throws IOException {
      try (RawJsonReader reader = RawJsonReader.fromJsonString(json)) {
         return FOO.decodeJson(reader, extraInfo);
      }
   }

   @Test
   void jsonAndBsonDecodeAlikeAndEncodeBack() throws IOException {
      // The escaped quote in Name checks unescaping. The null in the middle of Bar checks that a
      // null element becomes a null slot while the array keeps its length of 3.
      String json = "{ \"Name\": \"a\\\"b\", \"Bar\": [ {\"Value\": 1}, null, {\"Value\": 3} ] }";
      Foo fromJson = decodeJson(json, new ExtraInfo());
      Foo fromBson = FOO.decode(BsonDocument.parse(json), new ExtraInfo());

      for (Foo foo : List.of(fromJson, fromBson)) {
         assertEquals("a\"b", foo.name);
         assertEquals(3, foo.bar.length);
         assertEquals(3, foo.bar[2].value);
         assertNull(foo.bar[1]);
         assertEquals(1, foo.decodedHooks);
      }

      // Encoding the JSON-decoded object must give a document equal to the parsed input, null
      // element included.
      assertEquals(BsonDocument.parse(json), FOO.encode(fromJson, new ExtraInfo()));
   }

   @Test
   void validatorFailureAndMissingKeyCarryTheKeyPath() throws IOException {
      ExtraInfo extraInfo = new ExtraInfo();
      // Nothing is thrown here: the range failure at index 2 and the missing Name are only
      // recorded in extraInfo.
      decodeJson("{\"Bar\": [{\"Value\": 1}, {\"Value\": 2}, {\"Value\": 11}]}", extraInfo);
      List<ValidationResults.Entry> entries = extraInfo.getValidationResults().getEntries();
      // Name is declared before Bar but is reported after it, so the missing-key check runs after
      // the document's keys have been read.
      assertEquals(List.of("Bar[2].Value", "Name"), entries.stream().map(ValidationResults.Entry::keyPath).toList());
      // Only this call turns the collected failures into a CodecValidationException whose message
      // lists each key path with its reason.
      CodecValidationException e = assertThrows(
         CodecValidationException.class, () -> extraInfo.getValidationResults().logOrThrowValidatorExceptions(LOGGER)
      );
      assertTrue(e.getMessage().contains("Bar[2].Value: Must be at most 10, but was 11"), e.getMessage());
      assertTrue(e.getMessage().contains("Name: Missing required key"), e.getMessage());
   }

   @Test
   void badValueFailsWithItsKeyPathAndUnknownKeysWarn() throws IOException {
      // Unlike a validator failure, a string where a number is expected aborts decoding with a
      // CodecException. The empty first element does not stop decoding, since the failure is
      // reported at index 1.
      CodecException e = assertThrows(CodecException.class, () -> decodeJson("{\"Name\": \"x\", \"Bar\": [{}, {\"Value\": \"two\"}]}", new ExtraInfo()));
      assertEquals("Bar[1].Value", e.getKeyPath());
      assertTrue(e.getMessage().startsWith("Failed to decode 'Bar[1].Value': Expected a number"), e.getMessage());

      ExtraInfo extraInfo = new ExtraInfo();
      // An unknown key, even one holding nested values, is skipped and logged as a WARNING at its
      // own path without marking the results as failed.
      decodeJson("{\"Name\": \"x\", \"Extra\": {\"Deep\": [1, 2]}}", extraInfo);
      ValidationResults.Entry warning = extraInfo.getValidationResults().getEntries().getFirst();
      assertEquals(ValidationResults.Level.WARNING, warning.level());
      assertEquals("Extra", warning.keyPath());
      assertTrue(!extraInfo.getValidationResults().hasFailed());
   }

   @Test
   void missingKeysInheritFromTheParent() throws IOException {
      // The parent gets its Bar from an ordinary decode; the child document below is empty, so
      // each child field either inherits or stays unset.
      Foo parent = decodeJson("{\"Name\": \"p\", \"Bar\": [{\"Value\": 5}]}", new ExtraInfo());
      ExtraInfo extraInfo = new ExtraInfo();
      Foo child = FOO.decodeAndInherit(BsonDocument.parse("{}"), parent, extraInfo);
      // The inherit lambda assigns the parent's array itself, so the elements match.
      assertArrayEquals(parent.bar, child.bar);
      // Name has no inherit function and is not required of a child.
      assertNull(child.name);
      assertTrue(extraInfo.getValidationResults().getEntries().isEmpty());
   }

   static class Tagged {
      String tag;
      /**
       * Set at construction and kept when the document has no Mode key, which is why its nonNull
       * validator passes.
       */
      String mode = "Plain";
   }

   @Test
   void validatorsOfAnAbsentKeyCheckTheValueLeftForIt() {
      BuilderCodec<Tagged> tagged = BuilderCodec.builder(Tagged.class, Tagged::new)
         .append(new KeyedCodec<>("Tag", Codec.STRING), (o, v) -> o.tag = v, o -> o.tag)
         .addValidator(Validators.nonNull())
         .add()
         .append(new KeyedCodec<>("Mode", Codec.STRING), (o, v) -> o.mode = v, o -> o.mode)
         .addValidator(Validators.nonNull())
         .add()
         .build();
      ExtraInfo extraInfo = new ExtraInfo();
      // ArrayCodec prefixes each element's entries with its index, which gives paths such as
      // [1].Tag.
      new ArrayCodec<>(tagged, Tagged[]::new).decode(BsonArray.parse("[{\"Tag\": \"a\"}, {}]"), extraInfo);
      // Mode keeps its default, so only the second element's Tag fails.
      assertEquals(List.of("[1].Tag: Value must not be null"), extraInfo.getValidationResults().getEntries().stream().map(Object::toString).toList());
   }

   static class Versioned {
      String legacy;
      String current;
   }

   @Test
   void versionedCodecReadsTheFieldsOfTheDocumentVersion() {
      // versioned() makes the codec read and write a Version key, and codecVersion(1) is the
      // version written on encode. Each setVersionRange limits a field to documents of those
      // versions, so both fields can share the key Data.
      BuilderCodec<Versioned> codec = BuilderCodec.builder(Versioned.class, Versioned::new)
         .versioned()
         .codecVersion(1)
         .append(new KeyedCodec<>("Data", Codec.STRING), (o, v) -> o.legacy = v, o -> null)
         .setVersionRange(0, 0)
         .add()
         .append(new KeyedCodec<>("Data", Codec.STRING), (o, v) -> o.current = v, o -> o.current)
         .setVersionRange(1, 1)
         .add()
         .build();
      // With no Version key the document is treated as version 0, so Data goes only to legacy.
      Versioned old = codec.decode(BsonDocument.parse("{\"Data\": \"a\"}"), new ExtraInfo());
      assertEquals("a", old.legacy);
      assertNull(old.current);
      Versioned now = codec.decode(BsonDocument.parse("{\"Version\": 1, \"Data\": \"b\"}"), new ExtraInfo());
      assertEquals("b", now.current);
      // The encoded form carries Version 1 and writes Data from the current field only.
      assertEquals(BsonDocument.parse("{\"Version\": 1, \"Data\": \"b\"}"), codec.encode(now, new ExtraInfo()));
   }
}
