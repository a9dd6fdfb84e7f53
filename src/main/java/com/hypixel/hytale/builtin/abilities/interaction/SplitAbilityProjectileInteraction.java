/*
 * Reads the AbilityProjectileSplit component on the hitting projectile for its visited list,
 * launch data, fork count and chain count, and relaunches through AbilityProjectileLauncher.
 * Forking and ricochet are decided independently, so one hit can do both. Every launch receives
 * the visited list, with the entity just hit already added.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileLaunchData;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileLauncher;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileSplit;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Run by an ability projectile when it hits: splits it as its cast resolved. A fork launches that
 * many projectiles fanned around its heading, which fork no further; a ricochet launches one
 * toward the nearest entity not hit yet. Entities already hit are never hit again by the splits.
 */
public class SplitAbilityProjectileInteraction extends SimpleInstantInteraction {
   @Nonnull
   public static final BuilderCodec<SplitAbilityProjectileInteraction> CODEC = BuilderCodec.builder(
         SplitAbilityProjectileInteraction.class, SplitAbilityProjectileInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Splits the hitting ability projectile into forks and ricochets, as the cast's Fork and Ricochet attributes resolved.")
      .append(new KeyedCodec<>("ForkProjectile", Codec.STRING), (o, v) -> o.forkProjectileConfigId = v, o -> o.forkProjectileConfigId)
      .documentation("The ProjectileConfig the forks launch; absent launches the splitting projectile's own.")
      .addValidatorLate(() -> ProjectileConfig.VALIDATOR_CACHE.getValidator().late())
      .add()
      .append(new KeyedCodec<>("ForkAngle", Codec.FLOAT), (o, v) -> o.forkAngleDeg = v, o -> o.forkAngleDeg)
      .documentation("Degrees between two neighbouring forks.")
      .add()
      .append(new KeyedCodec<>("RicochetRange", Codec.DOUBLE), (o, v) -> o.ricochetRange = v, o -> o.ricochetRange)
      .documentation("How far a ricochet looks for its next entity.")
      .add()
      .build();
   @Nullable
   protected String forkProjectileConfigId;
   /**
    * These defaults apply when the asset leaves out ForkAngle or RicochetRange: 20 degrees between
    * forks and a search reach of 8.
    */
   protected float forkAngleDeg = 20.0F;
   protected double ricochetRange = 8.0;

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      Ref<EntityStore> projectileRef = context.getEntity();
      Ref<EntityStore> casterRef = context.getOwningEntity();
      // The interaction's entity is the projectile and its owning entity is the caster; both must
      // still exist, because the splits are launched for the caster from the projectile's spot.
      if (commandBuffer == null || projectileRef == null || !projectileRef.isValid() || casterRef == null || !casterRef.isValid()) {
         return;
      }

      AbilityProjectileSplit split = commandBuffer.getComponent(projectileRef, AbilityProjectileSplit.getComponentType());
      TransformComponent transform = commandBuffer.getComponent(projectileRef, TransformComponent.getComponentType());
      // Without the split component the projectile carries nothing to split, and without a
      // transform there is no place to launch from.
      if (split == null || transform == null) {
         return;
      }

      ObjectArrayList<Ref<EntityStore>> visited = split.getVisited();
      Ref<EntityStore> target = context.getTargetEntity();
      // The entity just hit is added at most once, which keeps forks and the ricochet from aiming
      // at it or hitting it again.
      if (target != null && !visited.contains(target)) {
         visited.add(target);
      }

      AbilityProjectileLaunchData launch = split.getLaunch();
      // A copy, so later vector work never moves the projectile's own position.
      Vector3d position = new Vector3d(transform.getPosition());
      // One fork would only repeat the projectile, so forking needs at least two.
      if (split.getForkInto() >= 2) {
         String forkId = this.forkProjectileConfigId != null ? this.forkProjectileConfigId : launch.projectileConfigId();
         AbilityProjectileLaunchData fork = launch.with(forkId, withoutFork(launch.attributes()));
         Vector3d heading = new Transform(position, transform.getRotation()).getDirection();

         for (int i = 0; i < split.getForkInto(); i++) {
            // Offsets are centred on the heading: with 3 forks at 20 degrees, i = 0, 1, 2 give (i
            // - 1) * 20 = -20, 0 and +20 degrees; with 2 forks the offsets are -10 and +10.
            double angle = Math.toRadians(this.forkAngleDeg * (i - (split.getForkInto() - 1) / 2.0));
            // Rotation is about the vertical axis only, so the fan lies flat and keeps the
            // heading's pitch.
            Vector3d direction = new Vector3d(heading).rotateY(angle);
            AbilityProjectileLauncher.launch(casterRef, commandBuffer, fork, new Vector3d(position), direction, visited);
         }
      }

      if (split.getChainHits() > 0) {
         // Runs only while the split has chain hits left, and launches nothing when no fresh
         // entity is in range.
         Vector3d next = this.nearestUnvisited(position, visited, projectileRef, casterRef, commandBuffer);
         if (next != null) {
            Map<String, Float> attributes = withoutFork(launch.attributes());
            // The ricochet carries the split's current chain count as its Ricochet attribute.
            attributes.put("Ricochet", (float)split.getChainHits());
            // The direction points from the hit spot straight at the chosen entity; next is a
            // fresh vector, so subtracting into it changes nothing else.
            AbilityProjectileLauncher.launch(
               casterRef, commandBuffer, launch.with(launch.projectileConfigId(), attributes), position, next.sub(position).normalize(), visited
            );
         }
      }
   }

   @Nullable
   private Vector3d nearestUnvisited(
      @Nonnull Vector3d position,
      @Nonnull ObjectArrayList<Ref<EntityStore>> visited,
      @Nonnull Ref<EntityStore> projectileRef,
      @Nonnull Ref<EntityStore> casterRef,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // The box has sides of twice the range around the hit, and the distance check below trims it
      // to a sphere: with range 8, an entity at offset (6, 6, 0) is about 8.49 away, so it is
      // inside the box but skipped.
      Vector3d min = new Vector3d(position).sub(this.ricochetRange, this.ricochetRange, this.ricochetRange);
      Vector3d max = new Vector3d(position).add(this.ricochetRange, this.ricochetRange, this.ricochetRange);
      Vector3d nearest = null;

      for (Ref<EntityStore> ref : TargetUtil.getAllEntitiesInBox(min, max, commandBuffer)) {
         TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
         // Skips entities without a transform, entities already hit, the projectile itself and the
         // caster.
         if (transform != null && !visited.contains(ref) && !ref.equals(projectileRef) && !ref.equals(casterRef)) {
            double distance = transform.getPosition().distance(position);
            // Only a strictly smaller distance replaces the current pick, so on a tie the entity
            // found first stays.
            if (distance <= this.ricochetRange && (nearest == null || distance < nearest.distance(position))) {
               // Copied, so the caller can change the vector without touching the entity's
               // transform; null is returned when nothing qualifies.
               nearest = new Vector3d(transform.getPosition());
            }
         }
      }

      return nearest;
   }

   /**
    * A copy of the attributes without Fork, so a split never forks again.
    */
   @Nonnull
   private static Map<String, Float> withoutFork(@Nullable Map<String, Float> attributes) {
      // Null attributes give an empty map; working on a copy leaves the launch's own map untouched
      // when Fork is removed and Ricochet is added.
      Map<String, Float> copy = attributes != null ? new HashMap<>(attributes) : new HashMap<>();
      copy.remove("Fork");
      return copy;
   }

   @Nullable
   public String getForkProjectileConfigId() {
      return this.forkProjectileConfigId;
   }
}
