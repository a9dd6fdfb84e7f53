/*
 * Keeps the delay range given at construction and hands it back unchanged. No check or copy is
 * made, so the array a caller passes is the same one read later.
 */
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The builder part of a deferrable action: the range, in seconds, its delay is drawn from.
 */
public abstract class BuilderDeferrableAction extends BuilderActionBase {
   @Nullable
   private final double[] delayRange;

   /**
    * A null range, or one whose upper bound is not above zero, makes the action fire at once.
    */
   protected BuilderDeferrableAction(@Nullable double[] delayRange) {
      this.delayRange = delayRange;
   }

   @Nullable
   public double[] getDelayRange(@Nonnull BuilderSupport builderSupport) {
      // The support argument is not read; every call returns the same array, null included.
      return this.delayRange;
   }
}
