/*
 * Receives a chain walk's events in nesting order. into and outof come in pairs, so an
 * implementation can keep a depth count or a stack of the interactions it is inside.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Visits the interactions of a chain walked with {@code InteractionManager.walkChain}: start, then
 * for each interaction collect, and unless collect answered true (stop there) into and outof
 * around the walk below it, then finished.
 */
public interface Collector {
   /**
    * Called once before any other method, so state left from an earlier walk can be reset here.
    */
   void start();

   /**
    * Entering an interaction; null for an id that names no loaded interaction.
    */
   void into(@Nonnull InteractionContext context, @Nullable Interaction interaction);

   /**
    * Returns true to stop the walk at this interaction.
    */
   boolean collect(@Nonnull CollectorTag tag, @Nonnull InteractionContext context, @Nonnull Interaction interaction);

   /**
    * Leaves the interaction entered by the last unmatched into.
    */
   void outof();

   /**
    * Called once after the walk's last outof.
    */
   void finished();
}
