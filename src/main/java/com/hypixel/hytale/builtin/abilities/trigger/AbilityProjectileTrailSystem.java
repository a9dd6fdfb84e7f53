/*
 * Every tick, advances the trail timer of each entity that has both a trail and a transform. When
 * a burst is due, it builds one particle spawn packet at the entity's current position, using the
 * trail's particle id, scale and colour. That packet goes to every player in the same world.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.packets.interaction.SpawnParticleSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Bursts a flying ability projectile's trail particles at its position at the trail's interval,
 * sent to the players of its world.
 */
public class AbilityProjectileTrailSystem extends EntityTickingSystem<EntityStore> {
   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      // Both components are required, so the transform lookup inside tick always finds a
      // component.
      return Query.and(AbilityProjectileTrail.getComponentType(), TransformComponent.getComponentType());
   }

   @Override
   public void tick(
      float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      AbilityProjectileTrail trail = archetypeChunk.getComponent(index, AbilityProjectileTrail.getComponentType());
      // The timer advances only here, so a projectile whose entity does not tick emits no trail.
      if (trail.tickBurst(dt)) {
         Vector3d position = archetypeChunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
         // One packet object is built per burst and written to every player, not rebuilt per
         // recipient.
         SpawnParticleSystem burst = new SpawnParticleSystem(trail.getParticleId(), position.x, position.y, position.z, trail.getScale(), trail.getColor());

         // There is no distance filter: every player in the world receives each burst, however far
         // away.
         for (PlayerRef player : store.getExternalData().getWorld().getPlayerRefs()) {
            player.getPacketHandler().write(burst);
         }
      }
   }
}
