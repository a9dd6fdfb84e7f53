package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionSimulationHandler;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.component.GroundFollowProjectile;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.modules.projectile.component.PierceProjectile;
import com.hypixel.hytale.server.core.modules.projectile.component.ProjectileHitExclusions;
import com.hypixel.hytale.server.core.modules.projectile.component.SpectralProjectile;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/// Launches ability-declared projectiles from an [AbilityProjectileLaunchData]:
/// the cast's ImpactModifiers ride the projectile, and the spectral flag,
/// piercing/lifetime envelope, optional trail particles, Fork/Ricochet splits
/// and pitch handling are applied here once.
///
/// [#launch(Ref, CommandBuffer, AbilityProjectileLaunchData, Vector3d,
/// Vector3d, ObjectArrayList)] takes a pre-aimed origin/direction and an
/// optional set of already-hit entities, adopted as the projectile's hit
/// exclusions.
public final class AbilityProjectileLauncher {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /// How far the spawn searches straight down for the caster's ground.
   private static final int CASTER_GROUND_SEARCH = 4;

   private AbilityProjectileLauncher() {
   }

   /// Launches from the caster's eye along its look direction. Returns the
   /// spawned entity ref, or null on misconfiguration (unknown projectile
   /// config, non-finite or non-positive resolved scale) - already logged.
   public static Ref<EntityStore> launch(
      @Nonnull Ref<EntityStore> casterRef, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull AbilityProjectileLaunchData launch
   ) {
      Transform look = TargetUtil.getLook(casterRef, commandBuffer);
      Vector3d position = new Vector3d(look.getPosition());
      Vector3d direction = new Vector3d(look.getDirection());
      // Dropping y fires level with the ground. Looking straight down gives (0,-1,0), which
      // flattens to (0,0,0), so the full look direction is kept instead.
      if (launch.ignorePitch()) {
         direction.y = 0.0;
         if (direction.lengthSquared() < 1.0E-6) {
            // Looking straight up/down - fall back to the full look direction
            direction.set(look.getDirection());
         }
      }

      // Normalising after flattening restores unit length. For example, (0.6,0.8,0) flattens to
      // (0.6,0,0) and normalises to (1,0,0).
      direction.normalize();
      return launch(casterRef, commandBuffer, launch, position, direction, null);
   }

