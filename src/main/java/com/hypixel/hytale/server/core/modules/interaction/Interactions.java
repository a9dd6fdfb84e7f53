/*
 * Holds, per entity, a map from interaction type to root interaction id together with an override
 * flag. CODEC fills both from asset data, getComponentType finds the registered component type
 * through InteractionModule, and clone gives an independent copy.
 */
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The root interactions an entity itself offers, by interaction type. With overrideAll set they
 * replace every interaction the entity would start otherwise, input actions included.
 */
public class Interactions implements Component<EntityStore> {
   /**
    * Decoding merges the read map into the component's existing map with putAll rather than
    * replacing it. An absent OverrideAll leaves the flag false.
    */
   public static final BuilderCodec<Interactions> CODEC = BuilderCodec.builder(Interactions.class, Interactions::new)
      .append(
         new KeyedCodec<>("Interactions", new EnumMapCodec<>(InteractionType.class, RootInteraction.CHILD_ASSET_CODEC)),
         (component, map) -> component.interactions.putAll(map),
         component -> component.interactions
      )
      .add()
      .append(new KeyedCodec<>("OverrideAll", Codec.BOOLEAN), (component, b) -> component.overrideAll = b, component -> component.overrideAll)
      .add()
      .build();
   @Nonnull
   private final Map<InteractionType, String> interactions = new EnumMap<>(InteractionType.class);
   private boolean overrideAll;

   public Interactions() {
   }

   public Interactions(@Nonnull Map<InteractionType, String> interactions) {
      this.interactions.putAll(interactions);
   }

   @Nonnull
   public static ComponentType<EntityStore, Interactions> getComponentType() {
      return InteractionModule.get().getInteractionsComponentType();
   }

   @Nonnull
   public Map<InteractionType, String> getInteractions() {
      // Returns the live map, not a copy, so changes made through it change this component.
      return this.interactions;
   }

   public boolean isOverrideAll() {
      return this.overrideAll;
   }

   @Nonnull
   @Override
   public Interactions clone() {
      // The map is copied entry by entry, so the clone and this component can be changed apart.
      // The values are Strings, which cannot change, so the two can share them.
      Interactions copy = new Interactions();
      copy.interactions.putAll(this.interactions);
      copy.overrideAll = this.overrideAll;
      return copy;
   }
}
