/*
 * Hands out $ref schemas for codecs and defines each codec at most once per context. Definitions
 * are keyed by codec identity and named after a BuilderCodec's inner class or else the codec's
 * class, with a number added when names clash. A recursive codec terminates because its name is
 * stored before its schema is built.
 */
package com.hypixel.hytale.codec.schema;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.PrimitiveCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Collects the shared definitions of one schema output, so a codec used in many places (or
 * within itself) is described once and referred to by {@code #/definitions/Name}.
 */
public class SchemaContext {
   /**
    * Keyed by identity, not equals, so two equal but distinct codec instances get separate
    * definitions.
    */
   @Nonnull
   private final Map<Codec<?>, String> names = new IdentityHashMap<>();
   @Nonnull
   private final Map<String, Schema> definitions = new LinkedHashMap<>();

   /**
    * A reference to the codec's definition, adding the definition on first use. Primitive codecs
    * are small and are written inline instead.
    */
   @Nonnull
   public Schema refDefinition(@Nonnull Codec<?> codec) {
      if (codec instanceof PrimitiveCodec) {
         return codec.toSchema(this);
      }

      String name = this.names.get(codec);
      if (name == null) {
         name = this.uniqueName(codec);
         this.names.put(codec, name);
         // The name is reserved before the schema is built, so a codec that refers to itself
         // gets a reference instead of recursing forever.
         this.definitions.put(name, new Schema());
         this.definitions.put(name, codec.toSchema(this));
      }

      return Schema.ref("#/definitions/" + name);
   }

   @Nonnull
   private String uniqueName(@Nonnull Codec<?> codec) {
      String base = codec instanceof BuilderCodec<?> builderCodec ? builderCodec.getInnerClass().getSimpleName() : codec.getClass().getSimpleName();
      String name = base;

      // For example, a second distinct codec whose base name is Foo is named Foo2, and a third is
      // named Foo3.
      for (int i = 2; this.definitions.containsKey(name); i++) {
         name = base + i;
      }

      return name;
   }
}
