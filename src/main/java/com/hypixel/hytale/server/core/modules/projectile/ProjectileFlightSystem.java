/*
 * Each tick moves one projectile. A box sweep along velocity times dt first finds the first solid
 * block, unless the projectile is spectral. The hit sphere is then swept over that shortened path
 * against every entity with a bounding box and transform. Each hit goes onto the exclusion list
 * and starts the ProjectileHit chain. Pierce state then advances from the new position, and any
 * ending adds a despawn stamped with the current time.
 */
package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.collision.BlockCollisionData;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.modules.collision.SweptSphereMath;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.ProjectilePassthrough;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.component.HitSphere;
import com.hypixel.hytale.server.core.modules.projectile.component.PierceProjectile;
import com.hypixel.hytale.server.core.modules.projectile.component.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.projectile.component.ProjectileHitExclusions;
import com.hypixel.hytale.server.core.modules.projectile.component.SpectralProjectile;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * Flies each projectile by its velocity. Its hit sphere hits each entity whose bounding box it
 * meets once (not its caster, its exclusions or an entity projectiles fly through), running the
 * config's hit root on the projectile's manager on behalf of the caster against that entity. A
 * projectile without pierce ends at its first hit, one that is not spectral at a solid block, and
 * a piercing one at its distance or the end of its lifetime.
 */
public class ProjectileFlightSystem extends EntityTickingSystem<EntityStore> {
   @Nonnull
   @Override
   public Set<Dependency<EntityStore>> getDependencies() {
      // The chains a hit starts then run in the same tick, while the projectile is still there.
      return Set.of(new SystemDependency<>(Order.BEFORE, InteractionManager.TickSystem.class));
   }

   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      // Only entities with all of these are flown; PierceProjectile and SpectralProjectile are
      // optional and looked up per entity inside tick.
      return Query.and(
         ProjectileComponent.getComponentType(),
         TransformComponent.getComponentType(),
         Velocity.getComponentType(),
         HitSphere.getComponentType(),
         ProjectileHitExclusions.getComponentType(),
         InteractionModule.get().getInteractionManagerComponent()
      );
   }

   @Override
   public void tick(
      float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      ProjectileComponent projectile = archetypeChunk.getComponent(index, ProjectileComponent.getComponentType());
      HitSphere hitSphere = archetypeChunk.getComponent(index, HitSphere.getComponentType());
      List<Ref<EntityStore>> excluded = archetypeChunk.getComponent(index, ProjectileHitExclusions.getComponentType()).getExcluded();
      // Null when the projectile has no pierce component, which selects the stop-at-first-hit path
      // below.
      PierceProjectile pierce = archetypeChunk.getComponent(index, PierceProjectile.getComponentType());
      Vector3d position = archetypeChunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
      // Built from a copy of the velocity, so scaling it by dt and later by fraction leaves the
      // stored velocity alone. Example: velocity (0, 0, 20) and dt 0.05 give a move of (0, 0, 1).
      Vector3d move = new Vector3d(archetypeChunk.getComponent(index, Velocity.getComponentType()).getVelocity()).mul(dt);
      // The share of the move flown this tick: up to the first solid block its position runs into.
      double fraction = 1.0;
      boolean ended = false;
      // Spectral projectiles skip the block test and keep the full move.
      if (!archetypeChunk.getArchetype().contains(SpectralProjectile.getComponentType())) {
         CollisionResult result = new CollisionResult();
         CollisionModule.findCollisions(new Box(), position, move, true, result, commandBuffer);
         BlockCollisionData block = result.getFirstBlockCollision();
         if (block != null) {
            // Example: a block met at 0.4 of a 2-block move cuts the flight to 0.8 blocks.
            fraction = block.collisionStart;
            ended = true;
         }
      }

      // The sphere starts at the position plus its offset and sweeps only as far as the block, so
      // entities beyond it are not met.
      Vector3d center = new Vector3d(position).add(hitSphere.getCenterOffset());
      Vector3d sweep = new Vector3d(move).mul(fraction);
      List<Ref<EntityStore>> hits = new ArrayList<>();
      // Without pierce only the entity met first along the sweep is hit, and the flight stops there.
      double[] firstHit = {1.0};
      // Reused for every test; the code takes its x as the share of the sweep where the sphere
      // first touches a box.
      Vector2d minMax = new Vector2d();
      // Tests every entity in the store that has both components; the query does not narrow by
      // distance.
      store.forEachChunk(Query.and(BoundingBox.getComponentType(), TransformComponent.getComponentType()), (chunk, buffer) -> {
         for (int i = 0; i < chunk.size(); i++) {
            Ref<EntityStore> target = chunk.getReferenceTo(i);
            Box box = chunk.getComponent(i, BoundingBox.getComponentType()).getBoundingBox();
            Vector3d at = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition();
            // A null box is skipped before the swept test. Without pierce, a later entry than the
            // best so far is rejected, and a tie replaces the earlier entity, so the list never
            // holds more than one.
            if (box != null
               && !target.equals(projectile.getCasterRef())
               && !excluded.contains(target)
               && !chunk.getArchetype().contains(ProjectilePassthrough.getComponentType())
               && SweptSphereMath.intersectSweptSphereAABB(center, sweep, hitSphere.getRadius(), at.x, at.y, at.z, box, minMax)
               && (pierce != null || minMax.x <= firstHit[0])) {
               if (pierce == null) {
                  hits.clear();
                  firstHit[0] = minMax.x;
               }

               hits.add(target);
            }
         }
      });
      // firstHit is a share of the already shortened sweep, so the two multiply. Example: a block
      // at 0.5 and an entity at 0.4 give 0.5 × 0.4 = 0.2 of the move.
      if (pierce == null && !hits.isEmpty()) {
         fraction *= firstHit[0];
         ended = true;
      }

      // move is scaled in place here and is not read afterwards.
      position.add(move.mul(fraction));
      if (!hits.isEmpty()) {
         InteractionManager manager = archetypeChunk.getComponent(index, InteractionModule.get().getInteractionManagerComponent());
         // If no asset is found, root is null: the hits are still excluded and still end a
         // non-piercing flight, but no chain starts.
         RootInteraction root = RootInteraction.getAssetMap()
            .getAsset(RootInteraction.getRootInteractionIdOrUnknown(projectile.getConfig().getInteractions().get(InteractionType.ProjectileHit)));

         for (Ref<EntityStore> target : hits) {
            // Excluded first, so a piercing projectile still inside the target on the next tick
            // does not hit it again.
            excluded.add(target);
            if (root != null) {
               manager.startChain(InteractionType.ProjectileHit, root, projectile.getCasterRef(), target, null, null);
            }
         }
      }

      // Runs after the hits, so the hits of the tick that uses up the pierce still start their
      // chains.
      if (pierce != null && pierce.tick(dt, position)) {
         ended = true;
      }

      // Ended by a despawn due now rather than removed, so the chains its hits started run first;
      // the despawn removes it on the next tick.
      if (ended) {
         // Queued through the command buffer, so the despawn appears only when the buffer is
         // applied.
         commandBuffer.putComponent(
            archetypeChunk.getReferenceTo(index), DespawnComponent.getComponentType(), new DespawnComponent(store.getResource(TimeResource.getResourceType()).getNow())
         );
      }
   }
}
