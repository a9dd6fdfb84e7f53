/*
 * Moves a player off a bed when their bed mount ends, and puts them on a nearby open spot rather
 * than where they lay. The system watches MountedComponent on player entities and acts only when
 * it is removed. If the removed mount used the Bed movement controller and no teleport, death or
 * spectating state is present, it gathers the bed's rotated hitbox and the player's model hitbox.
 * It then asks findExitPosition for a spot and queues a Teleport through the command buffer.
 * findExitPosition builds a ring of block cells around the bed, orders them by horizontal distance
 * from the sleep position, and returns the first cell that isSafeExit accepts.
 */
package com.hypixel.hytale.builtin.beds.sleep.systems.player;

import com.hypixel.hytale.builtin.mounts.BlockMountComponent;
import com.hypixel.hytale.builtin.mounts.MountSystems;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.collision.BoxBlockIntersectionEvaluator;
import com.hypixel.hytale.server.core.modules.collision.CollisionFilter;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;

public class FindBedExitSystem extends RefChangeSystem<EntityStore, MountedComponent> {
   private static final int BLOCKING_MATERIALS = 20;
   @Nonnull
   private static final CollisionFilter<BoxBlockIntersectionEvaluator, Void> ACCEPT_ALL_COLLISIONS = (v, i, evaluator, config) -> true;
   @Nonnull
   private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(new SystemDependency<>(Order.BEFORE, MountSystems.TrackedMounted.class));
   @Nonnull
   private final ComponentType<EntityStore, MountedComponent> mountedComponentType;
   @Nonnull
   private final Query<EntityStore> query;

   public FindBedExitSystem(@Nonnull ComponentType<EntityStore, MountedComponent> mountedComponentType) {
      this.mountedComponentType = mountedComponentType;
      // Limits the system to entities carrying both the mounted component and Player, so
      // non-player riders leaving a bed get no exit teleport.
      this.query = Query.and(mountedComponentType, Player.getComponentType());
   }

   @Nonnull
   public ComponentType<EntityStore, MountedComponent> componentType() {
      return this.mountedComponentType;
   }

   @Nonnull
   public Query<EntityStore> getQuery() {
      return this.query;
   }

   @Nonnull
   public Set<Dependency<EntityStore>> getDependencies() {
      return DEPENDENCIES;
   }

   /**
    * Adding or replacing a mount needs no exit handling; only onComponentRemoved acts.
    */
   @Override
   public void onComponentAdded(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull MountedComponent component,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
   }

   @Override
   public void onComponentSet(
      @Nonnull Ref<EntityStore> ref,
      @Nullable MountedComponent oldComponent,
      @Nonnull MountedComponent newComponent,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
   }

