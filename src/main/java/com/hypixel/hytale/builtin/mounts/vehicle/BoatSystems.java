/*
 * Moves boats that have no driver vertically each tick. The chain is: decay the roll, sample fluid
 * under the hull centre, then set vertical speed from a buoyancy spring, from gravity with fluid
 * drag, or from plain item gravity. It then sweeps the hull's collision boxes along the vertical
 * move and clips it at the first hard block. Horizontal velocity is cleared once vertical physics
 * runs. A boat whose column is not loaded is left as it is.
 */
package com.hypixel.hytale.builtin.mounts.vehicle;

import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.builtin.mounts.interactions.SpawnBoatInteraction;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.modules.collision.BlockCollisionData;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemPrePhysicsSystem;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class BoatSystems {
   public static class IdlePhysics extends EntityTickingSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, Velocity> velocityComponentType;
      @Nonnull
      private final ComponentType<EntityStore, TransformComponent> transformComponentType;
      @Nonnull
      private final ComponentType<EntityStore, BoundingBox> boundingBoxComponentType;
      @Nonnull
      private final ComponentType<EntityStore, MountedByComponent> mountedByComponentType;
      @Nonnull
      private final ComponentType<EntityStore, MountedComponent> mountedComponentType;
      @Nonnull
      private final Query<EntityStore> query;

      public IdlePhysics(
         @Nonnull ComponentType<EntityStore, BoatComponent> boatComponentType,
         @Nonnull ComponentType<EntityStore, Velocity> velocityComponentType,
         @Nonnull ComponentType<EntityStore, TransformComponent> transformComponentType,
         @Nonnull ComponentType<EntityStore, BoundingBox> boundingBoxComponentType,
         @Nonnull ComponentType<EntityStore, MountedByComponent> mountedByComponentType,
         @Nonnull ComponentType<EntityStore, MountedComponent> mountedComponentType
      ) {
         this.velocityComponentType = velocityComponentType;
         this.transformComponentType = transformComponentType;
         this.boundingBoxComponentType = boundingBoxComponentType;
         this.mountedByComponentType = mountedByComponentType;
         this.mountedComponentType = mountedComponentType;
         // MountedByComponent is not part of the query, so tick reads it per entity and it may be
         // null.
         this.query = Query.and(boatComponentType, velocityComponentType, transformComponentType, boundingBoxComponentType);
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.query;
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Velocity velocityComponent = archetypeChunk.getComponent(index, this.velocityComponentType);

         assert velocityComponent != null;

         MountedByComponent mountedByComponent = archetypeChunk.getComponent(index, this.mountedByComponentType);
         // With a driver aboard, this system zeroes velocity and skips roll decay and float
         // physics entirely.
         if (mountedByComponent != null && this.hasDriver(mountedByComponent, commandBuffer)) {
            velocityComponent.setZero();
            return;
         }

         TransformComponent transformComponent = archetypeChunk.getComponent(index, this.transformComponentType);

         assert transformComponent != null;

         Rotation3f rotation = transformComponent.getRotation();
         // Exponential decay toward zero roll: at dt 0.05 the factor is exp(-0.6), about 0.55, so
         // roll roughly halves each such tick.
         rotation.setRoll(rotation.roll() * (float)Math.exp(-BoatConstants.ROLL_SMOOTHING_RATE * dt));
         BoundingBox boundingBoxComponent = archetypeChunk.getComponent(index, this.boundingBoxComponentType);

         assert boundingBoxComponent != null;

         Vector3d position = transformComponent.getPosition();
         Box hull = boundingBoxComponent.getBoundingBox();
         // Hull centre in XZ, rotated by yaw minus PI into a world offset, so the sampled column
         // lies under the hull's middle rather than under the entity origin.
         Vector3d hullCenter = new Vector3d((hull.min.x + hull.max.x) * 0.5, 0.0, (hull.min.z + hull.max.z) * 0.5)
            .rotateY(transformComponent.getRotation().yaw() - Math.PI);
         int x = MathUtil.floor(position.x + hullCenter.x);
         int z = MathUtil.floor(position.z + hullCenter.z);
         double bottomY = position.y + hull.min.y;
         SectionReader reader = new SectionReader(store.getExternalData().getWorld().getChunkStore());
         // Stops early when the hull-bottom block is not loaded, leaving velocity unchanged.
         if (!reader.hasStorageInMemory(x, MathUtil.floor(bottomY), z)) {
            return;
         }

         PhysicsValues physicsValues = EntityUtils.getPhysicsValues(archetypeChunk.getReferenceTo(index), commandBuffer);
         updateVerticalVelocity(reader, velocityComponent, physicsValues, hull, position, dt, x, z, bottomY);
         double velocityY = velocityComponent.getY();
         double moveY = velocityY * dt;
         // When there is no vertical move, or the target block is not loaded, horizontal speed is
         // dropped, vertical speed is kept and the position does not change.
         if (moveY == 0.0 || !reader.hasStorageInMemory(x, MathUtil.floor(bottomY + moveY), z)) {
            velocityComponent.set(0.0, velocityY, 0.0);
            return;
         }

         Vector3d move = new Vector3d(0.0, moveY, 0.0);
         CollisionResult result = new CollisionResult();
         result.getConfig().setCollideWithDamageBlocks(false);
         // Overlaps are only computed for downward moves.
         result.getMovingBoxBoxCollision().setComputeOverlaps(moveY < 0.0);
         double moveFraction = 1.0;

         // Each hull box is swept separately, and moveFraction keeps the smallest collisionStart,
         // so the whole boat stops at the earliest contact of any box.
         for (Box box : SpawnBoatInteraction.getHullCollisionBoxes(hull, transformComponent.getRotation().yaw())) {
            // Only blocks that isHardBlock accepts can stop the boat.
            result.getConfig().extraBlockCollisionFilter = config -> SpawnBoatInteraction.isHardBlock(config.blockType);
            CollisionModule.findCollisions(box, position, move, true, result, commandBuffer);
            BlockCollisionData collision = result.getFirstBlockCollision();
            if (collision != null) {
               moveFraction = Math.min(moveFraction, collision.collisionStart);
            }
         }

         position.add(0.0, moveY * moveFraction, 0.0);
         // A clipped move also clears vertical speed. For example, moveY -0.5 with collisionStart
         // 0.4 moves the boat down 0.2 and sets its speed to 0.
         velocityComponent.set(0.0, moveFraction < 1.0 ? 0.0 : velocityY, 0.0);
      }

      /**
       * Returns true as soon as any passenger has a MountedComponent that is not flagged as
       * passenger. Passengers without that component are ignored.
       */
      private boolean hasDriver(
         @Nonnull MountedByComponent mountedByComponent, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         for (Ref<EntityStore> passenger : mountedByComponent.getPassengers()) {
            MountedComponent mountedComponent = commandBuffer.getComponent(passenger, this.mountedComponentType);
            if (mountedComponent != null && !mountedComponent.isPassenger()) {
               return true;
            }
         }

         return false;
      }

      private static void updateVerticalVelocity(
         @Nonnull SectionReader reader,
         @Nonnull Velocity velocity,
         @Nonnull PhysicsValues physicsValues,
         @Nonnull Box hull,
         @Nonnull Vector3d position,
         float dt,
         int x,
         int z,
         double bottomY
      ) {
         // Probes 0.1 below the hull bottom first, then 0.1 above it if no fluid is found there.
         // For example, bottomY 64.05 probes block 63, then block 64.
         int probeY = MathUtil.floor(bottomY - BoatConstants.SURFACE_PROBE_DEPTH);
         if (getFluidKind(reader, x, probeY, z) == IdlePhysics.FluidKind.NONE) {
            probeY = MathUtil.floor(bottomY + BoatConstants.SURFACE_PROBE_DEPTH);
         }

         IdlePhysics.FluidKind fluidKind = getFluidKind(reader, x, probeY, z);
         if (fluidKind.isClimbable()) {
            int topY = probeY;

            // Climbs through stacked SOURCE or PARTIAL blocks to find the top fluid block,
            // stopping once topY passes bottomY plus 1.
            while (getFluidKind(reader, x, topY + 1, z).isClimbable() && topY <= bottomY + 1.0) {
               topY++;
            }

            // Surface height is the block y plus its fill fraction, so a half-filled block at y 63
            // gives 63.5.
            double surfaceY = topY + getFillHeight(reader, x, topY, z);
            // The spring acts only when the surface lies in the range from just below the hull
            // bottom up to the step-up height above it. Otherwise the switch below handles the
            // fluid.
            if (surfaceY <= bottomY + BoatConstants.MAX_STEP_UP_HEIGHT + BoatConstants.SURFACE_PROBE_DEPTH && surfaceY > bottomY - BoatConstants.SURFACE_PROBE_DEPTH) {
               // Zero when the hull bottom sits DRAFT below the surface. A surface at 64.0 with
               // bottomY 64.0 gives -0.26, so stiffness 200 yields -52, clamped to -32, and the
               // boat sinks.
               double displacement = surfaceY - BoatConstants.DRAFT - bottomY;
               double buoyancy = Math.clamp(displacement * BoatConstants.BUOYANCY_STIFFNESS, -32.0, 32.0);
               // Damped spring integrated explicitly: v += (k*x - c*v) * dt.
               velocity.setY(velocity.getY() + (buoyancy - BoatConstants.BUOYANCY_DAMPING * velocity.getY()) * dt);
               return;
            }
         }

         // Reached when no climbable fluid was found or the surface was out of range. SOURCE gets
         // gravity with drag plus a 64*dt upward push, FALLING gets gravity with drag only, and
         // NONE or out-of-range PARTIAL fall back to item gravity.
         switch (fluidKind) {
            case SOURCE:
               velocity.setY(applyGravityInFluid(velocity.getY(), dt) + 32.0 * dt * 2.0);
               break;
            case FALLING:
               velocity.setY(applyGravityInFluid(velocity.getY(), dt));
               break;
            default:
               ItemPrePhysicsSystem.applyGravity(dt, hull, physicsValues, position, velocity);
         }
      }

      private static double applyGravityInFluid(double velocityY, float dt) {
         // Applies gravity, then divides by a drag that grows with speed squared. At v 0 and dt
         // 0.05 this gives -1.6, drag 0.064, and a result of about -1.504.
         double newVelocity = velocityY - 32.0 * dt;
         double drag = 32.0 * dt * newVelocity * newVelocity / 64.0;
         return newVelocity / (1.0 + drag);
      }

      @Nonnull
      private static IdlePhysics.FluidKind getFluidKind(@Nonnull SectionReader reader, int x, int y, int z) {
         int fluidId = reader.getFluidId(x, y, z);
         // Fluid id 0 means the block holds no fluid.
         if (fluidId == 0) {
            return IdlePhysics.FluidKind.NONE;
         } else {
            Fluid fluid = Fluid.getAssetMap().getAsset(fluidId);
            // Fluids missing from the asset map, or with FX index 0, count as no fluid.
            if (fluid != null && fluid.getFluidFXIndex() != 0) {
               // A fluid whose max level is at most 1 is always SOURCE. For multi-level fluids, a
               // full level counts as FALLING and anything lower as PARTIAL.
               if (fluid.getMaxFluidLevel() <= 1) {
                  return IdlePhysics.FluidKind.SOURCE;
               } else {
                  return reader.getFluidLevel(x, y, z) >= fluid.getMaxFluidLevel() ? IdlePhysics.FluidKind.FALLING : IdlePhysics.FluidKind.PARTIAL;
               }
            } else {
               return IdlePhysics.FluidKind.NONE;
            }
         }
      }

      private static double getFillHeight(@Nonnull SectionReader reader, int x, int y, int z) {
         Fluid fluid = Fluid.getAssetMap().getAsset(reader.getFluidId(x, y, z));
         // The fill fraction is level divided by max, clamped to 0..1. A missing fluid or a max of
         // 0 or less is treated as a full block.
         return fluid != null && fluid.getMaxFluidLevel() > 0
            ? Math.clamp((double)reader.getFluidLevel(x, y, z) / fluid.getMaxFluidLevel(), 0.0, 1.0)
            : 1.0;
      }

      private static enum FluidKind {
         NONE,
         SOURCE,
         PARTIAL,
         FALLING;

         /**
          * FALLING and NONE are excluded, so the surface climb and the buoyancy spring skip them.
          */
         private boolean isClimbable() {
            return this == SOURCE || this == PARTIAL;
         }
      }
   }
}
