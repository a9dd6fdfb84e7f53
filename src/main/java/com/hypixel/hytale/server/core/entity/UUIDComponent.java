/*
 * Gives each entity a UUID that survives saving: the codec writes it as a string under the key
 * "UUID" and sets it back on load.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The persistent identity of an entity; a new component gets a random UUID.
 */
public class UUIDComponent implements Component<EntityStore> {
   public static final BuilderCodec<UUIDComponent> CODEC = BuilderCodec.builder(UUIDComponent.class, UUIDComponent::new)
      .append(new KeyedCodec<>("UUID", Codec.UUID_STRING, true), (c, uuid) -> c.uuid = uuid, c -> c.uuid)
      .add()
      .build();
   @Nonnull
   private UUID uuid;

   @Nonnull
   public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
      return EntityModule.get().getUuidComponentType();
   }

   /**
    * The codec builds instances through this constructor, so a random UUID is made first and then
    * replaced by the decoded one when the key is read.
    */
   public UUIDComponent() {
      this(UUID.randomUUID());
   }

   public UUIDComponent(@Nonnull UUID uuid) {
      this.uuid = uuid;
   }

   @Nonnull
   public UUID getUuid() {
      return this.uuid;
   }

   @Nonnull
   @Override
   public UUIDComponent clone() {
      // The copy keeps the same UUID, so a cloned component names the same identity.
      return new UUIDComponent(this.uuid);
   }
}
