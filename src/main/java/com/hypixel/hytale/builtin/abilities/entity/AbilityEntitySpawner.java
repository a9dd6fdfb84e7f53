/*
 * Builds one ability-placed entity and queues it on the command buffer. spawn first resolves a
 * position from the caster and spawn mode, and gives up if there is none. It then assembles a
 * holder: transform, scaled model and matching bounding box, a fresh network id, marker
 * components, a despawn timer, the repeat component that links the caster to the repeat chain
 * roots and intervals, and the entity's own interaction manager. Impact modifiers are attached
 * only when one of their inputs is given.
 */
package com.hypixel.hytale.builtin.abilities.entity;

import com.hypixel.hytale.builtin.abilities.interaction.SpawnAbilityEntityInteraction;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.ProjectilePassthrough;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionSimulationHandler;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns ability-placed entities: a scaled model with a lifetime, a repeat component that drives its interaction chains for the caster, and optional impact modifiers.
 */
public final class AbilityEntitySpawner {

   /**
    * Not instantiable; all behaviour goes through the static spawn.
    */
   private AbilityEntitySpawner() {
   }

   /**
    * repeatRootIds and repeatIntervals are passed straight to AbilityEntityRepeat, and their
    * lengths are not checked here. range only matters for AtLookTarget.
    */
   public static void spawn(
      @Nonnull Ref<EntityStore> casterRef,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull ModelAsset modelAsset,
      float scale,
      float lifetimeS,
      @Nonnull String[] repeatRootIds,
      @Nonnull float[] repeatIntervals,
      double range,
      SpawnAbilityEntityInteraction.SpawnMode spawnMode,
      @Nullable Map<String, Float> attributes,
      @Nullable String[] onHitEffectIds,
      @Nullable String elementalCauseId
   ) {
      Vector3d position = resolveSpawnPosition(casterRef, range, spawnMode, commandBuffer);
      // A null position, for example when the caster has no transform in AtCaster mode, means
      // nothing is spawned.
      if (position == null) {
         return;
      }

      // The scale is applied once, to the model. The bounding box below comes from this scaled
      // model, so its size matches what is shown.
      Model model = Model.createScaledModel(modelAsset, scale, null);
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      // Body and head both start with a default rotation rather than the caster's facing.
      holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f()));
      holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f()));
      holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
      holder.addComponent(PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
      holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(model.getBoundingBox()));
      // The id comes from the store's external data counter, which gives every spawned entity its
      // own network id.
      holder.addComponent(NetworkId.getComponentType(), new NetworkId(commandBuffer.getExternalData().takeNextNetworkId()));
      holder.ensureComponent(EntityModule.get().getVisibleComponentType());
      holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
      holder.ensureComponent(ProjectilePassthrough.getComponentType());
      // The despawn time is measured from the current TimeResource. With lifetimeS = 5, the entity
      // despawns five seconds after this spawn.
      holder.addComponent(
         DespawnComponent.getComponentType(),
         DespawnComponent.despawnInSeconds(commandBuffer.getResource(TimeResource.getResourceType()), lifetimeS)
      );
      // Holding the caster's ref lets the repeat chains run on the caster's behalf.
      holder.addComponent(AbilityEntityRepeat.getComponentType(), new AbilityEntityRepeat(casterRef, repeatRootIds, repeatIntervals));
      // The entity gets its own InteractionManager, built with a simulation handler and a null
      // first argument.
      holder.addComponent(InteractionModule.get().getInteractionManagerComponent(), new InteractionManager(null, new InteractionSimulationHandler()));
      // Added when at least one input is non-null. With only elementalCauseId set, the entity gets
      // ImpactModifiers(null, null, elementalCauseId).
      if (attributes != null || onHitEffectIds != null || elementalCauseId != null) {
         holder.addComponent(ImpactModifiers.getComponentType(), new ImpactModifiers(attributes, onHitEffectIds, elementalCauseId));
      }

      commandBuffer.addEntity(holder, AddReason.SPAWN);
   }

   @Nullable
   private static Vector3d resolveSpawnPosition(
      @Nonnull Ref<EntityStore> casterRef, double range, SpawnAbilityEntityInteraction.SpawnMode spawnMode, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      switch (spawnMode) {
         case AtCaster:
            TransformComponent transform = commandBuffer.getComponent(casterRef, TransformComponent.getComponentType());
            // The caster's position is copied, so later movement of the caster does not shift the
            // spawn point.
            return transform == null ? null : new Vector3d(transform.getPosition());
         case AtLookTarget:
            // Returns the point the caster's aim hits within range, or null if nothing is hit.
            Vector3d aimHit = TargetUtil.getTargetLocation(casterRef, range, commandBuffer);
            if (aimHit != null) {
               return aimHit;
            } else {
               // Nothing hit within range: place it at full range along the look direction
               Transform look = TargetUtil.getLook(casterRef, commandBuffer);
               // position + range × unit direction. With the look at (0, 64, 0), direction (2, 0,
               // 0) and range 10, the normalized direction is (1, 0, 0) and the result is (10, 64,
               // 0). Normalizing keeps the distance equal to range whatever the direction's
               // length.
               return new Vector3d(look.getPosition()).fma(range, new Vector3d(look.getDirection()).normalize());
            }
         default:
            // Any SpawnMode without a case above lands here, so adding a mode needs a matching
            // case.
            throw new AssertionError("Unexpected spawn mode : " + spawnMode);
      }
   }
}
