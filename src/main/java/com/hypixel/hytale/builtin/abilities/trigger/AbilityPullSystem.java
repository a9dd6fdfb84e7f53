/*
 * Moves each entity carrying a pull component toward its caster, one tick at a time. The pull
 * component decides whether the victim is still hooked and how much reel time is left; this system
 * turns that into motion or releases the victim by removing the component. Release uses the
 * command buffer, so it takes effect after the tick, not at once.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Reels pulled victims: after the hooked delay each tick moves the victim toward the aim point
 * above the caster by the share of the remaining distance that this tick is of the remaining reel
 * time, and lets go once the victim's edge is within the stop range, the time is up or the caster
 * is gone.
 */
public class AbilityPullSystem extends EntityTickingSystem<EntityStore> {
   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      return Query.and(PulledByAbility.getComponentType(), TransformComponent.getComponentType());
   }

   @Override
   public void tick(
      float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
      PulledByAbility pull = archetypeChunk.getComponent(index, PulledByAbility.getComponentType());
      // A negative result means the hook delay is still running, so nothing moves yet and the
      // component stays.
      float remainingS = pull.advance(dt);
      if (remainingS < 0.0F) {
         return;
      }

      Ref<EntityStore> casterRef = pull.getCasterRef();
      // A caster whose ref is no longer valid, or which has no transform, leaves caster null, and
      // that releases the victim below.
      TransformComponent caster = casterRef.isValid() ? commandBuffer.getComponent(casterRef, TransformComponent.getComponentType()) : null;
      Vector3d position = archetypeChunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
      BoundingBox boundingBox = archetypeChunk.getComponent(index, BoundingBox.getComponentType());
      Box box = boundingBox != null ? boundingBox.getBoundingBox() : null;
      // Half of the larger horizontal side of the bounding box, so the stop range is measured from
      // the victim's edge; for a 0.6 by 0.6 box it is 0.3, and without a box the centre is used.
      double halfWidth = box != null ? Math.max(box.width(), box.depth()) / 2.0 : 0.0;
      // Example: with the caster 2.3 away, halfWidth 0.3 and stopRange 2.0, the edge distance is
      // exactly 2.0, so the pull ends. Zero remaining time also ends it, even if the victim is
      // still far away.
      if (caster == null || remainingS <= 0.0F || caster.getPosition().distance(position) - halfWidth <= pull.getStopRange()) {
         commandBuffer.removeComponent(ref, PulledByAbility.getComponentType());
         return;
      }

      // The aim point sits above the caster's position by a height that falls to zero as the reel
      // time runs out, which bows the path upward.
      Vector3d aim = new Vector3d(caster.getPosition()).add(0.0, pull.getAimHeight(remainingS), 0.0);
      // Moves by the fraction dt / remaining of the gap, so with 0.5 s left and dt 0.05 the victim
      // covers a tenth of it. If dt exceeds the remaining time, min caps the fraction at 1 so the
      // victim lands on the aim point rather than overshooting. The add changes the vector
      // returned by getPosition in place.
      position.add(aim.sub(position).mul(Math.min(1.0, dt / remainingS)));
   }
}
