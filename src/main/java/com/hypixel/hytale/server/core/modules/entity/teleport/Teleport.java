/*
 * Queues a move of an entity by adding this component. TeleportSystem, which ticks entities that
 * also have a transform, copies the position, applies the body rotation and, when both sides have
 * one, the head rotation, then removes the component through the command buffer. Position and
 * rotations are copied on the way in, so the caller may reuse its objects.
 */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A pending move of its entity: on the next tick the entity is placed at the destination and the
 * component is removed. A NaN rotation component keeps the entity's current one.
 */
public class Teleport implements Component<EntityStore> {
   @Nonnull
   private final Vector3d position;
   @Nonnull
   private final Rotation3f rotation;
   @Nullable
   private Rotation3f headRotation;

   @Nonnull
   public static ComponentType<EntityStore, Teleport> getComponentType() {
      return EntityModule.get().getTeleportComponentType();
   }

   private Teleport(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
      this.position = new Vector3d(position);
      this.rotation = new Rotation3f(rotation);
   }

   @Nonnull
   public static Teleport createForPlayer(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
      return new Teleport(position, rotation);
   }

   @Nonnull
   public Teleport setHeadRotation(@Nonnull Rotation3f headRotation) {
      // Returns this, so the call can be chained onto createForPlayer.
      this.headRotation = new Rotation3f(headRotation);
      return this;
   }

   @Nonnull
   @Override
   public Teleport clone() {
      // The constructor copies position and rotation again; the head rotation is passed on as the
      // same object.
      Teleport copy = new Teleport(this.position, this.rotation);
      copy.headRotation = this.headRotation;
      return copy;
   }

   /**
    * Each component of from that is NaN leaves that component of to as it was. For example, from
    * (NaN, 1.5, NaN) sets only the yaw, to 1.5.
    */
   private static void apply(@Nonnull Rotation3f from, @Nonnull Rotation3f to) {
      // Rotation3f has no pitch setter, so the pitch is turned by the difference.
      if (!Float.isNaN(from.pitch())) {
         // The pitch difference is in radians and is converted to degrees for addRotationOnAxis.
         to.addRotationOnAxis(Axis.X, (float)Math.toDegrees(from.pitch() - to.pitch()));
      }

      if (!Float.isNaN(from.yaw())) {
         to.setYaw(from.yaw());
      }

      if (!Float.isNaN(from.roll())) {
         to.setRoll(from.roll());
      }
   }

   /**
    * Carries out pending teleports.
    */
   public static class TeleportSystem extends EntityTickingSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return Query.and(Teleport.getComponentType(), TransformComponent.getComponentType());
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Teleport teleport = archetypeChunk.getComponent(index, Teleport.getComponentType());
         TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
         // set copies the values into the transform's own vector, so the entity keeps its vector
         // and the teleport's vector stays separate.
         transform.getPosition().set(teleport.position);
         apply(teleport.rotation, transform.getRotation());
         HeadRotation head = archetypeChunk.getComponent(index, HeadRotation.getComponentType());
         // A head rotation is applied only when one was set and the entity has a HeadRotation;
         // otherwise it is dropped.
         if (teleport.headRotation != null && head != null) {
            apply(teleport.headRotation, head.getRotation());
         }

         // Removal goes through the command buffer, so it happens after this pass, and the entity
         // does not match on the next tick unless a new Teleport is added.
         commandBuffer.removeComponent(archetypeChunk.getReferenceTo(index), Teleport.getComponentType());
      }
   }
}
