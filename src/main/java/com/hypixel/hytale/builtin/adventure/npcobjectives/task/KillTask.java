/*
 * Defines a single callback for objective tasks that react to a kill. An implementer receives the
 * entity store, an entity reference, the objective, the NPC's component and the damage that was
 * dealt.
 */
package com.hypixel.hytale.builtin.adventure.npcobjectives.task;

import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import javax.annotation.Nonnull;

public interface KillTask {
   void checkKilledEntity(
      @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Objective objective, @Nonnull NPCComponent npcComponent, @Nonnull Damage damage
   );
}
