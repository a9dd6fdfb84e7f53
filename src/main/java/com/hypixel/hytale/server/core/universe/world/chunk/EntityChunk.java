/*
 * Has no fields. The codec builds an empty instance and clone returns a fresh one, so only whether
 * a column carries this component matters.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * The column-wide entity data of old saves, before entities were kept per section. Its presence marks a column saved in the old column layout, which is rewritten in the current one.
 */
public class EntityChunk implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<EntityChunk> CODEC = BuilderCodec.builder(EntityChunk.class, EntityChunk::new).build();

   @Nonnull
   public static ComponentType<ChunkStore, EntityChunk> getComponentType() {
      return ChunkStore.ENTITY_CHUNK;
   }

   @Nonnull
   @Override
   public EntityChunk clone() {
      // With no state to copy, a new instance is a full copy.
      return new EntityChunk();
   }
}
