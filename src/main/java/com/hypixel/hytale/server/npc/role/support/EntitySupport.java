/*
 * Keeps one NPC's deferred actions in insertion order and lets a caller tick them all in one call.
 * Actions are added one at a time and leave the list only when their own tick reports them done.
 */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Per-NPC state of a running role: the deferred actions still waiting to run.
 */
public class EntitySupport {
   private final List<EntitySupport.DeferredAction> deferredActions = new ArrayList<>();

   public void addDeferredAction(@Nonnull EntitySupport.DeferredAction action) {
      this.deferredActions.add(action);
   }

   /**
    * Ticks every pending deferred action once and drops those that report they are done. Actions added while
    * ticking wait for the next call.
    */
   public void tickDeferredActions(
      @Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, double dt, @Nonnull Store<EntityStore> store
   ) {
      // Iterating over a copy lets remove run mid-loop without a ConcurrentModificationException.
      // An exception from one tick ends the loop, so the actions after it wait for the next call.
      for (EntitySupport.DeferredAction action : List.copyOf(this.deferredActions)) {
         if (action.tick(ref, executionSupport, dt, store)) {
            // remove drops the first equal entry, so an action added twice is ticked twice per
            // call and loses one entry for each true it returns.
            this.deferredActions.remove(action);
         }
      }
   }

   /**
    * An action waiting to run; tick returns true once it has run and can be dropped.
    */
   public interface DeferredAction {
      boolean tick(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, double dt, @Nonnull Store<EntityStore> store);
   }
}
