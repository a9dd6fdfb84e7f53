/*
 * Holds per-entity boat state: a hit counter, the time of the last hit (null until set), and the
 * item id the boat was made from. CODEC persists only the source item, and clone copies only the
 * source item, so hit state starts fresh on load or copy.
 */
package com.hypixel.hytale.builtin.mounts.vehicle;

import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class BoatComponent implements Component<EntityStore> {
   /**
    * Looks the type up through the MountPlugin singleton, so the plugin instance must exist before
    * this is called.
    */
   public static ComponentType<EntityStore, BoatComponent> getComponentType() {
      return MountPlugin.getInstance().getBoatComponentComponentType();
   }

   /**
    * Only the SourceItem key is encoded and decoded, so numberOfHits and lastHit are not saved.
    */
   public static final BuilderCodec<BoatComponent> CODEC = BuilderCodec.builder(BoatComponent.class, BoatComponent::new)
      .append(new KeyedCodec<>("SourceItem", Codec.STRING), (o, v) -> o.sourceItem = v, o -> o.sourceItem)
      .add()
      .build();
   private int numberOfHits = 0;
   @Nullable
   private Instant lastHit;
   private String sourceItem = "Vehicle_Wood_Boat";

   /**
    * Used by CODEC as the factory, so fields start at their declared defaults before decoding.
    */
   private BoatComponent() {
   }

   public BoatComponent(String sourceItem) {
      this.sourceItem = sourceItem;
   }

   public int getNumberOfHits() {
      return this.numberOfHits;
   }

   public void setNumberOfHits(int numberOfHits) {
      this.numberOfHits = numberOfHits;
   }

   @Nullable
   public Instant getLastHit() {
      return this.lastHit;
   }

   public void setLastHit(@Nullable Instant lastHit) {
      this.lastHit = lastHit;
   }

   public String getSourceItem() {
      return this.sourceItem;
   }

   public void setSourceItem(String sourceItem) {
      this.sourceItem = sourceItem;
   }

   @NullableDecl
   @Override
   public Component<EntityStore> clone() {
      // Carries over only sourceItem, so the copy has zero hits and a null last hit.
      return new BoatComponent(this.sourceItem);
   }
}
