/*
 * Bundles the per-NPC EntitySupport for instruction code; the field is final, so every get returns
 * the instance given at construction.
 */
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.server.npc.role.support.EntitySupport;

import javax.annotation.Nonnull;

/**
 * What a running role's instructions reach while they execute.
 */
public class ExecutionSupport {
   @Nonnull
   private final EntitySupport entitySupport;

   public ExecutionSupport(@Nonnull EntitySupport entitySupport) {
      this.entitySupport = entitySupport;
   }

   @Nonnull
   public EntitySupport getEntitySupport() {
      return this.entitySupport;
   }
}
