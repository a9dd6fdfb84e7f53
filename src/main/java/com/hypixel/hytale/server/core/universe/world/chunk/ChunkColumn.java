/*
 * Keeps an array of section holders as a chunk-store component, each holder a whole chunk-store
 * entity, and codes the array under the key "Sections". SECTION_CODEC turns each element into or
 * out of a BSON document through ChunkStore.REGISTRY, and the array codec applies it element by
 * element. The array is held by reference: the getter returns it and the setter replaces it. Only
 * clone copies it deeply.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * The section holders a column carries that are not entities (yet): generated or legacy sections, indexed by section
 * y. Section loads take them from here before asking a cubic loader.
 */
public class ChunkColumn implements Component<ChunkStore> {
   /**
    * A section holder as its chunk-store document; the registry is reached only when a value is coded.
    */
   private static final Codec<Holder<ChunkStore>> SECTION_CODEC = new Codec<>() {
      @Nonnull
      @Override
      public Holder<ChunkStore> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         // asDocument requires each stored element to be a BSON document; any other BSON type
         // fails here.
         return ChunkStore.REGISTRY.deserialize(bsonValue.asDocument());
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Holder<ChunkStore> value, @Nonnull ExtraInfo extraInfo) {
         return ChunkStore.REGISTRY.serialize(value);
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         // The schema is an empty object schema, so it describes none of the section's fields.
         return new ObjectSchema();
      }
   };
   /**
    * Decoding assigns the decoded array directly and replaces any holders the column already had.
    */
   @Nonnull
   @SuppressWarnings("unchecked")
   public static final BuilderCodec<ChunkColumn> CODEC = BuilderCodec.builder(ChunkColumn.class, ChunkColumn::new)
      .append(new KeyedCodec<>("Sections", new ArrayCodec<>(SECTION_CODEC, Holder[]::new)), (o, v) -> o.sectionHolders = v, o -> o.sectionHolders)
      .add()
      .build();
   @Nullable
   private Holder<ChunkStore>[] sectionHolders;

   public ChunkColumn() {
   }

   public ChunkColumn(@Nullable Holder<ChunkStore>[] sectionHolders) {
      this.sectionHolders = sectionHolders;
   }

   @Nonnull
   public static ComponentType<ChunkStore, ChunkColumn> getComponentType() {
      return ChunkStore.CHUNK_COLUMN;
   }

   /**
    * Returns the live array, not a copy, so writing its elements changes this column.
    */
   @Nullable
   public Holder<ChunkStore>[] getSectionHolders() {
      return this.sectionHolders;
   }

   /**
    * The array is kept without copying; null clears the column's holders.
    */
   public void putSectionHolders(@Nullable Holder<ChunkStore>[] sectionHolders) {
      this.sectionHolders = sectionHolders;
   }

   @Nonnull
   @Override
   @SuppressWarnings("unchecked")
   public ChunkColumn clone() {
      if (this.sectionHolders == null) {
         return new ChunkColumn();
      } else {
         // Keeps the length and the null slots so positions by section y stay the same, and clones
         // each holder so the copy shares no holder with this column.
         Holder<ChunkStore>[] copy = new Holder[this.sectionHolders.length];
         for (int i = 0; i < copy.length; i++) {
            copy[i] = this.sectionHolders[i] == null ? null : this.sectionHolders[i].clone();
         }

         return new ChunkColumn(copy);
      }
   }
}