   /// Launches from the given position along the given direction. A non-null,
   /// non-empty `inheritedVisited` is copied into the projectile's
   /// ProjectileHitExclusions and handed on to its split. Returns null on
   /// misconfiguration - already logged.
   public static Ref<EntityStore> launch(
      @Nonnull Ref<EntityStore> casterRef,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull AbilityProjectileLaunchData launch,
      @Nonnull Vector3d position,
      @Nonnull Vector3d direction,
      @Nullable ObjectArrayList<Ref<EntityStore>> inheritedVisited
   ) {
      ProjectileConfig config = ProjectileConfig.getAssetMap().getAsset(launch.projectileConfigId());
      if (config == null) {
         LOGGER.at(Level.WARNING).log("Ability projectile launch misconfigured: projectile config '%s' not found", launch.projectileConfigId());
         return null;
      }

      // The codec only validates the base Scale. Attribute scaling can yield 0, a negative value
      // or NaN, so this check happens here, before anything spawns.
      float scale = launch.scale();
      if (!Float.isFinite(scale) || scale <= 0.0F) {
         LOGGER.at(Level.WARNING).log(
            "Ability projectile launch misconfigured: resolved scale %s for projectile config '%s' must be finite and greater than 0",
            scale,
            launch.projectileConfigId()
         );
         return null;
      }

      Ref<EntityStore> projectileRef = ProjectileModule.get()
         .spawnProjectile(casterRef, commandBuffer, config, position, direction, scale, launch.speed());

      // Components are added in a deferred command, by which time the projectile may already be
      // gone.
      commandBuffer.run(store -> {
         if (!projectileRef.isValid()) return;

         if (launch.attributes() != null || launch.onHitEffectIds() != null || launch.elementalCauseId() != null) {
            store.putComponent(
               projectileRef, ImpactModifiers.getComponentType(), new ImpactModifiers(launch.attributes(), launch.onHitEffectIds(), launch.elementalCauseId())
            );
         }

         if (launch.spectral()) {
            store.putComponent(projectileRef, SpectralProjectile.getComponentType(), SpectralProjectile.INSTANCE);
         }

         // The list is copied, so the projectile's exclusions and the caller's list do not change
         // each other.
         if (inheritedVisited != null && !inheritedVisited.isEmpty()) {
            // Entities this message already hit are excluded outright, for
            // every projectile kind.
            store.putComponent(projectileRef, ProjectileHitExclusions.getComponentType(), new ProjectileHitExclusions(new ObjectArrayList<>(inheritedVisited)));
         }

         // A piercing projectile carries its own distance and lifetime limits. A non-piercing one
         // only gets a despawn timer when its lifetime is positive.
         if (launch.pierce()) {
            store.putComponent(
               projectileRef,
               PierceProjectile.getComponentType(),
               new PierceProjectile(position, launch.distance(), launch.lifetimeS())
            );
         } else if (launch.lifetimeS() > 0.0F) {
            // Non-piercing flights despawn silently once their lifetime runs out.
            store.putComponent(
               projectileRef,
               DespawnComponent.getComponentType(),
               DespawnComponent.despawnInSeconds(store.getResource(TimeResource.getResourceType()), launch.lifetimeS())
            );
         }

         // For example, TrailScale 1 with a resolved scale of 1.5 gives bursts at scale 1.5.
         if (launch.trailParticleId() != null && launch.trailIntervalS() > 0.0F) {
            store.putComponent(
                  projectileRef,
                  AbilityProjectileTrail.getComponentType(),
                  new AbilityProjectileTrail(
                     launch.trailParticleId(), launch.trailIntervalS(), launch.trailScale() * launch.scale(), launch.trailColor()
                  )
               );
         }

         // Split attributes ride the message: Fork/Ricochet resolved by this
         // cast (default 1 -> no split).
         int forkInto = Math.round(getLaunchAttribute(launch, "Fork"));
         int chainHits = Math.round(getLaunchAttribute(launch, "Ricochet"));
         if (forkInto >= 2 || chainHits >= 2) {
            store.putComponent(
               projectileRef,
               AbilityProjectileSplit.getComponentType(),
               new AbilityProjectileSplit(launch, forkInto >= 2 ? forkInto : 0, Math.max(0, chainHits - 1), inheritedVisited)
            );
         }

         // This is only present when spawnProjectile attached ground following. Integer.MIN_VALUE
         // means no ground was found within the search depth. For example, feet at y 70.4 give
         // foot block 70; ground at 67 gives a snap of 3.
         GroundFollowProjectile groundFollow = store.getComponent(projectileRef, GroundFollowProjectile.getComponentType());
         if (groundFollow != null && casterRef.isValid()) {
            // When the ground lies below the caster's foot block (e.g. an
            // airborne caster), record how far down it is as the spawn snap.
            TransformComponent casterTransform = store.getComponent(casterRef, TransformComponent.getComponentType());
            if (casterTransform != null) {
               Vector3d feet = casterTransform.getPosition();
                  int footBlockY = MathUtil.floor(feet.y());
                  int surfaceFootY = GroundFollowProjectile.findGroundBelow(
                     store.getExternalData().getWorld(), MathUtil.floor(feet.x()), footBlockY, MathUtil.floor(feet.z()), CASTER_GROUND_SEARCH
                  );
               if (surfaceFootY != Integer.MIN_VALUE && surfaceFootY < footBlockY) {
                  groundFollow.setSpawnSnap(footBlockY - surfaceFootY);
               }
            }
         }

         // Every launched projectile gets its own interaction manager, whatever the flags above
         // set.
         store.putComponent(projectileRef, InteractionModule.get().getInteractionManagerComponent(), new InteractionManager(null, new InteractionSimulationHandler()));
      });

      // The ref is returned before the deferred components are applied.
      return projectileRef;
   }

   /// Resolved value of one launch-message attribute, 1 (the neutral default)
   /// when the cast resolved none.
   private static float getLaunchAttribute(@Nonnull AbilityProjectileLaunchData launch, @Nonnull String name) {
      Map<String, Float> attributes = launch.attributes();
      // A missing map or entry gives 1, the value that leaves a split off.
      if (attributes == null) return 1.0F;

      Float value = attributes.get(name);
      return value != null ? value : 1.0F;
   }
}
