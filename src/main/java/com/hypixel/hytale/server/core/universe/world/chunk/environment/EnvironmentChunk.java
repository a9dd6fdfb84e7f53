/*
 * Has no fields. The codec builds an empty instance, clone returns a new one, and the type comes
 * from ChunkStore.ENVIRONMENT_CHUNK. Only whether a column has this component carries meaning.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.environment;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * The column-wide environment data of old saves, before environments were kept per section. Its presence marks a column saved in the old column layout, which is rewritten in the current one.
 */
public class EnvironmentChunk implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<EnvironmentChunk> CODEC = BuilderCodec.builder(EnvironmentChunk.class, EnvironmentChunk::new).build();

   @Nonnull
   public static ComponentType<ChunkStore, EnvironmentChunk> getComponentType() {
      return ChunkStore.ENVIRONMENT_CHUNK;
   }

   @Nonnull
   @Override
   public EnvironmentChunk clone() {
      // With no state to copy, a fresh instance is a full copy.
      return new EnvironmentChunk();
   }
}
