/*
 * Answers what an entity is aiming at. getLook builds an eye position and rotation from the
 * entity's components. The ray methods then march a point along that ray, or along a given one, in
 * fixed STEP increments and stop at the first hit. Block ids come through blockAt, and fluid ids
 * come from the section's FluidSection. getAllEntitiesInBox scans every entity chunk that has a
 * transform. Nothing is cached, so each call reads the current stores.
 */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * What an entity looks at: its look (position and head rotation), the first block along it, and the entities inside
 * a box.
 */
public final class TargetUtil {
   /** Ray steps, in blocks. */
   private static final double STEP = 0.05;

   private TargetUtil() {
   }

   /**
    * From the entity's eyes (its model's eye height above its position), turned as its head (its body without a head
    * rotation); null without a position.
    */
   @Nullable
   public static Transform getLook(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
      TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
      if (transform == null) {
         return null;
      } else {
         HeadRotation head = accessor.getComponent(ref, HeadRotation.getComponentType());
         // Entities without a HeadRotation aim with their body rotation.
         Rotation3f rotation = head != null ? head.getRotation() : transform.getRotation();
         // The position is copied before the eye height is added, so the component's own vector is
         // not moved.
         return new Transform(new Vector3d(transform.getPosition()).add(0.0, ModelComponent.getEyeHeight(ref, accessor), 0.0), rotation);
      }
   }

   /**
    * The first non-air block along the look within {@code maxDistance}, or null.
    */
   @Nullable
   public static Vector3i getTargetBlock(@Nonnull Ref<EntityStore> ref, double maxDistance, @Nonnull ComponentAccessor<EntityStore> accessor) {
      Vector3d hit = getTargetLocation(ref, maxDistance, accessor);
      // floor rather than a cast: a hit at x -0.3 is in block -1, where (int) would give 0.
      return hit == null ? null : new Vector3i((int)Math.floor(hit.x), (int)Math.floor(hit.y), (int)Math.floor(hit.z));
   }

   /**
    * Where the look first enters a non-air block within {@code range}, or null.
    */
   @Nullable
   public static Vector3d getTargetLocation(@Nonnull Ref<EntityStore> ref, double range, @Nonnull ComponentAccessor<EntityStore> accessor) {
      Transform look = getLook(ref, accessor);
      if (look == null) {
         return null;
      } else {
         ChunkStore chunkStore = accessor.getExternalData().getWorld().getChunkStore();
         Vector3d origin = look.getPosition();
         Vector3d direction = look.getDirection();

         // Samples every 0.05 blocks from the eye, about 100 points for a range of 5. The returned
         // point is the first sample inside a block, at most one step past its surface.
         for (double d = 0.0; d <= range; d += STEP) {
            // Scales a copy of direction, so the same direction is reused unchanged at every step.
            Vector3d point = new Vector3d(direction).mul(d).add(origin);
            // Any non-zero id counts as a hit. Unloaded sections read as 0, so the ray passes
            // through them as if they were air.
            if (blockAt(chunkStore, (int)Math.floor(point.x), (int)Math.floor(point.y), (int)Math.floor(point.z)) != 0) {
               return point;
            }
         }

         return null;
      }
   }

   /**
    * The first block along the ray from (x, y, z) in direction (dx, dy, dz) within {@code maxDistance} whose block
    * and fluid ids the predicate accepts, or null.
    */
   @Nullable
   public static Vector3i getTargetBlock(
      @Nonnull ChunkStore chunkStore, @Nonnull TargetUtil.BlockPredicate predicate, double x, double y, double z, double dx, double dy, double dz, double maxDistance
   ) {
      // Normalizing makes d a distance in blocks whatever the length of (dx, dy, dz).
      Vector3d direction = new Vector3d(dx, dy, dz).normalize();

      for (double d = 0.0; d <= maxDistance; d += STEP) {
         int bx = (int)Math.floor(x + direction.x * d);
         int by = (int)Math.floor(y + direction.y * d);
         int bz = (int)Math.floor(z + direction.z * d);
         Ref<ChunkStore> section = chunkStore.getChunkSectionReferenceAtBlock(bx, by, bz);
         // Without a loaded fluid section the fluid id is 0.
         FluidSection fluids = section == null || !section.isValid() ? null : chunkStore.getStore().getComponentConcurrent(section, FluidSection.getComponentType());
         // The predicate also sees block 0 for unloaded sections, so it decides for itself whether
         // air stops the ray. Consecutive samples often fall in the same cell, so the same cell
         // can be tested several times.
         if (predicate.test(blockAt(chunkStore, bx, by, bz), fluids == null ? 0 : fluids.getFluidId(bx, by, bz))) {
            // Returns the cell that passed, not the sample point.
            return new Vector3i(bx, by, bz);
         }
      }

      return null;
   }

   /**
    * Unloaded or invalid sections read as 0, the same as air, so callers never have to handle
    * null.
    */
   private static int blockAt(@Nonnull ChunkStore chunkStore, int x, int y, int z) {
      Ref<ChunkStore> section = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      BlockSection blocks = section == null || !section.isValid() ? null : chunkStore.getStore().getComponentConcurrent(section, BlockSection.getComponentType());
      return blocks == null ? 0 : blocks.get(x, y, z);
   }

   /**
    * Every entity whose position lies in the box (bounds included).
    */
   @Nonnull
   public static List<Ref<EntityStore>> getAllEntitiesInBox(@Nonnull Vector3d min, @Nonnull Vector3d max, @Nonnull ComponentAccessor<EntityStore> accessor) {
      List<Ref<EntityStore>> found = new ArrayList<>();
      // Visits every entity chunk with a TransformComponent in the whole store, so the cost grows
      // with the number of entities, not with the size of the box.
      accessor.getExternalData().getStore().forEachChunk(TransformComponent.getComponentType(), (chunk, buffer) -> {
         for (int i = 0; i < chunk.size(); i++) {
            Vector3d p = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition();
            // Both bounds are inclusive. min must not exceed max on any axis, or nothing matches.
            if (p.x >= min.x && p.y >= min.y && p.z >= min.z && p.x <= max.x && p.y <= max.y && p.z <= max.z) {
               found.add(chunk.getReferenceTo(i));
            }
         }
      });
      return found;
   }

   /**
    * A test on the block id and fluid id at a position.
    */
   @FunctionalInterface
   public interface BlockPredicate {
      boolean test(int blockId, int fluidId);
   }
}
