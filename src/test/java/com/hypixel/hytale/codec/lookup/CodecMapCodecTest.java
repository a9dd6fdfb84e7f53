/*
 * Tests BuilderCodecMapCodec, which picks a sub-codec by the value of a type key and, on encode,
 * writes the id registered for the object's class. The two codecs handle the same Shape class but
 * read different field names, so the test can tell which one decoded or encoded.
 */
package com.hypixel.hytale.codec.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.exception.CodecException;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class CodecMapCodecTest {
   static class Shape {
      String name;
   }

   static final BuilderCodec<Shape> LEGACY = BuilderCodec.builder(Shape.class, Shape::new)
      .append(new KeyedCodec<>("OldName", Codec.STRING), (o, v) -> o.name = v, o -> o.name)
      .add()
      .build();
   static final BuilderCodec<Shape> CURRENT = BuilderCodec.builder(Shape.class, Shape::new)
      .append(new KeyedCodec<>("Name", Codec.STRING), (o, v) -> o.name = v, o -> o.name)
      .add()
      .build();

   @Test
   void typeKeyChoosesTheCodecAndThePreferredIdIsWritten() {
      BuilderCodecMapCodec<Shape> codec = new BuilderCodecMapCodec<>("Type");
      codec.register("Old", Shape.class, LEGACY);
      // Registered with a priority ahead of the default, so New becomes the id for Shape, although
      // Old was registered before it and Older after.
      codec.register(Priority.DEFAULT.before(1), "New", Shape.class, CURRENT);
      codec.register("Older", Shape.class, LEGACY);

      ExtraInfo extraInfo = new ExtraInfo();
      Shape old = codec.decode(BsonDocument.parse("{\"Type\": \"Old\", \"OldName\": \"a\"}"), extraInfo);
      assertEquals("a", old.name);
      // The type key is not reported as unknown to the sub-codec.
      assertTrue(extraInfo.getValidationResults().getEntries().isEmpty());
      assertEquals("New", codec.getIdFor(Shape.class));
      // The object decoded as Old is encoded with CURRENT, so its name moves from OldName to Name.
      assertEquals(BsonDocument.parse("{\"Type\": \"New\", \"Name\": \"a\"}"), codec.encode(old, extraInfo));
      // An unregistered type id throws instead of falling back to any codec.
      assertThrows(CodecException.class, () -> codec.decode(BsonDocument.parse("{\"Type\": \"Square\"}"), extraInfo));
   }
}