   @Override
   public void onComponentRemoved(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull MountedComponent component,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // Only bed mounts get an exit search; other mount kinds are left alone.
      if (component.getMovementControllerType() == MovementControllerType.Bed) {
         // Skipped when a Teleport is already pending or the entity is dead or spectating, so this
         // handler never queues a second teleport or moves such a player.
         if (commandBuffer.getComponent(ref, Teleport.getComponentType()) == null
            && commandBuffer.getComponent(ref, DeathComponent.getComponentType()) == null
            && commandBuffer.getComponent(ref, Spectating.getComponentType()) == null) {
            Ref<ChunkStore> bedRef = component.getMountedToBlock();
            // A missing or invalid block reference ends handling here; every early return below
            // likewise finishes without adding a Teleport.
            if (bedRef != null && bedRef.isValid()) {
               BlockMountComponent bedMountComponent = bedRef.getStore().getComponent(bedRef, BlockMountComponent.getComponentType());
               if (bedMountComponent == null) {
                  return;
               }

               BlockType bedBlockType = bedMountComponent.getExpectedBlockType();
               if (bedBlockType == null) {
                  return;
               }

               // The asset is looked up by the bed type's hitbox index; get(expectedRotation)
               // further down picks the box for how the bed was placed, so the ring follows the
               // bed's rotated footprint.
               BlockBoundingBoxes bedHitboxes = (BlockBoundingBoxes)BlockBoundingBoxes.getAssetMap().getAsset(bedBlockType.getHitboxTypeIndex());
               if (bedHitboxes == null) {
                  return;
               }

               TransformComponent transformComponent = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
               ModelComponent modelComponent = commandBuffer.getComponent(ref, ModelComponent.getComponentType());
               if (transformComponent == null || modelComponent == null) {
                  return;
               }

               Model model = modelComponent.getModel();
               // The model's bounding box is the hitbox tested at each candidate cell; with no
               // model or box there is nothing to test, so handling stops.
               Box standingHitbox = model != null ? model.getBoundingBox() : null;
               if (standingHitbox == null) {
                  return;
               }

               World world = store.getExternalData().getWorld();
               // The position still held by the transform during removal is the sleep position
               // that ranks the candidates.
               Vector3d exitPosition = findExitPosition(
                  world,
                  bedMountComponent.getBlockPos(),
                  bedHitboxes.get(bedMountComponent.getExpectedRotation()).getBoundingBox(),
                  standingHitbox,
                  transformComponent.getPosition()
               );
               // No candidate passed both checks, so no Teleport is added.
               if (exitPosition == null) {
                  return;
               }

               commandBuffer.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(exitPosition, Rotation3f.NaN));
            }
         }
      }
   }

   @Nullable
   private static Vector3d findExitPosition(
      @Nonnull World world,
      @Nonnull Vector3i bedPosition,
      @Nonnull Box bedHitbox,
      @Nonnull Box playerHitbox,
      @Nonnull Vector3dc sleepPosition
   ) {
      // Example: bed at (10, 64, 20) with hitbox min (0, 0, 0) and max (1, 0.5, 2) gives x 9..11
      // and z 19..22, one cell beyond each side of the footprint.
      int minX = bedPosition.x + (int)Math.floor(bedHitbox.min.x) - 1;
      int maxX = bedPosition.x + (int)Math.ceil(bedHitbox.max.x);
      int minZ = bedPosition.z + (int)Math.floor(bedHitbox.min.z) - 1;
      int maxZ = bedPosition.z + (int)Math.ceil(bedHitbox.max.z);
      ObjectArrayList<Vector3d> candidates = new ObjectArrayList();

      // Only the ring of cells surrounding the bed's footprint is considered
      for (int x = minX; x <= maxX; x++) {
         // Continuing the example, the 3 by 4 grid has 12 cells; the two interior ones (x 10, z 20
         // and 21) are dropped, leaving 10 candidates.
         for (int z = minZ; z <= maxZ; z++) {
            // Keeps only cells on the outer edge of the grid; each is centred on its block at the
            // bed's own y.
            if (x == minX || x == maxX || z == minZ || z == maxZ) {
               candidates.add(new Vector3d(x + 0.5, bedPosition.y, z + 0.5));
            }
         }
      }

      // Nearest horizontally to where the player slept comes first
      candidates.sort(
          Comparator.comparingDouble((Vector3d candidate) -> candidate.distanceSquared(sleepPosition.x(), candidate.y, sleepPosition.z()))
      );
      // One CollisionResult serves as scratch space for every validatePosition call on every
      // candidate.
      CollisionResult collisionResult = new CollisionResult();

      // The first candidate that passes wins; because the list is sorted, that is the passing cell
      // nearest the sleep position horizontally.
      for (Vector3d candidate : candidates) {
         if (isSafeExit(world, playerHitbox, candidate, collisionResult)) {
            return candidate;
         }
      }

      return null;
   }

   private static boolean isSafeExit(@Nonnull World world, @Nonnull Box playerHitbox, @Nonnull Vector3dc position, @Nonnull CollisionResult collisionResult) {
      CollisionModule collisionModule = CollisionModule.get();
      // First check: the player hitbox at the candidate, tested with the value 20 and the
      // accept-all filter, must not give -1.
      if (collisionModule.validatePosition(world, playerHitbox, position, 20, null, ACCEPT_ALL_COLLISIONS, collisionResult) != -1) {
         // The position must also be standing on solid ground
         int groundCode = collisionModule.validatePosition(world, playerHitbox, position, 4, null, ACCEPT_ALL_COLLISIONS, collisionResult);
         // Second check, with the value 4: the result must not be -1 and its lowest bit must be
         // set; failing either rejects the cell.
         return groundCode != -1 && (groundCode & 1) != 0;
      } else {
         return false;
      }
   }
}
