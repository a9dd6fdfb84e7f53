/*
 * Holds per-entity mass, drag coefficient and gravity direction, read through CODEC's three keys.
 * Nothing can change them after decoding, and clone copies all three fields.
 */
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * How an entity falls: its mass, its air drag coefficient and whether gravity pulls it up instead of down.
 */
public class PhysicsValues implements Component<EntityStore> {
   /**
    * The setters assign straight into the fields, so any value, including a zero or negative mass,
    * is accepted.
    */
   public static final BuilderCodec<PhysicsValues> CODEC = BuilderCodec.builder(PhysicsValues.class, PhysicsValues::new)
      .append(new KeyedCodec<>("Mass", Codec.DOUBLE), (values, d) -> values.mass = d, values -> values.mass)
      .add()
      .append(new KeyedCodec<>("DragCoefficient", Codec.DOUBLE), (values, d) -> values.dragCoefficient = d, values -> values.dragCoefficient)
      .add()
      .append(new KeyedCodec<>("InvertedGravity", Codec.BOOLEAN), (values, b) -> values.invertedGravity = b, values -> values.invertedGravity)
      .add()
      .build();
   /** The values of an entity that has none of its own. */
   @Nonnull
   public static final PhysicsValues DEFAULT = new PhysicsValues();
   /**
    * Defaults every new instance starts with, DEFAULT included: mass 1.0, drag coefficient 0.5,
    * gravity not inverted.
    */
   private double mass = 1.0;
   private double dragCoefficient = 0.5;
   private boolean invertedGravity;

   @Nonnull
   public static ComponentType<EntityStore, PhysicsValues> getComponentType() {
      // Works only once PhysicsModule has been constructed and set up.
      return PhysicsModule.get().getPhysicsValuesComponentType();
   }

   public double getMass() {
      return this.mass;
   }

   public double getDragCoefficient() {
      return this.dragCoefficient;
   }

   public boolean isInvertedGravity() {
      return this.invertedGravity;
   }

   @Nonnull
   @Override
   public PhysicsValues clone() {
      // Copies all three fields into a new instance; a field added to the class must also be
      // copied here.
      PhysicsValues copy = new PhysicsValues();
      copy.mass = this.mass;
      copy.dragCoefficient = this.dragCoefficient;
      copy.invertedGravity = this.invertedGravity;
      return copy;
   }
}
