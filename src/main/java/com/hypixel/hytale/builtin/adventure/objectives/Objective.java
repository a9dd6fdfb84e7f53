/*
 * Pairs a running objective's UUID with the id of the objective asset it started from; both are
 * fixed at construction.
 */
package com.hypixel.hytale.builtin.adventure.objectives;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A running objective: its own id and the id of the objective asset it was started from.
 */
public class Objective {
   @Nonnull
   private final UUID uuid;
   @Nonnull
   private final String objectiveId;

   public Objective(@Nonnull UUID uuid, @Nonnull String objectiveId) {
      this.uuid = uuid;
      this.objectiveId = objectiveId;
   }

   @Nonnull
   public UUID getUuid() {
      return this.uuid;
   }
}
