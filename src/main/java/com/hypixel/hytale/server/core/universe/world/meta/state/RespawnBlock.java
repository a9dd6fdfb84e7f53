/*
 * A chunk-store component recording which player owns a respawn block, saved as a UUID string
 * under the key "Owner". Null means the block has no owner, and the setter accepts null to clear
 * the owner.
 */
package com.hypixel.hytale.server.core.universe.world.meta.state;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The block entity of a block players respawn at (a bed): the player it belongs to, if any.
 */
public class RespawnBlock implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<RespawnBlock> CODEC = BuilderCodec.builder(RespawnBlock.class, RespawnBlock::new)
      .append(new KeyedCodec<>("Owner", Codec.UUID_STRING), (o, v) -> o.ownerUUID = v, o -> o.ownerUUID)
      .add()
      .build();
   /**
    * Stays null until it is set or decoded; the codec writes it back out under "Owner".
    */
   @Nullable
   private UUID ownerUUID;

   @Nonnull
   public static ComponentType<ChunkStore, RespawnBlock> getComponentType() {
      return ChunkStore.RESPAWN_BLOCK;
   }

   @Nullable
   public UUID getOwnerUUID() {
      return this.ownerUUID;
   }

   public void setOwnerUUID(@Nullable UUID ownerUUID) {
      this.ownerUUID = ownerUUID;
   }

   @Nonnull
   @Override
   public RespawnBlock clone() {
      RespawnBlock copy = new RespawnBlock();
      // UUID is immutable, so sharing the same value gives the copy its own owner.
      copy.ownerUUID = this.ownerUUID;
      return copy;
   }
}
