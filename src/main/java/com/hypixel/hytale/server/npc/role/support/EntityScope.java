/*
 * An expression scope built on the standard library that can carry one entity reference; the
 * reference stays null until bind is called.
 */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.util.expression.StdLib;
import com.hypixel.hytale.server.npc.util.expression.StdScope;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityScope extends StdScope {
   @Nullable
   private Ref<EntityStore> ref;

   public EntityScope() {
      // Every instance starts from the shared StdLib instance.
      super(StdLib.getInstance());
   }

   /**
    * Returns null before the first bind.
    */
   @Nullable
   public Ref<EntityStore> getRef() {
      return this.ref;
   }

   /**
    * A later call replaces the previous reference.
    */
   public void bind(@Nonnull Ref<EntityStore> ref) {
      this.ref = ref;
   }
}
